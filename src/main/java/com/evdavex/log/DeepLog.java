/*
 * Static logging facade. Calls that carry a tag, message, code or extra go to one DeepLogger,
 * fetched from DeepLoggerFactory when the class loads. Other calls write straight to
 * android.util.Log under the fixed tags "acw" or "app3c". setDebugMode only changes the public
 * static flag, while isDebugEnabled asks the logger.
 */
package com.evdavex.log;

import android.util.Log;
import android.webkit.ConsoleMessage;

import com.uzmap.pkg.uzcore.console.JsConsoleMessage;

import java.util.Map;

public class DeepLog {

    private static DeepLogger logger;

    static {
        // This runs once in the static initializer, before any static method can run, so every
        // forwarding call shares the same logger instance.
        logger = DeepLoggerFactory.getLogger();
    }

    public static boolean debugEnabled = false;

    /**
     * DEBUG and TIP both give Log.DEBUG (3); LOG and any other level fall to Log.INFO (4). A null
     * level throws NullPointerException, because a switch on a null enum does.
     */
    public static int toPriority(ConsoleMessage.MessageLevel level) {
        switch (level) {
            case DEBUG:
            case TIP:
                return Log.DEBUG;
            case WARNING:
                return Log.WARN;
            case ERROR:
                return Log.ERROR;
            default:
                return Log.INFO;
        }
    }

    public static String getStackTraceString(Throwable ex) {
        return Log.getStackTraceString(ex);
    }

    public static void writeLine(int i, String str) {

    }

    public static void log(int level, String tag, String msg, String extra) {
        logger.log(level, tag, msg, extra);
    }

    /**
     * Only messages whose level equals Log.ERROR (6) go on. The source id becomes the tag, "jsErr"
     * the message, the level the code, the console text the extra, and the line number fills the
     * level parameter.
     */
    public static void logJsError(JsConsoleMessage m){
        int l = m.getLevel();
        if (l == Log.ERROR) {
            logWithLevelCode(m.getSourceId(), "jsErr", l, m.getMessage(), m.getLineNumber());
        }
    }

    public static void trace(String str) {

    }

    public static void traceWithTag(String tag, String msg) {

    }

    public static void logWithCode(String tag, String msg, int code, String extra) {
        logger.logWithCode(tag, msg, code, extra);
    }

    public static void logWithCodeAndLevel(String tag, String msg, int code, String extra, int level) {
        logger.logWithCodeAndLevel(tag, msg, code, extra, level);
    }

    public static void logWithExtras(String tag, String msg, int code, Map<String, Object> projectId) {
        logger.logWithExtras(tag, msg, code, projectId);
    }

    public static void logWithTag(String tag, String msg, String extra) {
        logger.logWithTag(tag, msg, extra);
    }

    public static void traceWithTagAndThrowable(String tag, String msg, Throwable ex) {
    }

    public static void traceThrowable(String str, Throwable th) {
    }

    /**
     * Only the static field changes here. The switch is announced as a warning under "acw" in both
     * directions.
     */
    public static void setDebugMode(boolean debugMode) {
        debugEnabled = debugMode;
        String msg = debugEnabled ?
                "## DeepEngine into Debug Mode."
                : "## DeepEngine outOff Debug Mode.";
        warnAcw(msg);
    }

    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }


    public static void logDefault(int level, String msg) {
        log(level, "evdavex", msg, null);
    }

    public static void logDefaultTag(String msg) {
        traceWithTag("evdavex", msg);
    }

    public static void traceWithTagAlt(String tag, String msg) {
    }

    /**
     * Arguments shift one slot: projectId becomes the tag, tag the message, level the code, msg
     * the extra, with the level fixed at 1. For example, ("p1", "net", 5, "timeout") reaches the
     * logger as ("p1", "net", 5, "timeout", 1).
     */
    public static void logWithDefaultLevel(String projectId, String tag, int level, String msg) {
        logWithCodeAndLevel(projectId, tag, level, msg, 1);
    }

    public static void logWithLevelCode(String tag, String msg, int code, String extra, int level) {
        logger.logWithLevelCode(tag, msg, code, extra, level);
    }

    public static void traceErrorAlt(String str, Throwable th) {
    }

    /**
     * Priorities outside VERBOSE to ERROR are logged at info. For example, Log.ASSERT (7) comes
     * out through Log.i under "app3c".
     */
    public static void printByLevel(int level, String msg) {
        switch (level) {
            case Log.VERBOSE:
                Log.v("app3c", msg);
                break;
            case Log.DEBUG:
                Log.d("app3c", msg);
                break;
            case Log.INFO:
                Log.i("app3c", msg);
                break;
            case Log.WARN:
                Log.w("app3c", msg);
                break;
            case Log.ERROR:
                Log.e("app3c", msg);
                break;
            default:
                Log.i("app3c", msg);
        }
    }

    public static void debugEvdavex(String str) {
        traceWithTagAlt("evdavex", str);
    }

    public static void debugWithTag(String tag, String msg) {

    }

    /**
     * Message, then a colon, then the full stack trace, as one ERROR entry under "evdavex".
     */
    public static void logErrorWithStackTrace(String msg, Throwable exp) {
        logDefault(Log.ERROR, msg + ":" + getStackTraceString(exp));
    }

    public static void debugEvdavexLegacy(String str) {
        debugWithTag("evdavex", str);
    }

    public static void debugWithTagLegacy(String tag, String msg) {

    }

    public static void infoEvdavex(String str) {
        debugWithTagLegacy("evdavex", str);
    }

    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * This writes straight to logcat without going through the DeepLogger, so these entries skip
     * any routing the logger does.
     */
    public static void warnAcw(String msg) {
        Log.w("acw", msg);
    }

    public static void debugAcw(String msg) {
        debugLog("acw", msg);
    }

    public static void errorAcw(String msg) {
        Log.e("acw", msg);
    }

    public static void warnAcwAlt(String str) {
        Log.w("acw", str);
    }

}
