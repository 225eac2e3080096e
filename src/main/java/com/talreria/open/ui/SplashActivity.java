/*
 * Runs the splash screen: it spins an endless animation, handles the storage-permission prompt on
 * resume, and gates entry to MainActivity behind a network probe and a security handshake.
 * launchMainActivity starts a probe thread and blocks until parallelDone is set. It then uses
 * three result flags to choose a no-report dialog, a throttled failure dialog, or the handshake
 * step. The handshake outcome is stored on the shared Handshake instance and in errorCode and
 * errorDetail, which copyFailureLog later reads. Some failure codes also upload a marker file plus
 * log folders as type04. checkSpeedTest and waitForVpkCore block their caller for many seconds.
 */
package com.talreria.open.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.permissionx.guolindev.PermissionX;
import com.talreria.open.R;
import com.talreria.open.service.LocalVPNService;
import com.talreria.open.util.CloseUtils;
import com.talreria.open.util.SystemBarUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;

import unnamed.AnimationListener;
import unnamed.AppContext;
import unnamed.ClickRouter;
import unnamed.DialogRunnable;
import unnamed.Handshake;
import unnamed.NetworkErrorRunnable;
import unnamed.PermissionCallback;
import unnamed.ProbeConfig;
import unnamed.ProbeRunner;
import unnamed.ProgressRunnable;
import unnamed.ReportCallback;
import unnamed.ReportManager;
import unnamed.SpeedTest;
import unnamed.SpeedTestTask;
import unnamed.SplashRunnable;
import unnamed.StringUtils;
import unnamed.ThemeUtils;
import unnamed.VpkCoreTask;
import unnamed.VpnStatus;

public class SplashActivity extends AppCompatActivity {
    public static final int defaultValue = 0;

    public ImageView imageView;
    private ValueAnimator animator;
    public VpnFileLogger logger;
    public boolean permissionChecked = false;

    public View permissionLayout;

    public View permissionButton;

    public TextView titleView;
    public volatile boolean isLaunching = false;   // 防止重复启动主流程
    public volatile boolean isFinished = false;    // 已启动主界面，onResume 不再做权限检查
    // [type01 节流状态] 连续失败计数+上次失败时间，>=2 次且间隔>=10s 才上报
    public final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Wall-clock milliseconds of the last probe failure, with 0 meaning none since the last full
     * pass. It is refreshed on every failure, including those inside the 10 s window.
     */
    public volatile long lastFailureTime = 0L;
    // [type04 安全握手失败] 失败时记录错误码+明细，用于复制日志 + 上报 type04
    public volatile String errorCode = "ERR_SEC";
    /**
     * Stays null until a handshake fails; copyFailureLog adds it only when it is non-null.
     */
    public volatile String errorDetail = null;

