/*
 * Runs tasks on the Android main thread through one lazily created `Handler` bound to the main
 * `Looper`. The synchronized `initHandler` makes concurrent first calls create just one instance.
 */
package com.norbetro.ydbleapi.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {

    private static Handler handler;

    public static void postDelayed(long delay, Runnable device) {
        initHandler();
        handler.postDelayed(device, delay);
    }

    public static void post(Runnable runnable) {
        initHandler();
        handler.post(runnable);
    }
    synchronized private static void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

}
