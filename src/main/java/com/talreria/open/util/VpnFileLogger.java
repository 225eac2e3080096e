/*
 * Each public level method logs to logcat first and then hands the same line to write, which owns
 * the logger's one open file writer. getInstance keeps loggers in a map keyed by the folder's
 * absolute path. write and shutdown lock the same logger, so a shutdown never closes the file in
 * the middle of a line.
 */
package com.talreria.open.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes log lines to logcat and to one file a day, prefix + date + ".log", in its folder under the
 * app's files. One logger per folder; shutdown closes its file, which the next line opens again.
 */
public final class VpnFileLogger {
    private static final Map<String, VpnFileLogger> instances = new HashMap<>();

    private final File logDir;
    private final String prefix;
    private Writer writer;
    private String writerDay;

    private VpnFileLogger(File logDir, String prefix) {
        this.logDir = logDir;
        this.prefix = prefix;
    }

    /**
     * The map is guarded by the class lock; a later call for a folder that already has a logger
     * gets that logger with its first prefix, and the new prefix is ignored.
     */
    public static synchronized VpnFileLogger getInstance(Context context, String dirName, String prefix) {
        File dir = new File(context.getFilesDir(), dirName);
        String key = dir.getAbsolutePath();
        VpnFileLogger logger = instances.get(key);
        if (logger == null) {
            logger = new VpnFileLogger(dir, prefix);
            instances.put(key, logger);
        }
        return logger;
    }

    public static VpnFileLogger getNetworkInstance(Context context) {
        return getInstance(context, "network_logs", "network_");
    }

    public static VpnFileLogger getProcessInstance(Context context) {
        return getInstance(context, "process_logs", "process_");
    }

    public File getLogDir() {
        return logDir;
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
        write("D", tag, message, null);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
        write("I", tag, message, null);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message, null);
    }

    public void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
        write("W", tag, message, t);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message, null);
    }

    public void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        write("E", tag, message, t);
    }

    public synchronized void shutdown() {
        CloseUtils.close(writer);
        writer = null;
    }

    private synchronized void write(String level, String tag, String message, Throwable t) {
        Date now = new Date();
        // A new SimpleDateFormat per call, since the class is not thread-safe; the day follows the
        // device's default time zone.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            // The file rolls over on the first line after the day changes, and is opened again
            // after a shutdown.
            if (writer == null || !day.equals(writerDay)) {
                shutdown();
                logDir.mkdirs();
                // Appending keeps the day's earlier lines across shutdowns and restarts.
                writer = new FileWriter(new File(logDir, prefix + day + ".log"), true);
                writerDay = day;
            }
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + message + "\n");
            if (t != null) {
                // The stack trace goes through the same writer, so the flush below covers it too.
                t.printStackTrace(new PrintWriter(writer));
            }
            writer.flush();
        } catch (IOException e) {
            Log.w("VpnFileLogger", "log write failed", e);
        }
    }
}
