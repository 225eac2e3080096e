package unnamed

import android.webkit.WebView
import com.tencent.mmkv.MMKV
import java.util.UUID

/** The device's identity as the app reports it: its own device id, the user id and the WebView version. */
class DeviceInfo {
    private val store = MMKV.mmkvWithID("device_info", MMKV.MULTI_PROCESS_MODE)

    /** A random id made on first use and kept from then on. */
    @Synchronized
    fun getDeviceId(): String {
        store.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        store.putString("device_id", id)
        return id
    }

    /** The signed-in user's id, empty while there is none. */
    fun userId(): String = store.getString("user_id", "") ?: ""

    /** The major version of the WebView package, 0 where none can be read. */
    fun getWebViewVersion(): Int = try {
        WebView.getCurrentWebViewPackage()?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0
    } catch (e: Throwable) {
        0
    }
}
