package unnamed

import com.talreria.open.ui.SplashActivity

/** Runs the speed test and hands its verdict to the waiting launch flow. */
class SpeedTestTask(
    private val activity: SplashActivity,
    private val result: BooleanArray,
    private val publicNet: BooleanArray,
    private val publicHttps: BooleanArray,
    private val done: BooleanArray
) : Runnable {
    override fun run() {
        try {
            val verdict = activity.checkSpeedTest()
            result[0] = verdict.success
            publicNet[0] = verdict.publicNetOk
            publicHttps[0] = verdict.publicHttpsOk
        } finally {
            signalDone(done)
        }
    }
}

/** Sets done and wakes the launch flow waiting on that array. */
internal fun signalDone(done: BooleanArray) {
    synchronized(done) {
        done[0] = true
        (done as Object).notifyAll()
    }
}
