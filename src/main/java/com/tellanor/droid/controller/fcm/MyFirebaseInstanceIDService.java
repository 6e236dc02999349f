/*
 * Handles Firebase instance ID token refreshes. onTokenRefresh gets the new token, stores it in
 * the app preferences when the application context is available, and sends it to the server with
 * the device id in an asynchronous Retrofit call. The callbacks send the same token again when the
 * server reports failure or when the call fails with a connection-level exception. Attempts are
 * counted in retryAttempt, a field shared by every send from this service instance, and resending
 * stops once the count reaches MAX_RETRY.
 */
package com.tellanor.droid.controller.fcm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * The counter is incremented before the comparison. After the first request fails the count is
     * 1, and resends continue while it stays below 5, so there are at most 5 requests in all.
     */
    private final int MAX_RETRY = 5;
    private int retryAttempt;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLogger.error(TAG, false, "Refreshed token received");
        if (TellanorApplication.getAppContext() != null) {
            AppPrefManager appPrefs = AppPrefManager.getInstance(TellanorApplication.getAppContext());
            appPrefs.saveDeviceTokenInPreferences(refreshedToken);
        }
        // Send the Instance ID token to the app server.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        // Without READ_PHONE_STATE nothing is sent and no retry is scheduled, though
        // onTokenRefresh has already saved the token locally.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", CommonUtils.getDeviceId(this));
            params.put("device_token", token);

            // The request carries two form values, "device_id" and "device_token". enqueue returns
            // at once, and the outcome arrives in the callback below.
            ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
            Call<HttpResponse> call = apiService.refreshDeviceTokenApiCall(params);
            call.enqueue(new Callback<HttpResponse>() {
                @Override
                public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                    try {
                        // A response without a body, which Retrofit gives for non-2xx codes, makes
                        // the success read throw. The catch then prints the trace and no retry is
                        // made.
                        HttpResponse httpResponse = response.body();
                        if (!httpResponse.success) {
                            // retry if failed
                            retryAttempt++;
                            if (retryAttempt < MAX_RETRY) {
                                sendRegistrationToServer(token);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<HttpResponse> call, Throwable t) {
                    // Only a call that was not cancelled and failed with a connect, timeout,
                    // socket or unknown-host exception is retried. Any other throwable ends the
                    // attempt.
                    if (!call.isCanceled() &&
                            (t instanceof ConnectException ||
                                    t instanceof SocketTimeoutException ||
                                    t instanceof SocketException ||
                                    t instanceof UnknownHostException)) {
                        // retry if failed due to any interrupt
                        retryAttempt++;
                        if (retryAttempt < MAX_RETRY) {
                            sendRegistrationToServer(token);
                        }
                    }
                }
            });
        }
    }
}
