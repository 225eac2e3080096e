/*
 * Collects device signals as JSON: FingerprintCollector reads build, display and memory values,
 * SensorNoiseMonitor keeps a rolling accelerometer window that AppContext's init starts, and
 * SigningCert hashes the app's signing certificate. The monitor is one shared listener whose
 * snapshot is rebuilt on every sensor event and read from other threads.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone

/** The device fingerprint's tiers: strong (hardware), weak (software build and settings). */
object FingerprintCollector {
    @JvmStatic
    fun strong(context: Context): JSONObject {
        val json = JSONObject()
        putIfPresent(json, "board", Build.BOARD)
        putIfPresent(json, "hardware", Build.HARDWARE)
        putIfPresent(json, "abis", Build.SUPPORTED_ABIS.joinToString(","))
        val metrics = context.resources.displayMetrics
        // Width, height and density, e.g. "1080x2400@420".
        putIfPresent(json, "screen", "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}")
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        // ram is always put, as total bytes, even where it reads 0.
        json.put("ram", memory.totalMem)
        return json
    }

    @JvmStatic
    fun weak(): JSONObject {
        val json = JSONObject()
        putIfPresent(json, "brand", Build.BRAND)
        putIfPresent(json, "model", Build.MODEL)
        putIfPresent(json, "manufacturer", Build.MANUFACTURER)
        putIfPresent(json, "display", Build.DISPLAY.trim())
        putIfPresent(json, "sdk", Build.VERSION.SDK_INT.toString())
        putIfPresent(json, "locale", Locale.getDefault().toLanguageTag())
        putIfPresent(json, "tz", TimeZone.getDefault().id)
        return json
    }

    /** Puts the value only where it is neither null nor empty. */
    @JvmStatic
    fun putIfPresent(json: JSONObject, key: String, value: String?) {
        if (!value.isNullOrEmpty()) json.put(key, value)
    }
}

/**
 * Samples the accelerometer and says whether its readings are flat, as an emulator's are: the
 * snapshot is null until the first sample, ready from MIN_SAMPLES on.
 */
class SensorNoiseMonitor private constructor() : SensorEventListener {
    private val magnitudes = ArrayDeque<Double>()

    @Volatile
    var snapshot: JSONObject? = null
        private set

    fun start(context: Context) {
        // Without a sensor service or an accelerometer nothing is registered and snapshot stays
        // null.
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        magnitudes.addLast(Math.sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()))
        // Only the latest 50 magnitudes are kept, so the statistics follow recent readings rather
        // than the whole run.
        if (magnitudes.size > WINDOW) magnitudes.removeFirst()
        val mean = magnitudes.average()
        // Population standard deviation: a window of 9.81, 9.81 and 9.81 gives 0, below 1e-4, so
        // static is true.
        val deviation = Math.sqrt(magnitudes.sumOf { (it - mean) * (it - mean) } / magnitudes.size)
        // The snapshot object is replaced rather than changed, and is volatile, so readers on
        // other threads see a whole one.
        snapshot = JSONObject()
            .put("ready", magnitudes.size >= MIN_SAMPLES)
            .put("samples", magnitudes.size)
            .put("stddev", deviation)
            .put("static", deviation < STATIC_STDDEV)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        const val WINDOW = 50
        /**
         * ready becomes true from the 20th sample; before that the figures rest on fewer readings.
         */
        const val MIN_SAMPLES = 20
        const val STATIC_STDDEV = 1e-4
        private val instance = SensorNoiseMonitor()

        @JvmStatic
        fun getInstance() = instance
    }
}

object SigningCert {
    /** SHA-256 of the app's signing certificate, null where it has none. */
    @JvmStatic
    fun sha256(): ByteArray? = try {
        val context = App.instance
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Only the first signer is hashed; a missing signingInfo gives null, and any exception,
        // including App.instance not yet set, gives null too.
        info.signingInfo?.apkContentsSigners?.firstOrNull()?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
    } catch (e: Exception) {
        null
    }
}
