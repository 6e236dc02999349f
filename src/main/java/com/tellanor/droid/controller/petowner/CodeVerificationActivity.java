/*
 * Checks a code the pet owner types against the verificationCode of the PetOwner passed in the
 * intent, comparing locally without a request. On a match it sends an "otp" update for the owner's
 * id; when the server reports success it saves the owner as the logged-in user and opens the
 * pet-owner home screen. Resend repeats the login request with the stored email and password. On
 * success the returned owner replaces mPetOwner, keeping the old password, so later checks use the
 * returned owner's code. Each request shows a progress dialog built with its call, and a cancelled
 * call shows no error.
 */
package com.tellanor.droid.controller.petowner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.signin.LoginController;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class CodeVerificationActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = CodeVerificationActivity.class.getSimpleName();
    private Context mContext;

    private EditText editInvitationCode;
    private Button btnVerifyCode;
    private TextView txtResendCode;
    /**
     * Comes from the "pet_owner" extra and is read without null checks by both click paths, so it
     * must be present when either button is used.
     */
    private PetOwner mPetOwner;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = CodeVerificationActivity.this;

        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
        }

        getViewReferences();
        setListenerOnViews();
    }

    @Override
    public void getViewReferences() {
        editInvitationCode = (EditText) findViewById(R.id.editInvitationCode);
        btnVerifyCode = (Button) findViewById(R.id.btnVerifyCode);
        txtResendCode = (TextView) findViewById(R.id.txtResendCode);
    }

    @Override
    public void setListenerOnViews() {
        btnVerifyCode.setOnClickListener(this);
        txtResendCode.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtResendCode:
                resendCodeWebServiceCall();
                break;

            case R.id.btnVerifyCode:
                // Input is trimmed before both checks, so " 1234 " matches a stored "1234"; blank
                // input shows an alert with an empty title instead of a toast.
                if (!editInvitationCode.getText().toString().trim().isEmpty()) {
                    // Exact, case-sensitive String.equals; a null stored code never matches, so
                    // the invalid-code toast appears.
                    if (editInvitationCode.getText().toString().trim().equals(mPetOwner.verificationCode)) {
                        updateCodeVerificationStatus();
                    } else {
                        Toast.makeText(mContext, R.string.invalid_code, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_otp_msg), "", 0);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /*--------------- API CALLING ----------------*/
    private void resendCodeWebServiceCall() {
        // Resend is done through the login request with the saved email, password, device id and
        // push token; LoginController routes the outcome to onSuccess or onFail below.
        Call<HttpResponse> call = LoginController.loginApiCall(mContext, mPetOwner.email, mPetOwner.password, UserType.petOwner,
                CommonUtils.getDeviceId(this), AppPrefManager.getInstance(this).getDeviceTokenForPushNotification(), new LoginController.LoginResponseCallback() {
                    @Override
                    public void onSuccess(Call<HttpResponse> call, Response<HttpResponse> response) {
                        try {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            if (response.body().success) {
                                PetOwner petOwner = response.body().payload.petOwner;
                                // The password is carried over from the previous object so a later
                                // resend can log in again even if the response does not include
                                // it.
                                petOwner.password = mPetOwner.password;
                                // Replacing the object means the next verify compares against the
                                // returned owner's verificationCode and sends the returned id.
                                mPetOwner = petOwner;
                                Toast.makeText(mContext, getString(R.string.sent_success), Toast.LENGTH_SHORT).show();
                            } else {
                                CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        //do nothing
                                    }
                                }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Also reached when the body is null (non-2xx reply) or the success
                            // payload has no petOwner, since those throw before the toast.
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                        }
                    }

                    @Override
                    public void onFail(Call<HttpResponse> call, Throwable t) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (!call.isCanceled()) {
                            if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                                CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        //do nothing
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        resendCodeWebServiceCall();
                                    }
                                }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                            } else {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                            }
                        }
                    }
                });

        // Show progress dialog
        mProgressDialog = CommonUtils.getProgressDialog(mContext, getString(R.string.sending), "", true, call);
        // The dialog is built with the call it belongs to; the callbacks above dismiss it through
        // mProgressDialog.
        mProgressDialog.show();
    }

    private void updateCodeVerificationStatus() {
        HashMap<String, String> map = new HashMap<>();
        // Only the owner id and the fixed "otp" action are sent; the code itself was already
        // checked on the device.
        map.put("pet_owner_id", mPetOwner.id);
        map.put("action_type", "otp");

        //Build retrofit instance from rest client
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.updatePetOwnerProfilePasswordOtpApiCall(map);

        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (response.body().success) {
                        // Saves the in-memory owner, which after a resend is the returned owner
                        // with the carried-over password.
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mPetOwner);
                        goToPetOwnerHomeScreen(mContext, false);
                    } else {
                        // A server-side failure is shown as a short toast here, not as the alert
                        // used by resend.
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call shows nothing; network-type errors offer a retry that sends the
                // same update again.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                //do nothing
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                updateCodeVerificationStatus();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Assigned after enqueue; Retrofit on Android delivers callbacks on the main thread after
        // this method returns, so the dismiss calls above find this dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
