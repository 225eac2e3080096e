/*
 * Chooses the API host the app talks to by probing candidates over HTTP, and stores the winner in
 * SharedPreferences. setup loads ProbeConfig from resources and fills the singleton's fields. A
 * Session built from those fields races the primary hosts, turns to the fallback list only when
 * every primary has failed, and meanwhile probes one public HTTP URL and one public HTTPS URL.
 * ProbeRunner performs each request and tracks the calls in flight in the session's shared list.
 * getApiHost reads the current session's winner, else the stored host.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.ConditionVariable
import com.talreria.open.R
import com.talreria.open.util.VpnFileLogger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Picks a working API host; set up during app init, remembers the last good host. */
object SpeedTest {
    /**
     * SharedPreferences key for a host that answered; Session writes it and getApiHost reads it.
     */
    private const val LAST_GOOD_HOST = "last_good_host"

    @JvmField var context: Context? = null
    @JvmField var prefs: SharedPreferences? = null
    @JvmField var probeConfig: ProbeConfig? = null
    @JvmField var probeRunner: ProbeRunner? = null
    @JvmField var options: List<String> = emptyList()
    @JvmField var fallbackOptions: List<String> = emptyList()
    @JvmField var executor: ExecutorService? = null
    @JvmField var eventLogger: VpnFileLogger? = null
    /**
     * setup doesn't assign this; getApiHost uses it only once its success flag is true.
     */
    @JvmField var session: Session? = null

    /**
     * A second call replaces every field, the executor included, under the lock.
     */
    @Synchronized
    fun setup(app: Context) {
        // Loaded first, so a resource error throws before any field has changed.
        val config = ProbeConfig.load(app)
        context = app
        prefs = app.getSharedPreferences("speed_test", Context.MODE_PRIVATE)
        probeConfig = config
        probeRunner = ProbeRunner(config.timeoutMs)
        options = config.hosts
        fallbackOptions = config.fallbackHosts
        // Daemon threads, so pending probes don't keep the JVM alive.
        executor = Executors.newCachedThreadPool { Thread(it, "speed-test").apply { isDaemon = true } }
        eventLogger = VpnFileLogger.getNetworkInstance(app)
    }

    /** The host the last session found, else the last good one remembered, else the first option. */
    fun getApiHost(): String {
        session?.takeIf { it.success.get() }?.let { return it.getHost() }
        // Gives an empty string when nothing is stored and options is empty, as before setup, when
        // prefs is null.
        return prefs?.getString(LAST_GOOD_HOST, null) ?: options.firstOrNull() ?: ""
    }

