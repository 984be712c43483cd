package com.evdavex.log;

import android.util.Log;

import java.util.Map;

/**
 * The logger DeepLog forwards to: every message goes to android.util.Log under its tag, at the
 * level the call gives, INFO where it gives none.
 */
public class DeepLogger {

    private final String name;

    DeepLogger(String name) {
        this.name = name;
    }

    public void log(int level, String tag, String msg, String extra) {
        Log.println(level, tag, extra == null ? msg : msg + " " + extra);
    }

    public void logWithCode(String tag, String msg, int code, String extra) {
        Log.i(tag, msg + " [" + code + "] " + extra);
    }

    /** The level comes third; the last argument is the code (a line number for JS errors). */
    public void logWithCodeAndLevel(String tag, String msg, int level, String extra, int code) {
        Log.println(level, tag, msg + " [" + code + "] " + extra);
    }

    public void logWithLevelCode(String tag, String msg, int level, String extra, int code) {
        logWithCodeAndLevel(tag, msg, level, extra, code);
    }

    public void logWithExtras(String tag, String msg, int code, Map<String, Object> extras) {
        Log.i(tag, msg + " [" + code + "] " + extras);
    }

    public void logWithTag(String tag, String msg, String extra) {
        Log.i(tag, extra == null ? msg : msg + " " + extra);
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(name, Log.DEBUG);
    }
}
