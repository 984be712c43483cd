/*
 * Holds the two server roots as mutable statics; BleApiClient appends endpoint paths to baseUrl,
 * so a value passed to setUrls needs its trailing slash.
 */
package com.norbetro.ydbleapi.httpclient;

public class ApiConfig {

    public static String baseUrl = "https://saas-sdk.lock-api.example/";
    public static String passportUrl = "https://passport.lock-api.example/";

    /**
     * 设置baseUrl和passportUrl
     *
     * @param baseUrl     新的baseUrl
     * @param passportUrl 新的passportUrl
     */
    public static void setUrls(String baseUrl, String passportUrl) {
        ApiConfig.baseUrl = baseUrl;
        ApiConfig.passportUrl = passportUrl;
    }

}