    /**
     * Builds a plain-text failure report with the error code, device id and the current local
     * time, then puts it on the clipboard and shows a toast.
     */
    public final void copyFailureLog(String errorCode) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String splashDialogTime = dateFormat.format(new Date());
        String logContent = StringUtils.builderOf("-----------------\n启动失败日志\n-----------------\n0、平台: Android\n1、版本号: 8.4.15\n2、错误类型: ", errorCode, "\n3、设备号: ").append(AppContext.INSTANCE.deviceInfo.getDeviceId()).append("\n4、弹窗时间: ").append(splashDialogTime).append("\n").toString();
        // 安全握手失败：日志追加失败明细
        if (errorCode != null && errorCode.startsWith("ERR_SEC")) {
            // Only codes starting with ERR_SEC get the detail line, and that includes the default
            // value set before any handshake has run.
            String detail = this.errorDetail;
            if (detail != null) {
                logContent = StringUtils.appendAndBuild(StringUtils.builderOfPair(logContent, "5、失败明细: "), detail, "\n");
            }
        }
        // If no clipboard service is returned, nothing is copied and neither the toast nor the log
        // line appears.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("启动失败日志", logContent));
            Toast.makeText(this, getString(R.string.log_copied), Toast.LENGTH_SHORT).show();
            this.logger.i("SplashActivity", "日志已复制到剪贴板");
        }
    }

    public final boolean hasStoragePermission() {
        // Asks PackageManager whether this package holds WRITE_EXTERNAL_STORAGE and logs the
        // result on every call.
        boolean hasPermission = getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        this.logger.d("SplashActivity", "存储权限检查结果: " + hasPermission);
        return hasPermission;
    }

    /**
     * Runs the whole gate on the calling thread: it waits for the probe, then performs up to two
     * handshakes, and only then starts MainActivity. All UI work goes through runOnUiThread.
     */
    public final void launchMainActivity() {
        // The check-and-set runs under the activity's monitor, so two callers can't both get past
        // it. Only the interrupt path below clears the flag, so after any dialog or failure return
        // it stays true and onResume keeps skipping its permission check.
        synchronized (this) {
            if (this.isLaunching) {
                this.logger.d("SplashActivity", "launchMainActivity 已在执行中，跳过重复调用");
                return;
            }
            this.isLaunching = true;
        }
        this.logger.i("SplashActivity", "=== 开始启动主界面流程 ===");
        // These one-element arrays are handed to the task so it can write results back. Both
        // network flags start true, so a value that is never written counts as reachable.
        final boolean[] speedTestResult = new boolean[1];
        final boolean[] publicNetworkOk = new boolean[1];
        final boolean[] publicHttpsOk = new boolean[1];
        publicNetworkOk[0] = true;
        publicHttpsOk[0] = true;
        final boolean[] vpkCoreResult = new boolean[1];

        final boolean[] parallelDone = new boolean[1];
        final boolean[] vpkCoreDone = new boolean[1];
        Thread speedTestThread = new Thread(new SpeedTestTask(this, speedTestResult, publicNetworkOk, publicHttpsOk, parallelDone));
        // VpkCore 探测线程只创建，不启动
        Thread vpkCoreThread = new Thread(new VpkCoreTask(this, vpkCoreResult, vpkCoreDone, 1));

        speedTestThread.start();

        // 等待 SpeedTest 线程完成，使用 wait()/notifyAll()
        try {
            // Waits on the parallelDone array's own monitor. The loop absorbs spurious wakeups and
            // exits only once parallelDone[0] is true, so whatever sets it must notify on this
            // same array.
            synchronized (parallelDone) {
                while (!parallelDone[0]) {
                    parallelDone.wait();  // 释放锁并等待通知
                }
            }
        } catch (InterruptedException e) {
            this.logger.e("SplashActivity", "等待并行任务完成时被中断", e);
            isLaunching = false;
            // Restores the interrupt flag and clears isLaunching so that a later call can start
            // the flow again.
            Thread.currentThread().interrupt();
            return;
        }

        // vpkCoreResult is logged, but only vpkCoreThread writes it, and that thread is never
        // started here. So this always prints false.
        this.logger.i("SplashActivity", "并行任务完成 - SpeedTest: " + speedTestResult[0] + ", VpkCore: " + vpkCoreResult[0]);

        // 如果 SpeedTest 失败，显示错误对话框并终止流程
        if (!speedTestResult[0]) {
            // There are three outcomes, checked in order: no public network, public network
            // without HTTPS, and both reachable. Only the last can lead to a type01 report.
            if (!publicNetworkOk[0]) {
                // 公网也不通：仅提示检查网络，不上报
                this.logger.w("SplashActivity", "测速失败且无公网，提示用户检查网络（不上报 type01）");
                this.logger.w("SplashActivity", "显示网络不可用对话框（无公网，不上报）");
                runOnUiThread(new DialogRunnable(this, 1));
            } else if (!publicHttpsOk[0]) {
                // 公网 HTTPS 也全挂：判为客户端网络问题，不上报
                this.logger.w("SplashActivity", "测速失败但公网 HTTPS 也全挂(疑似 TLS 拦截/代理/他家VPN)，判为客户端网络问题，不上报 type01");
                showNetworkErrorDialog(/* shouldReport */ false);
            } else {
                // 有公网(公网HTTPS可达) → 按节流规则决定是否上报 type01
                long now = System.currentTimeMillis();
                boolean shouldReport;
                long deltaFromLastFailure = now - this.lastFailureTime;
                // Worked example: a first failure finds lastFailureTime 0, so the counter goes to
                // 1 and there is no report. A second failure 4 s later has a delta of 4000 and is
                // not counted. A third failure 12 s after that raises the counter to 2, so it
                // reports.
                if (this.lastFailureTime > 0L && deltaFromLastFailure < 10000L) {
                    this.logger.w("SplashActivity", "[type01判定] publicNetworkOk=true(我方线路全挂), 距上次失败仅 " + deltaFromLastFailure + "ms(<10000ms), 判同一次故障不进位, 上报type01=false");
                    shouldReport = false;
                } else {
                    int failures = this.consecutiveFailures.incrementAndGet();
                    shouldReport = failures >= 2;
                    this.logger.w("SplashActivity", "[type01判定] publicNetworkOk=true(我方线路全挂), 连续失败=" + failures + ", 上报type01=" + shouldReport);
                }
                // This is updated on both branches, so failures that keep arriving less than 10 s
                // apart never advance the counter.
                this.lastFailureTime = now;
                showNetworkErrorDialog(shouldReport);
            }
            return;
        }

        // 显示安全校验进度对话框
        runOnUiThread(new ProgressRunnable(R.string.security_check_in_progress, 3, this));

        // 安全握手最多尝试 2 次，间隔 1.5 秒
        int attemptsMax = 2;
        boolean securityCheckPassed = false;
        int attemptCount = 1;
        // Makes at most two attempts, and a thrown exception counts as a failed attempt. The 1.5 s
        // sleep happens only between attempts. An interrupt ends the loop early with
        // securityCheckPassed still false.
        while (attemptCount <= attemptsMax) {
            try {
                if (Handshake.get().attempt()) {
                    logger.i("SplashActivity", "安全握手成功(第" + attemptCount + "次)，放行进入 web");
                    securityCheckPassed = true;
                    break;
                }
            } catch (Throwable e) {
                logger.w("SplashActivity", StringUtils.builderOfNumber("安全握手第", attemptCount, "次异常: ").append(e.getMessage()).toString());
            }
            logger.w("SplashActivity", "安全握手第" + attemptCount + "/" + attemptsMax + "次未成功");
            if (attemptCount < attemptsMax) {
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            attemptCount++;
        }
        // Counted down after the loop whatever the outcome, including an interrupted exit.
        Handshake.get().terminalLatch.countDown();
        // 保存本次握手结果（成功清零/失败累加并记录时间）
        Handshake snapshot = Handshake.get();
        // failedAt uses elapsedRealtime, a monotonic clock not moved by wall-clock changes, unlike
        // lastFailureTime, which uses currentTimeMillis.
        if (securityCheckPassed) {
            snapshot.failureCount = 0;
            snapshot.failedAt = 0L;
        } else {
            snapshot.failureCount++;
            snapshot.failedAt = SystemClock.elapsedRealtime();
        }
        if (!securityCheckPassed) {
            String code = Handshake.get().code;
            // For example, a code of CHAL gives ERR_SEC_CHAL and a null code gives ERR_SEC_UNK.
            this.errorCode = "ERR_SEC_".concat(code != null ? code : "UNK");
            this.errorDetail = Handshake.get().detail;
            this.logger.e("SplashActivity", "安全握手未成功，拦截进入 web，错误码=" + this.errorCode + " 明细=" + this.errorDetail);
            // 仅 CHAL/ENRL/SRV/EXCP 类失败上报 type04，其余视为网络类不上报
            boolean report = "CHAL".equals(code) || "ENRL".equals(code) || "SRV".equals(code) || "EXCP".equals(code);
            // Any other code, including null, skips the upload but still ends with the failure
            // dialog below.
            if (report) {
                String reportErrorCode = this.errorCode;
                String reportErrorDetail = this.errorDetail;
                this.logger.i("SplashActivity", "开始上报安全握手失败日志(type04): " + reportErrorCode + " / " + reportErrorDetail);
                ReportManager reportManager = ReportManager.from(this);
                ReportCallback reportCallback = new ReportCallback(this);
                Context reportContext = reportManager.context;
                // Collects the paths to upload: first the marker file, then each log directory
                // that exists. A missing directory is simply left out.
                ArrayList<String> reportPaths = new ArrayList<>();
                // 写握手失败标记文件
                try {
                    // Any error while creating the directory or writing the file is caught and
                    // logged. In that case the marker path is not added, but the upload still goes
                    // ahead with whatever log folders exist.
                    File markerDir = new File(reportContext.getCacheDir(), "sec_handshake");
                    if (!markerDir.exists()) {
                        markerDir.mkdirs();
                    }
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    File markerFile = new File(markerDir, "handshake_fail_" + timestamp + ".txt");
                    String apiHost = "";
                    try {
                        // If reading the host fails, apiHost stays empty in the marker text.
                        apiHost = SpeedTest.INSTANCE.getApiHost();
                    } catch (Throwable ignored) {}
                    String markerContent = "errorCode=" + reportErrorCode + "\ndetail=" + reportErrorDetail + "\nversion=8.4.15 (80415)\nflavor=zmkm\napiHost="
                            + apiHost + "\ndevice=" + Build.BRAND + "/" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT
                            + " (" + Build.VERSION.RELEASE + ") abi=" + Arrays.toString(Build.SUPPORTED_ABIS) + "\nuid="
                            + AppContext.INSTANCE.deviceInfo.userId() + "\ndeviceId=" + AppContext.INSTANCE.deviceInfo.getDeviceId() + "\ntime=" + timestamp + "\n";
                    // try-with-resources closes the stream even if write throws. getBytes uses the
                    // platform default charset.
                    try (FileOutputStream stream = new FileOutputStream(markerFile)) {
                        stream.write(markerContent.getBytes());
                    }
                    reportPaths.add(markerFile.getAbsolutePath());
                } catch (Exception e) {
                    reportManager.logger.w("LogReportManager", "写安全握手标记文件失败", e);
                }
                File splashLogDir = VpnFileLogger.getInstance(reportContext, "splash_logs", "splash_").getLogDir();
                if (splashLogDir.exists()) {
                    reportPaths.add(splashLogDir.getAbsolutePath());
                }
                VpnFileLogger networkLogger = VpnFileLogger.getNetworkInstance(reportContext);
                if (networkLogger.getLogDir().exists()) {
                    reportPaths.add(networkLogger.getLogDir().getAbsolutePath());
                }
                VpnFileLogger processLogger = VpnFileLogger.getProcessInstance(reportContext);
                if (processLogger.getLogDir().exists()) {
                    reportPaths.add(processLogger.getLogDir().getAbsolutePath());
                }
                String sessionTag = AppContext.sessionTag;
                // The time passed here is the current wall clock minus the elapsed time since
                // launchTime on the elapsedRealtime clock. For example, wall 1,000,000, elapsed
                // 50,000 and launchTime 20,000 give 970,000.
                reportManager.upload(reportPaths, "type04", System.currentTimeMillis() - (SystemClock.elapsedRealtime() - AppContext.launchTime), reportCallback);
            } else {
                this.logger.i("SplashActivity", "握手失败为网络类(" + code + "),不上报 OSS(避免噪音)");
            }
            this.logger.w("SplashActivity", "显示安全校验失败对话框");
            runOnUiThread(new SplashRunnable(this, 2));
            return;
        }

        this.logger.i("SplashActivity", "所有检查完成，启动主界面");
        this.logger.i("SplashActivity", "启动MainActivity");
        // The throttle state is reset only here, so a handshake failure does not clear earlier
        // probe failures.
        this.consecutiveFailures.set(0);  // 所有检查通过才清零连续失败计数
        this.lastFailureTime = 0;  // 清零节流时间戳
        this.isFinished = true;   // 标记即将finish，onResume 不再做权限检查
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        this.logger.i("SplashActivity", "=== 主界面启动完成 ===");
        // finish follows startActivity, so this activity leaves the back stack once MainActivity
        // is launched.
        finish();
    }

    public final void requestStoragePermission() {
        this.logger.i("SplashActivity", "开始申请存储权限");
        // Separate PermissionCallback instances handle the explanation step and the final result.
        PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).onExplainRequestReason(new PermissionCallback(this)).request(new PermissionCallback(this));
    }

    public final void showNetworkErrorDialog(boolean shouldReport) {
        this.logger.w("SplashActivity", "显示网络错误对话框, shouldReport=" + shouldReport);
        // Building the dialog is posted to the UI thread, so this can be called from the
        // background flow.
        runOnUiThread(new NetworkErrorRunnable(this, shouldReport, 1));
    }

    /**
     * Opens and closes a TCP connection to the loopback control port and then to the proxy port,
     * each with a 5 s timeout. Any failure propagates as an exception.
     */
    public final void testVpkConnection() throws IOException {
        int controlPort = LocalVPNService.defaultControlPort;
        try {
            // A stored port replaces the default only when it is positive. A missing key reads as
            // 0, and any read error keeps the default.
            int fromMmkv = LocalVPNService.mmkv.decodeInt("vpk_port_control", 0);
            if (fromMmkv > 0) controlPort = fromMmkv;
        } catch (Throwable ignored) {}

        int proxyPort = LocalVPNService.defaultProxyPort;
        try {
            int fromMmkv = LocalVPNService.mmkv.decodeInt("vpk_port_proxy", 0);
            if (fromMmkv > 0) proxyPort = fromMmkv;
        } catch (Throwable ignored) {}
        this.logger.d("SplashActivity", String.format("测试连接 - 控制端口: %d, 代理端口: %d", controlPort, proxyPort));

        // 测试控制端口
        InetSocketAddress controlAddress = new InetSocketAddress("127.0.0.1", controlPort);
        // The channel is closed in finally whether or not connect succeeds. A failed or timed-out
        // connect throws, so the proxy port is never tried when the control port is down.
        SocketChannel controlChannel = SocketChannel.open();
        try {
            controlChannel.socket().connect(controlAddress, 5000);
        } finally {
            CloseUtils.close(controlChannel);
        }
        this.logger.d("SplashActivity", "VpkCore 控制端口连接成功");

        // 测试代理端口
        InetSocketAddress proxyAddress = new InetSocketAddress("127.0.0.1", proxyPort);
        SocketChannel proxyChannel = SocketChannel.open();
        try {
            proxyChannel.socket().connect(proxyAddress, 5000);
        } finally {
            CloseUtils.close(proxyChannel);
        }
        this.logger.d("SplashActivity", "VpkCore 代理端口连接成功");
    }

    /**
     * Retries testVpkConnection up to 10 times with a 1 s pause and returns true on the first
     * success. Each attempt can take two 5 s timeouts plus the pause, so the call can block for
     * about 110 s before returning false.
     */
    public final boolean waitForVpkCore() {
        int maxRetries = 10;
        int retryIntervalMs = 1000;
        this.logger.i("SplashActivity", "开始等待VpkCore就绪");

        int attempt = 1;
        while (attempt <= maxRetries) {
            this.logger.d("SplashActivity", String.format("第%d次尝试连接VpkCore", attempt));
            try {
                testVpkConnection();
                this.logger.i("SplashActivity", "VpkCore连接成功");
                return true;
            } catch (Throwable error) {
                this.logger.w("SplashActivity", String.format("第%d次连接失败: %s", attempt, error.getMessage()));
                // After each failed attempt, the VPN service is started again if it is not
                // running. Start errors are logged and the retries continue.
                if (!VpnStatus.isRunning(this)) {
                    this.logger.w("SplashActivity", "VPN服务未运行，尝试启动");
                    try {
                        Intent vpnIntent = new Intent(this, LocalVPNService.class);
                        startService(vpnIntent);
                        this.logger.i("SplashActivity", "VPN服务启动命令已发送");
                    } catch (Throwable startError) {
                        this.logger.e("SplashActivity", "VPN服务启动失败", startError);
                    }
                }
                try {
                    // After an interrupt the loop carries on, and because the flag is set again,
                    // each later sleep throws at once instead of pausing.
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    this.logger.w("SplashActivity", "等待重试被中断", e);
                    Thread.currentThread().interrupt();
                }
                attempt++;
            }
        }

        this.logger.e("SplashActivity", "VpkCore连接失败，已达到最大重试次数");
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化日志系统
        logger = VpnFileLogger.getInstance(this, "splash_logs", "splash_");
        // Every later step, including onResume and onDestroy, logs through this logger, so it has
        // to exist before them.
        logger.i("SplashActivity", "Splash日志系统初始化完成");
        logger.i("SplashActivity", "=== SplashActivity 启动 ===");

        // 初始化UI组件
        logger.d("SplashActivity", "开始初始化UI组件");
        setContentView(R.layout.activity_splash);

        int splashBgColor = ThemeUtils.ColorCompat.resolve(this, R.color.colorSplashBg);
        // The resolved splash background colour is applied to both system bars.
        SystemBarUtils.apply(this, splashBgColor, splashBgColor);

        permissionLayout = findViewById(R.id.rl_request_permission);
        permissionButton = findViewById(R.id.tv_request_permission_btn);
        imageView = findViewById(R.id.iv_image);
        titleView = findViewById(R.id.tv_title);
        TextView versionTextView = findViewById(R.id.tv_version);
        versionTextView.setText("version 8.4.15");
        logger.d("SplashActivity", "UI组件初始化完成");

        logger.d("SplashActivity", "设置启动动画");
        // One sweep from 1 to 360 takes 1.5 s and restarts forever. It is cancelled in onDestroy.
        animator = ValueAnimator.ofInt(1, 360);
        animator.setDuration(1500L); // 总共用时
        animator.setRepeatMode(ValueAnimator.RESTART); // 重复模式
        animator.setRepeatCount(ValueAnimator.INFINITE); // 无限循环
        // Each frame's value, from 1 to 360, goes to this AnimationListener.
        animator.addUpdateListener(new AnimationListener(2, this));
        animator.start();
        logger.d("SplashActivity", "启动动画设置完成");

        // 初始化权限申请View
        logger.d("SplashActivity", "初始化权限申请View");
        permissionButton.setOnClickListener(new ClickRouter(4, this));

        logger.i("SplashActivity", "开始Web环境准备");
        // The next step is queued through AppContext.runAfterInit instead of running inline in
        // onCreate.
        AppContext.INSTANCE.runAfterInit(new SplashRunnable(this, 1));

        logger.i("SplashActivity", "SplashActivity onCreate 完成");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The animator repeats forever, so it must be cancelled here. The logger is shut down last
        // so that the destroy message is still written.
        animator.cancel();
        logger.i("SplashActivity", "=== SplashActivity 销毁 ===");
        if (logger != null) {
            logger.shutdown();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        logger.d("SplashActivity", "onResume - isLaunching=" + isLaunching + ", isFinished=" + isFinished);

        // 如果已经在启动流程中或已完成，跳过权限检查
        if (isLaunching || isFinished) {
            logger.d("SplashActivity", "onResume - 启动流程进行中或已完成，跳过权限检查");
            return;
        }

        // 已有存储权限时直接申请，否则显示申请界面
        if (hasStoragePermission()) {
            // Even when the permission is already held, the request still goes through PermissionX
            // instead of skipping ahead.
            logger.d("SplashActivity", "已有权限，直接申请");
            requestStoragePermission();
        } else {
            logger.d("SplashActivity", "无权限，显示申请界面");
            titleView.setText(R.string.request_permission_msg_title);
            // Otherwise the title switches to the permission prompt text, and a SplashRunnable is
            // posted to the main handler one second later.
            AppContext.INSTANCE.mainHandler.postDelayed(new SplashRunnable(this, 0), 1000L);
        }
    }

    /**
     * 检查 SpeedTest 状态
     * @return SpeedTest 检测结果
     */
    public final SpeedTest.Result checkSpeedTest() {
        SpeedTest speedTest = SpeedTest.INSTANCE;
        SpeedTest.Result result;
        SpeedTest.Session session = null;
        // The session is built and published under the SpeedTest lock, and only when context,
        // prefs, probeConfig and probeRunner are all set. Otherwise it stays null, and the result
        // is a failure that still counts both public network and HTTPS as reachable.
        synchronized (speedTest) {
            Context context = speedTest.context;
            SharedPreferences prefs = speedTest.prefs;
            ProbeConfig probeConfig = speedTest.probeConfig;
            ProbeRunner probeRunner = speedTest.probeRunner;
            if (context != null && prefs != null && probeConfig != null && probeRunner != null) {
                session = new SpeedTest.Session(context, prefs, probeConfig, speedTest.options, speedTest.fallbackOptions, probeRunner, speedTest.executor, speedTest.eventLogger);
                speedTest.session = session;
                session.start();
            }
        }
        if (session == null) {
            // 未初始化完成：视为失败，但不判定为无公网
            result = new SpeedTest.Result("", false, true, true);
        } else {
            // Blocks for up to 20 s until the session is ready, then reads host and success as
            // they stand, even after a timeout.
            session.readyCondition.block(20000L);
            String host = session.getHost();
            boolean success = session.success.get();
            // The public network is checked further only on failure. A timeout or interrupt leaves
            // it true, as in the uninitialised case.
            boolean publicNetworkOk = true;
            if (!success) {
                // 等待公网探测结果，超时或中断时按有公网处理
                try {
                    if (!session.publicNetworkLatch.await(8000L, TimeUnit.MILLISECONDS)) {
                        session.logWarn("[NET] awaitPublicNetworkOk TIMEOUT, fallback publicNetworkOk=true");
                    } else if (!session.publicNetworkOk.get()) {
                        publicNetworkOk = false;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Example: with success false, the latch at 0 and httpsReachable false, the result is
            // false. If the latch is still above 0 because the public probe has not finished, the
            // result is true.
            boolean publicHttpsOk = success || session.publicNetworkLatch.getCount() > 0L || session.httpsReachable.get();
            if (success) {
                session.logInfo("[VERDICT] success=true, host=" + host);
            } else {
                String verdict = !publicNetworkOk
                        ? "无公网→用户本机网络问题(仅提示检查网络，不上报)"
                        : !publicHttpsOk
                        ? "有明文公网但公网 HTTPS 也全挂→客户端 TLS 被拦截(疑似代理/他家VPN/证书问题)，非我方问题(不上报 type01)"
                        : "有公网(含 HTTPS)→我方线路全挂(待排查，可能上报 type01)";
                session.logWarn("[VERDICT] success=false, publicNetworkOk=" + publicNetworkOk + ", publicHttpsOk=" + publicHttpsOk + ", host=" + host
                        + ", API失败明细[" + session.failureSummary() + "] → " + verdict);
            }
            // 取消仍在进行的探测请求
            CopyOnWriteArrayList<Call> pendingCalls = session.calls;
            // Each pending call is cancelled with errors ignored, then the list is cleared, so the
            // session's probes stop once a verdict has been reached.
            for (Call call : pendingCalls) {
                try {
                    call.cancel();
                } catch (Throwable ignored) {}
            }
            pendingCalls.clear();
            result = new SpeedTest.Result(host, success, publicNetworkOk, publicHttpsOk);
        }

        logger.d("SplashActivity", "SpeedTest状态检查 - Host: " + result.host +
                                ", Success: " + result.success +
                                ", PublicNet: " + result.publicNetOk);

        if (!result.success) {
            logger.e("SplashActivity", "SpeedTest初始化失败");
        } else {
            logger.i("SplashActivity", "SpeedTest状态正常");
        }

        return result;
    }
}
