/*
 * Lets a user ask for a password reset by entering an email address. onCreate reads the optional
 * user type extra, binds the views and wires the back row, the Send button and the keyboard Go
 * action. Send first checks the email locally and then forgotPasswordApiCall posts the email and
 * user type through Retrofit while a progress dialog is shown. A successful reply shows the server
 * message and leaves the screen. A rejection shows the server's error alert, and a connection
 * failure offers a retry that repeats the whole request.
 */
package com.tellanor.droid.controller.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.validation.InputValidator;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = ForgotPasswordActivity.class.getSimpleName();

    private RelativeLayout rlBack;
    private EditText editEmail;
    private Button btnSend;

    private ProgressDialog mProgressDialog;
    private Context mContext;
    private UserType mUserType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mContext = this;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, which leaves mUserType null; the request then falls back to
            // the vet type.
            mUserType = (UserType) intent.getSerializableExtra("user_type");
        }

        getViewReferences();
        setListenerOnViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlForgotPassBack:
                onBackPressed();
                break;

            case R.id.btnSend:
                if (validateInputFields()) {
                    hideSoftKeyboard(mContext);
                    forgotPasswordApiCall();
                }
                break;
        }
    }

    @Override
    public void getViewReferences() {
        editEmail = (EditText) findViewById(R.id.editEmail);
        btnSend = (Button) findViewById(R.id.btnSend);
        rlBack = (RelativeLayout) findViewById(R.id.rlForgotPassBack);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action is handled; any other action returns false so the system
                // keeps its default behaviour. Go reuses the Send click path, so validation and
                // the request run exactly as for a tap.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnSend.performClick();
                    hideSoftKeyboard(mContext);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus, for example when an alert or progress dialog opens, also closes the
        // soft keyboard.
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity starts finishing, so the slide-out animation replaces the
        // default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * this method is used to validate all user inputs.
     *
     * @return true if the entered email is valid.
     */
    private boolean validateInputFields() {
        boolean flag = false;
        int counter = 0;

        // The checks stop at the first failure, so at most one alert is shown: an empty (or
        // all-space) field reports that the email is required, and only a non-empty value is
        // tested for format.
        if (editEmail.getText().toString().trim().length() == 0) {
            counter += 1;
            CommonUtils.showAlertMessage(this, null, getString(R.string.email_required), "", 0);
        } else if (editEmail != null && !InputValidator.isValidEmail(editEmail.getText().toString().trim())) {
            counter += 1;
            CommonUtils.showAlertMessage(this, null, getString(R.string.invalid_email_msg), "", 0);
        }

        if (counter == 0) {
            flag = true;
        }

        return flag;
    }

    private void forgotPasswordApiCall() {
        HashMap<String, String> paramsList = new HashMap<>();
        paramsList.put("email", editEmail.getText().toString().trim());
        // With no user type extra, "vet" is sent; for example, opening this screen without
        // "user_type" posts the email with the vet type.
        paramsList.put("user_type", mUserType != null ? mUserType.getType() : UserType.vet.getType());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.forgotPassword(paramsList);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A missing body or missing message/error field throws here and lands in the
                    // catch below, which shows the server-unreachable alert instead.
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        // Posting with zero delay runs onBackPressed after this callback returns,
                        // so the toast is already queued when the screen closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        }, 0);
                    } else {
                        // The listener does nothing, so the alert only informs and the user stays
                        // on this screen to correct the email.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }
                                }, response.body().error.errorMessage, response.body().error.errorTitle,
                                0);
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

                // A cancelled call shows nothing. Of the other failures, only these four
                // connection errors show the retry popup; the rest show that the server is unreachable.
                if (!call.isCanceled()) {
                    // A cancelled call shows nothing. Of the other failures, only these four
                    // connection errors show the retry popup; the rest show that the server is
                    // unreachable.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry reads the email field again and builds a fresh call and
                                // progress dialog, so any edit made since the first attempt is
                                // sent.
                                forgotPasswordApiCall();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The dialog is created after enqueue, but Retrofit delivers the callbacks later on the
        // main thread, so mProgressDialog is already set when they dismiss it. The call is passed
        // to the helper together with the dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
