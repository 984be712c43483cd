/*
 * Wraps each server endpoint exposed by ApiClient.getApiService() in a static method that builds
 * the request object, enqueues the Retrofit call and reports the outcome through an HttpInterface
 * callback. Most methods expect a BaseResult envelope and pass every HTTP response to
 * handleResponse. handleResponse calls onSuccess with the result when err_code is 0 and onError
 * otherwise, while requests that never got an HTTP response reach onWrong with code -1.
 * verifyOpenApiToken writes out the same branching for its own result type, and the file downloads
 * skip the envelope and stream the raw body to disk. The only state shared across calls is the log
 * tag and the access token that setShortDistanceKey reads from BleApiManager.
 */
package com.norbetro.ydbleapi.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.bean.AddFpFinishInfo;
import com.norbetro.ydbleapi.bean.BaseResult;
import com.norbetro.ydbleapi.bean.BatchKeyIsBean;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.ConnectionLogReq;
import com.norbetro.ydbleapi.bean.DeviceBindStateBean;
import com.norbetro.ydbleapi.bean.DeviceInfoBean;
import com.norbetro.ydbleapi.bean.DeviceServiceBean;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdReq;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.NbBindInfoReq;
import com.norbetro.ydbleapi.bean.OpenApiCheckTokenResult;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.SetKeyOptResult;
import com.norbetro.ydbleapi.bean.SetLockPropsBean;
import com.norbetro.ydbleapi.bean.SetShortDistanceKeyOptResult;
import com.norbetro.ydbleapi.bean.SyncFpListInfo;
import com.norbetro.ydbleapi.bean.SyncGrantsBean;
import com.norbetro.ydbleapi.bean.SyncGrantsBeanNFC;
import com.norbetro.ydbleapi.bean.SyncHistory;
import com.norbetro.ydbleapi.bean.SyncNFCListReq;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdReq;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResultRsp;
import com.norbetro.ydbleapi.bean.UploadVersionReq;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.V2SessionKeyInfo;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.OtaInfoResult;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.RequestCacheInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfoNew;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.manager.BleApiManager;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.response.ConfigWifiResponse;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.response.GetBindStateResponse;
import com.norbetro.ydbleapi.response.GetDeviceServerResponse;
import com.norbetro.ydbleapi.response.RegisterSubDeviceResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponseNFC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each method returns as soon as its call is enqueued, so the outcome is known only once a
 * callback method runs. A caller must not read results right after the method returns.
 */
public class ApiRequests {

    /**
     * Tag that handleResponse, verifyOpenApiToken and uploadLogFile pass to Logger2. The three
     * template downloads log through android.util.Log under their own tags instead.
     */
    private static final String LOG_TAG = "b";

