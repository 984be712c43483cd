package com.norbetro.ydbleapi.httpclient;

/**
 * Holder of the callbacks through which the HTTP requests report their results.
 */
public interface HttpInterface {

    interface NetCallback<T> {
        void onSuccess(T result);

        void onError(int code, String msg);

        void onWrong(int code, String msg);
    }

    interface ProgressCallback<T> extends NetCallback<T> {
        void onProgress(int progress);
    }

    interface GeneralCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onWrong(String msg);
    }
}
