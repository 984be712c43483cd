/*
 * Wraps each server endpoint in a method that gets signed parameters from
 * HttpHelper.buildSignedParams, adds the endpoint's own fields, and sends a GET, PUT or POST to
 * ApiConfig.baseUrl plus the path. Each reply arrives asynchronously in an
 * AsyncHttpResponseHandler. The handler decodes the body as UTF-8 JSON and reads ErrNo and ErrMsg.
 * It turns ErrNo 0 into an onSuccess call and any other value into an error callback. The path
 * given to buildSignedParams always equals the URL suffix, because that path is part of the
 * signature. One shared Gson instance parses device structures and serializes the BLE id list.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.HardwareInfo;
import com.norbetro.ydbleapi.bean.VersionInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BleApiClient {

    /**
     * One Gson instance serves every request, both for parsing the device info tree and for
     * writing the id list.
     */
    private static Gson gson = new Gson();

    /**
     * 获取服务器时间
     *
     * @param context
     * @param callback
     */
    public void getServerTimeText(Context context, final HttpInterface.GeneralCallback callback) {
        // The signed path must match the URL suffix below; when no token or phone number is set
        // this returns early and the callback is never called.
        HashMap<String, String> map = HttpHelper.buildSignedParams(context, "server_time");
        if (map == null) {
            return;
        }
        RequestParams requestParams = new RequestParams(map);
        // No looper is passed to this handler, unlike getServerTime, so its callbacks run wherever
        // the library delivers them by default.
        HttpHelper.get(ApiConfig.baseUrl + "server_time", requestParams,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int arg0, Header[] headers, byte[] arg2,
                                          Throwable arg3) {
                        // A transport failure reports the HTTP status with an empty message.
                        callback.onError(arg0, "");
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        try {
                            String json = new String(arg2, "UTF-8");

                            JSONObject jso = new JSONObject(json);
                            // getInt and getString throw JSONException when ErrNo or ErrMsg is
                            // missing, so a body without both fields never reaches the branch
                            // below.
                            int ErrNo = jso.getInt("ErrNo");
                            String ErrMsg = jso.getString("ErrMsg");

                            if (ErrNo == 0) {
                                String time = jso.getString("time");
                                // The time is passed on as the raw string, whereas getServerTime
                                // requires it to be a number.
                                callback.onSuccess(ErrNo, time);
                            } else {
                                callback.onError(ErrNo, ErrMsg);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * 获取设备信息
     *
     * @param context
     * @param uuid
     * @param callback
     */
    public void getDeviceInfo(Context context, String uuid, final HttpInterface.GeneralCallback callback) {

        // uuid is added to the map after signing, so only the path, token and phone number enter
        // the sign.
        HashMap<String, String> map = HttpHelper.buildSignedParams(context, "user_device_info");
        if (map == null) {
            return;
        }
        map.put("uuid", uuid);
        RequestParams requestParams = new RequestParams(map);
        HttpHelper.get(ApiConfig.baseUrl + "user_device_info", requestParams,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int arg0, Header[] headers, byte[] arg2,
                                          Throwable arg3) {
                        // Reports the HTTP status with an empty message.
                        callback.onError(arg0, "");
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        try {
                            String json = new String(arg2, "UTF-8");

                            JSONObject jso = new JSONObject(json);
                            int ErrNo = jso.getInt("ErrNo");
                            String ErrMsg = jso.getString("ErrMsg");

                            if (ErrNo == 0) {
                                // deviceinfo is read as a string and handed to Gson, while
                                // hardware_info must be a JSON object or a JSONException ends the
                                // call through onError.
                                String deviceinfo = jso.getString("deviceinfo");
                                DeviceInfo info = gson.fromJson(deviceinfo, DeviceInfo.class);
                                JSONObject hardwareinfo = jso.getJSONObject("hardware_info");
                                HardwareInfo hardwareInfo = gson.fromJson(hardwareinfo.toString(), HardwareInfo.class);
                                // versions is read as its own value and parsed separately, then
                                // set into HardwareInfo, which is set into DeviceInfo, so the
                                // caller receives a single DeviceInfo tree.
                                String string = hardwareinfo.getString("versions");
                                VersionInfo versionInfo = gson.fromJson(string, VersionInfo.class);
                                hardwareInfo.setVersionInfo(versionInfo);
                                info.setHardwareInfo(hardwareInfo);
                                callback.onSuccess(ErrNo, info);
                            } else {
                                // A server-side error here goes to onWrong with only the message;
                                // in this method onError is used only for transport and JSON
                                // failures.
                                callback.onWrong(ErrMsg);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // arg0 is the HTTP status of a successful reply, not a server ErrNo.
                            callback.onError(arg0, e.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * 设备使用标识
     *
     * @param context
     * @param uuid
     * @param callback
     */
    public void getUsedState(Context context, String uuid, final HttpInterface.GeneralCallback callback) {

        // Sent as a PUT on ble/used_state, with the same path used for signing.
        HashMap map = HttpHelper.buildSignedParams(context, "ble/used_state");
        if (map == null) {
            return;
        }
        // Concatenating with an empty string turns a null uuid into the text null instead of a
        // missing value.
        map.put("uuid", "" + uuid);
        RequestParams requestParams = new RequestParams(map);
        String url = ApiConfig.baseUrl + "ble/used_state";
        // Callbacks are posted to the main looper, so the callback may update the UI directly.
        HttpHelper.put(url, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every transport failure is reported as code 1002 with a fixed message, whatever
                // the HTTP status was.
                callback.onError(1002, "连接网络错误");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    JSONObject jso = new JSONObject(json);
                    int ErrNo = jso.getInt("ErrNo");
                    String ErrMsg = jso.getString("ErrMsg");

                    if (ErrNo == 0) {
                        // Success carries no value; the caller learns only that ErrNo was 0.
                        callback.onSuccess();
                    } else {
                        callback.onError(ErrNo, ErrMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(statusCode, e.getMessage());
                }
            }
        });
    }

    /**
     * 绑定设备
     *
     * @param context
     * @param uuid
     * @param callback
     */
    public void bindDevice(Context context, String uuid, final HttpInterface.GeneralCallback callback) {

        HashMap map = HttpHelper.buildSignedParams(context, "gatewaylessbleapi/bind_user_device");
        if (map == null) {
            return;
        }
        // As in getUsedState, a null uuid is sent as the text null.
        map.put("uuid", "" + uuid);
        RequestParams requestParams = new RequestParams(map);
        // Binding is a POST, and the signed path matches this URL suffix.
        HttpHelper.post(ApiConfig.baseUrl + "gatewaylessbleapi/bind_user_device", requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        callback.onError(i, "连接网络错误");
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            String json = new String(bytes, "UTF-8");
                            JSONObject jso = new JSONObject(json);
                            int ErrNo = jso.getInt("ErrNo");
                            String ErrMsg = jso.getString("ErrMsg");

                            if (ErrNo == 0) {
                                // Passes a literal 0, which equals ErrNo in this branch.
                                callback.onSuccess(0);
                            } else {
                                callback.onError(ErrNo, ErrMsg);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(i, e.getMessage());
                        }
                    }
                });
    }

    /**
     * 获取服务器时间
     */
    public void getServerTime(Context context, final HttpInterface.GeneralCallback callback) {

        HashMap<String, String> map = HttpHelper.buildSignedParams(context, "server_time");
        if (map == null) {
            return;
        }
        RequestParams requestParams = new RequestParams(map);
        String url = ApiConfig.baseUrl + "server_time";
        // Callbacks are posted to the main looper, as in getUsedState.
        HttpHelper.get(url, requestParams, new AsyncHttpResponseHandler(context.getMainLooper()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Here the HTTP status is reported, unlike the fixed 1002 in getUsedState.
                callback.onError(statusCode, "连接网络错误");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    JSONObject jso = new JSONObject(json);
                    int ErrNo = jso.getInt("ErrNo");
                    String ErrMsg = jso.getString("ErrMsg");

                    if (ErrNo == 0) {
                        // time must be numeric; a missing or non-numeric value ends in a printed
                        // JSONException reported through onError.
                        long serverTime = jso.getLong("time");
                        // For example, a body with "time":12345 and ErrNo 0 produces onSuccess(0,
                        // 12345L).
                        callback.onSuccess(0, serverTime);
                    } else {
                        callback.onError(ErrNo, ErrMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(statusCode, e.getMessage());
                }
            }
        });
    }

    /**
     * 更新用户信息
     *
     * @param context
     * @param uuid
     * @param slave_name
     * @param slave_nickname
     * @param permission
     * @param callback
     */
    public void updateUserPermission(Context context, String uuid, String slave_name, String slave_nickname,
                                     String permission, final HttpInterface.GeneralCallback callback) {

        // Signed with ble/user and sent as a PUT to the same path.
        HashMap map = HttpHelper.buildSignedParams(context, "ble/user");
        if (map == null) {
            return;
        }
        // A null uuid becomes the text null, while the slave name and nickname are put as given.
        map.put("uuid", "" + uuid);
        map.put("slave_name", slave_name);
        map.put("slave_nickname", slave_nickname);
        // notify is always sent as 1; callers have no way to change it.
        map.put("notify", "1");
        // permission is forwarded unchanged; its format is left to the caller and the server.
        map.put("permission", permission);
        RequestParams requestParams = new RequestParams(map);

        String url = ApiConfig.baseUrl + "ble/user";
        // No looper is passed, so delivery follows the library default rather than the main
        // looper.
        HttpHelper.put(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onError(statusCode, "连接网络错误");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    JSONObject jso = new JSONObject(json);
                    int ErrNo = jso.getInt("ErrNo");
                    String ErrMsg = jso.getString("ErrMsg");

                    if (ErrNo == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError(ErrNo, ErrMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(statusCode, e.getMessage());
                }
            }
        });
    }

    /**
     * 解绑用户
     *
     * @param context
     * @param uuid
     * @param userid
     * @param callback
     */
    public void unbindSlave(Context context, String uuid, String userid, final HttpInterface.GeneralCallback callback) {

        // Signed with the full relation/operations/unbind_slave path and sent as a POST to that
        // same path.
        HashMap<String, String> map = HttpHelper.buildSignedParams(context, "relation/operations/unbind_slave");
        if (map == null) {
            return;
        }

        // uuid and userid go in as given, without the empty-string concatenation used in
        // getUsedState.
        map.put("uuid", uuid);
        map.put("userid", userid);

        RequestParams requestParams = new RequestParams(map);

        String url = ApiConfig.baseUrl + "relation/operations/unbind_slave";
        HttpHelper.post(url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int arg0, Header[] headers, byte[] arg2,
                                  Throwable arg3) {
                // Reports the HTTP status with an empty message.
                callback.onError(arg0, "");
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    String json = new String(arg2, "UTF-8");

                    JSONObject jso = new JSONObject(json);
                    int ErrNo = jso.getInt("ErrNo");
                    String ErrMsg = jso.getString("ErrMsg");

                    if (ErrNo == 0) {
                        // Success carries no value.
                        callback.onSuccess();
                    } else {
                        callback.onError(ErrNo, ErrMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(arg0, e.getMessage());
                }
            }
        });
    }

    /**
     * 同步蓝牙ID
     *
     * @param context
     * @param uuid
     * @param ids
     * @param callback
     */
    public void synchronizeBleIds(Context context, String uuid, List<Integer> ids, final YDBleCallback.GeneralCallback callback) {
        // Unlike the other methods, this one reports through YDBleCallback.GeneralCallback, while
        // the signing and the response handling follow the same pattern.
        HashMap<String, String> map = HttpHelper.buildSignedParams(context, "gatewaylessbleapi/synchronize_ble_ids");
        if (map == null) {
            return;
        }
        map.put("uuid", uuid);
        // The whole list becomes one JSON array string; for example, ids 3 and 7 are sent as the
        // single field BLEIDs=[3,7].
        map.put("BLEIDs", gson.toJson(ids));

        RequestParams requestParams = new RequestParams(map);

        String url = ApiConfig.baseUrl + "gatewaylessbleapi/synchronize_ble_ids";
        // Sent as a GET, so the id array travels in the query string.
        HttpHelper.get(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reports the HTTP status with an empty message.
                callback.onError(statusCode, "");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");

                    JSONObject jsonObject = new JSONObject(json);
                    int errNo = jsonObject.getInt("ErrNo");
                    String errMsg = jsonObject.getString("ErrMsg");

                    if (errNo == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError(errNo, errMsg);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(statusCode, e.getMessage());
                }
            }
        });
    }
}
