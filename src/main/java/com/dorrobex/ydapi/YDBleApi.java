/*
 * Forwards script calls from a web view to the lock SDK singleton, YDApartmentSDK.getInstance().
 * Each jsmethod_ entry reads named arguments from its UZModuleContext and, where a JSON string is
 * given, turns it into an SDK bean with Gson. It then starts one SDK call and returns at once,
 * except for the few methods whose SDK call is synchronous or sends no reply. Replies come later
 * through an anonymous YDBleCallback: stage and progress events go out with success(..., false),
 * final results with success(..., true), and failures with error(ret, err, true), where ret holds
 * errcode and err holds errMsg. The class has no fields besides TAG, so any state shared between
 * calls, or any order the calls must follow, lives in the SDK singleton.
 */
package com.dorrobex.ydapi;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import java.sql.Date;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the public jsmethod_ methods are entry points for script calls; the one private helper
 * converts JSON for them. Most entry points return as soon as the SDK call is started. The
 * script's reply comes from the callback, which holds on to the final moduleContext, so each reply
 * reaches the script call that started it. Reply shapes differ from method to method, so script
 * code has to treat each one separately.
 */
public class YDBleApi extends UZModule {
    /**
     * getName() gives the package-qualified class name, so log lines under TAG carry the full
     * name. Some methods log under the literal tags "YDBleMoudel" and "ydtrace", and those lines
     * do not show up in a logcat filter on TAG.
     */
    private static final String TAG = YDBleApi.class.getName();

    /**
     * UZModule keeps the web view. The context() calls below come from that superclass and supply
     * the Android Context that most SDK calls take as their first argument.
     */
    public YDBleApi(UZWebView webView) {
        super(webView);
    }

