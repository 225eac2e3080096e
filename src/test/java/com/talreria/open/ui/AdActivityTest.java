/*
 * Drives AdActivity through three launches that share the URL, countdown texts and keyword list
 * and differ only in countdown length. Each test finds views by id and steers the WebView through
 * the client Robolectric recorded. It then presses the close button, whose result intent carries a
 * "type" string of comma-separated "type;number" entries. The tests check which type codes appear
 * for a countdown that ran out, an early close and no countdown.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talreria.open.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private static final String URL = "https://ads.example/page";

    /**
     * A time of 3 or 5 gives a countdown of that many seconds and 0 gives none. "${x}" in timeText
     * is replaced by the seconds left, so the first test first reads "3s left". setup() brings the
     * activity to resumed, so loading and counting have already begun.
     */
    private ActivityController<AdActivity> launch(int time) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtra("url", URL)
                .putExtra("time", time)
                .putExtra("timeText", "${x}s left")
                .putExtra("endText", "Done")
                .putExtra("keywords", "shop.example;promo");
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    /**
     * A main-frame GET with a gesture and no headers, so calls differ only in their URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Both a normal and an early close must finish with RESULT_OK; the tests pattern-match the
     * returned string.
     */
    private static String closeAndGetTypes(AdActivity activity) {
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("type");
    }

    @Test
    public void pageLoadsCountsDownOpensKeywordLinksOutsideAndClosesNormallyAfterTheEnd() {
        AdActivity activity = launch(3).get();
        WebView webView = activity.findViewById(R.id.webView);
        TextView countdown = activity.findViewById(R.id.tvCountdown);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, URL);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        assertEquals("3s left", countdown.getText().toString());
        // The paused main looper runs the one-second ticks only as fake time advances. After 1 s
        // the text reads 2, and after 3 s in total the end text replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2s left", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Done", countdown.getText().toString());

        // shop.example is in the keyword list, so the link is handled outside: true is returned
        // and an ACTION_VIEW intent for it is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/item")));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/item", opened.getDataString());

        String types = closeAndGetTypes(activity);
        // The pattern finds "n;digits" as any entry of the list, whether first, middle or last;
        // type 4 must be absent once the countdown has run out.
        for (int type : new int[]{1, 2, 3, 5}) {
            assertTrue(types, types.matches("(.*,)?" + type + ";\\d+(,.*)?"));
        }
        assertFalse(types, types.contains("4;"));
    }

    @Test
    public void otherLinksStayInsideBackIsIgnoredAndClosingBeforeTheEndIsPremature() {
        AdActivity activity = launch(5).get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        // This URL contains the keyword promo, yet the test expects it to stay in the WebView like
        // the unrelated host, and no activity may start.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("market://details?id=promo")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // With time left and no page finish, the result is a single type 4 entry.
        assertTrue(closeAndGetTypes(activity).matches("4;\\d+"));
    }

    @Test
    public void withoutCountdownClosingIsNormalAndNoCountdownShows() {
        // A time of 0 hides the countdown, and closing yields just one type 5 entry.
        AdActivity activity = launch(0).get();
        assertEquals(View.GONE, activity.findViewById(R.id.tvCountdown).getVisibility());
        assertTrue(closeAndGetTypes(activity).matches("5;\\d+"));
    }
}
