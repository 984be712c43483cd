/*
 * Groups the callback interfaces through which the SDK's operations report. All of them except
 * OperateBaseCallback declare onSuccess(Object...) and onError(int code, String msg), and most add
 * a progress or stage method of their own. The interfaces differ only in those extra methods and
 * their argument types, so a listener written for one is not accepted where another is expected.
 */
package com.norbetro.ydbleapi.blecallback;

/**
 * Holder of the callback interfaces through which the SDK reports results to its caller.
 */
public interface YDBleCallback {

    interface GeneralCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);
    }

    interface OperatePwdCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onStage(int stage, String msg);
    }

    /**
     * Declares only onProgress(int, String). OperateFpCallback inherits it, so a fingerprint
     * listener implements four methods.
     */
    interface OperateBaseCallback {
        void onProgress(int progress, String msg);
    }

    interface OperateFpCallback extends OperateBaseCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onStage(int stage, Object... params);
    }

    /**
     * Declares the same four methods as OperateFpCallback but does not extend OperateBaseCallback,
     * so a face listener cannot be passed where an OperateBaseCallback is expected.
     */
    interface OperateFaceCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(int progress, String msg);

        void onStage(int stage, Object... params);
    }

    interface OperateNFCCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onStage(int stage, String msg);
    }

    /**
     * Same shape as ProgressCallback below: progress is a bare int with no message.
     */
    interface OtaCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(int progress);
    }

    interface HistoryCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onStage(int stage, String msg);
    }

    interface BindLockCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(int progress, String msg);
    }

    interface OperatePassThoughtCmdCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(int progress, String msg);
    }

    /**
     * Its onProgress takes Object... rather than an int, so a receiver must know what each
     * argument holds.
     */
    interface FirmwareCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(Object... params);
    }

    interface ProgressCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onProgress(int progress);
    }

    interface matchLockCallback {
        void onSuccess(Object... params);

        void onError(int code, String msg);

        void onStage(int stage, String msg);
    }
}
