/*
 * Appends timestamped, levelled text lines to a file in a Garmeria folder on external storage, and
 * every logging method funnels into the synchronized three-argument log. Trace entries are dropped
 * before any file access, and they include plain log(String) and formatted log calls. Only Debug
 * and above reach the file. log(Throwable) flattens a message and stack trace into one Error line,
 * and getLevelId maps level names to android.util.Log priorities.
 */
package com.garmeria.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    public static final String FILE_NAME = "log.txt";
    public static final String SEPARATOR = " ";
    public static final String NEW_LINE = "\r\n";
    public static final String LEVEL_TRACE = "Trace";
    public static final String LEVEL_DEBUG = "Debug";
    public static final String LEVEL_INFO = "Info";
    public static final String LEVEL_WARNING = "Warning";
    public static final String LEVEL_ERROR = "Error";
    public static final String LEVEL_FATAL = "Fatal";
    public static SimpleDateFormat LOG_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Synchronized on the class, so concurrent appends don't interleave and the shared formatter
     * is never used by two threads at once. A null fileName writes to log.txt. Each line reads
     * "timestamp level message\r\n". Any failure, such as missing storage or permission, is
     * printed and swallowed.
     */
    public static synchronized void log(String level, String msg, String fileName) {
        try {
            // Trace messages are never written
            if (LEVEL_TRACE.equals(level))
                return;

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Garmeria/");
            // mkdirs runs only when the folder is missing, and if creating it fails nothing is
            // written.
            boolean exists = dir.exists();
            if (!exists)
                exists = dir.mkdirs();

            if (exists) {
                File logFile = new File(dir, fileName == null ? FILE_NAME : fileName);
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.append(LOG_DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis()))).append(SEPARATOR).append(level).append(SEPARATOR).append(msg).append(NEW_LINE);
                    writer.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void log(String level, String msg) {
        log(level, msg, null);
    }

    /**
     * A single string argument resolves to this overload rather than the varargs one, and it
     * writes at Trace, so the message is always dropped.
     */
    public static void log(String msg) {
        log(LEVEL_TRACE, msg);
    }

    public static void log(String format, Object... args) {
        log(String.format(Locale.US, format, args));
    }

    public static void log(Throwable err) {
        // A null message shows as "null", and each stack frame follows a space, giving one long
        // Error line.
        StringBuilder sb = new StringBuilder(err.getMessage() + " ");
        for (StackTraceElement ste : err.getStackTrace()) {
            sb.append(" ");
            sb.append(ste);
        }

        Logger.error(sb.toString());
        err.printStackTrace();
    }

    public static void trace(String msg) {
        log(LEVEL_TRACE, msg);
    }

    public static void debug(String msg) {
        log(LEVEL_DEBUG, msg);
    }

    public static void info(String msg) {
        log(LEVEL_INFO, msg);
    }

    public static void warning(String msg) {
        log(LEVEL_WARNING, msg);
    }

    public static void error(String msg) {
        log(LEVEL_ERROR, msg);
    }

    public static void fatal(String msg) {
        log(LEVEL_FATAL, msg);
    }

    /**
     * Unknown names return -1; a null name throws NullPointerException from the string switch.
     */
    public static int getLevelId(String logLevel) {
        switch (logLevel) {
            case LEVEL_TRACE:
                return Log.VERBOSE;

            case LEVEL_DEBUG:
                return Log.DEBUG;

            case LEVEL_INFO:
                return Log.INFO;

            case LEVEL_WARNING:
                return Log.WARN;

            case LEVEL_ERROR:
                return Log.ERROR;

            case LEVEL_FATAL:
                return Log.ASSERT;

            default:
                return -1;
        }

    }
}
