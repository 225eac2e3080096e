package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.ConditionVariable
import com.talreria.open.util.VpnFileLogger
import okhttp3.Call
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/** Picks a working API host. */
object SpeedTest {
    @JvmField var context: Context? = null
    @JvmField var prefs: SharedPreferences? = null
    @JvmField var probeConfig: ProbeConfig? = null
    @JvmField var probeRunner: ProbeRunner? = null
    @JvmField var options: List<String> = emptyList()
    @JvmField var fallbackOptions: List<String> = emptyList()
    @JvmField var executor: ExecutorService? = null
    @JvmField var eventLogger: VpnFileLogger? = null
    @JvmField var session: Session? = null

    fun getApiHost(): String = throw UnsupportedOperationException("section C")

    class Session(
        context: Context, prefs: SharedPreferences, probeConfig: ProbeConfig, options: List<String>,
        fallbackOptions: List<String>, probeRunner: ProbeRunner, executor: ExecutorService?, eventLogger: VpnFileLogger?
    ) {
        @JvmField val readyCondition = ConditionVariable()
        @JvmField val success = AtomicBoolean()
        @JvmField val publicNetworkLatch = CountDownLatch(1)
        @JvmField val publicNetworkOk = AtomicBoolean()
        @JvmField val httpsReachable = AtomicBoolean()
        @JvmField val calls = CopyOnWriteArrayList<Call>()

        fun start(): Unit = throw UnsupportedOperationException("section C")
        fun getHost(): String = throw UnsupportedOperationException("section C")
        fun logInfo(message: String): Unit = throw UnsupportedOperationException("section C")
        fun logWarn(message: String): Unit = throw UnsupportedOperationException("section C")
        fun failureSummary(): String = throw UnsupportedOperationException("section C")
    }

    class Result(
        @JvmField val host: String, @JvmField val success: Boolean,
        @JvmField val publicNetOk: Boolean, @JvmField val publicHttpsOk: Boolean
    )
}

class ProbeConfig

class ProbeRunner
