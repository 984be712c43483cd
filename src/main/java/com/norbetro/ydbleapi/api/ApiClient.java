package com.norbetro.ydbleapi.api;

import android.text.TextUtils;

import com.norbetro.ydbleapi.httpclient.ApiConfig;
import com.norbetro.ydbleapi.manager.BleApiManager;
import com.norbetro.ydbleapi.util.MainThreadHandler;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit service. It is built on ApiConfig.baseUrl and built again once that URL
 * changes (setYDAppMark), so later calls go to the new server. Replies are handed back on the
 * main thread.
 */
public class ApiClient {

    private static LockService apiService;
    private static String serviceBaseUrl;

    public static synchronized LockService getApiService() {
        if (apiService == null || !TextUtils.equals(serviceBaseUrl, ApiConfig.baseUrl)) {
            serviceBaseUrl = ApiConfig.baseUrl;
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            return chain.proceed(withAccessToken(chain.request()));
                        }
                    })
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(serviceBaseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            MainThreadHandler.post(command);
                        }
                    })
                    .build();
            apiService = retrofit.create(LockService.class);
        }
        return apiService;
    }

    /**
     * Every request carries the session's access token as the query parameter access_token, the
     * way check_access_token takes it. A request that names its own token keeps it.
     */
    private static Request withAccessToken(Request request) {
        String token = BleApiManager.getInstance().getAccessToken();
        if (TextUtils.isEmpty(token) || request.url().queryParameter("access_token") != null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder().addQueryParameter("access_token", token).build();
        return request.newBuilder().url(url).build();
    }
}
