/*
 * Shows a web page in a WebView, with an optional on-screen countdown, and records events as
 * "type;timestamp" strings that are returned in the result intent when the page is closed.
 * onCreate reads the extras url, time, timeText, endText and keywords, configures the WebView and
 * starts the countdown. Links containing one of the semicolon-separated keywords open in an
 * external app instead of the WebView. The close button is the only way out, since back is
 * ignored; it records a premature or normal close from the countdown state and then returns the
 * collected events.
 */
package com.talreria.open.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talreria.open.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AdActivity extends AppCompatActivity {
    public static final String TAG = "AdActivity";

    /**
     * Event codes recorded by sendEventToJs; their numbers are the first part of each entry in the
     * result string.
     */
    public static final int TYPE_LOAD_COMPLETE = 1;
    public static final int TYPE_CLICK_EXTERNAL_LINK = 2;
    public static final int TYPE_COUNTDOWN_END = 3;
    public static final int TYPE_CLOSE_AD_PREMATURE = 4;
    public static final int TYPE_CLOSE_AD_NORMAL = 5;
    public static final int AD_REQUEST_CODE = 31;

    private ProgressBar progressBar;
    private WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;
    /**
     * Seconds still to show; decremented once per one-second tick until it reaches 0.
     */
    private int remainingTime;
    private String timeText;
    private String endText;
    /**
     * Countdown length in seconds from the "time" extra; 0 means no countdown runs and a close is
     * always reported as normal.
     */
    private int time;
    private boolean adFinished = false;
    /**
     * A HashSet, so entries come back in no particular order and two events of the same type in
     * the same millisecond collapse into one.
     */
    private final Set<String> mActionType = new HashSet<>();

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(String keywords) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Removes every "wv" substring from the default user agent, for example "; wv)" becomes ";
        // )".
        settings.setUserAgentString(settings.getUserAgentString().replace("wv", ""));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each call records its own load-complete event, so a page that finishes more than
                // once adds several.
                sendEventToJs(TYPE_LOAD_COMPLETE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A URL with no "http" anywhere in it returns false, which leaves the WebView to
                // handle it itself.
                if (!request.getUrl().toString().contains("http")) {
                    return false;
                }
                String url = request.getUrl().toString();
                // An empty keywords string splits into one empty entry, and contains("") is true,
                // so every http URL would go external.
                String[] split = keywords.split(";");
                for (String s : split) {
                    if (url.contains(s)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // If no app can open the link the exception is swallowed, but the
                            // external-click event below is still recorded.
                            startActivity(intent);
                        } catch (Throwable e) {
                            // no app available to open the link
                        }
                        sendEventToJs(TYPE_CLICK_EXTERNAL_LINK);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        });
    }

    private void finishWithResult() {
        Intent resultIntent = new Intent();
        // Events are joined with commas, e.g. "1;1000,5;4000".
        resultIntent.putExtra("type", TextUtils.join(",", new ArrayList<>(mActionType)));

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void sendEventToJs(int type) {
        mActionType.add(type + ";" + System.currentTimeMillis());
    }

    /**
     * With time 3 the text shows 3, 2 and 1 at 0, 1 and 2 seconds, then at 3 seconds adFinished is
     * set, endText is shown and the countdown-end event is recorded; "${x}" in timeText is
     * replaced by the remaining count.
     */
    private void startCountdown(int time, String timeText, String endText) {
        remainingTime = time;
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (remainingTime > 0) {
                    String countdown = String.valueOf(remainingTime);
                    updateCountdownUI(timeText.replace("${x}", countdown));
                    remainingTime--;
                    handler.postDelayed(this, 1000);
                } else {
                    adFinished = true;
                    updateCountdownUI(endText);
                    sendEventToJs(TYPE_COUNTDOWN_END);
                }
            }
        };

        handler.post(countdownRunnable);
    }

    private void updateCountdownUI(String data) {
        TextView tvCountdown = findViewById(R.id.tvCountdown);
        tvCountdown.setVisibility(View.VISIBLE);
        tvCountdown.setText(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        String url = getIntent().getStringExtra("url");
        time = getIntent().getIntExtra("time", 0);
        timeText = getIntent().getStringExtra("timeText");
        endText = getIntent().getStringExtra("endText");
        String keywords = getIntent().getStringExtra("keywords");

        webView = findViewById(R.id.webView);
        configureWebView(keywords);
        webView.loadUrl(url);

        findViewById(R.id.btnClose).setOnClickListener(view -> {
            // Counts as premature only when a countdown was configured and has not yet reached
            // zero.
            if (time > 0 && !adFinished) {
                sendEventToJs(TYPE_CLOSE_AD_PREMATURE);
            } else {
                sendEventToJs(TYPE_CLOSE_AD_NORMAL);
            }
            finishWithResult();
        });

        progressBar = findViewById(R.id.progressBar);
        if (time > 0) {
            // The countdown starts right away, before the page has finished loading.
            startCountdown(time, timeText, endText);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending countdown tick so it can't update views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 取消返回
    }
}
