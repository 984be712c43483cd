/*
 * Declares the Retrofit interface through which a lock or lock gateway reaches the server, so each
 * method maps one HTTP endpoint to a typed `Call`. A Retrofit instance built elsewhere turns the
 * interface into an implementation, and nothing is sent until a returned `Call` is executed or
 * enqueued. A `Call` can run only once, so a retry needs `clone()`. Most endpoints put the device
 * id into the URL path, send an optional body or query values, and wrap the reply in
 * `BaseResult<T>`, with `Void` meaning no payload. The download endpoints, the OTA file fetch and
 * the token check instead return the raw `ResponseBody` or their own result type.
 */
package com.norbetro.ydbleapi.api;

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
import com.norbetro.ydbleapi.bean.ydv3.OtaInfoResult;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.RequestCacheInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfoNew;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.response.RegisterSubDeviceResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponseNFC;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * 锁或锁网关访问服务器使用到的所有API
 */

public interface LockService {

    /**
     * 发送连接日志
     *
     * @param body 连接日志
     * @return
     */
    @POST("appapi/v1/bluetooth/connection_log")
    Call<BaseResult<Void>> uploadConnectionLog(@Body ConnectionLogReq body);

    /**
     * 查询服务器时间
     *
     * @return
     */
    @GET("v3/sdk/server_time")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> getServerTime();

    /**
     * 查询房间信息
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/lock/{device_id}/get_room_info")
    Call<BaseResult<RoomInfo>> getRoomInfo(@Path("device_id") String deviceId);

    /**
     * 重置设备token
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/reset_token")
    Call<BaseResult<BleKeyInfo>> resetToken(@Path("device_id") String deviceId);

    /**
     * 查询锁信息
     *
     * @param req 请求体
     * @return
     */
    @POST("v3/sdk/devices/lock_infos")
    Call<BaseResult<List<CacheLockInfo>>> getLockInfos(@Body RequestCacheInfo req);

    @POST("/v3/sdk/lock/{device_id}/set_nb_active")
    Call<BaseResult<Void>> setNbActive(@Path("device_id") String deviceId);

    /**
     * 查询最近同步历史记录信息
     *
     * @param deviceId 设备ID
     * @param total
     * @return
     */
    @GET("v3/sdk/devices/{device_id}/history_synchronize_time")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> getHistorySyncTime(@Path("device_id") String deviceId, @Query("total") int total);

    /**
     * 上传指纹
     *
     * @param deviceId 设备ID
     * @return
     */
    @Multipart
    @POST("v3/sdk/devices/{device_id}/upload_fp")
    Call<BaseResult<FpTemplateResponse>> uploadFingerprint(@Path("device_id") String deviceId, @Part("tenant_id") int tenantId, @Part("name") RequestBody name, @Part("crc") int crc, @Part MultipartBody.Part file);