    /**
     * Passes the script's "token" and the module Context to the SDK and answers once:
     * {"errcode":0} on success, or the SDK's code and message on failure. The start log line ends
     * after "token is:" and does not include the token value.
     */
    public void jsmethod_setAccessToken(final UZModuleContext moduleContext) {
        String token = moduleContext.optString("token");
        Log.e(TAG, "start setAccessToken, token is:");
        // The anonymous GeneralCallback declares only onSuccess and onError, so this call sends no
        // stage events. The script gets exactly the one reply that either handler sends.
        YDApartmentSDK.getInstance().setAccessToken(context(), token, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "setAccessToken success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Passing true makes this the final reply for the callback. No further event is
                // expected after success.
                moduleContext.success(ret, true);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "setAccessToken failed");
                JSONObject ret = new JSONObject();
                // Failures are split over two objects: ret carries the numeric code and err
                // carries the text. On Android, JSONObject.put with a null value removes the key
                // instead of storing null, so a null errorMsg leaves err as {}.
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }

        });
    }

    /**
     * Clears the token through the SDK and never writes to moduleContext. Script code gets no
     * callback for this call and cannot tell whether it finished.
     */
    public void jsmethod_delAccessToken(final UZModuleContext moduleContext) {
        Log.e(TAG, "start delAccessToken");
        YDApartmentSDK.getInstance().delAccessToken(context());
    }

    /**
     * Runs synchronously: the SDK returns an int code directly, and the reply is sent before this
     * method returns. That code goes out through success() even when it is non-zero, so callers
     * must check errcode rather than wait for the error channel. For example, a return of 3
     * reaches the script as a success with {"errcode":3}.
     */
    public void jsmethod_initialize(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String lockModel = moduleContext.optString("lockModel");
        String bleVersion = moduleContext.optString("bleVersion");
        // The script key "deviceId" is read into deviceType and passed in the SDK's deviceType
        // slot. The SDK takes the values in the order uuid, bleMAC, deviceType, lockModel,
        // bleVersion, which is not the order they are read here.
        String deviceType = moduleContext.optString("deviceId");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start initialize, uuid is:" + uuid + ", version: 3.8.8");
        int code = YDApartmentSDK.getInstance().initialize(this.context(),
                uuid, bleMAC, deviceType, lockModel, bleVersion);
        // This line logs under its own literal tag, so a filter on TAG shows the start line but
        // not the returned code.
        Log.e("YDBleMoudel", "start initialize, code is:" + code);
        JSONObject ret = new JSONObject();
        try {
            ret.put("errcode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // true closes the callback right away, because the SDK call above has already finished and
        // no later event can follow.
        moduleContext.success(ret, true);
    }

    /**
     * Starts a matchLock with bleMAC ahead of uuid in the SDK argument list. MatchLockCallback can
     * send any number of onStage events through success(..., false) before a single onSuccess or
     * onError closes the exchange.
     */
    public void jsmethod_matchLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start matchLock, uuid is:" + uuid);
        YDApartmentSDK.getInstance().matchLock(this.context(), bleMAC, uuid, new YDBleCallback.matchLockCallback() {

            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "matchLock success");
                // The SDK's first success value must be a String (or null), or the cast throws
                // before a reply is sent. The value is only logged; the script receives
                // {"errcode":0} without it.
                String str = (String) params[0];
                Log.e(TAG, "matchLock return msg:" + str);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onStage(int stage, String stageMsg) {
                Log.e(TAG, "matchLock stage");
                JSONObject ret = new JSONObject();
                try {
                    // A stage number goes under the errcode key here. Because it arrives through
                    // success() and not error(), a non-zero value in a stage reply marks progress,
                    // not failure.
                    ret.put("errcode", stage);
                    ret.put("stageMsg", stageMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // false keeps the script callback registered, so later stages and the final result
                // can still reach it.
                moduleContext.success(ret, false);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "matchLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Opens the lock through the SDK, passing bleMAC, uuid and userName in that order, although
     * the script arguments are read with uuid first. The call has a single outcome: {"errcode":0}
     * or an error pair.
     */
    public void jsmethod_openLock(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        String userName = moduleContext.optString("userName");

        Log.e(TAG, "start openLock, uuid is:" + uuid);
        YDApartmentSDK.getInstance().openLock(this.context(), bleMAC, uuid, userName, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "openLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "openLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }

        });
    }

    /**
     * Binds using only the uuid and Context; no MAC is passed. BindLockCallback names its
     * intermediate handler onProgress, but its events are sent exactly like stage events
     * elsewhere: the stage number under errcode, the text under stageMsg, and the callback kept
     * open.
     */
    public void jsmethod_bindLock2User(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");

        Log.e(TAG, "start bindLock2User, uuid is:" + uuid);
        YDApartmentSDK.getInstance().bindLock2User(this.context(), uuid, new YDBleCallback.BindLockCallback() {

            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "bindLock2User success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onProgress(int stage, String stageMsg) {
                Log.e(TAG, "bindLock2User onProgress");
                JSONObject ret = new JSONObject();
                try {
                    // The int stage is stored under "errcode" and the text under "stageMsg", which
                    // matches the shape of the onStage replies so script code can handle both the
                    // same way.
                    ret.put("errcode", stage);
                    ret.put("stageMsg", stageMsg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "bindLock2User failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }

        });
    }

    /**
     * Sends a key to a user identified by phoneNum. The "permission" argument is a JSON string
     * that Gson maps onto YDPermission by Java field name. With Gson's defaults, unknown keys are
     * ignored and absent fields keep their default values.
     */
    public void jsmethod_sendBleKey2User(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phoneNum");
        String keyName = moduleContext.optString("keyName");
        YDPermission permission = new Gson().fromJson(moduleContext.optString("permission"), YDPermission.class);
        // uuid, phoneNum and keyName are concatenated with no separators, so the logged value
        // cannot be split back into its three parts.
        Log.e(TAG, "start sendBleKey2User, param is:" + uuid + phoneNum + keyName + permission.toString());
        YDApartmentSDK.getInstance().sendBleKey2User(
                this.context(), uuid, phoneNum, keyName, permission, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "sendBleKey2User success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sends no SDK detail back; only errcode 0 reaches the script.
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "sendBleKey2User failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }

                });
    }

    /**
     * Passes uuid and userName without a MAC address or a BLE key id. Success and failure follow
     * the usual single-reply shape.
     */
    public void jsmethod_delBleKeyOfServer(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        String userName = moduleContext.optString("userName");
        Log.e(TAG, "start delBleKeyOfServer, params is:" + uuid + userName);
        YDApartmentSDK.getInstance().delBleKeyOfServer(this.context(), uuid, userName, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "delBleKeyOfServer success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "delBleKeyOfServer failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Reads "blekeyId" with a lowercase k, while deleteBleKey reads "bleKeyId". Script callers
     * must use the exact spelling each method expects. operation is passed through unchanged as an
     * int, in the SDK order bleMAC, operation, blekeyId, permission.
     */
    public void jsmethod_updateBleKeys(final UZModuleContext moduleContext) {

        String bleMAC = moduleContext.optString("bleMAC");
        int operation = moduleContext.optInt("operation");
        int blekeyId = moduleContext.optInt("blekeyId");
        YDPermission permission = new Gson().fromJson(moduleContext.optString("permission"), YDPermission.class);
        Log.e(TAG, "start updateBleKeys, params blekeyId is:" + blekeyId + ", permission: "
                + permission.toString());
        YDApartmentSDK.getInstance().updateBleKeys(this.context(),
                bleMAC, operation, blekeyId, permission, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "updateBleKeys success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                            // Unlike most success replies, this one also forwards the SDK's first
                            // value under "errMsg" next to errcode 0. If that value is null the
                            // key is left out. A value that is not a String throws
                            // ClassCastException, which the JSONException catch does not handle.
                            String str = (String) params[0];
                            ret.put("errMsg", str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateBleKeys failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Writes a password record to the lock. "pwdInfo" is a JSON string decoded into
     * LockPasswordInfo. Gson.fromJson returns null for a null or empty string, and that null is
     * passed on to the SDK unchanged.
     */
    public void jsmethod_writePassword2Lock(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        String pwdInfo = moduleContext.optString("pwdInfo");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start writePassword2Lock, params is:" + uuid);
        Gson gson = new Gson();
        LockPasswordInfo lockPasswordInfo = gson.fromJson(pwdInfo, LockPasswordInfo.class);
        YDApartmentSDK.getInstance().writePassword2Lock(
                this.context(), bleMAC, uuid, lockPasswordInfo, new YDBleCallback.OperatePwdCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "writePassword2Lock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The final success carries only errcode 0. Any stage events have already
                        // been sent with false before this.
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "writePassword2Lock stage");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "writePassword2Lock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * The script key "pwdId" is read into pwd_id, and "force" is passed through as a boolean. No
     * MAC is supplied, so only uuid identifies the lock for the SDK.
     */
    public void jsmethod_delPasswordOfLock(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        int pwd_id = moduleContext.optInt("pwdId");
        boolean force = moduleContext.optBoolean("force");
        Log.e(TAG, "start delPasswordOfLock, params is:" + uuid);
        YDApartmentSDK.getInstance().delPasswordOfLock(
                this.context(), uuid, pwd_id, force, new YDBleCallback.OperatePwdCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "delPasswordOfLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);

                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "delPasswordOfLock stage");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "delPasswordOfLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Takes only uuid. OperatePwdCallback's stages stream as errcode/stageMsg pairs until the
     * final reply.
     */
    public void jsmethod_updatePasswords2Server(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        Log.e(TAG, "start updatePasswords2Server, params is:" + uuid);
        YDApartmentSDK.getInstance().updatePasswords2Server(
                this.context(), uuid, new YDBleCallback.OperatePwdCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "updatePasswords2Server success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "updatePasswords2Server stage");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updatePasswords2Server failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Uploads lock history. syncType is passed as an int between uuid and the callback. On success
     * the reply carries two counts taken from the SDK's first two values.
     */
    public void jsmethod_uploadOpenDoorHistory2Server(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        int syncType = moduleContext.optInt("syncType");
        Log.e(TAG, "start uploadOpenDoorHistory2Server, params is:" + uuid);
        YDApartmentSDK.getInstance().uploadOpenDoorHistory2Server(
                this.context(), bleMAC, uuid, syncType, new YDBleCallback.HistoryCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "uploadOpenDoorHistory2Server success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                            // Both counts are unboxed from Integer, so a null value throws
                            // NullPointerException and any other type throws ClassCastException.
                            // For SDK values (5, 1) the script receives
                            // {"errcode":0,"eventCount":5,"warnCount":1}.
                            ret.put("eventCount", ((Integer) params[0]).intValue());
                            ret.put("warnCount", ((Integer) params[1]).intValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);

                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "uploadOpenDoorHistory2Server stage");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "uploadOpenDoorHistory2Server failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Reads the version under the script key "otaVesion", spelled that way; the DFU and proto
     * upgrade methods read "otaVersion". The SDK receives bleMAC, uuid, version, otaType and then
     * path, in that order. The log text in the handlers says updateFirmware, not
     * upgradeMasterControl.
     */
    public void jsmethod_upgradeMasterControl(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String path = moduleContext.optString("path");
        String otaVesion = moduleContext.optString("otaVesion");
        String bleMAC = moduleContext.optString("bleMAC");
        int otaType = moduleContext.optInt("otaType");
        YDApartmentSDK.getInstance().upgradeMasterControl(
                this.context(), bleMAC, uuid, otaVesion, otaType, path, new YDBleCallback.OtaCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "updateFirmware success");
                        JSONObject ret = new JSONObject();
                        try {
                            // errcode is copied from the SDK's first value rather than fixed at 0,
                            // so a final success may carry a non-zero code. params[1] must be a
                            // String for the message cast to succeed.
                            ret.put("errcode", ((Integer) params[0]).intValue());
                            ret.put("message", (String) params[1]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int percent) {
                        Log.e(TAG, "onProgress success, persent is:" + percent);
                        JSONObject ret = new JSONObject();
                        try {
                            // The percent goes under "stage", not "progress". Scripts that also
                            // call updateFirmware's parameterless path will see a different key
                            // set for progress.
                            ret.put("stage", percent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateFirmware failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }


    /**
     * Picks one of two SDK overloads. TextUtils.isEmpty treats null and "" alike, so the
     * parameterless overload is used only when both uuid and path are empty. For example, uuid ""
     * with path "/f.bin" takes the else branch, which then runs with an empty uuid.
     */
    public void jsmethod_updateFirmware(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String path = moduleContext.optString("path");
        String bleVersion = moduleContext.optString("bleVersion");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start updateFirmware, uuid is:" + uuid + " path is:" + path);
        // without uuid and path the SDK's parameterless update is used
        if (TextUtils.isEmpty(uuid) && TextUtils.isEmpty(path))
        {
            // This overload takes no Context, MAC or file path. Its FirmwareCallback reports
            // progress as an Object varargs list instead of a single percent.
            YDApartmentSDK.getInstance().updateFirmware(new YDBleCallback.FirmwareCallback() {

                @Override
                public void onSuccess(Object... params) {
                    Log.e(TAG, "updateFirmware success");
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("errcode", ((Integer) params[0]).intValue());
                        ret.put("message", (String) params[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }

                @Override
                public void onProgress(Object... params) {
                    // Five Integers are expected in a fixed order: stage, type, progress, total,
                    // count. If any is missing or null, the array access or the unboxing throws
                    // before the progress reply is built.
                    int stage = (Integer) params[0];
                    int type = (Integer) params[1];
                    int progress = (Integer) params[2];
                    int total = (Integer) params[3];
                    int count = (Integer) params[4];
                    Log.e(TAG, "onProgress success, stage: " + stage + ", type: " + type + ", progress: " + progress);
                    JSONObject ret = new JSONObject();
                    try {
                        // All five values are forwarded, so script callers on this branch get
                        // stage, type, progress, total and count. On the other branch they get
                        // only "stage".
                        ret.put("stage", stage);
                        ret.put("type", type);
                        ret.put("progress", progress);
                        ret.put("total", total);
                        ret.put("count", count);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, false);

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "updateFirmware failed");
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    try {
                        ret.put("errcode", errorCode);
                        err.put("errMsg", errorMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(ret, err, true);
                }
            });
        } else {

            // Passes bleMAC, uuid, path and bleVersion in that order. OtaCallback gives a single
            // int percent, and the handlers reply the same way as in upgradeMasterControl.
            YDApartmentSDK.getInstance().updateFirmware(this.context(),
                    bleMAC, uuid, path, bleVersion, new YDBleCallback.OtaCallback() {
                        @Override
                        public void onSuccess(Object... params) {
                            Log.e(TAG, "updateFirmware success");
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("errcode", ((Integer) params[0]).intValue());
                                ret.put("message", (String) params[1]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, true);
                        }

                        @Override
                        public void onProgress(int percent) {
                            Log.e(TAG, "onProgress success, persent is:" + percent);
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("stage", percent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, false);

                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "updateFirmware failed");
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            try {
                                ret.put("errcode", errorCode);
                                err.put("errMsg", errorMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(ret, err, true);
                        }
                    });
        }
    }

    /**
     * Pages through stored history using offset and limit. endTime chooses the cut-off, and a
     * missing or non-positive value is replaced by the current time.
     */
    public void jsmethod_getOpenDoorHistoryFromServer(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        long end_time = moduleContext.optLong("endTime");
        int offset = moduleContext.optInt("offset");

        int limit = moduleContext.optInt("limit");
        String bleMAC = moduleContext.optString("bleMAC");

        // Wrapping currentTimeMillis in java.sql.Date and calling getTime returns the same
        // millisecond value. The object only holds the fallback end time.
        long sys_time = new Date(System.currentTimeMillis()).getTime();

        Log.e(TAG, "start getOpenDoorHistoryFromServer, params is:" + uuid + end_time + offset + limit);
        YDApartmentSDK.getInstance().getOpenDoorHistoryFromServer(
                this.context(), bleMAC, uuid, end_time > 0 ? end_time : sys_time, offset, limit, new YDBleCallback.HistoryCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "getOpenDoorHistoryFromServer success");
                        JSONObject ret = new JSONObject();
                        try {
                            // The success reply carries only errcode 0; no history records are
                            // copied into it.
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "getOpenDoorHistoryFromServer stage");
                        JSONObject ret = new JSONObject();
                        try {

                            // This handler stores the stage under "stage", where the other stage
                            // handlers use "errcode". Scripts must read the key that matches this
                            // method.
                            ret.put("stage", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "getOpenDoorHistoryFromServer failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Asks the SDK for battery information. The success reply differs from most others: it holds
     * only "info", taken from the SDK's second value, and has no errcode key.
     */
    public void jsmethod_getBatteryInfo(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start getBatteryInfo, params is:" + uuid);
        YDApartmentSDK.getInstance().getBatteryInfo(this.context(), bleMAC,
                uuid, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        // The SDK must supply at least two success values, because index 1 is read
                        // directly; params[0] is ignored. A shorter array throws
                        // ArrayIndexOutOfBoundsException before any reply.
                        String info = (String) params[1];
                        Log.e(TAG, "getBatteryInfo success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("info", info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "getBatteryInfo failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * uuid is read and logged, but only bleMAC and the Context reach the SDK. The SDK therefore
     * identifies the lock to connect to by MAC alone.
     */
    public void jsmethod_connectLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start connectLock, params is:" + uuid);
        YDApartmentSDK.getInstance().connectLock(this.context(), bleMAC,
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "connectLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "connectLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Passes bleMAC and uuid to setLongLinkModel and replies once, with {"errcode":0} on success
     * or the usual error pair.
     */
    public void jsmethod_setLongLinkModel(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start connectLock, params is:" + uuid);
        YDApartmentSDK.getInstance().setLongLinkModel(this.context(), bleMAC, uuid,
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "setLongLinkModel success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "setLongLinkModel failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Passes bleMAC and uuid. On success it returns only "successMsg", taken from the SDK's first
     * value, with no errcode key.
     */
    public void jsmethod_syncServerTimeToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start syncServerTimeToLock, params is:" + uuid);
        YDApartmentSDK.getInstance().syncServerTimeToLock(this.context(), bleMAC,
                uuid, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        // The first success value must be a String or null; null leaves the reply
                        // as {}.
                        String successMsg = (String) params[0];
                        Log.e(TAG, "syncServerTimeToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "syncServerTimeToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Decodes "pwdInfo" into LockPasswordInfo as writePassword2Lock does, but takes no MAC and
     * passes type after the info object. On success it returns only successMsg from the first SDK
     * value.
     */
    public void jsmethod_updatePassword2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        int type = moduleContext.optInt("type");
        String pwdInfo = moduleContext.optString("pwdInfo");
        Log.e(TAG, "start updatePassword2Lock, uuid is:" + uuid);
        Log.e(TAG, "start updatePassword2Lock, type is:" + type);
        Gson gson = new Gson();
        LockPasswordInfo lockPasswordInfo = gson.fromJson(pwdInfo, LockPasswordInfo.class);
        YDApartmentSDK.getInstance().updatePassword2Lock(
                this.context(), uuid, lockPasswordInfo, type, new YDBleCallback.OperatePwdCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e(TAG, "updatePassword2Lock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "updatePassword2Lock stage");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updatePassword2Lock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Enrols a fingerprint. The script keys "phone" and "bind_user" feed phoneNum and name, and
     * "fpInfo" is decoded into FingerPrintInfo. OperateFpCallback has two streaming handlers,
     * onProgress and onStage, and both are sent with false before the final reply.
     */
    public void jsmethod_addFingerprintToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        int type = moduleContext.optInt("type");
        String phoneNum = moduleContext.optString("phone");
        String fpInfo = moduleContext.optString("fpInfo");
        String bleMAC = moduleContext.optString("bleMAC");
        String name = moduleContext.optString("bind_user");

        Log.e(TAG, "start addFingerprintToLock, uuid is:" + uuid);
        Log.e(TAG, "start addFingerprintToLock, type is:" + type);
        Gson gson = new Gson();
        FingerPrintInfo fingerPrintInfo = gson.fromJson(fpInfo, FingerPrintInfo.class);
        YDApartmentSDK.getInstance().addFingerprintToLock(
                this.context(), bleMAC, uuid, phoneNum, type, fingerPrintInfo, name,
                new YDBleCallback.OperateFpCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e(TAG, "addFingerprintToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stageProgressMsg, String finishCount) {
                        Log.e(TAG, "addFingerprintToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            // Despite its parameter names, the int goes under "errcode" and the
                            // String under "stageMsg", the same keys the other stage replies use.
                            ret.put("errcode", stageProgressMsg);
                            ret.put("stageMsg", finishCount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "addFingerprintToLock stage");
                        // During enrolment the stage values are read as Integers: params[0]
                        // becomes totalStep and params[1] becomes currentStep. For errorCode 7
                        // with values (4, 2), the script receives
                        // {"errcode":7,"totalStep":4,"currentStep":2}.
                        int carryTimes = (Integer) params[0];
                        int saveTimes = (Integer) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("totalStep", carryTimes);
                            ret.put("currentStep", saveTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "addFingerprintToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Removes a fingerprint identified by the decoded FingerPrintInfo, with no type argument. The
     * same callback interface as addFingerprintToLock is used, but its onStage values are handled
     * differently below.
     */
    public void jsmethod_deleteFingerprintFromLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phone");
        String fpInfo = moduleContext.optString("fpInfo");
        String bleMAC = moduleContext.optString("bleMAC");


        Log.e(TAG, "start deleteFingerprintFromLock, uuid is:" + uuid);
        Log.e(TAG, "start deleteFingerprintFromLock, phone is:" + phoneNum);
        Gson gson = new Gson();
        FingerPrintInfo fingerPrintInfo = gson.fromJson(fpInfo, FingerPrintInfo.class);
        YDApartmentSDK.getInstance().deleteFingerprintFromLock(
                this.context(), bleMAC, uuid, phoneNum, fingerPrintInfo, new YDBleCallback.OperateFpCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e(TAG, "deleteFingerprintFromLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "deleteFingerprintFromLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "deleteFingerprintFromLock stage");
                        // For this operation the onStage values are cast to String rather than
                        // Integer, and only the first one is forwarded, as stageMsg. The second is
                        // read, so the SDK must supply at least two values of a String type.
                        String carryTimes = (String) params[0];
                        String saveTimes = (String) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "deleteFingerprintFromLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Sends a stored fingerprint template to the lock. Arguments and reply shapes match
     * deleteFingerprintFromLock: successMsg on success, and errcode/stageMsg for both progress and
     * stage events.
     */
    public void jsmethod_downloadFingerprintTemplateToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phone");
        String fpInfo = moduleContext.optString("fpInfo");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start downloadFingerprintTemplateToLock, uuid is:" + uuid);
        Log.e(TAG, "start downloadFingerprintTemplateToLock, phone is:" + phoneNum);
        Gson gson = new Gson();
        FingerPrintInfo fingerPrintInfo = gson.fromJson(fpInfo, FingerPrintInfo.class);
        YDApartmentSDK.getInstance().downloadFingerprintTemplateToLock(
                this.context(), bleMAC, uuid, phoneNum, fingerPrintInfo, new YDBleCallback.OperateFpCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e(TAG, "downloadFingerprintTemplateToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "downloadFingerprintTemplateToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "downloadFingerprintTemplateToLock stage");
                        // As in deleteFingerprintFromLock, two String values are read and only the
                        // first is forwarded.
                        String carryTimes = (String) params[0];
                        String saveTimes = (String) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "downloadFingerprintTemplateToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Updates a fingerprint, passing type ahead of FingerPrintInfo in the SDK call. Everything
     * after the first log line goes to the "ydtrace" tag, so a logcat filter on TAG shows only the
     * start message.
     */
    public void jsmethod_updateFingerprintToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        int type = moduleContext.optInt("type");
        String phoneNum = moduleContext.optString("phone");
        String fpInfo = moduleContext.optString("fpInfo");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start updateFingerprintToLock, uuid is:" + uuid);
        Log.e("ydtrace", "start updateFingerprintToLock, type is:" + type);
        Gson gson = new Gson();
        FingerPrintInfo fingerPrintInfo = gson.fromJson(fpInfo, FingerPrintInfo.class);
        YDApartmentSDK.getInstance().updateFingerprintToLock(
                this.context(), bleMAC, uuid, phoneNum, type, fingerPrintInfo, new YDBleCallback.OperateFpCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e("ydtrace", "updateFingerprintToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e("ydtrace", "updateFingerprintToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e("ydtrace", "updateFingerprintToLock stage");
                        String carryTimes = (String) params[0];
                        String saveTimes = (String) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("ydtrace", "updateFingerprintToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * The script key "phone" is read into name and passed as the SDK's fourth argument. The
     * success reply is just {"errcode":0}, and success is not logged.
     */
    public void jsmethod_syncFingerprintList(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String name = moduleContext.optString("phone");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e("ydtrace", "start syncFingerprintList, uuid is:" + uuid);
        YDApartmentSDK.getInstance().syncFingerprintList(
                this.context(), bleMAC, uuid, name, new YDBleCallback.OperateFpCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e("ydtrace", "syncFingerprintList onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e("ydtrace", "syncFingerprintList stage");
                        // Only one stage value is read here, so this operation needs the SDK to
                        // supply just a single String.
                        String carryTimes = (String) params[0];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("ydtrace", "syncFingerprintList failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Reports the lock version through the SDK. As in getBatteryInfo, the reply text comes from
     * the SDK's second value, so at least two values are required, and the reply holds successMsg
     * with no errcode.
     */
    public void jsmethod_syncLockVersionToServer(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start syncLockVersionToServer, params is:" + uuid);
        YDApartmentSDK.getInstance().syncLockVersionToServer(this.context(), bleMAC,
                uuid, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[1];
                        Log.e(TAG, "syncLockVersionToServer success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "syncLockVersionToServer failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * One boolean switches both of the SDK's logging flags together; they cannot be set separately
     * from script. No reply is sent. The Log.e calls in this class run whatever the value.
     */
    public void jsmethod_enableLog(final UZModuleContext moduleContext) {
        boolean enableLog = moduleContext.optBoolean("enableLog");
        YDApartmentSDK.getInstance().setLog(enableLog);
        YDApartmentSDK.getInstance().setLogCat(enableLog);
    }

    /**
     * Passes appMark, saasUrl and passportUrl straight to the SDK. The call is synchronous and
     * sends nothing back through moduleContext.
     */
    public void jsmethod_setYDAppMark(final UZModuleContext moduleContext) {
        String appMark = moduleContext.optString("appMark");
        String saasUrl = moduleContext.optString("saasUrl");
        String passportUrl = moduleContext.optString("passportUrl");
        Log.e(TAG, "set app mark version: 3.8.8");
        YDApartmentSDK.getInstance().setYDAppMark(appMark, saasUrl, passportUrl);
    }

    /**
     * Ignores every script argument and calls stopConnect on the singleton. No reply is sent, so
     * script code cannot wait for the disconnect to finish.
     */
    public void jsmethod_disconnect(final UZModuleContext moduleContext) {
        YDApartmentSDK.getInstance().stopConnect();
    }

    /**
     * OperateNFCCallback declares onStage after onError, but the order in the source has no
     * effect. Stages stream with false, and the final success returns successMsg from the second
     * SDK value.
     */
    public void jsmethod_updateNFCs2Server(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start updateNFCs2Server, params is:" + uuid);
        Log.e(TAG, "start updateNFCs2Server, params is:" + bleMAC);
        YDApartmentSDK.getInstance().updateNFCs2Server(this.context(), bleMAC, uuid,
                new YDBleCallback.OperateNFCCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[1];
                        Log.e(TAG, "updateNFCs2Server success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateNFCs2Server failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "updateNFCs2Server onStage " + stageMsg);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }
                });
    }

    /**
     * Reads "otaVersion", otaType, "otaFilePath", "digest" and "sign", and passes them unchanged
     * in that order after bleMAC and uuid. Replies match upgradeMasterControl: errcode and message
     * on success, and a percent under "stage" for progress.
     */
    public void jsmethod_firmwareUpgradeByDfu(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        String otaVersion = moduleContext.optString("otaVersion");
        int otaType = moduleContext.optInt("otaType");
        String otaFilePath = moduleContext.optString("otaFilePath");
        String digest = moduleContext.optString("digest");
        String sign = moduleContext.optString("sign");

        Log.e(TAG, "start firmwareUpgradeByDfu, params is:" + uuid);
        Log.e(TAG, "start firmwareUpgradeByDfu, params is:" + bleMAC);
        YDApartmentSDK.getInstance().firmwareUpgradeByDfu(this.context(), bleMAC, uuid,
                otaVersion, otaType, otaFilePath, digest, sign, new YDBleCallback.OtaCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "firmwareUpgradeByDfu success");
                        JSONObject ret = new JSONObject();
                        try {
                            // errcode comes from the SDK's first value, so a final success reply
                            // may carry a non-zero code.
                            ret.put("errcode", ((Integer) params[0]).intValue());
                            ret.put("message", (String) params[1]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int percent) {
                        Log.e(TAG, "firmwareUpgradeByDfu onProgress success, persent is:" + percent);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("stage", percent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "firmwareUpgradeByDfu failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Takes the same seven arguments as firmwareUpgradeByDfu in the same order. The only
     * difference is the SDK method called, so the reply shapes are the same.
     */
    public void jsmethod_firmwareUpgradeByYdProto(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        String otaVersion = moduleContext.optString("otaVersion");
        int otaType = moduleContext.optInt("otaType");
        String otaFilePath = moduleContext.optString("otaFilePath");
        String digest = moduleContext.optString("digest");
        String sign = moduleContext.optString("sign");

        Log.e(TAG, "start firmwareUpgradeByYdProto, otaType is:" + otaType);
        Log.e(TAG, "start firmwareUpgradeByYdProto, uuid is:" + uuid);
        Log.e(TAG, "start firmwareUpgradeByYdProto, bleMAC is:" + bleMAC);
        YDApartmentSDK.getInstance().firmwareUpgradeByYdProto(this.context(), bleMAC, uuid,
                otaVersion, otaType, otaFilePath, digest, sign, new YDBleCallback.OtaCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "firmwareUpgradeByYdProto success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", ((Integer) params[0]).intValue());
                            ret.put("message", (String) params[1]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int percent) {
                        Log.e(TAG, "firmwareUpgradeByYdProto onProgress success, persent is:" + percent);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("stage", percent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "firmwareUpgradeByYdProto failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Passes bleMAC and uuid. The success reply holds successMsg taken from the SDK's first value,
     * with no errcode.
     */
    public void jsmethod_quitFirmwareUpgradeMode(final UZModuleContext moduleContext) {

        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start quitFirmwareUpgradeMode, params is:" + uuid);
        Log.e(TAG, "start quitFirmwareUpgradeMode, params is:" + bleMAC);
        YDApartmentSDK.getInstance().quitFirmwareUpgradeMode(
                this.context(), bleMAC, uuid, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[0];
                        Log.e(TAG, "quitFirmwareUpgradeMode success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "quitFirmwareUpgradeMode failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * OperatePassThoughtCmdCallback reports progress as an int and a message. They are forwarded
     * as "stage" and "stageMsg", unlike the stage handlers that use errcode.
     */
    public void jsmethod_downloadPassThroughCommand2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start downloadPassThroughCommand2Lock, params is:" + uuid);
        Log.e(TAG, "start downloadPassThroughCommand2Lock, params is:" + bleMAC);
        YDApartmentSDK.getInstance().downloadPassThroughCommand2Lock(
                this.context(), bleMAC, uuid, new YDBleCallback.OperatePassThoughtCmdCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        // The final success takes its text from params[0], whereas several other
                        // operations read index 1.
                        String successMsg = (String) params[0];
                        Log.e(TAG, "downloadPassThroughCommand2Lock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int i, String msg) {
                        Log.e(TAG, "downloadPassThroughCommand2Lock onProgress i:" + i);
                        Log.e(TAG, "downloadPassThroughCommand2Lock onProgress msg:" + msg);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("stage", i);
                            ret.put("stageMsg", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "downloadPassThroughCommand2Lock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * On success the reply is the fixed {"successMsg":"success"}, whatever values the SDK passes.
     * Failures use the usual errcode/errMsg pair.
     */
    public void jsmethod_setNBActive(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start setNBActive, params is:" + uuid);
        Log.e(TAG, "start setNBActive, params is:" + bleMAC);
        YDApartmentSDK.getInstance().setNBActive(this.context(), bleMAC, uuid,
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "setNBActive success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", "success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "setNBActive failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Reads no script arguments and passes no Context, MAC or uuid. Nothing in this call names a
     * lock, so the SDK has to act on what it already holds. Success always returns the fixed
     * "success" text.
     */
    public void jsmethod_bleBindNbLock(final UZModuleContext moduleContext) {
        Log.e(TAG, "start bleBindNbLock");

        YDApartmentSDK.getInstance().bleBindNbLock(new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "bleBindNbLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", "success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "bleBindNbLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Has the same shape as bleBindNbLock: no arguments go into the SDK call, and the reply is a
     * fixed success text or an error pair.
     */
    public void jsmethod_setRoomInfoToLock(final UZModuleContext moduleContext) {
        Log.e(TAG, "start setRoomInfoToLock");

        YDApartmentSDK.getInstance().setRoomInfoToLock(new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                Log.e(TAG, "setRoomInfoToLock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", "success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "setRoomInfoToLock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Decodes "batchOptionKeyInfo" into BatchOptionKeyInfo and passes it with bleMAC, uuid and the
     * "phone" value. GeneralCallback gives one reply. The success reply holds only errcode 0.
     */
    public void jsmethod_batchOptionKey(final UZModuleContext moduleContext) {
        Log.e(TAG, "start batchOptionKey");
        String uuid = moduleContext.optString("uuid");
        String mobile = moduleContext.optString("phone");
        String bleMAC = moduleContext.optString("bleMAC");
        String batchOPtionKeyInfoStr = moduleContext.optString("batchOptionKeyInfo");
        // This start line reuses the addFaceToLock wording, so it cannot be told apart from that
        // method's log by its text.
        Log.e(TAG, "start addFaceToLock, uuid is:" + uuid);
        Log.e(TAG, "start batchOptionKey, phone is:" + mobile);
        Gson gson = new Gson();
        BatchOptionKeyInfo batchOPtionKeyInfo = gson.fromJson(batchOPtionKeyInfoStr, BatchOptionKeyInfo.class);

        YDApartmentSDK.getInstance().batchOptionKey(
                this.context(), bleMAC, uuid, mobile, batchOPtionKeyInfo, new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "batchOptionKey success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "batchOptionKey failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }

                });
    }

    /**
     * Enrols a face. Arguments mirror addFingerprintToLock, with "faceInfo" decoded into FaceInfo.
     * Unlike the fingerprint version, the final success returns {"errcode":0} instead of a success
     * message.
     */
    public void jsmethod_addFaceToLock(final UZModuleContext moduleContext) {
        Log.e(TAG, "start addFaceToLock");
        String uuid = moduleContext.optString("uuid");
        int type = moduleContext.optInt("type");
        String phoneNum = moduleContext.optString("phone");
        String faceInfo = moduleContext.optString("faceInfo");
        String bleMAC = moduleContext.optString("bleMAC");
        String name = moduleContext.optString("bind_user");

        Log.e(TAG, "start addFaceToLock, uuid is:" + uuid);
        Log.e(TAG, "start addFaceToLock, type is:" + type);
        Gson gson = new Gson();
        FaceInfo faceInfo1 = gson.fromJson(faceInfo, FaceInfo.class);
        YDApartmentSDK.getInstance().addFaceToLock(
                this.context(), bleMAC, uuid, phoneNum, type, faceInfo1, name,
                new YDBleCallback.OperateFaceCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "addFaceToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);

                    }

                    @Override
                    public void onProgress(int stageProgressMsg, String finishCount) {
                        Log.e(TAG, "addFaceToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stageProgressMsg);
                            ret.put("stageMsg", finishCount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "addFaceToLock stage");
                        // Enrolment stage values are Integers, forwarded as totalStep and
                        // currentStep next to the stage's code, in the same layout as
                        // addFingerprintToLock's stage replies.
                        int carryTimes = (Integer) params[0];
                        int saveTimes = (Integer) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("totalStep", carryTimes);
                            ret.put("currentStep", saveTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "addFaceToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Removes a face identified by the decoded FaceInfo. onStage reads a single String value, and
     * success returns only errcode 0.
     */
    public void jsmethod_deleteFaceFromLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phone");
        String facInfo = moduleContext.optString("faceInfo");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start deleteFaceFromLock, uuid is:" + uuid);
        Log.e(TAG, "start deleteFaceFromLock, phone is:" + phoneNum);
        Gson gson = new Gson();
        FaceInfo faceInfo = gson.fromJson(facInfo, FaceInfo.class);
        YDApartmentSDK.getInstance().deleteFaceFromLock(
                this.context(), bleMAC, uuid, phoneNum, faceInfo, new YDBleCallback.OperateFaceCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "deleteFaceFromLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "deleteFaceFromLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "deleteFaceFromLock stage");
                        String carryTimes = (String) params[0];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "deleteFaceFromLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Updates a face, passing type ahead of FaceInfo in the SDK call. The reply shapes are the
     * same as deleteFaceFromLock.
     */
    public void jsmethod_updateFaceToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        int type = moduleContext.optInt("type");
        String phoneNum = moduleContext.optString("phone");
        String fpInfo = moduleContext.optString("faceInfo");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start updateFaceToLock, uuid is:" + uuid);
        Log.e(TAG, "start updateFaceToLock, type is:" + type);
        Gson gson = new Gson();
        FaceInfo faceInfo = gson.fromJson(fpInfo, FaceInfo.class);
        YDApartmentSDK.getInstance().updateFaceToLock(
                this.context(), bleMAC, uuid, phoneNum, type, faceInfo, new YDBleCallback.OperateFaceCallback() {
                    @Override
                    public void onSuccess(Object... params) {

                        Log.e(TAG, "updateFaceToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "updateFaceToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "updateFaceToLock stage");
                        String carryTimes = (String) params[0];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateFaceToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Sends a face template to the lock. onStage reads two String values and forwards only the
     * first, as the fingerprint template method does.
     */
    public void jsmethod_downloadFaceTemplateToLock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phone");
        String facInfo = moduleContext.optString("faceInfo");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start downloadFaceTemplateToLock, uuid is:" + uuid);
        Log.e(TAG, "start downloadFaceTemplateToLock, phone is:" + phoneNum);
        Gson gson = new Gson();
        FaceInfo faceInfo = gson.fromJson(facInfo, FaceInfo.class);
        YDApartmentSDK.getInstance().downloadFaceTemplateToLock(
                this.context(), bleMAC, uuid, phoneNum, faceInfo, new YDBleCallback.OperateFaceCallback() {
                    @Override
                    public void onSuccess(Object... params) {

                        Log.e(TAG, "downloadFaceTemplateToLock success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "downloadFaceTemplateToLock onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "downloadFaceTemplateToLock stage");
                        String carryTimes = (String) params[0];
                        String saveTimes = (String) params[1];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "downloadFaceTemplateToLock failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Syncs faces using the "phone" value. onStage reads a single String value, and the final
     * success carries errcode 0 only.
     */
    public void jsmethod_syncFaceList(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String phoneNum = moduleContext.optString("phone");
        String bleMAC = moduleContext.optString("bleMAC");

        Log.e(TAG, "start syncFaceList, uuid is:" + uuid);
        YDApartmentSDK.getInstance().syncFaceList(
                this.context(), bleMAC, uuid, phoneNum, new YDBleCallback.OperateFaceCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "syncFaceList success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onProgress(int stage, String stageMsg) {
                        Log.e(TAG, "syncFaceList onProgress");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onStage(int errorCode, Object... params) {
                        Log.e(TAG, "syncFaceList stage");
                        String carryTimes = (String) params[0];
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            ret.put("stageMsg", carryTimes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "syncFaceList failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Reads "bleKeyId" with a capital K, unlike updateBleKeys' "blekeyId". The "phone" value goes
     * into name, and the SDK receives bleMAC, uuid, name and then the key id.
     */
    public void jsmethod_deleteBleKey(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String name = moduleContext.optString("phone");
        String bleMAC = moduleContext.optString("bleMAC");
        int bleKeyId = moduleContext.optInt("bleKeyId");

        Log.e(TAG, "start deleteBleKey, uuid is:" + uuid);
        YDApartmentSDK.getInstance().deleteBleKey(
                this.context(), bleMAC, uuid, name, bleKeyId, new YDBleCallback.GeneralCallback() {

                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "deleteBleKey success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "deleteBleKey failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);

                    }
                });
    }

    /**
     * Follows updateNFCs2Server, but the success reply holds both successMsg, from the SDK's
     * second value, and errcode 0, so script code can check errcode as it does for other calls.
     */
    public void jsmethod_updateBlackNFCs2Server(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start updateBlackNFCs2Server, params is:" + uuid);
        Log.e(TAG, "start updateBlackNFCs2Server, params is:" + bleMAC);
        YDApartmentSDK.getInstance().updateBlackNFCs2Server(this.context(), bleMAC, uuid,
                new YDBleCallback.OperateNFCCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[1];
                        Log.e(TAG, "updateBlackNFCs2Server success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "updateBlackNFCs2Server failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }

                    @Override
                    public void onStage(int stage, String stageMsg) {
                        Log.e(TAG, "updateBlackNFCs2Server onStage " + stageMsg);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errcode", stage);
                            ret.put("stageMsg", stageMsg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, false);
                    }
                });
    }

    /**
     * All static-IP fields are read and passed whatever isWifiStaticIp holds; this method does not
     * choose between them. Neither the ssid nor the password is logged, and this method writes no
     * log lines at all.
     */
    public void jsmethod_setWifiConfig(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        String ssid = moduleContext.optString("ssid");
        String password = moduleContext.optString("password");
        boolean isWifiStaticIp = moduleContext.optBoolean("isWifiStaticIp");
        String wifiIp = moduleContext.optString("wifiIp");
        String wifiMask = moduleContext.optString("wifiMask");
        String wifiGate = moduleContext.optString("wifiGate");
        String wifiDns = moduleContext.optString("wifiDns");

        YDApartmentSDK.getInstance().setWifiConfig(this.context(), bleMAC, uuid,
                ssid, password, isWifiStaticIp, wifiIp, wifiMask, wifiGate, wifiDns,
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        JSONObject ret = new JSONObject();
                        // The success text comes from the SDK's second value and is returned under
                        // "stageMsg" next to errcode 0, so at least two success values are
                        // required.
                        String msg = (String) params[1];
                        try {
                            ret.put("errcode", 0);
                            ret.put("stageMsg", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    public void jsmethod_addNFC2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        // "keyInfo" is read as a JSON object, not as a string, and then converted to a Map for the
        // SDK. The map-style add methods below all read it the same way.
        JSONObject keyInfo = moduleContext.optJSONObject("keyInfo");
        Log.e(TAG, "start addNFC2Lock, params is:" + uuid);
        Log.e(TAG, "start addNFC2Lock, params is:" + bleMAC);

        YDApartmentSDK.getInstance().addNFC2Lock(this.context(), bleMAC, uuid,
                jsonObjectToMap(keyInfo), new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                // At least two success values are required, because the reply text is read from
                // index 1.
                String successMsg = (String) params[1];
                Log.e(TAG, "addNFC2Lock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", successMsg);
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "addNFC2Lock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Passes bleMAC and uuid. The success reply carries successMsg from the second SDK value along
     * with errcode 0.
     */
    public void jsmethod_cancelAddNFC(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        Log.e(TAG, "start cancelAddNFC, params is:" + uuid);
        Log.e(TAG, "start cancelAddNFC, params is:" + bleMAC);

        YDApartmentSDK.getInstance().cancelAddNFC(this.context(), bleMAC, uuid,
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... params) {
                        String successMsg = (String) params[1];
                        Log.e(TAG, "cancelAddNFC success");
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("successMsg", successMsg);
                            ret.put("errcode", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "cancelAddNFC failed");
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        try {
                            ret.put("errcode", errorCode);
                            err.put("errMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                });
    }

    /**
     * Adds a password from the "keyInfo" map, following the same path as addNFC2Lock: the object
     * is converted to a Map and one reply is sent, with successMsg from index 1 and errcode 0.
     */
    public void jsmethod_addPwd2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        JSONObject keyInfo = moduleContext.optJSONObject("keyInfo");
        Log.e(TAG, "start addPwd2Lock, params is:" + uuid);
        Log.e(TAG, "start addPwd2Lock, params is:" + bleMAC);

        YDApartmentSDK.getInstance().addPwd2Lock(this.context(), bleMAC, uuid,
                jsonObjectToMap(keyInfo), new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                String successMsg = (String) params[1];
                Log.e(TAG, "addPwd2Lock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", successMsg);
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "addPwd2Lock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Adds a fingerprint through the map-based SDK call. The argument handling and reply shape are
     * the same as addPwd2Lock.
     */
    public void jsmethod_addFp2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        JSONObject keyInfo = moduleContext.optJSONObject("keyInfo");
        Log.e(TAG, "start addFp2Lock, params is:" + uuid);
        Log.e(TAG, "start addFp2Lock, params is:" + bleMAC);

        YDApartmentSDK.getInstance().addFp2Lock(this.context(), bleMAC, uuid,
                jsonObjectToMap(keyInfo), new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                String successMsg = (String) params[1];
                Log.e(TAG, "addFp2Lock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", successMsg);
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "addFp2Lock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    //add face
    public void jsmethod_addFace2Lock(final UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String bleMAC = moduleContext.optString("bleMAC");
        // Reads "keyInfo" as an object and converts it to a Map like the other map-based add
        // methods. The reply shape is the same as theirs: successMsg from index 1 and errcode 0.
        JSONObject keyInfo = moduleContext.optJSONObject("keyInfo");
        Log.e(TAG, "start addFace2Lock, params is:" + uuid);
        Log.e(TAG, "start addFace2Lock, params is:" + bleMAC);

        YDApartmentSDK.getInstance().addFace2Lock(this.context(), bleMAC, uuid,
                jsonObjectToMap(keyInfo), new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                String successMsg = (String) params[1];
                Log.e(TAG, "addFace2Lock success");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("successMsg", successMsg);
                    ret.put("errcode", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "addFace2Lock failed");
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("errcode", errorCode);
                    err.put("errMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * Converts a JSONObject to a Map by turning it into text and parsing it again with Gson as a
     * raw Map. Gson's default handling turns every number into a Double, nested objects into maps
     * and arrays into lists.
     */
    private Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            // Collections.emptyMap() is an immutable shared instance. If the SDK tries to add
            // entries, it gets UnsupportedOperationException.
            return Collections.emptyMap();
        }
        // For example, {"type":1,"ids":[2]} becomes a map with type = 1.0 and ids = a list holding
        // 2.0. The SDK therefore sees numbers as Double, not Integer.
        return new Gson().fromJson(jsonObject.toString(), Map.class);
    }
}
