package unnamed

import android.app.Application
import android.os.SystemClock
import com.tencent.mmkv.MMKV

/**
 * The application: creates the app-wide parts at start-up, then lets the work that waits for
 * them run (AppContext.runAfterInit).
 */
class App : Application() {
    lateinit var deviceInfo: DeviceInfo

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.launchTime = SystemClock.elapsedRealtime()
        MMKV.initialize(this)
        deviceInfo = DeviceInfo()
        AppContext.start(this)
    }

    companion object {
        /** Java reads the backing field, which lateinit leaves public. */
        lateinit var instance: App
    }
}
