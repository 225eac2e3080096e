package unnamed

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.View
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.talreria.open.R
import com.talreria.open.http.WebParams
import com.talreria.open.ui.SplashActivity
import com.talreria.open.util.VpnFileLogger

/** Runs the launch flow off the main thread: it blocks while it waits for its checks. */
fun startLaunchFlow(activity: SplashActivity) {
    Thread({ activity.launchMainActivity() }, "splash-launch").start()
}

/** PermissionX's callbacks: explains a denial, and starts the launch flow once storage is granted. */
class PermissionCallback(private val activity: SplashActivity) : ExplainReasonCallback, RequestCallback {
    override fun onExplainReason(scope: ExplainScope, deniedList: List<String>) {
        scope.showRequestReasonDialog(
            deniedList, activity.getString(R.string.request_permission_msg_title),
            activity.getString(R.string.dialog_ok), activity.getString(R.string.dialog_cancel)
        )
    }

    override fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        activity.logger.i("SplashActivity", "存储权限申请结果: allGranted=$allGranted, denied=$deniedList")
        if (allGranted) {
            activity.permissionLayout.visibility = View.GONE
            startLaunchFlow(activity)
        } else {
            SplashRunnable(activity, 0).run()
        }
    }
}

/** Click handlers of the splash screen; kind 4 is the permission button, which asks for the permission. */
class ClickRouter(private val kind: Int, private val activity: SplashActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 4) activity.requestStoragePermission()
    }
}

/**
 * Splash steps: 0 shows the permission panel, 1 prepares the web environment, 2 shows the
 * security-check failure dialog.
 */
class SplashRunnable(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.titleView.setText(R.string.request_permission_msg_title)
                activity.permissionButton.visibility = View.VISIBLE
                activity.permissionLayout.visibility = View.VISIBLE
            }
            1 -> {
                // Request parameters start from the base params alone: stored copies of them are dropped.
                WebParams.purgeLegacyBaseKeys()
                activity.logger.i("SplashActivity", "Web环境准备完成")
            }
            2 -> showFailureDialog(activity, R.string.security_check_failed, activity.errorCode)
        }
    }
}

/** Kind 1: the no-network dialog. */
class DialogRunnable(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) showFailureDialog(activity, R.string.network_unavailable, "ERR_NET_NONE")
    }
}

/** Kind 1: the network error dialog, which reports type01 when asked. */
class NetworkErrorRunnable(
    private val activity: SplashActivity,
    private val shouldReport: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind != 1) return
        showFailureDialog(activity, R.string.network_error, "ERR_NET")
        if (shouldReport) {
            val paths = listOf(
                VpnFileLogger.getInstance(activity, "splash_logs", "splash_"),
                VpnFileLogger.getNetworkInstance(activity),
                VpnFileLogger.getProcessInstance(activity)
            ).map { it.logDir }.filter { it.exists() }.map { it.absolutePath }
            val launchedAt = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - AppContext.launchTime)
            ReportManager.from(activity).upload(paths, "type01", launchedAt, ReportCallback(activity))
        }
    }
}

/** Kind 3: shows the given progress text on the splash screen. */
class ProgressRunnable(private val textRes: Int, private val kind: Int, private val activity: SplashActivity) : Runnable {
    override fun run() {
        if (kind != 3) return
        activity.titleView.setText(textRes)
        activity.permissionButton.visibility = View.GONE
        activity.permissionLayout.visibility = View.VISIBLE
    }
}

/** A failure dialog: retry runs the launch flow again, "copy log" copies the failure log and keeps it open. */
private fun showFailureDialog(activity: SplashActivity, messageRes: Int, errorCode: String) {
    if (activity.isFinishing || activity.isDestroyed) return
    activity.permissionLayout.visibility = View.GONE
    val dialog = AlertDialog.Builder(activity)
        .setMessage(messageRes)
        .setCancelable(false)
        .setPositiveButton(R.string.retry) { _, _ ->
            activity.isLaunching = false
            startLaunchFlow(activity)
        }
        .setNeutralButton(R.string.copy_log, null)
        .show()
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { activity.copyFailureLog(errorCode) }
}
