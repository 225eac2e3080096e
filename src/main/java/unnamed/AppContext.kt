/*
 * start resets the init state and runs init on an app-init thread; runAfterInit queues tasks until
 * that thread sets initialized, after which every queued or later task is posted to the main
 * handler.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.UUID

/** App-wide state; work handed to runAfterInit runs on the main thread once start-up init is done. */
object AppContext {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    var sessionTag: String = ""

    /** SystemClock.elapsedRealtime() when the app was launched. */
    @JvmField
    var launchTime: Long = 0L

    lateinit var deviceInfo: DeviceInfo

    private val pending = ArrayList<Runnable>()
    private var initialized = false

    fun start(app: App) {
        // A second start drops tasks queued before it.
        synchronized(this) {
            initialized = false
            pending.clear()
        }
        deviceInfo = app.deviceInfo
        sessionTag = UUID.randomUUID().toString().substring(0, 8)
        Thread({
            init(app)
            // The flag flips and the queue is copied under the same lock runAfterInit uses, so no
            // task can be queued after the copy and lost; posting happens outside the lock.
            val ready = synchronized(this) {
                initialized = true
                ArrayList(pending).also { pending.clear() }
            }
            ready.forEach { mainHandler.post(it) }
        }, "app-init").start()
    }

    private fun init(app: App) {
        SensorNoiseMonitor.getInstance().start(app)
        SpeedTest.setup(app)
    }

    fun runAfterInit(task: Runnable) {
        synchronized(this) {
            if (!initialized) {
                pending.add(task)
                return
            }
        }
        mainHandler.post(task)
    }
}
