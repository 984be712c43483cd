/*
 * Keeps one AsyncHttpClient shared by every request, together with the parameter signing that
 * BleApiClient runs before each call. buildSignedParams reads the token and phone number from
 * BleApiManager, signs them with the endpoint path, and returns a map that the caller extends.
 * post, put and get hand their parameters to the shared client, substituting empty parameters for
 * null.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.norbetro.ydbleapi.manager.BleApiManager;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.Logger2;

import java.util.HashMap;

public class HttpHelper {

    /**
     * Every request from every caller goes through this single client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * 构建带access_token和签名的请求参数，token或手机号为空时返回null
     *
     * @param context
     * @param path    接口身份标识
     * @return
     */
    public static HashMap<String, String> buildSignedParams(Context context, String path) {
        HashMap<String, String> map = new HashMap<>();

        String token = BleApiManager.getInstance().getAccessToken();

        // Only *** or an empty string is logged, never the token itself.
        Logger2.withTag("YDBleManager").log("调用方法时用的token：" + (TextUtils.isEmpty(token) ? "" : "***"));

        String phoneNumber = BleApiManager.getInstance().getPhoneNumber();

        String sign;
        // Without both values no request can be signed, so null tells each caller to skip its
        // request.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phoneNumber)) {
            return null;
        } else {
            // For example, phone 123, token abc and path ble/user give the md5 of
            // 123:abc:/ble/user; the slash is added here, so paths are passed without a leading
            // slash.
            sign = CommonUtils.md5(phoneNumber + ":" + token + ":/" + path);
        }

        map.put("access_token", token);
        map.put("sign", sign);

        return map;
    }

    public static void post(String url, RequestParams params,
                            ResponseHandlerInterface responseHandler) {
        client.post(url, defaultParams(params), responseHandler);
    }

    public static void put(String url, RequestParams params,
                           ResponseHandlerInterface responseHandler) {
        client.put(url, defaultParams(params), responseHandler);
    }

    public static void get(String url, RequestParams params,
                           ResponseHandlerInterface responseHandler) {
        client.get(url, defaultParams(params), responseHandler);
    }

    /**
     * Lets callers pass null and still send a valid, empty parameter set.
     */
    private static RequestParams defaultParams(RequestParams params) {
        if (params == null) {
            return new RequestParams();
        }
        return params;
    }

}