    /**
     * Puts the caller's key list into the params of a SyncGrantsBean, stores lasttime as its time
     * and posts it with tokenId to syncPasswords. The callback receives the SyncKeyListResponse
     * that the server returns as the envelope's result.
     */
    public static void syncKeyList(String tokenId, SyncKeyListResponse content, long lasttime, final HttpInterface.NetCallback<SyncKeyListResponse> callback) {
        SyncGrantsBean req = new SyncGrantsBean();
        req.setParams(content);
        req.setTime(lasttime);
        Call<BaseResult<SyncKeyListResponse>> call = ApiClient.getApiService().syncPasswords(tokenId, req);
        call.enqueue(new Callback<BaseResult<SyncKeyListResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncKeyListResponse>> call, Response<BaseResult<SyncKeyListResponse>> response) {
                // Retrofit calls onResponse for every HTTP status, including 4xx and 5xx, so
                // success is not decided here. handleResponse tells the cases apart by whether a
                // body was parsed and by its err_code.
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncKeyListResponse>> call, Throwable t) {
                // onFailure covers calls that produced no usable HTTP response, such as a network
                // error or a body that could not be converted. Code -1 marks them, and the
                // Throwable's message, which can be null, is the only detail passed on.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Builds exactly the same SyncGrantsBean as syncKeyList but posts it to syncFaces. The two
     * methods differ only in the endpoint they reach, so the body, time handling and callback type
     * stay the same.
     */
    public static void syncKeyListV2(String tokenId, SyncKeyListResponse content, long lasttime, final HttpInterface.NetCallback<SyncKeyListResponse> callback) {
        SyncGrantsBean req = new SyncGrantsBean();
        req.setParams(content);
        req.setTime(lasttime);
        Call<BaseResult<SyncKeyListResponse>> call = ApiClient.getApiService().syncFaces(tokenId, req);
        call.enqueue(new Callback<BaseResult<SyncKeyListResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncKeyListResponse>> call, Response<BaseResult<SyncKeyListResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncKeyListResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Same request shape again, sent to syncFingerprintsLkc. Among the three sync variants the
     * only choice a caller makes is the endpoint.
     */
    public static void syncKeyListV3(String tokenId, SyncKeyListResponse content, long lasttime, final HttpInterface.NetCallback<SyncKeyListResponse> callback) {
        SyncGrantsBean req = new SyncGrantsBean();
        req.setParams(content);
        req.setTime(lasttime);
        Call<BaseResult<SyncKeyListResponse>> call = ApiClient.getApiService().syncFingerprintsLkc(tokenId, req);
        call.enqueue(new Callback<BaseResult<SyncKeyListResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncKeyListResponse>> call, Response<BaseResult<SyncKeyListResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncKeyListResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Reports the result of a key operation. code becomes the id of a SetKeyOptResult next to
     * params, and the object is posted to setKeyOptResult for lockUUID, which answers with a
     * BatchOptKeyResponse.
     */
    public static void setKeyOption(String lockUUID, int code, SetKeyOptResult.Params params, final HttpInterface.NetCallback<BatchOptKeyResponse> callback) {
        SetKeyOptResult setKeyOptResult = new SetKeyOptResult();
        setKeyOptResult.setParams(params);
        setKeyOptResult.setId(code);
        Call<BaseResult<BatchOptKeyResponse>> call = ApiClient.getApiService().setKeyOptResult(lockUUID, setKeyOptResult);
        call.enqueue(new Callback<BaseResult<BatchOptKeyResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<BatchOptKeyResponse>> call, Response<BaseResult<BatchOptKeyResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BatchOptKeyResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Builds the identical SetKeyOptResult, with code as id and params as given, but sends it to
     * setAudioUpdateResult. It expects the same BatchOptKeyResponse as setKeyOption.
     */
    public static void setKeyOptionV2(String lockUUID, int code, SetKeyOptResult.Params params, final HttpInterface.NetCallback<BatchOptKeyResponse> callback) {
        SetKeyOptResult setKeyOptResult = new SetKeyOptResult();
        setKeyOptResult.setParams(params);
        setKeyOptResult.setId(code);
        Call<BaseResult<BatchOptKeyResponse>> call = ApiClient.getApiService().setAudioUpdateResult(lockUUID, setKeyOptResult);
        call.enqueue(new Callback<BaseResult<BatchOptKeyResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<BatchOptKeyResponse>> call, Response<BaseResult<BatchOptKeyResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BatchOptKeyResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Only params is set on the BatchKeyIsBean here; no id or time is supplied, unlike
     * setKeyOption. The bean is posted to batchOptKey for lockUUID.
     */
    public static void batchOptKey(String lockUUID, BatchOptKeyRequestInfo.Params params, final HttpInterface.NetCallback<BatchOptKeyResponse> callback) {
        BatchKeyIsBean batchKeyIsBean = new BatchKeyIsBean();
        batchKeyIsBean.setParams(params);
        Call<BaseResult<BatchOptKeyResponse>> call = ApiClient.getApiService().batchOptKey(lockUUID, batchKeyIsBean);
        call.enqueue(new Callback<BaseResult<BatchOptKeyResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<BatchOptKeyResponse>> call, Response<BaseResult<BatchOptKeyResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BatchOptKeyResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Requests BleKeyInfo for lockUUID from getToken. No request body is built and the UUID is the
     * only input. fetchBleKeyInfo returns the same type through a different endpoint.
     */
    public static void fetchBleKey(String lockUUID, final HttpInterface.NetCallback<BleKeyInfo> callback) {
        Call<BaseResult<BleKeyInfo>> call = ApiClient.getApiService().getToken(lockUUID);
        call.enqueue(new Callback<BaseResult<BleKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<BleKeyInfo>> call, Response<BaseResult<BleKeyInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BleKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Checks an open-API token with checkAccessToken. The reply type is OpenApiCheckTokenResult
     * rather than BaseResult, so handleResponse cannot take it and its branching is repeated here.
     * On success the callback receives only the phone field, not the whole result.
     */
    public static void verifyOpenApiToken(String openApiToken, final HttpInterface.NetCallback<String> callback) {
        Call<OpenApiCheckTokenResult> call = ApiClient.getApiService().checkAccessToken(openApiToken);
        call.enqueue(new Callback<OpenApiCheckTokenResult>() {
            @Override
            public void onResponse(Call<OpenApiCheckTokenResult> call, Response<OpenApiCheckTokenResult> response) {
                Logger2.forTag(LOG_TAG).debug("response: " + response.toString());
                // Retrofit parses a body only for a 2xx status, so reaching this branch means the
                // HTTP call worked. Whether the token is accepted is decided by err_code inside
                // the body.
                if (response.body() != null) {
                    Logger2.forTag(LOG_TAG).debug("message: " + response.message() + ", " + "body: " + response.body().toString());
                    OpenApiCheckTokenResult openApiCheckTokenResult = response.body();
                    Logger2.forTag(LOG_TAG).debug("err_code: " + openApiCheckTokenResult.getErr_code());

                    // 0 is the only success value. Any other err_code goes to onError together
                    // with err_msg from the same body.
                    if (openApiCheckTokenResult.getErr_code() == 0) {
                        callback.onSuccess(openApiCheckTokenResult.getPhone());
                    } else {

                        callback.onError(openApiCheckTokenResult.getErr_code(), openApiCheckTokenResult.getErr_msg());

                    }
                } else {
                    // Without a body, the error response text is read and parsed as JSON. onError
                    // receives the parsed err_code but the whole error text as its message.
                    // err_msg is read through getString, which throws when the key is absent, so a
                    // reply that lacks either key ends in the catch below.
                    try {
                        String errorStr = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(errorStr);
                        Logger2.forTag(LOG_TAG).debug("error:" + jsonObject.toString());
                        int err_code = jsonObject.getInt("err_code");
                        String err_msg = jsonObject.getString("err_msg");
                        callback.onError(err_code, errorStr);
                    } catch (Exception e) {
                        // Every failure to read or parse ends here as code -1 with a fixed
                        // message. This includes a null errorBody or a non-JSON page such as an
                        // HTML error.
                        Logger2.forTag(LOG_TAG).debug("error:Json parse error");
                        callback.onError(-1, "Json parse error");
                    }
                }
            }

            @Override
            public void onFailure(Call<OpenApiCheckTokenResult> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Asks getSessionKey for a SessionKeyInfo, passing lockUUID and openToken as separate
     * arguments. The server's result object is handed to onSuccess unchanged.
     */
    public static void fetchSessionKey(String lockUUID, String openToken, final HttpInterface.NetCallback<SessionKeyInfo> callback) {
        Call<BaseResult<SessionKeyInfo>> call = ApiClient.getApiService().getSessionKey(lockUUID, openToken);
        call.enqueue(new Callback<BaseResult<SessionKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SessionKeyInfo>> call, Response<BaseResult<SessionKeyInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SessionKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Counterpart of fetchSessionKey with the same two inputs, sent to getSessionKeyV2, whose
     * result is parsed as V2SessionKeyInfo.
     */
    public static void fetchV2SessionKey(String lockUUID, String openToken, final HttpInterface.NetCallback<V2SessionKeyInfo> callback) {
        Call<BaseResult<V2SessionKeyInfo>> call = ApiClient.getApiService().getSessionKeyV2(lockUUID, openToken);
        call.enqueue(new Callback<BaseResult<V2SessionKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<V2SessionKeyInfo>> call, Response<BaseResult<V2SessionKeyInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<V2SessionKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Calls beginSynchronization for lockUUID. The four history methods share the
     * SyncOpenDoorHistoryInfo result type and differ only in endpoint and extra argument.
     */
    public static void fetchOpenDoorHistory(String lockUUID, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = ApiClient.getApiService().beginSynchronization(lockUUID);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Passes lastTime along with lockUUID to endSynchronization. The value is forwarded exactly as
     * given, and no range check is made.
     */
    public static void fetchOpenDoorHistorySince(String lockUUID, long lastTime, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = ApiClient.getApiService().endSynchronization(lockUUID, lastTime);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Passes page with lockUUID to getHistorySyncTime. No bounds are checked here, so a negative
     * or out-of-range page reaches the server as is.
     */
    public static void fetchOpenDoorHistoryPage(String lockUUID, int page, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = ApiClient.getApiService().getHistorySyncTime(lockUUID, page);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Takes neither a lock nor a time, calls getServerTime and parses the envelope's result as
     * SyncOpenDoorHistoryInfo like the other history calls.
     */
    public static void fetchOpenDoorHistoryAll(final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = ApiClient.getApiService().getServerTime();
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Fetches OtaInfoResult for lockUUID from getOtaInfo. Fetching a file from getOtaFile is done
     * separately by downloadFile.
     */
    public static void fetchOtaInfo(String lockUUID, final HttpInterface.NetCallback<OtaInfoResult> callback) {
        Call<BaseResult<OtaInfoResult>> call = ApiClient.getApiService().getOtaInfo(lockUUID);
        call.enqueue(new Callback<BaseResult<OtaInfoResult>>() {
            @Override
            public void onResponse(Call<BaseResult<OtaInfoResult>> call, Response<BaseResult<OtaInfoResult>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<OtaInfoResult>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Collects the lock's version and status strings and optional NB radio data into one
     * UploadVersionReq, then posts it to uploadVersion for lockUUID. Every string argument and
     * every NB field is normalized first, so unset values go out as null rather than as empty
     * strings or zeros.
     */
    public static void uploadVersion(String lockUUID, String firmware, String battery, String awake, String protocol, String hardware, String center, String paycircle,
                                     String pwdprotocol, NBInfo nbInfo, final HttpInterface.NetCallback<Void> callback) {
        // Empty values are sent as null
        String firmware2 = TextUtils.isEmpty(firmware) ? null : firmware;
        String battery2 = TextUtils.isEmpty(battery) ? null : battery;
        String awake2 = TextUtils.isEmpty(awake) ? null : awake;
        String protocol2 = TextUtils.isEmpty(protocol) ? null : protocol;
        String hardware2 = TextUtils.isEmpty(hardware) ? null : hardware;
        String center2 = TextUtils.isEmpty(center) ? null : center;
        String paycircle2 = TextUtils.isEmpty(paycircle) ? null : paycircle;
        String pwdprotocol2 = TextUtils.isEmpty(pwdprotocol) ? null : pwdprotocol;
        // The five NB fields start as null and are filled only from a non-null nbInfo. A lock
        // without NB data therefore sends all five as null and is not rejected.
        String imei = null;
        Integer type = null;
        String cid = null;
        String imsi = null;
        Integer rssi = null;

        if (nbInfo != null) {
            // nbType and nbRSSI count as set only when positive. For example, nbType 0 leaves type
            // null while nbType 3 is sent as 3, and an RSSI of 0 or below is dropped in the same
            // way.
            if (nbInfo.nbType > 0) {
                type = nbInfo.nbType;
            }

            // NB strings are kept only when non-empty, so an IMEI of "" becomes null just like a
            // missing one. The same test applies to IMSI and CID.
            if (!TextUtils.isEmpty(nbInfo.nbIMEI)) {
                imei = nbInfo.nbIMEI;
            }

            if (!TextUtils.isEmpty(nbInfo.nbIMSI)) {
                imsi = nbInfo.nbIMSI;
            }

            if (!TextUtils.isEmpty(nbInfo.nbCID)) {
                cid = nbInfo.nbCID;
            }

            if (nbInfo.nbRSSI > 0) {
                rssi = nbInfo.nbRSSI;
            }
        }
        // The constructor takes type, imei, imsi, cid and rssi after the eight version strings.
        // This order differs from the order of the local declarations above, so swapping two
        // adjacent values would still compile while sending them in the wrong fields.
        UploadVersionReq req = new UploadVersionReq(firmware2, battery2, awake2, protocol2, hardware2, center2, paycircle2, pwdprotocol2, type, imei, imsi, cid, rssi);
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadVersion(lockUUID, req);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Posts an NbBindInfoReq to changeNbBind for uuid. sn_scr is taken as given, and the IMEI,
     * IMSI and type come straight from nbInfo. nbInfo is dereferenced without a check, so it must
     * be non-null. Unlike uploadVersion, empty or zero NB values are sent as they are.
     */
    public static void bindNbDevice(final String uuid, final String sn_scr, NBInfo nbInfo, final HttpInterface.NetCallback<Void> callback) {
        NbBindInfoReq nbBindInfoReq = new NbBindInfoReq();
        nbBindInfoReq.setSn_scr(sn_scr);
        nbBindInfoReq.setImei(nbInfo.nbIMEI);
        nbBindInfoReq.setImsi(nbInfo.nbIMSI);
        // The numeric nbType is turned into its decimal string, so type 2 is sent as "2" and type
        // 0 as "0".
        nbBindInfoReq.setPlatform(nbInfo.nbType + "");
        Call<BaseResult<Void>> call = ApiClient.getApiService().changeNbBind(uuid, nbBindInfoReq);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Fetches the PwdAndFp record for lockUUID from fetchPwdAndFp and passes it to onSuccess
     * unchanged.
     */
    public static void fetchPwdAndFp(String lockUUID, final HttpInterface.NetCallback<PwdAndFp> callback) {
        Call<BaseResult<PwdAndFp>> call = ApiClient.getApiService().fetchPwdAndFp(lockUUID);
        call.enqueue(new Callback<BaseResult<PwdAndFp>>() {
            @Override
            public void onResponse(Call<BaseResult<PwdAndFp>> call, Response<BaseResult<PwdAndFp>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<PwdAndFp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Fetches DarkBindStateResponseInfo for lockUUID from getDarkBindState.
     */
    public static void fetchDarkBindState(String lockUUID, final HttpInterface.NetCallback<DarkBindStateResponseInfo> callback) {
        Call<BaseResult<DarkBindStateResponseInfo>> call = ApiClient.getApiService().getDarkBindState(lockUUID);
        call.enqueue(new Callback<BaseResult<DarkBindStateResponseInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<DarkBindStateResponseInfo>> call, Response<BaseResult<DarkBindStateResponseInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<DarkBindStateResponseInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Reports the end of a fingerprint enrollment to finishAddFingerprint. AddFpFinishInfo copies
     * id, name, permission and back_rent_remind from fingerPrintInfo, which therefore must be
     * non-null, and adds msgId and status from the caller.
     */
    public static void addFingerprint(String lockUUID, String msgId, FingerPrintInfo fingerPrintInfo, int status, final HttpInterface.NetCallback<Void> callback) {
        AddFpFinishInfo addFpFinishInfo = new AddFpFinishInfo(fingerPrintInfo.getId(), fingerPrintInfo.getName(), msgId, status, fingerPrintInfo.getPermission(),fingerPrintInfo.getBack_rent_remind());
        Call<BaseResult<Void>> call = ApiClient.getApiService().finishAddFingerprint(lockUUID, addFpFinishInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Uploads the lock's fingerprint list with time as lasttime to synchronizeFingerprints. The
     * list is attached as given, with no filtering or de-duplication here.
     */
    public static void syncFingerprintList(String lockUUID, long time, List<FingerPrintInfo> fingerPrintInfoList, final HttpInterface.NetCallback<Void> callback) {
        SyncFpListInfo syncFpListInfo = new SyncFpListInfo();
        syncFpListInfo.setLasttime(time);
        syncFpListInfo.setFingerprints(fingerPrintInfoList);
        Call<BaseResult<Void>> call = ApiClient.getApiService().synchronizeFingerprints(lockUUID, syncFpListInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Fetches the server's fingerprint list for lockUUID. The callback receives the
     * List<FingerPrintInfo> taken from the envelope's result.
     */
    public static void fetchFingerprintList(String lockUUID, final HttpInterface.NetCallback<List<FingerPrintInfo>> callback) {
        Call<BaseResult<List<FingerPrintInfo>>> call = ApiClient.getApiService().getFingerprintList(lockUUID);
        call.enqueue(new Callback<BaseResult<List<FingerPrintInfo>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<FingerPrintInfo>>> call, Response<BaseResult<List<FingerPrintInfo>>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<List<FingerPrintInfo>>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Calls setNbActive for lockUUID with no body. The result type is Void, so only success or an
     * error code reaches the callback.
     */
    public static void connectLockSuccess(String lockUUID, final HttpInterface.NetCallback<Void> callback) {
        Call<BaseResult<Void>> call = ApiClient.getApiService().setNbActive(lockUUID);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Fetches RoomInfo for lockUUID from getRoomInfo.
     */
    public static void fetchRoomInfo(String lockUUID, final HttpInterface.NetCallback<RoomInfo> callback) {
        Call<BaseResult<RoomInfo>> call = ApiClient.getApiService().getRoomInfo(lockUUID);
        call.enqueue(new Callback<BaseResult<RoomInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<RoomInfo>> call, Response<BaseResult<RoomInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<RoomInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Makes the same kind of lookup through getRoomInfoNew, parsed as RoomInfoNew. The two room
     * methods are independent and neither calls the other.
     */
    public static void fetchRoomInfoNew(String lockUUID, final HttpInterface.NetCallback<RoomInfoNew> callback) {
        Call<BaseResult<RoomInfoNew>> call = ApiClient.getApiService().getRoomInfoNew(lockUUID);
        call.enqueue(new Callback<BaseResult<RoomInfoNew>>() {
            @Override
            public void onResponse(Call<BaseResult<RoomInfoNew>> call, Response<BaseResult<RoomInfoNew>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<RoomInfoNew>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Asks getNextPassThroughCmd for the next pass-through command for lockUUID, sending
     * productName inside a GetPassThroughCmdReq.
     */
    public static void getPassThroughCommand(String lockUUID, String productName, final HttpInterface.NetCallback<GetPassThroughCmdRsp> callback) {
        GetPassThroughCmdReq getPassThroughCmdReq = new GetPassThroughCmdReq(productName);
        Call<BaseResult<GetPassThroughCmdRsp>> call = ApiClient.getApiService().getNextPassThroughCmd(lockUUID, getPassThroughCmdReq);
        call.enqueue(new Callback<BaseResult<GetPassThroughCmdRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<GetPassThroughCmdRsp>> call, Response<BaseResult<GetPassThroughCmdRsp>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<GetPassThroughCmdRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Sends a command string with its cmdType and productName to decodeRawData for uuid. The
     * server's reply comes back as UploadPassThroughCmdResultRsp.
     */
    public static void uploadPassThroughCommand(final String uuid, int cmdType, String productName, String cmd, final HttpInterface.NetCallback<UploadPassThroughCmdResultRsp> callback) {
        UploadPassThroughCmdReq uploadPassThroughCmdReq = new UploadPassThroughCmdReq(cmdType, productName, cmd);
        Call<BaseResult<UploadPassThroughCmdResultRsp>> call = ApiClient.getApiService().decodeRawData(uuid, uploadPassThroughCmdReq);
        call.enqueue(new Callback<BaseResult<UploadPassThroughCmdResultRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Response<BaseResult<UploadPassThroughCmdResultRsp>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Builds an identical UploadPassThroughCmdReq and sends it to decodeGatewaylessRawData
     * instead. The result type matches uploadPassThroughCommand.
     */
    public static void uploadPassThroughCommandV2(final String uuid, int cmdType, String productName, String cmd, final HttpInterface.NetCallback<UploadPassThroughCmdResultRsp> callback) {
        UploadPassThroughCmdReq uploadPassThroughCmdReq = new UploadPassThroughCmdReq(cmdType, productName, cmd);
        Call<BaseResult<UploadPassThroughCmdResultRsp>> call = ApiClient.getApiService().decodeGatewaylessRawData(uuid, uploadPassThroughCmdReq);
        call.enqueue(new Callback<BaseResult<UploadPassThroughCmdResultRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Response<BaseResult<UploadPassThroughCmdResultRsp>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Calls updateBleUsedState with path and hands the envelope's String result to onSuccess.
     */
    public static void fetchStringByKey(String path, final HttpInterface.NetCallback<String> callback) {
        Call<BaseResult<String>> call = ApiClient.getApiService().updateBleUsedState(path);
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Fetches GetNFCListRsp from getNfcGrantList for path.
     */
    public static void fetchNfcList(String path, final HttpInterface.NetCallback<GetNFCListRsp> callback) {
        Call<BaseResult<GetNFCListRsp>> call = ApiClient.getApiService().getNfcGrantList(path);
        call.enqueue(new Callback<BaseResult<GetNFCListRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<GetNFCListRsp>> call, Response<BaseResult<GetNFCListRsp>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<GetNFCListRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    /**
     * Uploads the lock's NFC cards with lastTime, stored as last_time, in a SyncNFCListReq posted
     * to syncNfcGrant for path.
     */
    public static void syncNfcCards(String path, long lastTime, List<LockNFCInfo> cards, final HttpInterface.NetCallback<Void> callback) {
        SyncNFCListReq syncNFCListReq = new SyncNFCListReq();
        syncNFCListReq.setLast_time(lastTime);
        syncNFCListReq.setCards(cards);
        Call<BaseResult<Void>> call = ApiClient.getApiService().syncNfcGrant(path, syncNFCListReq);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Passes path, bdAddr and deviceId as three separate arguments to synchronize. No request
     * object is built.
     */
    public static void submitStringTriple(String path, String bdAddr, String deviceId, final HttpInterface.NetCallback<Void> callback) {
        Call<BaseResult<Void>> call = ApiClient.getApiService().synchronize(path, bdAddr, deviceId);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Downloads the file at commonPath and writes it to outputPath.
     */
    public static void downloadFile(String commonPath, final String outputPath, final HttpInterface.NetCallback<String> callback) {
        // getOtaFile returns a raw ResponseBody, so there is no envelope, err_code plays no part,
        // and handleResponse is not used.
        Call<ResponseBody> call = ApiClient.getApiService().getOtaFile(commonPath);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 2xx status is written to disk. Any other status goes to onError with the
                // HTTP code and reason phrase, for example 404 with its message.
                if (response.isSuccessful()) {
                    // 将ResponseBody写入文件
                    File outputFile = new File(outputPath);

                    // try-with-resources closes both streams on every path. FileOutputStream
                    // truncates any existing file at outputPath, and a failure partway through
                    // leaves the partial file in place. The copy runs on the thread that delivers
                    // the Retrofit callback, not in a background task as the template downloads
                    // do.
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        // The body is copied in 4096-byte chunks. A 10,000-byte file needs at
                        // least three reads, such as 4096, 4096 and 1808 bytes, before read
                        // returns -1.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } catch (Exception e) {
                        // A failed write is reported through onError. onSuccess is reached only
                        // after the whole body has been copied.
                        callback.onError(-1, e.getMessage());
                        return;
                    }
                    // Success hands back the outputPath the caller supplied, reached only after
                    // the loop hits end of stream.
                    callback.onSuccess(outputPath);
                } else {
                    callback.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Calls setBleRoomInfoRsp with path and no body. The result is Void, so only success or
     * failure comes back.
     */
    public static void deleteResource(String path, final HttpInterface.NetCallback<Void> callback) {
        Call<BaseResult<Void>> call = ApiClient.getApiService().setBleRoomInfoRsp(path);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Builds a ConnectionLogReq in which each count is sent as a decimal string. For example,
     * connectionType 1, connectTimes 3 and connectLockTimes 0 become "1", "3" and "0". lockMac
     * goes into the uuid field and connectLog into error_log.
     */
    public static void uploadConnectionLog(String lockMac, int connectionType, int connectTimes, int connectLockTimes, String connectLog, final HttpInterface.NetCallback<Void> callback) {
        ConnectionLogReq connectionLogReq = new ConnectionLogReq();
        connectionLogReq.setUuid(lockMac);
        connectionLogReq.setType(connectionType + "");
        connectionLogReq.setBd_reconnection_num(connectTimes + "");
        connectionLogReq.setLock_reconnection_num(connectLockTimes + "");
        connectionLogReq.setError_log(connectLog);
        // The timestamp is the phone's clock in milliseconds since the epoch, taken when this
        // method runs rather than when the request is sent, and stored as a string.
        connectionLogReq.setTimestamp(System.currentTimeMillis() + "");
        // os is fixed, so every connection log sent from this code is marked Android.
        connectionLogReq.setOs("Android");

        // uploadConnectionLog takes no device argument, so the identifiers travel only inside the
        // request body.
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadConnectionLog(connectionLogReq);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Zips the file at logPath, then posts it as multipart form data with title and description to
     * uploadUnusualLog for lockMac. Upload percentage is reported through the ProgressCallback.
     * The zip step runs on the caller's thread before anything is enqueued, so a large log delays
     * the return.
     */
    public static void uploadLogFile(final String lockMac, String title, String description, String logPath, final HttpInterface.ProgressCallback<Void> callback) {
        // A null path is rejected before any file is touched. It gets code 5046 and a message
        // saying there is no log file.
        if (logPath == null) {
            callback.onError(5046, "没有日志文件");
            Logger2.forTag(LOG_TAG).error("没有日志文件");
            return;
        }
        // The archive is named after the log file plus .zip and placed under the external storage
        // root. A log named app.log yields app.log.zip there, wherever the log itself lives.
        String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "/" + new File(logPath).getName() + ".zip";
        // A zipping failure ends the method with the same code 5046 as a missing path, so a caller
        // cannot tell the two cases apart by code alone.
        try {
            FileUtils.zipFile(logPath, zipPath);
        } catch (Exception e) {
            Logger2.forTag(LOG_TAG).error("打包日志文件失败");
            callback.onError(5046, "打包日志文件异常");
            e.printStackTrace();
            return;
        }
        File file = new File(zipPath);
        MediaType multipartFormDataType = MediaType.parse("multipart/form-data; charset=utf-8");
        Map<String, RequestBody> paramsMap = new HashMap<>();
        // Title and description travel as text/plain parts in paramsMap, keyed by the form field
        // names title and description.
        RequestBody titleBody = RequestBody.create(MediaType.parse("text/plain"), title);
        paramsMap.put("title", titleBody);
        RequestBody descriptionBody = RequestBody.create(MediaType.parse("text/plain"), description);
        paramsMap.put("description", descriptionBody);
        // The zip is wrapped in ProgressRequestBody so that the bytes written for the file part
        // can be observed during the upload.
        RequestBody fileBody = RequestBody.create(multipartFormDataType, file);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(fileBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long currentLength, long contentLength) {
                Logger2.forTag(LOG_TAG).info("currentLength  = " + currentLength + " -----------contentLength  = " + contentLength);
                // The percentage is computed in long arithmetic before the cast. 2048 of 8192
                // bytes gives 204800 / 8192 = 25. Multiplying by 100 first keeps a fraction below
                // one from truncating to zero.
                int progress = (int) (currentLength * 100 / contentLength);
                callback.onProgress(progress);
            }
        });
        // The file part is sent under the form field logFile and carries the zip's file name, for
        // example app.log.zip.
        MultipartBody.Part logMultipart = MultipartBody.Part.createFormData("logFile", file.getName(), progressRequestBody);
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadUnusualLog(lockMac, paramsMap, logMultipart);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                // The finished upload goes through the same envelope check as every other call.
                // ProgressCallback is accepted where a NetCallback is expected, so it must be one
                // as well.
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Passes the result on success (err_code 0), otherwise reports the error code from the body or the error body.
     */
    public static <T> void handleResponse(HttpInterface.NetCallback<T> callback, Response<BaseResult<T>> response) {
        // The full Response and then the body are logged at debug level, so result objects appear
        // in the log through their toString.
        Logger2.forTag(LOG_TAG).debug("response: " + response.toString());
        if (response.body() != null) {
            Logger2.forTag(LOG_TAG).debug("message: " + response.message() + ", " + "body: " + response.body().toString());
            // Holds the envelope for whichever T the caller asked for. The same method serves
            // every endpoint in this class that uses BaseResult.
            BaseResult<T> syncKeyListResponseBaseResult = response.body();
            Logger2.forTag(LOG_TAG).debug("err_code: " + syncKeyListResponseBaseResult.getErr_code());

            // err_code 0 is the only success. For Void endpoints the result is necessarily null,
            // and onSuccess receives it as it is.
            if (syncKeyListResponseBaseResult.getErr_code() == 0) {
                T resp = syncKeyListResponseBaseResult.getResult();
                callback.onSuccess(resp);
            } else {

                // A parsed body with a non-zero err_code is an application error even though the
                // HTTP status was 2xx.
                callback.onError(syncKeyListResponseBaseResult.getErr_code(), syncKeyListResponseBaseResult.getErr_msg());

            }
        } else {
            // Without a body the error text is parsed as JSON. onError gets the parsed err_code
            // with the whole text as its message. For example, {"err_code":401,"err_msg":"x"}
            // yields 401 and that same JSON string.
            try {
                String errorStr = response.errorBody().string();
                JSONObject jsonObject = new JSONObject(errorStr);
                Logger2.forTag(LOG_TAG).debug("error:" + jsonObject.toString());
                int err_code = jsonObject.getInt("err_code");
                String err_msg = jsonObject.getString("err_msg");
                callback.onError(err_code, errorStr);
            } catch (Exception e) {
                // Anything that stops the parse ends here as -1 with a fixed message. This
                // includes a missing key, a non-JSON page or a null errorBody, such as a 2xx reply
                // whose body converted to null.
                Logger2.forTag(LOG_TAG).debug("error:Json parse error");
                callback.onError(-1, "Json parse error");
            }
        }
    }

    /**
     * Wraps the caller's object under a single data key, so {"v":1} is sent as {"data":{"v":1}},
     * and posts it to uploadLkcBattery for uuid.
     */
    public static void uploadJsonData(String uuid, JsonObject object, final HttpInterface.NetCallback<Void> callback) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", object);
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadLkcBattery(uuid, wrapper);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Uploads a Wi-Fi configuration reply as lock properties through reportLockNetConfig.
     */
    public static void uploadWifiConfig(String deviceId, ConfigWifiResponse response, HttpInterface.NetCallback<Void> callback) {
        // The Wi-Fi reply becomes the params of a SetLockPropsBean, and nothing else is set on the
        // bean before it is posted for deviceId.
        SetLockPropsBean props = new SetLockPropsBean();
        props.setParams(response);
        Call<BaseResult<Void>> call = ApiClient.getApiService().reportLockNetConfig(deviceId, props);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                // Inside onResponse, response is the Retrofit response, because the inner
                // parameter hides the method's ConfigWifiResponse argument. The next three upload
                // methods follow the same pattern.
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Wraps the lock's bind-state reply in a DeviceBindStateBean and posts it to setBindState for
     * deviceId. Only success or failure comes back.
     */
    public static void uploadBindState(String deviceId, GetBindStateResponse response, HttpInterface.NetCallback<Void> callback) {
        DeviceBindStateBean bean = new DeviceBindStateBean();
        bean.setParams(response);
        Call<BaseResult<Void>> call = ApiClient.getApiService().setBindState(deviceId, bean);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Wraps the device-service reply in a DeviceServiceBean and posts it to registerRemoteService
     * for deviceId.
     */
    public static void uploadDeviceService(String deviceId, GetDeviceServerResponse response, HttpInterface.NetCallback<Void> callback) {
        DeviceServiceBean bean = new DeviceServiceBean();
        bean.setParams(response);
        Call<BaseResult<Void>> call = ApiClient.getApiService().registerRemoteService(deviceId, bean);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Wraps DevInfoResponse in a DeviceInfoBean and posts it to registerSubDevice. Unlike the
     * three upload methods before it, this one returns data: a RegisterSubDeviceResponse.
     */
    public static void registerSubDevice(String deviceId, DevInfoResponse response, HttpInterface.NetCallback<RegisterSubDeviceResponse> callback) {
        DeviceInfoBean bean = new DeviceInfoBean();
        bean.setParams(response);
        Call<BaseResult<RegisterSubDeviceResponse>> call = ApiClient.getApiService().registerSubDevice(deviceId, bean);
        call.enqueue(new Callback<BaseResult<RegisterSubDeviceResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<RegisterSubDeviceResponse>> call, Response<BaseResult<RegisterSubDeviceResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<RegisterSubDeviceResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 同步NFC列表
     */
    public static void syncNfcKeyList(String path, SyncKeyListResponseNFC keyList, long lastTime, final HttpInterface.NetCallback<SyncKeyListResponseNFC> callback) {
        // Follows syncKeyList with NFC types. keyList becomes the params and lastTime the time of
        // a SyncGrantsBeanNFC, which is posted to syncNfc for path.
        SyncGrantsBeanNFC req = new SyncGrantsBeanNFC();
        req.setParams(keyList);
        req.setTime(lastTime);
        Call<BaseResult<SyncKeyListResponseNFC>> call = ApiClient.getApiService().syncNfc(path, req);
        call.enqueue(new Callback<BaseResult<SyncKeyListResponseNFC>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncKeyListResponseNFC>> call, Response<BaseResult<SyncKeyListResponseNFC>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncKeyListResponseNFC>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * nfc V2 同步密钥列表
     *
     * @param path     路径
     * @param lastTime 时间戳
     * @param callback 回调
     */
    public static void syncNfcKeyListV2(String path, SyncKeyListResponseNFC keyList, long lastTime, final HttpInterface.NetCallback<SyncKeyListResponseNFC> callback) {
        // Builds the same request as syncNfcKeyList but sends it to syncBlackNfc. Both return
        // SyncKeyListResponseNFC.
        SyncGrantsBeanNFC req = new SyncGrantsBeanNFC();
        req.setParams(keyList);
        req.setTime(lastTime);
        Call<BaseResult<SyncKeyListResponseNFC>> call = ApiClient.getApiService().syncBlackNfc(path, req);
        call.enqueue(new Callback<BaseResult<SyncKeyListResponseNFC>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncKeyListResponseNFC>> call, Response<BaseResult<SyncKeyListResponseNFC>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncKeyListResponseNFC>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    public static void submitPair(String path, String openApiToken, final HttpInterface.NetCallback<Void> callback) {
        // Passes path and openApiToken to updateRegisterState. Nothing but success or failure
        // comes back.
        Call<BaseResult<Void>> call = ApiClient.getApiService().updateRegisterState(path, openApiToken);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    public static void syncPwdById(String path, SyncPwdByIdRequestInfo infoRequireInfo, final HttpInterface.NetCallback<Void> callback) {
        // Posts a SyncPwdByIdRequestInfo, built entirely by the caller, to synchronizeByPwdId for
        // path.
        Call<BaseResult<Void>> call = ApiClient.getApiService().synchronizeByPwdId(path, infoRequireInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    public static void updatePwdById(String path, SyncPwdByIdRequestInfo infoRequireInfo, final HttpInterface.NetCallback<Void> callback) {
        // Takes the same request type as syncPwdById but sends it to resynchronizeByPwdId.
        Call<BaseResult<Void>> call = ApiClient.getApiService().resynchronizeByPwdId(path, infoRequireInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Asks getLockInfos for cached lock information. mobile is stored as userid and uuidList as
     * uuids of a RequestCacheInfo, and no lock path is part of the call. The callback receives the
     * List<CacheLockInfo> result.
     */
    public static void fetchCachedLocks(String mobile, List<String> uuidList, final HttpInterface.NetCallback<List<CacheLockInfo>> callback) {
        RequestCacheInfo requestCacheInfo = new RequestCacheInfo();
        requestCacheInfo.setUserid(mobile);
        requestCacheInfo.setUuids(uuidList);
        Call<BaseResult<List<CacheLockInfo>>> call = ApiClient.getApiService().getLockInfos(requestCacheInfo);
        call.enqueue(new Callback<BaseResult<List<CacheLockInfo>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<CacheLockInfo>>> call, Response<BaseResult<List<CacheLockInfo>>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<List<CacheLockInfo>>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Reuses RequestCacheInfo with only uuids set, leaving userid unset by this code, and posts it
     * to uploadBleUsedStates.
     */
    public static void deleteCachedLocks(List<String> uuidList, final HttpInterface.NetCallback<Void> callback) {
        RequestCacheInfo requestCacheInfo = new RequestCacheInfo();
        requestCacheInfo.setUuids(uuidList);
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadBleUsedStates(requestCacheInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    public static void uploadPasswordList(String uuid, UploadPwdListInfo content, final HttpInterface.NetCallback<Void> callback) {
        // Posts the caller's UploadPwdListInfo to synchronizeOperations for uuid without wrapping
        // it.
        Call<BaseResult<Void>> call = ApiClient.getApiService().synchronizeOperations(uuid, content);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * 上传同步信息
     */
    public static void uploadSyncHistory(String uuid, SyncHistory.Params params, final HttpInterface.NetCallback<Void> callback) {
        // params is wrapped in a SyncHistory before being posted to syncHistory for uuid.
        SyncHistory syncHistory = new SyncHistory();
        syncHistory.setParams(params);
        Call<BaseResult<Void>> call = ApiClient.getApiService().syncHistory(uuid, syncHistory);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * 上传电量
     */
    public static void uploadBatteryInfo(String uuid, BatteryInfo batteryInfo, final HttpInterface.NetCallback<Void> callback) {
        // BatteryInfo is posted to uploadLockBattery as the body itself, with no wrapper, unlike
        // uploadJsonData, which nests its object under data.
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadLockBattery(uuid, batteryInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Calls getCryptSecret with no arguments and hands the envelope's String result to onSuccess.
     */
    public static void fetchDefaultValue(final HttpInterface.NetCallback<String> callback) {
        Call<BaseResult<String>> call = ApiClient.getApiService().getCryptSecret();
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Posts LockerInfo with openApiToken to updateGatewaylessLock. The result comes back as a
     * UuidAndSecretInfo.
     */
    public static void registerLock(String openApiToken, LockerInfo lockerInfo, final HttpInterface.NetCallback<UuidAndSecretInfo> callback) {
        Call<BaseResult<UuidAndSecretInfo>> call = ApiClient.getApiService().updateGatewaylessLock(openApiToken, lockerInfo);
        call.enqueue(new Callback<BaseResult<UuidAndSecretInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<UuidAndSecretInfo>> call, Response<BaseResult<UuidAndSecretInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UuidAndSecretInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    /**
     * Wraps a free-form JsonObject as params, adds the current access token and uuid as device_id,
     * and posts the bean to setShortDistanceKeyOptResult. The reply also stays a raw JsonObject,
     * so the caller reads its fields.
     */
    public static void setShortDistanceKey(String uuid, JsonObject jsonObject, final HttpInterface.NetCallback<JsonObject> callback) {
        SetShortDistanceKeyOptResult setKeyOptResult = new SetShortDistanceKeyOptResult();
        setKeyOptResult.setParams(jsonObject);
        // The access token is read from BleApiManager at call time, not taken from the
        // caller. A token that changes later does not affect a call already built.
        setKeyOptResult.setAccess_token(BleApiManager.getInstance().getAccessToken());
        // uuid is sent twice: as the path argument of the call and as device_id inside the body.
        setKeyOptResult.setDevice_id(uuid);
        Call<BaseResult<JsonObject>> call = ApiClient.getApiService().setShortDistanceKeyOptResult(uuid, setKeyOptResult);
        call.enqueue(new Callback<BaseResult<JsonObject>>() {
            @Override
            public void onResponse(Call<BaseResult<JsonObject>> call, Response<BaseResult<JsonObject>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<JsonObject>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * Fetches BLE key information through resetToken, a separate endpoint from fetchBleKey.
     */
    public static void fetchBleKeyInfo(String uuid, final HttpInterface.NetCallback<BleKeyInfo> callback) {
        // Only the UUID is sent. The result type is the same as fetchBleKey, so one callback type
        // serves both.
        Call<BaseResult<BleKeyInfo>> call = ApiClient.getApiService().resetToken(uuid);
        call.enqueue(new Callback<BaseResult<BleKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<BleKeyInfo>> call, Response<BaseResult<BleKeyInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BleKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    public static void fetchTransSecret(String uuid, final HttpInterface.NetCallback<TransSecretInfo> callback) {
        // Calls updateTransSecret for uuid with no body and returns the TransSecretInfo result.
        Call<BaseResult<TransSecretInfo>> call = ApiClient.getApiService().updateTransSecret(uuid);
        call.enqueue(new Callback<BaseResult<TransSecretInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<TransSecretInfo>> call, Response<BaseResult<TransSecretInfo>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<TransSecretInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    public static void fetchJsonArray(String uuid, final HttpInterface.NetCallback<JsonArray> callback) {
        // Calls getIotInfo for uuid and passes the result on as a Gson JsonArray, leaving its
        // structure for the caller to read.
        Call<BaseResult<JsonArray>> call = ApiClient.getApiService().getIotInfo(uuid);
        call.enqueue(new Callback<BaseResult<JsonArray>>() {
            @Override
            public void onResponse(Call<BaseResult<JsonArray>> call, Response<BaseResult<JsonArray>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<JsonArray>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    public static void uploadLockEvent(String uuid, LockEventInfo lockEventInfo, final HttpInterface.NetCallback<Void> callback) {
        // Posts a LockEventInfo to uploadOpenEvent for uuid.
        Call<BaseResult<Void>> call = ApiClient.getApiService().uploadOpenEvent(uuid, lockEventInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    public static void updateFingerprint(String uuid, FingerPrintInfo content, final HttpInterface.NetCallback<Void> callback) {
        // Posts a single FingerPrintInfo to updateFingerprintStatus for uuid.
        Call<BaseResult<Void>> call = ApiClient.getApiService().updateFingerprintStatus(uuid, content);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Sends a fingerprint template as multipart data. The file goes under the field template and
     * lockSN as a separate part, while keyId and status are passed to uploadFingerprint as
     * separate arguments.
     */
    public static void uploadFingerprintTemplate(String uuid, String keyId, String lockSN, int status, File file, final HttpInterface.NetCallback<FpTemplateResponse> callback) {
        // The file part is declared image/jpeg whatever the file holds, and the file is read when
        // the body is written, not here.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("template", file.getName(), requestFile);
        // lockSN is wrapped with an application/json media type but sent as the raw string, not
        // JSON-quoted.
        RequestBody name = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), lockSN);

        // keyId is parsed here, on the caller's thread. A non-numeric id such as "a1" therefore
        // throws NumberFormatException before anything is enqueued, and no callback runs.
        Call<BaseResult<FpTemplateResponse>> call = ApiClient.getApiService().uploadFingerprint(uuid, Integer.parseInt(keyId), name, status, body);
        call.enqueue(new Callback<BaseResult<FpTemplateResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<FpTemplateResponse>> call, Response<BaseResult<FpTemplateResponse>> response) {
                handleResponse(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<FpTemplateResponse>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    /**
     * Downloads a face template by path and fileSHA256 through downloadFace. It writes the bytes
     * to the fixed name template.jpeg in the face subdirectory that FileUtils.ensureSubDir
     * provides, so each download replaces the previous one.
     */
    public static void downloadFaceTemplate(final Context context, final String path, String fileSHA256, final HttpInterface.NetCallback<String> callback) {
        Call<ResponseBody> call = ApiClient.getApiService().downloadFace(path, fileSHA256);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // This branch runs for any HTTP status and does not check it, so the log line only
                // means that a response arrived.
                Log.i("downloadFace", "success");
                // The copy runs in an AsyncTask so the disk work stays off the thread that
                // delivered the response. onPostExecute then hands the result back on the main
                // thread.
                new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... objects) {
                        // This local path hides the method's path argument. Here it is the output
                        // file location, not the download path.
                        String path = FileUtils.ensureSubDir(context, "/face/") + "template.jpeg";
                        // A null body, as Retrofit gives for an error status, throws at this point
                        // and is caught below.
                        try (InputStream inputStream = response.body().byteStream()) {
                            File file = new File(path);

                            // Any earlier template is removed first, so after a failed copy the
                            // file is missing or partial but never the previous template.
                            if (file.exists()) {
                                file.delete();
                            }
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                // With a 1024-byte buffer, a 3000-byte template is written in at
                                // least three chunks, for example 1024, 1024 and 952.
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                // 读取
                                while ((len = inputStream.read(buffer)) != -1) {
                                    // 写出
                                    fos.write(buffer, 0, len);
                                }

                                // 关闭资源
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Every failure yields an empty string rather than an error code.
                            // onPostExecute still calls onSuccess, so an empty path is how a
                            // failed download shows up.
                            return "";
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // For any HTTP response onSuccess is the only outcome, with a path or an
                        // empty string. onError is never called here, and only onWrong covers
                        // transport failures.
                        callback.onSuccess(s);
                    }
                }.execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * Works like downloadFaceTemplate, with audioId also sent to downloadAudio. The bytes go to
     * template.mp3 in an audio subdirectory.
     */
    public static void downloadAudio(final Context context, final String path, String audioId, String fileSHA256, final HttpInterface.NetCallback<String> callback) {
        Call<ResponseBody> call = ApiClient.getApiService().downloadAudio(path, audioId, fileSHA256);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                Log.i("downloadAudio", "success");
                new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... objects) {
                        // The name is fixed, so a second audio download overwrites the first one
                        // even when its audioId differs.
                        String path = FileUtils.ensureSubDir(context, "/audio/") + "template.mp3";
                        // As with the face download, a null body for an error status fails here
                        // and ends in the catch.
                        try (InputStream inputStream = response.body().byteStream()) {
                            File file = new File(path);

                            if (file.exists()) {
                                file.delete();
                            }
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                // 读取
                                while ((len = inputStream.read(buffer)) != -1) {
                                    // 写出
                                    fos.write(buffer, 0, len);
                                }

                                // 关闭资源
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Same convention as the face download: an empty string marks failure
                            // and still reaches onSuccess.
                            return "";
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        callback.onSuccess(s);
                    }
                }.execute();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    /**
     * Follows the same flow through downloadFingerprintTemplate and writes template.jpeg in a
     * fingerprint subdirectory. That file is separate from the face file of the same name.
     */
    public static void downloadFingerprintTemplate(final Context context, final String path, String fileSHA256, final HttpInterface.NetCallback<String> callback) {
        Call<ResponseBody> call = ApiClient.getApiService().downloadFingerprintTemplate(path, fileSHA256);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                Log.i("downloadFp", "success");
                new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... objects) {
                        // The path is resolved inside the background task, so ensureSubDir runs
                        // off the thread that delivered the response.
                        String path = FileUtils.ensureSubDir(context, "/fingerprint/") + "template.jpeg";
                        try (InputStream inputStream = response.body().byteStream()) {
                            File file = new File(path);

                            if (file.exists()) {
                                file.delete();
                            }
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                // 读取
                                while ((len = inputStream.read(buffer)) != -1) {
                                    // 写出
                                    fos.write(buffer, 0, len);
                                }

                                // 关闭资源
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception while opening, reading or writing ends the task with an
                            // empty string, and the partial file stays in place.
                            return "";
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // The path or empty string is delivered on the main thread after
                        // doInBackground finishes.
                        callback.onSuccess(s);
                    }
                }.execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }
}
