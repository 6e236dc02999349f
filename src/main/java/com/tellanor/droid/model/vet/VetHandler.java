package com.tellanor.droid.model.vet;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server calls about vets that more than one screen needs.
 */
public class VetHandler {
    private static final String TAG = VetHandler.class.getSimpleName();

    private Context mContext;
    private ProgressDialog mProgressDialog;

    public VetHandler(Context context) {
        mContext = context;
    }

    /**
     * Fetches the qualification catalogue from qualification-predective while a progress dialog
     * shows. onSuccess gets a non-empty list; an error answer, an empty list, an unreadable answer
     * or a network failure all end in onFailure. Cancelling the dialog cancels the call and
     * reports nothing.
     */
    public void getQualificationListFromServer(final QualificationCallback callback) {
        // The catalogue request sends no parameters, but the endpoint still takes a map.
        HashMap<String, String> map = new HashMap<>();

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.qualificationApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                ArrayList<Qualification> qualifications = null;
                try {
                    if (response.body().success && response.body().payload != null) {
                        qualifications = response.body().payload.qualifications;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (qualifications != null && qualifications.size() != 0) {
                    callback.onSuccess(qualifications);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                AppLogger.error(TAG, false, "Qualification list => " + t.toString());
                if (!call.isCanceled()) {
                    callback.onFailure();
                }
            }
        });
        // Created after enqueue; the callbacks are posted to the main thread this method runs on.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    public interface QualificationCallback {
        void onSuccess(ArrayList<Qualification> qualificationArrayList);

        void onFailure();
    }
}
