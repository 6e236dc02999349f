package com.tellanor.droid.controller.signin;

import android.content.Context;

import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.utils.AppLogger;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Controller which contains common implementation for SignIn Api call for both Vet and Pet Owner.
 *
 */
public class LoginController {
    private static final String TAG = LoginController.class.getSimpleName();

    /**
     * Generalize function to make SignIn api call for Vet and Pet Owner both.
     *
     * @param mContext
     * @param emailOrMobile
     * @param password
     * @param userType
     * @param deviceId
     * @param deviceToken
     * @param responseCallback
     */
    public static Call<HttpResponse> loginApiCall(final Context mContext, String emailOrMobile, String password, final UserType userType,
                                        String deviceId, String deviceToken, final LoginResponseCallback responseCallback) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("email_mobile", emailOrMobile);
        paramsMap.put("password", password);
        paramsMap.put("device_id", deviceId);
        paramsMap.put("device_token", deviceToken);
        paramsMap.put("user_type", userType != null ? userType.getType() : UserType.vet.getType());
        paramsMap.put("device_type", "android");
        /* log a copy of the params with the password masked */
        HashMap<String, String> logMap = new HashMap<String, String>(paramsMap);
        logMap.put("password", "***");
        AppLogger.debug(TAG, false, logMap);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call;
        if (userType != null && userType == UserType.petOwner) {
            call = apiService.loginViaAppForPetOwner(paramsMap);
        } else
            call = apiService.loginViaAppForVet(paramsMap);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                responseCallback.onSuccess(call, response);
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                t.printStackTrace();
                responseCallback.onFail(call, t);
            }
        });

        return call;
    }

    /**
     * Callback interface to notify the current status and result of the login api call.
     */
    public interface LoginResponseCallback {
        void onSuccess(Call<HttpResponse> call, Response<HttpResponse> response);

        void onFail(Call<HttpResponse> call, Throwable t);
    }
}
