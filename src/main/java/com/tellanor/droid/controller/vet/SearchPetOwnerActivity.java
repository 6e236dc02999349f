/*
 * Lets a logged-in vet find a pet owner by email or mobile number and confirm the link with a
 * one-time code. A search posts the trimmed input and the vet's id. On success an alert says the
 * code was sent, and its OK button opens a dialog that compares the code the vet types with the
 * one returned in the response. A match opens AddPetOwnerActivity for a result, and a RESULT_OK
 * reply to that request finishes this screen. petOwnerSearchWebServiceCall serves both the first
 * search and the resend from the dialog, and reports back through PetOwnerSearchCallback.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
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

public class SearchPetOwnerActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = SearchPetOwnerActivity.class.getSimpleName();

    private Context mContext;
    private EditText editPetOwner;
    private Button btnSearch;
    private RelativeLayout rlSearchPetOwnerBack;

    private Vet mLoggedVet;

    private ProgressDialog mProgressDialog;

    //Constant given for onActivityResult
    private final int ASSOCIATE_PET_OWNER = 1;

    /**
     * Both fields are set when the verify dialog opens and replaced by each successful resend; the
     * verify button always checks against the current values.
     */
    private PetOwner searchedPetOwner; // variable to pet owner who is searched by user.
    private String requestedOTP; // Variable to store send OTP via server

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pet_owner);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.mContext = this;
        // The stored logged user is cast to Vet; its userId is sent as vet_id with every search.
        this.mLoggedVet = (Vet) AppPrefManager.getInstance(this.mContext).getLoggedUserInstance();

        getViewReferences();
        setListenerOnViews();
    }

    @Override
    public void getViewReferences() {
        this.editPetOwner = (EditText) findViewById(R.id.editPetOwener);
        this.btnSearch = (Button) findViewById(R.id.btnSearchPetOwner);
        this.rlSearchPetOwnerBack = (RelativeLayout) findViewById(R.id.rlSearchPetOwnerBack);
    }

    @Override
    public void setListenerOnViews() {
        this.rlSearchPetOwnerBack.setOnClickListener(this);
        this.btnSearch.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSearchPetOwnerBack:
                onBackPressed();
                break;

            case R.id.btnSearchPetOwner:
                // Input is trimmed first, so whitespace-only text counts as empty and shows the
                // required-field alert with an empty title.
                if (!editPetOwner.getText().toString().trim().isEmpty()) {
                    searchPetOwner();
                } else {
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.email_or_mobile_required), "", 0);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Losing window focus, such as when an alert or the verify dialog opens on top, hides
            // the keyboard.
            hideSoftKeyboard(mContext);
        }
    }


    /**
     * Method to search pet owner on the basis of
     * email or mobile no.
     */
    private void searchPetOwner() {

        // The same trimmed text that passed the empty check is sent; the web-service method shows
        // its own progress and error messages.
        petOwnerSearchWebServiceCall(editPetOwner.getText().toString().trim(), mLoggedVet.userId, new PetOwnerSearchCallback() {
            @Override
            public void onResponse(final PetOwner petOwner, final String otp) {

                // The verify dialog opens only after the vet acknowledges the code-sent alert,
                // which has no title.
                CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                    @Override
                    public void onOkClickListener(int reqCode) {
                        showPopupToVerifyCode(petOwner, otp);
                    }
                }, getString(R.string.otp_sent_msg), null, 0);

            }

            // Nothing more happens on failure, because the web-service method has already told the
            // user.
            @Override
            public void onFailure() {

            }
        });

    }

    /**
     * Builds the code entry dialog, records the owner and code to check, and routes the dismiss,
     * verify and resend taps through one listener.
     */
    private void showPopupToVerifyCode(final PetOwner petOwner, final String otp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_verify_pet_owner, null);
        builder.setView(view);


        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setBounds(5, 5, 5, 5);
        // An alpha of 210 out of 255 makes the white background about 82% opaque.
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);

        dialog.setCanceledOnTouchOutside(false);

        // Resize the dialog so the soft keyboard does not cover it
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog is shown before the views are looked up, but those views come from the
        // inflated layout held in view, so the lookups do not depend on showing it.
        dialog.show();

        // Background of header
        int[] colors = new int[]{
                0xFF1ABDD2,
                0xFF1A9ABA
        };
        // The two colour values form a left-to-right gradient for the header, drawn at an alpha of
        // 200 out of 255.
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        topBar.setAlpha(200);

        //Topbar
        final RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        final RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        final Button btnVerifyCode = (Button) view.findViewById(R.id.btnVerifyCode);
        final EditText editOtp = (EditText) view.findViewById(R.id.editCode);
        final TextView txtResendCode = (TextView) view.findViewById(R.id.txtResendCode);

        rlTopLayout.setBackground(topBar);

        //Assigning values to instance variables
        searchedPetOwner = petOwner;
        // Storing the code in a field instead of only using the parameter lets a resend replace
        // it.
        requestedOTP = otp;

        // Implementing onClick listeners on buttons.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        // Both the dismiss area and its icon close the dialog without any further
                        // action.
                        dialog.dismiss();
                        break;

                    case R.id.btnVerifyCode:
                        // On an empty code, a toast is shown and the dialog stays open.
                        if (editOtp.getText().toString().trim().isEmpty()) {
                            Toast.makeText(mContext, R.string.pls_enter_otp, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (editOtp.getText().toString().trim().equals(requestedOTP)) {
                            dialog.dismiss();
                            Intent intent = new Intent(mContext, AddPetOwnerActivity.class);
                            intent.putExtra("pet_owner", searchedPetOwner);
                            // Request code ASSOCIATE_PET_OWNER (1) ties the result to
                            // onActivityResult, which finishes this screen on success.
                            startActivityForResult(intent, ASSOCIATE_PET_OWNER);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } else {
                            Toast.makeText(mContext, R.string.incorrect_otp, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // Resend repeats the search with whatever the activity's search field holds at
                    // the moment of the tap.
                    case R.id.txtResendCode:
                        // request server to send OTP again.
                        petOwnerSearchWebServiceCall(editPetOwner.getText().toString().trim(), mLoggedVet.userId, new PetOwnerSearchCallback() {
                            @Override
                            public void onResponse(PetOwner petOwner, String otp) {
                                Toast.makeText(mContext, getString(R.string.sent_success), Toast.LENGTH_SHORT).show();

                                // A successful resend replaces both values, so a later verify uses
                                // the new owner and code.
                                searchedPetOwner = petOwner;
                                requestedOTP = otp;
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        break;
                }
            }
        };

        rlDismiss.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        btnVerifyCode.setOnClickListener(listener);
        txtResendCode.setOnClickListener(listener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for the association request closes the search screen; a cancelled
        // association leaves it open for another search.
        if (requestCode == ASSOCIATE_PET_OWNER
                && resultCode == RESULT_OK) {

            AppLogger.debug(TAG, false, "Finish search pet owner activity");
            finish();
        }
    }


    // Callback for the pet owner search webservice call
    private interface PetOwnerSearchCallback {
        /**
         * Receives the owner and the one-time code from a successful response payload.
         */
        void onResponse(PetOwner petOwner, String otp);

        /**
         * Called after a server-reported error, a parse failure, a non-network failure, or OK on
         * the no-internet popup.
         */
        void onFailure();
    }

    /**
     * Used to make a webservice call to search a pet owner on the basis of email or mobile no.
     *
     * @param petOwnerEmailMobile email or mobile no. of the pet owner
     * @param vetId               id of the logged in vet
     * @param callback            receives the search result
     */
    private void petOwnerSearchWebServiceCall(final String petOwnerEmailMobile,
                                              final String vetId,
                                              final PetOwnerSearchCallback callback) {
        // The request map carries the search text under "email_mobile" and the vet's id under
        // "vet_id".
        HashMap<String, String> map = new HashMap<>();
        map.put("email_mobile", petOwnerEmailMobile);
        map.put("vet_id", vetId);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.searchPetOwnerApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // A null body or payload throws here and is handled by the catch block below.
                    if (response.body().success) {

                        PetOwner petOwner = response.body().payload.petOwner;
                        String otp = response.body().payload.petOwnerVerificationOtp;

                        callback.onResponse(petOwner, otp);

                    } else {

                        // The server's error message is shown as a short toast before the caller
                        // is told about the failure.
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();

                        callback.onFailure();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception while reading the response shows the generic server alert and
                    // reports failure.
                    CommonUtils.showAlertMessage(mContext, null,
                            getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // For a cancelled call, no message is shown and neither callback method runs.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException ||
                            t instanceof UnknownHostException) {

                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                // Dismissing the no-internet popup with OK reports failure to the
                                // caller.
                                callback.onFailure();
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry calls this method again with the same input, vet id and
                                // callback, so the original caller still receives the eventual
                                // result; each retry opens a new progress dialog.
                                petOwnerSearchWebServiceCall(petOwnerEmailMobile, vetId, callback);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null,
                                getString(R.string.server_unreachable), getString(R.string.oops), 0);
                        callback.onFailure();
                    }
                }
            }
        });


        // The dialog is created after enqueue; Retrofit delivers its callbacks on the main thread,
        // so mProgressDialog refers to this dialog when they dismiss it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait),
                true, call);
        mProgressDialog.show();
    }


}
