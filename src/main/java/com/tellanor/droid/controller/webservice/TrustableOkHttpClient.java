package com.tellanor.droid.controller.webservice;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Hands out OkHttp builders for the app's clients. Certificates are checked against the
 * platform's trusted authorities, as OkHttp does by default; callers add their own timeouts and
 * interceptors before building.
 */
public class TrustableOkHttpClient {

    /**
     * Returns a new builder on each call, so one caller's settings never reach another client.
     */
    public static OkHttpClient.Builder getTrustableOkHttpBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES);
    }
}