    /**
     * 发送秘钥同步结束的时间戳
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/synchronization_end")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> endSynchronization(@Path("device_id") String deviceId, @Query("time") long time);

    /**
     * The body is a raw Gson `JsonObject`, so the caller builds the battery fields by hand and the
     * interface checks nothing about their names or types. The declared Content-Type header is
     * attached to the request alongside whatever body the configured converter produces.
     * `uploadLockBattery` below posts to the `lock/battery` path with a typed `BatteryInfo`
     * instead.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v3/sdk/devices/{device_id}/lkc/battery")
    Call<BaseResult<Void>> uploadLkcBattery(@Path("device_id") String deviceId, @Body JsonObject jsonObject);

    /**
     * 添加指纹完成后将指纹ID发送给服务器
     *
     * @param deviceId 设备ID
     * @param req      指纹ID
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/fp_add_finish")
    Call<BaseResult<Void>> finishAddFingerprint(@Path("device_id") String deviceId, @Body AddFpFinishInfo req);

    /**
     * 网关批量编辑普通密码
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/batch_opt_key")
    Call<BaseResult<BatchOptKeyResponse>> batchOptKey(@Path("device_id") String deviceId, @Body BatchKeyIsBean body);

    /**
     * Mirrors `uploadLkcBattery`, but the body is a typed `BatteryInfo` serialized by the Retrofit
     * converter rather than a hand-built `JsonObject`. The path ends in `lock/battery` rather than
     * `lkc/battery`, so the two are separate server resources. The same explicit JSON Content-Type
     * and Accept headers are declared.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v3/sdk/devices/{device_id}/lock/battery")
    Call<BaseResult<Void>> uploadLockBattery(@Path("device_id") String deviceId, @Body BatteryInfo batteryInfo);

    /**
     * Set device bind state.
     *
     * @param deviceId           Device id.
     * @param deviceBindStateBean Device bind state bean.
     * @return Return response.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/set_bind_state")
    Call<BaseResult<Void>> setBindState(@Path("device_id") String deviceId, @Body DeviceBindStateBean deviceBindStateBean);

    /**
     * 注册子设备
     *
     * @param deviceId       设备ID
     * @param deviceInfoBean Device info bean.
     * @return Return response.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/register_sub_device")
    Call<BaseResult<RegisterSubDeviceResponse>> registerSubDevice(@Path("device_id") String deviceId, @Body DeviceInfoBean deviceInfoBean);

    /**
     * 注册远程锁功能信息
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/register_remote_service")
    Call<BaseResult<Void>> registerRemoteService(@Path("device_id") String deviceId, @Body DeviceServiceBean registerRemoteServiceReq);

    /**
     * 更新指纹状态
     *
     * @param deviceId 设备ID
     * @param req      指纹信息
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/update_fp_status")
    Call<BaseResult<Void>> updateFingerprintStatus(@Path("device_id") String deviceId, @Body FingerPrintInfo req);

    /**
     * 查询下一条透传指令
     *
     * @param deviceId 设备ID
     * @param req      请求体
     * @return
     */
    @POST("v3/sdk/gatewayless_lock/{device_id}/get_next_cmd")
    Call<BaseResult<GetPassThroughCmdRsp>> getNextPassThroughCmd(@Path("device_id") String deviceId, @Body GetPassThroughCmdReq req);

    /**
     * 修改锁信息
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @PUT("v3/sdk/devices/{device_id}/gatewayless_lock")
    Call<BaseResult<UuidAndSecretInfo>> updateGatewaylessLock(@Path("device_id") String deviceId, @Body LockerInfo body);

    /**
     * 修改NB-IoT模块绑定信息
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/lock/{device_id}/ble_change_nb_bind")
    Call<BaseResult<Void>> changeNbBind(@Path("device_id") String deviceId, @Body NbBindInfoReq body);

    /**
     * Set key opt result.
     *
     * @param deviceId            Device id.
     * @param setKeyOptResultBean setKeyOptResultBean
     * @return Return response.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/set_key_opt_result")
    Call<BaseResult<BatchOptKeyResponse>> setKeyOptResult(@Path("device_id") String deviceId, @Body SetKeyOptResult setKeyOptResultBean);

    /**
     * Report lock net config.
     *
     * @param deviceId           Device id.
     * @param setLockPropsResult Set lock props result.
     * @return Return response.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/report_lock_net_config")
    Call<BaseResult<Void>> reportLockNetConfig(@Path("device_id") String deviceId, @Body SetLockPropsBean setLockPropsResult);

    /**
     * The reply payload is an untyped `JsonObject` inside `BaseResult`, unlike `setKeyOptResult`,
     * which decodes into `BatchOptKeyResponse`. Callers must therefore read fields by name and
     * handle absent keys themselves. The request goes under the `lkc/short_distance` path with its
     * own `SetShortDistanceKeyOptResult` body.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/short_distance/set_key_opt_result")
    Call<BaseResult<JsonObject>> setShortDistanceKeyOptResult(@Path("device_id") String deviceId, @Body SetShortDistanceKeyOptResult setShortDistanceKeyOptResult);

    /**
     * Sends the fingerprint list carried in `SyncFpListInfo` for the device, and
     * `BaseResult<Void>` reports only success or failure, with no data back. This differs from
     * `syncFingerprintsLkc`, which posts a `SyncGrantsBean` to `lkc/sync_fps` and receives a
     * `SyncKeyListResponse`.
     */
    @POST("v3/sdk/devices/{device_id}/fp_synchronize")
    Call<BaseResult<Void>> synchronizeFingerprints(@Path("device_id") String deviceId, @Body SyncFpListInfo req);

