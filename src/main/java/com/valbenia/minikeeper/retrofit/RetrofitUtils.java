/*
 * Builds one OkHttp client on the first call and returns that same instance to every later call,
 * with a 15 s connect timeout and a 30 s read timeout.
 */
package com.valbenia.minikeeper.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared OkHttp client for the upload calls.
 */
public class RetrofitUtils {
    private static OkHttpClient okHttpClient;

    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }
}
