package unnamed

import android.content.Context
import com.talreria.open.util.VpnFileLogger

/** Packs files and folders into one zip and uploads it as a report. */
class ReportManager private constructor(@JvmField val context: Context) {
    @JvmField val logger: VpnFileLogger = VpnFileLogger.getInstance(context, "report_logs", "report_")

    fun upload(paths: List<String>, type: String, time: Long, callback: ReportCallback): Unit =
        throw UnsupportedOperationException("section C")

    companion object {
        @JvmStatic
        fun from(context: Context) = ReportManager(context.applicationContext)
    }
}

/** Logs a report upload's outcome. */
class ReportCallback(private val activity: com.talreria.open.ui.SplashActivity)