    /**
     * One speed test: probes the primary hosts in parallel (the last good one among them), then the
     * fallbacks when every primary failed, and beside them the public network over HTTP and HTTPS.
     */
    class Session(
        context: Context,
        private val prefs: SharedPreferences,
        private val probeConfig: ProbeConfig,
        private val options: List<String>,
        private val fallbackOptions: List<String>,
        private val probeRunner: ProbeRunner,
        executor: ExecutorService?,
        private val eventLogger: VpnFileLogger?
    ) {
        /**
         * Opened by the first successful host, or once both lists have failed, so a waiter wakes
         * either way and must then read success.
         */
        @JvmField val readyCondition = ConditionVariable()
        @JvmField val success = AtomicBoolean()
        /**
         * Counted down once, after both public probes finish, whatever they returned.
         */
        @JvmField val publicNetworkLatch = CountDownLatch(1)
        @JvmField val publicNetworkOk = AtomicBoolean()
        @JvmField val httpsReachable = AtomicBoolean()
        /**
         * Holds each call in flight; ProbeRunner.probe adds a call before running it and removes
         * it afterwards.
         */
        @JvmField val calls = CopyOnWriteArrayList<Call>()
        private val executor = executor ?: Executors.newCachedThreadPool()
        private val failures = CopyOnWriteArrayList<String>()
        /**
         * Volatile so that a thread which sees success also reads the winning host.
         */
        @Volatile private var host = ""

        fun start() {
            logInfo("[START] hosts=$options, fallback=$fallbackOptions")
            // Fallbacks start only from the primaries' all-failed callback, and the fallbacks' own
            // all-failed callback opens readyCondition.
            probeHosts(options) { probeHosts(fallbackOptions) { readyCondition.open() } }
            // One count for each of the two public probes.
            val publicLeft = AtomicInteger(2)
            for ((url, https) in listOf(probeConfig.publicHttpUrl to false, probeConfig.publicHttpsUrl to true)) {
                executor.execute {
                    val failure = probeRunner.probe(url, calls)
                    logInfo("[NET] $url -> ${failure ?: "ok"}")
                    if (failure == null) {
                        publicNetworkOk.set(true)
                        // An HTTPS success also sets publicNetworkOk; an HTTP success alone leaves
                        // httpsReachable false.
                        if (https) httpsReachable.set(true)
                    }
                    if (publicLeft.decrementAndGet() == 0) publicNetworkLatch.countDown()
                }
            }
        }

        /** Probes the hosts in parallel; the first that answers wins, and onAllFailed runs when none does. */
        private fun probeHosts(hosts: List<String>, onAllFailed: () -> Unit) {
            // An empty list counts as all failed at once: with no fallbacks, readyCondition opens
            // right after the primaries fail.
            if (hosts.isEmpty()) return onAllFailed()
            val left = AtomicInteger(hosts.size)
            for (candidate in hosts) {
                executor.execute {
                    val failure = probeRunner.probe(candidate + probeConfig.probePath, calls)
                    if (failure == null) {
                        // compareAndSet lets only the first success across both lists record a
                        // host.
                        if (success.compareAndSet(false, true)) {
                            host = candidate
                            prefs.edit().putString(LAST_GOOD_HOST, candidate).apply()
                            logInfo("[API] $candidate ok")
                            readyCondition.open()
                        }
                    } else {
                        failures.add("$candidate: $failure")
                        logWarn("[API] $candidate failed: $failure")
                    }
                    // The probe that finishes last runs onAllFailed, and only if no host has
                    // succeeded by then: with three hosts, the third decrement reaches 0.
                    if (left.decrementAndGet() == 0 && !success.get()) onAllFailed()
                }
            }
        }

        fun getHost(): String = host

        fun logInfo(message: String) {
            eventLogger?.i("SpeedTest", message)
        }

        fun logWarn(message: String) {
            eventLogger?.w("SpeedTest", message)
        }

        /**
         * Failures in completion order, each as host and reason, joined with "; ".
         */
        fun failureSummary(): String = failures.joinToString("; ")
    }

    class Result(
        @JvmField val host: String, @JvmField val success: Boolean,
        @JvmField val publicNetOk: Boolean, @JvmField val publicHttpsOk: Boolean
    )
}

/** The speed test's settings, from the app's resources. */
class ProbeConfig(
    @JvmField val hosts: List<String>,
    @JvmField val fallbackHosts: List<String>,
    @JvmField val probePath: String,
    @JvmField val publicHttpUrl: String,
    @JvmField val publicHttpsUrl: String,
    @JvmField val reportUrl: String,
    @JvmField val timeoutMs: Long
) {
    companion object {
        @JvmStatic
        fun load(context: Context): ProbeConfig {
            val res = context.resources
            return ProbeConfig(
                res.getStringArray(R.array.api_hosts).toList(),
                res.getStringArray(R.array.api_fallback_hosts).toList(),
                res.getString(R.string.probe_path),
                res.getString(R.string.public_http_probe),
                res.getString(R.string.public_https_probe),
                res.getString(R.string.report_url),
                res.getInteger(R.integer.probe_timeout_ms).toLong()
            )
        }
    }
}

/** Probes a URL with OkHttp: null when it answers 2xx, else what went wrong. */
class ProbeRunner(timeoutMs: Long) {
    /**
     * Connect and read share one timeout; the write and call timeouts keep the builder's defaults.
     */
    @JvmField
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Returns null for a 2xx status, "HTTP 404" for a 404 and the exception text for an
     * IOException; any other exception propagates. The call stays in calls only while it runs.
     */
    fun probe(url: String, calls: MutableList<Call>): String? {
        val call = client.newCall(Request.Builder().url(url).build())
        calls.add(call)
        return try {
            // use closes the response body after the status is read.
            call.execute().use { if (it.isSuccessful) null else "HTTP ${it.code()}" }
        } catch (e: IOException) {
            e.toString()
        } finally {
            // Runs on success and on failure alike, so no finished call stays in the list.
            calls.remove(call)
        }
    }
}
