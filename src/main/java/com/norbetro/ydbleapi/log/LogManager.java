package com.norbetro.ydbleapi.log;

import android.content.Context;

import java.io.File;

/**
 * Holds the folder that Logger2 writes its log files to.
 */
public class LogManager {
    private static LogManager instance;
    private String logDir;

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * Without a folder set before, the logs go to "log" in the app's files directory. The folder is
     * created here.
     */
    public void init(Context context) {
        if (logDir == null) {
            logDir = context.getFilesDir().getAbsolutePath() + File.separatorChar + "log";
        }
        new File(logDir).mkdirs();
    }
}