    /**
     * Uses the same `SyncGrantsBean` request and `SyncKeyListResponse` reply types as `syncFaces`
     * and `syncFingerprintsLkc`. Only the `lkc/...` path segment tells the server whether
     * passwords, faces or fingerprints are being synchronized. A caller that points the wrong
     * method at the wrong kind of grant therefore gets no type error.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_pwds")
    Call<BaseResult<SyncKeyListResponse>> syncPasswords(@Path("device_id") String deviceId, @Body SyncGrantsBean syncGrantsBean);

    /**
     * The NFC variant of the grant sync, with its own `SyncGrantsBeanNFC` request and
     * `SyncKeyListResponseNFC` reply. `syncBlackNfc` shares both types and differs only in the
     * `sync_black_nfc` path.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_nfc")
    Call<BaseResult<SyncKeyListResponseNFC>> syncNfc(@Path("device_id") String deviceId, @Body SyncGrantsBeanNFC syncGrantsBeanNFC);
    /**
     * 同步历史记录
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_history")
    Call<BaseResult<Void>> syncHistory(@Path("device_id") String deviceId, @Body SyncHistory body);

    /**
     * This endpoint sits under the `lock/{device_id}` prefix rather than `devices/{device_id}`, so
     * it belongs to the same route family as `getNfcGrantList` and `set_nb_active`. It uploads the
     * NFC list in `SyncNFCListReq` and expects no payload back.
     */
    @POST("v3/sdk/lock/{device_id}/nfc_grant_sync")
    Call<BaseResult<Void>> syncNfcGrant(@Path("device_id") String deviceId, @Body SyncNFCListReq req);

    /**
     * 设备透传通知
     *
     * @param deviceId 设备ID
     * @param req      请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/decode_raw_data")
    Call<BaseResult<UploadPassThroughCmdResultRsp>> decodeRawData(@Path("device_id") String deviceId, @Body UploadPassThroughCmdReq req);

    /**
     * 上传软硬件版本信息
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @PUT("v3/sdk/devices/{device_id}/upload_version")
    Call<BaseResult<Void>> uploadVersion(@Path("device_id") String deviceId, @Body UploadVersionReq body);

    /**
     * 生成开门事件
     *
     * @param deviceId       设备ID
     * @param lockEventInfos
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/open_event")
    Call<BaseResult<Void>> uploadOpenEvent(@Path("device_id") String deviceId, @Body LockEventInfo lockEventInfos);

    /**
     * 按密码ID发送同步请求
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/synchronize_by_pwdid")
    Call<BaseResult<Void>> synchronizeByPwdId(@Path("device_id") String deviceId, @Body SyncPwdByIdRequestInfo body);

    /**
     * 同步离线操作
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/operations_synchronize")
    Call<BaseResult<Void>> synchronizeOperations(@Path("device_id") String deviceId, @Body UploadPwdListInfo body);

    /**
     * 发起V2的秘钥交换
     *
     * @param deviceId      设备ID
     * @param challengeCode 挑战码
     * @return
     */
    @GET("v3/sdk/devices/{device_id}/lkc/session_key")
    Call<BaseResult<V2SessionKeyInfo>> getSessionKeyV2(@Path("device_id") String deviceId, @Query("challenge_code") String challengeCode);

    /**
     * 上传离线事件
     *
     * @param deviceId 设备ID
     * @param events   事件
     * @param warns    警告
     * @return
     */
    @FormUrlEncoded
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @POST("v3/sdk/devices/{device_id}/synchronize")
    Call<BaseResult<Void>> synchronize(@Path("device_id") String deviceId, @Field("events") String events, @Field("warns") String warns);

    /**
     * 上传异常日志文件
     *
     * @param deviceId 设备ID
     * @return
     */
    @Multipart
    @POST("v3/sdk/devices/{device_id}/upload_unusual_log")
    Call<BaseResult<Void>> uploadUnusualLog(@Path("device_id") String deviceId, @PartMap() Map<String, RequestBody> params, @Part MultipartBody.Part unusual_log);

    /**
     * 加密解密秘钥
     *
     * @return
     */
    @GET("v3/sdk/crypt_secret")
    Call<BaseResult<String>> getCryptSecret();

