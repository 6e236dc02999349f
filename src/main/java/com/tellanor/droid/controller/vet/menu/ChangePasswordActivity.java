/*
 * Lets the logged-in vet or pet owner change their password: the form is checked locally, then the
 * new password is sent to the server. onCreate reads the user type and the cached user object from
 * AppPrefManager, and the update button's handler later uses that type to choose between two
 * nearly identical request methods. Each request method shows a progress dialog bound to its
 * Retrofit call and hands the result to callbacks. On success the callbacks write the new password
 * into the cached user, save it back to preferences and leave the screen; on failure they show
 * alerts or a retry popup. mProgressDialog is shared between each request method and its
 * callbacks.
 */
package com.tellanor.droid.controller.vet.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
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

/**
 * Acts as its own click listener for the back area, the background layout and the update button,
 * and routes each by view id in onClick.
 */
public class ChangePasswordActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    //CONST
    private final String TAG = ChangePasswordActivity.class.getSimpleName();

    //Widgets
    private EditText editOldPass;
    private EditText editNewPass;
    private EditText editConfirmPass;
    private Button btnUpdate;
    private RelativeLayout rlChangePassword;
    private LinearLayout llChangePassParent;

    //Objects & Variables
    private Context mContext;
    /**
     * Set once in onCreate and used to pick the validation source, the endpoint and which cached
     * user object gets updated.
     */
    private UserType mLoggedUserType;
    /**
     * Only one of this field and mLoggedPetOwner is filled, depending on mLoggedUserType; the
     * other stays null, so code must check the type before using either.
     */
    private Vet mLoggedVet;
    private PetOwner mLoggedPetOwner;
    /**
     * Replaced on every request, including retries, and dismissed by both callbacks before they
     * show anything else.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;
        getViewReferences();
        setListenerOnViews();
        // The cached user is loaded after the views are bound. It is cast to Vet or PetOwner
        // according to the stored type, so the cast relies on the type and the saved instance
        // agreeing.
        AppPrefManager appPrefManager = AppPrefManager.getInstance(mContext);
        mLoggedUserType = appPrefManager.getLoggedUserType();
        if (mLoggedUserType == UserType.vet)
            mLoggedVet = (Vet) appPrefManager.getLoggedUserInstance();
        else if (mLoggedUserType == UserType.petOwner)
            mLoggedPetOwner = (PetOwner) appPrefManager.getLoggedUserInstance();
    }

    /**
     * This method is used to get the references to all the views present within this layout.
     */
    @Override
    public void getViewReferences() {
        editOldPass = (EditText) findViewById(R.id.editCurrentPassword);
        editNewPass = (EditText) findViewById(R.id.editNewPassword);
        editConfirmPass = (EditText) findViewById(R.id.editConfirmPassword);
        btnUpdate = (Button) findViewById(R.id.btnUpdatePassword);
        rlChangePassword = (RelativeLayout) findViewById(R.id.rlChangePasswordBack);
        llChangePassParent = (LinearLayout) findViewById(R.id.content_change_password);
    }

    /**
     * This method is used to set listeners on views like Buttons, Spinner, ListView etc.
     */
    @Override
    public void setListenerOnViews() {
        // Tapping the parent layout only hides the keyboard (see onClick); the back area leaves
        // the screen with the slide animation.
        rlChangePassword.setOnClickListener(this);
        llChangePassParent.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);

        // Lets the keyboard's Go action on the last field submit the form through the same path as
        // tapping the button. Other actions return false so the system still handles them.
        editConfirmPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnUpdate.performClick();
                    hideSoftKeyboard(mContext);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through the switch with no effect.
        switch (view.getId()) {
            case R.id.rlChangePasswordBack:
                onBackPressed();
                break;
            case R.id.content_change_password:
                hideSoftKeyboard(mContext);
                break;
            case R.id.btnUpdatePassword:
                // The keyboard is hidden only when validation passes; on failure an alert is shown
                // instead and the fields keep focus.
                if (validateInputFields()) {
                    hideSoftKeyboard(mContext);
                    if (mLoggedUserType == UserType.vet) {
                        updateVetPassword();
                    } else if (mLoggedUserType == UserType.petOwner) {
                        updatePetOwnerPassword();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the exit uses the slide-right animation; every exit path in this
        // screen, including the callbacks, goes through here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * This method is used to validate all input fields of this layout.
     * <p/>
     * Return 'true' if there is no error field and all information are provided correctly
     * Return 'false' if there is one error field has been observed
     *
     * @return true/false, as per the functionality above.
     */
    private boolean validateInputFields() {
        boolean result = false;
        int errorCounter = 0;
        String existingPass = "";

        // The old password is checked against the copy stored in the cached user object, so this
        // check reflects the last successful save made by this screen.
        if (mLoggedUserType == UserType.vet)
            existingPass = mLoggedVet.password;
        else if (mLoggedUserType == UserType.petOwner)
            existingPass = mLoggedPetOwner.password;

        // The checks form a single else-if chain, so only the first failing rule is reported and
        // errorCounter ends at 0 or 1. Each field is trimmed before checking. For example, an old
        // password "  abc " trims to "abc", which has length 3 and fails the minimum of 6 with
        // password_length_required.
        if (editOldPass.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.old_password_required), "",
                    0);
            errorCounter++;
        } else if (editOldPass.getText().toString().trim().length() < 6) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.password_length_required), "",
                    0);
            errorCounter++;
        } else if (!editOldPass.getText().toString().trim().equals(existingPass)) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.wrong_old_password), "",
                    0);
            errorCounter++;
        } else if (editNewPass.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.new_password_required), "",
                    0);
            errorCounter++;
        } else if (editNewPass.getText().toString().trim().length() < 6) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.password_length_required), "",
                    0);
            errorCounter++;
        } else if (editConfirmPass.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.re_enter_new_password), "",
                    0);
            errorCounter++;
        } else if (editConfirmPass.getText().toString().trim().length() < 6) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.password_length_required), "",
                    0);
            errorCounter++;
        } else if (!editNewPass.getText().toString().trim().equals(editConfirmPass.getText().toString().trim())) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.password_not_matched), "",
                    0);
            errorCounter++;
        }

        // This is equivalent to returning errorCounter == 0.
        if (errorCounter > 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * This method is used to call the API for updating Vet password
     */
    private void updateVetPassword() {
        // The server identifies the vet by vet_id; the pet-owner request sends pet_owner_id
        // instead. The other keys and the trimmed values are the same in both.
        HashMap<String, String> params = new HashMap<>();
        params.put("vet_id", String.valueOf(mLoggedVet.userId));
        params.put("action_type", "password");
        params.put("new_password", editNewPass.getText().toString().trim());
        params.put("old_password", editOldPass.getText().toString().trim());

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);

        // This creates a new Call each time, so a retry from the no-internet popup builds a fresh
        // request from the current field contents.
        final Call<HttpResponse> httpResponseCall = apiService.changePasswordApiCall(params);

        // enqueue runs the request asynchronously. The progress dialog below is created right
        // after enqueuing, and the callbacks check it for null before dismissing it.
        httpResponseCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // body() is null for a non-2xx response in Retrofit, so reading success can
                    // throw. That exception, like a missing message or error object, is caught
                    // below and shown as the generic server-unreachable alert.
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        // With a zero delay the runnable is posted to the current thread's looper
                        // and runs after the toast is queued. The cached password is updated only
                        // after the server confirms the change.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The field is re-read here rather than captured at request time;
                                // saving the cached vet keeps later old-password checks in step
                                // with the server.
                                mLoggedVet.password = editNewPass.getText().toString().trim();
                                AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedVet);
                                onBackPressed();
                            }
                        }, 0L);

                    } else {
                        // A server-side rejection still leaves the screen once the user taps OK,
                        // so the entered values are not kept for another attempt.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception e) {
                    // Any exception thrown while handling the response ends here, and the user
                    // sees the same message as for an unreachable server.
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                // A call cancelled through the progress dialog reaches onFailure as cancelled and
                // shows no popup.
                if (!call.isCanceled()) {
                    // Connection, timeout, socket and DNS failures are treated as network problems
                    // and offer a retry; any other throwable gets the plain server-unreachable
                    // alert.
                    if ((t instanceof ConnectException) || (t instanceof SocketTimeoutException)
                            || (t instanceof SocketException) || (t instanceof UnknownHostException)) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // A retry re-runs the whole request method: new params, a new call
                                // and a new progress dialog, with no fresh validation.
                                updateVetPassword();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops),
                                0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                                getString(R.string.oops), 0);
                    }
                }
            }
        });

        // The call is passed to the dialog helper along with the cancelable flag set to true, so
        // the helper can tie the dialog to this request.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, httpResponseCall);
        mProgressDialog.show();
    }

    /**
     * This method is used to call the API for updating PetOwner password
     */
    private void updatePetOwnerPassword() {
        // Mirrors updateVetPassword but uses the pet owner's id field and a separate endpoint.
        // Changes to the success, error or retry handling need to be made in both methods.
        HashMap<String, String> params = new HashMap<>();
        params.put("pet_owner_id", String.valueOf(mLoggedPetOwner.id));
        params.put("action_type", "password");
        params.put("new_password", editNewPass.getText().toString().trim());
        params.put("old_password", editOldPass.getText().toString().trim());

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);

        // This uses a separate endpoint from the vet request, but the HttpResponse handling that
        // follows is identical.
        final Call<HttpResponse> httpResponseCall = apiService.changePetOwnerPasswordApiCall(params);

        httpResponseCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Updates and re-saves the cached pet owner, the same way the vet
                                // branch does, so the old-password check in validateInputFields
                                // stays in step.
                                mLoggedPetOwner.password = editNewPass.getText().toString().trim();
                                AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedPetOwner);
                                onBackPressed();
                            }
                        }, 0L);

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                if (!call.isCanceled()) {
                    if ((t instanceof ConnectException) || (t instanceof SocketTimeoutException)
                            || (t instanceof SocketException) || (t instanceof UnknownHostException)) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retries the pet-owner request, re-reading the current field
                                // values without validating them again.
                                updatePetOwnerPassword();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops),
                                0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                                getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Overwrites any earlier dialog reference; the earlier dialog has already been dismissed
        // by its own callback.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, httpResponseCall);
        mProgressDialog.show();
    }
}
