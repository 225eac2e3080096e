package unnamed

import android.content.Context
import com.talreria.open.ui.SplashActivity

object VpnStatus {
    /** Set by LocalVPNService while its core runs. */
    @JvmField
    @Volatile
    var running = false

    @JvmStatic
    fun isRunning(context: Context): Boolean = running
}

/** Kind 1: waits for the VPN core, writes the result and signals done to waiters on that array. */
class VpkCoreTask(
    private val activity: SplashActivity,
    private val result: BooleanArray,
    private val done: BooleanArray,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind != 1) return
        try {
            result[0] = activity.waitForVpkCore()
        } finally {
            signalDone(done)
        }
    }
}