    /**
     * The path has no device id, so the devices whose BLE used state is reported come only from
     * the `RequestCacheInfo` body. The same body type is also sent to `getLockInfos`. Compare
     * `updateBleUsedState`, which targets one device by path with no body.
     */
    @POST("v3/sdk/devices/ble/used_states")
    Call<BaseResult<Void>> uploadBleUsedStates(@Body RequestCacheInfo req);

    /**
     * 发起秘钥交换
     *
     * @param deviceId 设备ID
     * @param code     请求码
     * @return
     */
    @GET("v3/sdk/devices/{device_id}/session_key")
    Call<BaseResult<SessionKeyInfo>> getSessionKey(@Path("device_id") String deviceId, @Query("code") String code);

    /**
     * 房间信息设置结果通知
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/lock/{device_id}/ble_set_roominfo_rsp")
    Call<BaseResult<Void>> setBleRoomInfoRsp(@Path("device_id") String deviceId);

    /**
     * 开始秘钥同步
     *
     * @param deviceId 设备ID
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/synchronization_begin")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> beginSynchronization(@Path("device_id") String deviceId);

    /**
     * Reuses the `SetKeyOptResult` body and `BatchOptKeyResponse` reply from `setKeyOptResult` but
     * posts to the audio update path. The same result structure therefore reports audio update
     * outcomes, and any change to those types affects both endpoints.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/set_audio_update_result")
    Call<BaseResult<BatchOptKeyResponse>> setAudioUpdateResult(@Path("device_id") String deviceId, @Body SetKeyOptResult setKeyOptResultBean);

    /**
     * Face grants use the generic `SyncGrantsBean` and `SyncKeyListResponse`. Only the
     * `lkc/sync_faces` path separates this call from the password and fingerprint syncs.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_faces")
    Call<BaseResult<SyncKeyListResponse>> syncFaces(@Path("device_id") String deviceId, @Body SyncGrantsBean syncGrantsBean);

    /**
     * Shares `SyncGrantsBeanNFC` and `SyncKeyListResponseNFC` with `syncNfc`, so only the
     * `sync_black_nfc` path tells the server that the list is the NFC blacklist.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_black_nfc")
    Call<BaseResult<SyncKeyListResponseNFC>> syncBlackNfc(@Path("device_id") String deviceId, @Body SyncGrantsBeanNFC syncGrantsBeanNFC);

    /**
     * 网关锁设备透传通知
     *
     * @param deviceId 设备ID
     * @param req      请求体
     * @return
     */
    @POST("v3/sdk/gatewayless_lock/{device_id}/decode_raw_data")
    Call<BaseResult<UploadPassThroughCmdResultRsp>> decodeGatewaylessRawData(@Path("device_id") String deviceId, @Body UploadPassThroughCmdReq req);

    /**
     * 按密码ID同步
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/synchronize_by_pwdid")
    Call<BaseResult<Void>> resynchronizeByPwdId(@Path("device_id") String deviceId, @Body SyncPwdByIdRequestInfo body);

    /**
     * 下载指纹文件
     *
     * @param deviceId     设备ID
     * @param fpTemplateId 指纹模板ID
     * @return
     */
    @Streaming
    @GET("v3/sdk/devices/{device_id}/download_fp")
    Call<ResponseBody> downloadFingerprintTemplate(@Path("device_id") String deviceId, @Query("fp_template_id") String fpTemplateId);

    @Streaming
    @GET("v3/sdk/devices/{device_id}/download_audio")
    Call<ResponseBody> downloadAudio(@Path("device_id") String deviceId, @Query("audio_id") String audio_id, @Query("audio_type") String audio_type);

    /**
     * 获取暗绑定状态
     *
     * @param deviceId 设备ID
     * @return
     */
    @GET("v3/sdk/devices/{device_id}/dark_bind_state")
    Call<BaseResult<DarkBindStateResponseInfo>> getDarkBindState(@Path("device_id") String deviceId);

    /**
     * 网关批量编辑指纹密码
     *
     * @param deviceId 设备ID
     * @param body     请求体
     * @return
     */
    @POST("v3/sdk/devices/{device_id}/lkc/sync_fps")
    Call<BaseResult<SyncKeyListResponse>> syncFingerprintsLkc(@Path("device_id") String deviceId, @Body SyncGrantsBean body);

