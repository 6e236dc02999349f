package com.tellanor.droid.controller.webservice;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instance of the main backend. ApiEndPoint paths are relative (no leading slash), so
 * the base URL must end with "/". It is read from the system property tellanor.api.url, with
 * DEFAULT_BASE_URL when the property is not set.
 */
public class RestClient {

    public static final String DEFAULT_BASE_URL = "http://203.0.113.10/api/";

    private static Retrofit mRetrofit;
    private static String mBaseUrl;

    /**
     * Callbacks are delivered on the Android main thread, as screens update views in them. The
     * instance is built once per base URL.
     */
    public static synchronized Retrofit getInstance() {
        String baseUrl = System.getProperty("tellanor.api.url", DEFAULT_BASE_URL);
        if (mRetrofit == null || !baseUrl.equals(mBaseUrl)) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient client = TrustableOkHttpClient.getTrustableOkHttpBuilder()
                    .addInterceptor(interceptor)
                    .build();

            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
            mBaseUrl = baseUrl;
        }
        return mRetrofit;
    }
}
