/*
 * Every factory except getInstance() builds a new logger for the given tag, while getInstance()
 * and getFileLogger share one lazily created default-tag logger. All level methods funnel into
 * write, which prints to logcat and appends a timestamped line to that day's file. The two
 * switches are static, so setting them through any logger changes every logger. The folder is read
 * from LogManager on every call, so changing it there redirects the next write. getLogFiles and
 * getLogData read back what write produced.
 */
package com.norbetro.ydbleapi.util;

import android.util.Log;

import com.norbetro.ydbleapi.log.LogManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's logger. Every line goes to android.util.Log while logcat output is enabled and to a
 * log file per day, in the folder set on LogManager, while logging is enabled. Both switches are
 * shared by all loggers.
 */
public class Logger2 {
    private static final String DEFAULT_TAG = "YDBleApi";
    /**
     * Volatile, so a change made on one thread is seen by other threads on their next write.
     */
    private static volatile boolean logEnabled;
    private static volatile boolean logCatEnabled;
    /**
     * Set only by getInstance(); the per-tag factories never touch it.
     */
    private static Logger2 instance;

    private final String tag;

    private Logger2(String tag) {
        this.tag = tag;
    }

    /**
     * None of these factories caches, so two calls with one tag return distinct but equivalent
     * loggers.
     */
    public static Logger2 tag(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 get(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 getLogger(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 forTag(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 with(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 of(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 withTag(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 getInstance(String tag) {
        return new Logger2(tag);
    }

    /**
     * Only the first caller creates the logger, inside the class lock; later calls return the same
     * object.
     */
    public static Logger2 getInstance() {
        if (instance == null) {
            synchronized (Logger2.class) {
                if (instance == null) {
                    instance = new Logger2(DEFAULT_TAG);
                }
            }
        }
        return instance;
    }

    public static Logger2 getFileLogger() {
        return getInstance();
    }

    /**
     * An instance method writing a static field, so the switch applies to every logger.
     */
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void setLogCatEnabled(boolean enabled) {
        logCatEnabled = enabled;
    }

    /**
     * Creates the log folder if one is set.
     */
    public void init() {
        // When no folder is set, nothing is created. mkdirs also creates missing parents, and its
        // result is ignored.
        String dir = getLogDir();
        if (dir != null) {
            new File(dir).mkdirs();
        }
    }

    public String getLogDir() {
        return LogManager.getInstance().getLogDir();
    }

    /**
     * The log files in the folder, oldest first; empty when there are none.
     */
    public List<File> getLogFiles() {
        List<File> files = new ArrayList<>();
        String dir = getLogDir();
        // listFiles returns null when the path is not a readable directory; the filter drops
        // subfolders but keeps any plain file in the folder.
        File[] found = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (found != null) {
            // Sorting by path orders the yyyy-MM-dd file names from the earliest day to the
            // latest.
            Arrays.sort(found);
            files.addAll(Arrays.asList(found));
        }
        return files;
    }

    /**
     * Path of the newest log file, or null when there is none.
     */
    public String getLogData() {
        List<File> files = getLogFiles();
        // The last entry of the sorted list is the file with the latest day.
        return files.isEmpty() ? null : files.get(files.size() - 1).getAbsolutePath();
    }

    public void verbose(Object msg) {
        write(Log.VERBOSE, "V", msg);
    }

    /**
     * trace behaves exactly like verbose; the level methods differ only in the priority and letter
     * they pass.
     */
    public void trace(Object msg) {
        write(Log.VERBOSE, "V", msg);
    }

    public void debug(Object msg) {
        write(Log.DEBUG, "D", msg);
    }

    public void d(Object msg) {
        write(Log.DEBUG, "D", msg);
    }

    public void debugObject(Object msg) {
        write(Log.DEBUG, "D", msg);
    }

    public void logDetail(Object msg) {
        write(Log.DEBUG, "D", msg);
    }

    public void info(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void i(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void log(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void logInfo(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void logObject(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void print(Object msg) {
        write(Log.INFO, "I", msg);
    }

    public void warn(Object msg) {
        write(Log.WARN, "W", msg);
    }

    public void error(Object msg) {
        write(Log.ERROR, "E", msg);
    }

    private void write(int priority, String level, Object msg) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        String text = String.valueOf(msg);
        // Logcat output depends on neither the file switch nor the folder.
        if (logCatEnabled) {
            Log.println(priority, tag, text);
        }
        String dir = getLogDir();
        // The method returns here, after any logcat output, when file logging is off or no folder
        // is set.
        if (!logEnabled || dir == null) {
            return;
        }
        // One Date feeds both the file name and the line stamp, so a line written around midnight
        // lands in the file whose day matches its stamp.
        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        // Each call builds new formatters because SimpleDateFormat is not thread-safe. For level
        // D, tag T and message hi, the line reads "yyyy-MM-dd HH:mm:ss.SSS D/T: hi" with the
        // current time filled in.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + " " + level + "/" + tag + ": " + text + "\n";
        // Locking on the class serializes appends from every logger and thread, so concurrent
        // lines do not mix within a file.
        synchronized (Logger2.class) {
            // The folder is recreated on each write in case it was removed, so a write works even
            // without a call to init.
            file.getParentFile().mkdirs();
            // Append mode keeps earlier lines, and try-with-resources closes the writer even when
            // the write fails.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
            } catch (IOException e) {
                // A failed write is dropped and never retried; it is reported only while logcat
                // output is on.
                if (logCatEnabled) {
                    Log.w(tag, "log file write failed", e);
                }
            }
        }
    }
}