    /**
     * 下载人脸
     *
     * @param deviceId         设备ID
     * @param face_template_id 人脸ID
     * @return
     */
    @Streaming
    @GET("v3/sdk/devices/{device_id}/download_face")
    Call<ResponseBody> downloadFace(@Path("device_id") String deviceId, @Query("face_template_id") String face_template_id);

    /**
     * 更新分享密钥
     *
     * @param deviceId 设备ID
     * @return
     */
    @PUT("v3/sdk/devices/{device_id}/gatewayless_lock/trans_secret")
    Call<BaseResult<TransSecretInfo>> updateTransSecret(@Path("device_id") String deviceId);

    /**
     * 更新注册状态
     *
     * @param deviceId 设备ID
     * @param state    注册状态
     * @return
     */
    @FormUrlEncoded
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @PUT("v3/sdk/devices/{device_id}/gatewayless_lock/register_state")
    Call<BaseResult<Void>> updateRegisterState(@Path("device_id") String deviceId, @Field("state") String state);

    /**
     * 校验AccessToken
     *
     * @param accessToken
     * @return
     */
    @GET("v3/sdk/check_access_token")
    Call<OpenApiCheckTokenResult> checkAccessToken(@Query("access_token") String accessToken);

    /**
        * 获取设备指纹列表
        *
        * @param deviceId 设备ID
        * @return
        */
       @GET("v3/sdk/devices/{device_id}/fp_list")
       Call<BaseResult<List<FingerPrintInfo>>> getFingerprintList(@Path("device_id") String deviceId);

       /**
        * 下载OTA固件文件
        *
        * @param path 固件文件路径
        * @return
        */
       @GET("v3/sdk/ota_info")
       Call<ResponseBody> getOtaFile(@Query("path") String path);

       /**
        * 更新BLE使用状态
        *
        * @param deviceId 设备ID
        * @return
        */
       @PUT("v3/sdk/devices/{device_id}/ble_used_state")
       Call<BaseResult<String>> updateBleUsedState(@Path("device_id") String deviceId);

       /**
        * 申请秘钥
        *
        * @param deviceId 设备ID
        * @return
        */
       @GET("v3/sdk/devices/{device_id}/token")
       Call<BaseResult<BleKeyInfo>> getToken(@Path("device_id") String deviceId);

       /**
        * 获取OTA固件信息
        *
        * @param deviceId 设备ID
        * @return
        */
       @GET("v3/sdk/devices/{device_id}/ota_info")
       Call<BaseResult<OtaInfoResult>> getOtaInfo(@Path("device_id") String deviceId);

       /**
        * 获取密码和指纹
        *
        * @param deviceId 设备ID
        * @return
        */
       @GET("v3/sdk/devices/{device_id}/fetch_pwd_fp")
       Call<BaseResult<PwdAndFp>> fetchPwdAndFp(@Path("device_id") String deviceId);

       /**
        * GET with only the path id, returning the NFC grant list as `GetNFCListRsp`. It reads the
        * same `lock/{device_id}` route family that `syncNfcGrant` writes to.
        */
       @GET("v3/sdk/lock/{device_id}/nfc_grant_list")
       Call<BaseResult<GetNFCListRsp>> getNfcGrantList(@Path("device_id") String deviceId);

       /**
        * 获取设备的IOT信息
        *
        * @param deviceId 设备ID
        * @return
        */
       @GET("/v3/sdk/devices/{device_id}/iot_info")
       Call<BaseResult<JsonArray>> getIotInfo(@Path("device_id") String deviceId);

    /**
     * Posts with no body and decodes into `RoomInfoNew`. `getRoomInfo`, by contrast, uses the
     * `lock/{device_id}/get_room_info` path and returns `RoomInfo`. The two are distinct endpoints
     * with distinct result types, so switching a caller from one to the other also changes the
     * fields it receives.
     */
    @POST("v3/sdk/devices/{device_id}/lkc/get_room_info")
    Call<BaseResult<RoomInfoNew>> getRoomInfoNew(@Path("device_id") String deviceId);
}
