/*
 * Zips log files and folders in the app cache and POSTs the zip to the configured report URL, all
 * on a new background thread. ReportManager takes its URL and HTTP client from SpeedTest, so it
 * needs SpeedTest.setup to have run; otherwise the upload throws, and the exception reaches the
 * callback as a failure. Every outcome, success or error, ends in ReportCallback, which writes it
 * to the activity's log.
 */
package unnamed

import android.content.Context
import com.talreria.open.ui.SplashActivity
import com.talreria.open.util.VpnFileLogger
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Packs the given files and folders into one zip and uploads it, with its type and time, to the report URL. */
class ReportManager private constructor(@JvmField val context: Context) {
    @JvmField val logger: VpnFileLogger = VpnFileLogger.getProcessInstance(context)

    fun upload(paths: List<String>, type: String, time: Long, callback: ReportCallback) {
        Thread({
            try {
                // The name holds only type and time, so two uploads with the same pair write the
                // same cache file.
                val zip = File(context.cacheDir, "report_${type}_$time.zip")
                ZipOutputStream(FileOutputStream(zip)).use { out ->
                    for (path in paths) {
                        val root = File(path)
                        root.walkTopDown().filter { it.isFile }.forEach { file ->
                            val name = if (file == root) root.name else root.name + "/" + file.relativeTo(root).path
                            out.putNextEntry(ZipEntry(name))
                            file.inputStream().use { it.copyTo(out) }
                            out.closeEntry()
                        }
                    }
                }
                val url = HttpUrl.get(SpeedTest.probeConfig!!.reportUrl).newBuilder()
                    .addQueryParameter("type", type)
                    .addQueryParameter("time", time.toString())
                    .addQueryParameter("did", App.instance.deviceInfo.getDeviceId())
                    .build()
                val request = Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.get("application/zip"), zip)).build()
                SpeedTest.probeRunner!!.client.newCall(request).execute().use {
                    // isSuccessful means a 2xx status; the detail carries the status code either
                    // way.
                    callback.onUploaded(type, it.isSuccessful, "HTTP ${it.code()}")
                }
                // The zip is deleted only after a completed request; when an exception is thrown,
                // it stays in the cache.
                zip.delete()
            } catch (e: Exception) {
                // This catches zip I/O errors, a missing config or runner, a malformed URL and
                // network errors alike. The callback runs on the upload thread.
                callback.onUploaded(type, false, e.toString())
            }
        }, "report-upload").start()
    }

    companion object {
        /**
         * Keeps the application context rather than the caller's, so the manager holds no
         * activity.
         */
        @JvmStatic
        fun from(context: Context) = ReportManager(context.applicationContext)
    }
}

/** Logs a report upload's outcome. */
class ReportCallback(private val activity: SplashActivity) {
    fun onUploaded(type: String, success: Boolean, detail: String) {
        if (success) {
            activity.logger.i("LogReportManager", "$type 上报成功: $detail")
        } else {
            activity.logger.w("LogReportManager", "$type 上报失败: $detail")
        }
    }
}
