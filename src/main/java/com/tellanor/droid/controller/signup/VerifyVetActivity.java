/*
 * Holding screen for a logged-in vet: it reads the saved vet and shows a verification notice when
 * isApproved is "0", or a success message otherwise. While the screen is visible, a "vet_verified"
 * broadcast triggers a fresh login. Coming back to the foreground after onStop does the same if
 * the vet is still unapproved. A login that reports isApproved "1" saves the vet and opens the vet
 * home screen. The logout button clears the saved vet and returns to SignInActivity, and both
 * calls share mProgressDialog, which onStop cancels.
 */
package com.tellanor.droid.controller.signup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyVetActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = VerifyVetActivity.class.getSimpleName();
    private Context mContext;
    private Button btnLogout;
    private ProgressDialog mProgressDialog;
    private UserType mUserType;
    /**
     * Loaded in onCreate and replaced after each successful login response, so onResume and later
     * logins use the latest approval status and password.
     */
    private Vet mLoggedVet;
    private TextView txtInsturction, txtTitle;

    /**
     * Starts false, so the first onResume after onCreate sends no login; onStop sets it and the
     * receiver clears it.
     */
    private boolean isRefreshNeeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_vet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;
        getViewReferences();
        setListenerOnViews();
        AppPrefManager mAppPrefManager = AppPrefManager.getInstance(mContext);
        mLoggedVet = (Vet) mAppPrefManager.getLoggedUserInstance();
        // onCreate dereferences the stored vet directly, so a saved vet has to exist when this
        // screen opens; approval is compared as the string "0".
        if(mLoggedVet.isApproved.equalsIgnoreCase("0")){
            txtTitle.setText(getString(R.string.verify));
            txtInsturction.setText(getString(R.string.account_verification_msg));
        }
        else {
            txtTitle.setText(R.string.home);
            txtInsturction.setText("Login successful!!");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnLogout:
                logoutApiCall();
                break;
        }
    }

    @Override
    public void getViewReferences() {
        btnLogout = (Button) findViewById(R.id.btnLogout);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtInsturction = (TextView) findViewById(R.id.txtInsturction);
    }

    @Override
    public void setListenerOnViews() {
        btnLogout.setOnClickListener(this);
    }

    /**
     * Clearing isRefreshNeeded keeps a following onResume, with no onStop in between, from sending
     * a second login.
     */
    private BroadcastReceiver vetVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRefreshNeeded = false;
            loginApiCall(mLoggedVet);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the receiver is only active while
        // the screen is visible and the two calls stay paired.
        registerReceiver(vetVerificationReceiver, new IntentFilter("vet_verified"));
    }

    /**
     * The empty body swallows the back press, so Back does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the vet leaves the app (onStop sets isRefreshNeeded) and returns; if approval
        // is still "0", a login call rechecks it.
        if(mLoggedVet.isApproved.equalsIgnoreCase("0") && isRefreshNeeded){
            loginApiCall(mLoggedVet);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(vetVerificationReceiver);
        isRefreshNeeded = true;
        if(mProgressDialog != null){
            mProgressDialog.cancel();
        }
    }

    private void logoutApiCall(){
        // Request form: a fixed "vet" user type, the vet's id and the push-notification device
        // token.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_type", "vet");
        map.put("id", mLoggedVet.userId);
        map.put("device_token", AppPrefManager.getInstance(mContext).getDeviceTokenForPushNotification());
        final ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.logout(map);
        // Retrofit delivers these callbacks on the main thread after this method returns, so
        // mProgressDialog, assigned below, is already set when they run.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // Retrofit's body() is null for non-success HTTP codes, which lands in the
                    // catch and shows the generic server-unreachable alert.
                    if (response.body().success) {
                        // Saving null clears the stored user before SignInActivity opens and this
                        // activity finishes.
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(null);
                        Intent intent = new Intent(mContext, SignInActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        finish();
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // Canceled calls show nothing. Connect, timeout, socket and unknown-host errors
                // show the no-internet popup, whose Retry repeats logoutApiCall; other failures
                // only dismiss the dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                logoutApiCall();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0
                        );
                    }
                }
            }
        });
        // The dialog receives the call; it is created after enqueue but before any callback can
        // run.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Re-authenticates with the stored email and password to learn the vet's current approval
     * status.
     */
    private void loginApiCall(final Vet loggedVet) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("email_mobile", loggedVet.email);
        map.put("password", loggedVet.password);
        map.put("device_id", CommonUtils.getDeviceId(this));
        map.put("device_token", AppPrefManager.getInstance(this).getDeviceTokenForPushNotification());
        // Falls back to the vet user type whenever mUserType is null.
        map.put("user_type", mUserType==null?UserType.vet.getType():mUserType.getType());
        map.put("device_type", "android");

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);

        Call<HttpResponse> call = apiService.loginViaAppForVet(map);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(final Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (response.body().success) {
                        Vet vet = response.body().payload.vet;
                        // The known password is copied onto the returned vet, so later login calls
                        // that read it from mLoggedVet, and the saved instance, keep it.
                        vet.password = loggedVet.password;
                        mLoggedVet = vet;
                        if (vet != null) {
                            // Only an approval of "1" saves the vet and leaves for the home
                            // screen; otherwise the screen stays, now holding the refreshed vet.
                            if(vet.isApproved.equalsIgnoreCase("1")){
                                AppPrefManager.getInstance(mContext).saveLoggedUserInstance(vet);
                                goToVetHomeScreen(mContext);
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // Exceptions here, including a null body, are only printed, with no alert,
                    // unlike in logoutApiCall.
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(final Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // Same failure handling as logout; Retry calls loginApiCall again with the same
                // vet.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                loginApiCall(loggedVet);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0
                        );
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
