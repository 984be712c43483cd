/*
 * Holds one process-wide SDK session: the Android context, access token, phone number, app mark
 * and an encryption key fetched from the server. setAccessToken sends the token to
 * ApiRequests.verifyOpenApiToken; on success it stores token, phone number and app mark in
 * PreferenceHelper, points DeviceInfoManager's BLE key file at the phone number, reports success,
 * then fetches the encryption key in the background. The getters fall back to PreferenceHelper
 * when their field is empty, using the context saved by the last setAccessToken call. setLogCat
 * and setYDAppMark take effect for a session only when called before setAccessToken.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;
import android.text.TextUtils;

import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.ApiConfig;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import com.norbetro.ydbleapi.log.LogManager;

import java.io.File;

public class BleApiManager {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile BleApiManager instance;
    private Context context;
    private String accessToken;
    private String phoneNumber;
    /**
     * Starts empty so getAppMark reads the stored value until setYDAppMark supplies one.
     */
    private String appMark = "";

    private String encryptKey;

    private YDBleCallback.GeneralCallback generalCallback = null;

    private BleApiManager() {
    }

    public String getAppMark() {
        if (TextUtils.isEmpty(appMark)) {
            appMark = (String) PreferenceHelper.getInstance(context).getValue("app_mark", "");
        }
        return appMark;
    }

    /**
     * Lets setAccessToken create the log file only once per instance, however often it is called.
     */
    private boolean logFileInitialized;

    protected void initLogFile() {
        logFileInitialized = true;
        // Logs go to a "YDASDKLog" folder under the app's external files directory; LogManager is
        // given the folder before init.
        String path = context.getExternalFilesDir(null).getAbsolutePath() + File.separatorChar + "YDASDKLog";
        LogManager.getInstance().setLogDir(path);
        LogManager.getInstance().init(context);
    }

    public static BleApiManager getInstance() {
        if (instance == null) {
            synchronized (BleApiManager.class) {
                if (instance == null) {
                    instance = new BleApiManager();
                }
            }
        }
        return instance;
    }

    private boolean logCatEnabled;

    /**
     * Fields are set before the request completes, so getAccessToken returns the new token even if
     * verification later fails.
     */
    public void setAccessToken(Context context, String token, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger("BaseBleManager").info("call api setAccessToken----------");
        this.context = context;
        accessToken = token;
        generalCallback = callback;
        Logger2.getInstance().init();
        // The log file is only created here, so setLogCat(true) has to come before this call.
        if (logCatEnabled && !logFileInitialized) {
            initLogFile();
        }
        ApiRequests.verifyOpenApiToken(token, new HttpInterface.NetCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // token is the captured argument: a null token is reported as error -1 even when
                // the server answered with success.
                if (token == null) {
                    callback.onError(-1, "token is null");
                } else {
                    accessToken = token;
                    phoneNumber = result;
                    // The BLE key file is named after the phone number, so each verified account
                    // gets its own key list.
                    DeviceInfoManager.getInstance(BleApiManager.this.context).setFileKey(phoneNumber);
                    PreferenceHelper.getInstance(BleApiManager.this.context).putValue("access_token", token);
                    PreferenceHelper.getInstance(BleApiManager.this.context).putValue("phone_number", result);
                    // Persists whatever getAppMark returns now, which is why setYDAppMark must
                    // come first.
                    PreferenceHelper.getInstance(BleApiManager.this.context).putValue("app_mark", BleApiManager.this.getAppMark());
                    // The caller hears of success before the encryption key arrives, so encryptKey
                    // may still be unset at this point.
                    callback.onSuccess(phoneNumber, phoneNumber);

                    // Failures of this request are ignored and leave encryptKey at its previous
                    // value.
                    ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Logger2.getLogger("BaseBleManager").debug("get encryptKey success");
                            encryptKey = result;
                        }

                        @Override
                        public void onError(int i, String s) {
                        }

                        @Override
                        public void onWrong(int i, String s) {
                        }
                    });

                }
            }

            // Server errors and wrong responses are both passed on through the caller's onError.
            @Override
            public void onError(int errorId, String err) {
                callback.onError(errorId, err);
            }

            @Override
            public void onWrong(int code, String msg) {
                callback.onError(code, msg);
            }
        });


    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = (String) PreferenceHelper.getInstance(context).getValue("phone_number", "");
        }
        return phoneNumber;
    }


    /**
     * Only switches the logger; unlike setLogCat it has no effect on whether a log file is
     * created.
     */
    public void setLog(boolean logMode) {
        Logger2.getLogger("BaseBleManager").setLogEnabled(logMode);
    }

    public String getAccessToken() {
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = (String) PreferenceHelper.getInstance(context).getValue("access_token", "");
        }
        return accessToken;
    }

    public void setLogCat(boolean enable) {
        logCatEnabled = enable;
        Logger2.getLogger("BaseBleManager").setLogCatEnabled(enable);
    }

    public void setYDAppMark(String appMark, String baseUrl, String passportUrl) {
        Logger2.getLogger("BaseBleManager").info("call api setYDAppMark----------appMark " + appMark);
        // Kept in memory only; it is persisted on the next successful setAccessToken.
        this.appMark = appMark;
        ApiConfig.setUrls(baseUrl, passportUrl);
    }

    /**
     * Clears only the token, in memory and in preferences, so getAccessToken then returns the
     * preference default; phone number and app mark are kept.
     */
    public void delAccessToken(Context context) {
        Logger2.getLogger("BaseBleManager").info("call api delAccessToken----------");
        accessToken = null;
        PreferenceHelper.getInstance(context).remove("access_token");
    }
}
