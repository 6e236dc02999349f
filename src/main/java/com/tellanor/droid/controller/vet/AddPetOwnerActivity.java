/*
 * Lets a logged-in vet create a new pet owner or link an existing one received as the "pet_owner"
 * extra, and lets a logged-in pet owner edit their own name and phone number. onCreate reads the
 * logged user type from AppPrefManager. That type, together with whether an owner was passed in,
 * decides which fields are editable and which of three server requests the Save button sends. Each
 * request is an asynchronous Retrofit call that shares the single mProgressDialog field, which
 * each callback dismisses. After a vet's create or link succeeds, the user moves on to the pet
 * list, the subscription plans or the add-pet screen, depending on the owner's subscription and
 * the popup choice.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.subscription.SubscriptionPlanListActivity;
import com.tellanor.droid.controller.validation.InputValidator;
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
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One screen serves both user types. It implements ViewBinder so that onCreate can look up the
 * views and attach listeners in two separate steps, and it handles its own clicks for the back
 * area and the Save button.
 */
public class AddPetOwnerActivity extends BaseActivity implements ViewBinder,
        View.OnClickListener {

    private final String TAG = AddPetOwnerActivity.class.getSimpleName();
    private Context mContext;
    private RelativeLayout rlBack;
    private Button btnSave;
    private EditText editPetOwnerName;
    private EditText editOwnerEmail;
    private EditText editOwnerPhoneNo;
    private AutoResizeTextView txtAddPetOwnerTitle;
    /**
     * Null when the activity starts without a "pet_owner" extra, which a vet uses to create a new
     * owner. When it is set, the fields are prefilled, and Save either links this owner (for a
     * vet) or updates it (for a pet owner).
     */
    private PetOwner mPetOwner;
    private UserType mLoggedUserType;
    /**
     * Set only when the logged user type is vet, and null otherwise. addPetOwner and
     * associatePetOwner read its userId, and only the vet branch of onClick reaches them.
     */
    private Vet mLoggedVet;
    /**
     * Shared by all three requests and replaced each time one starts. Callbacks null-check it
     * before dismissing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet_owner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept as a field so the anonymous Retrofit callbacks and dialog listeners can build
        // intents and alerts against this activity.
        mContext = this;
        AppPrefManager prefManager = AppPrefManager.getInstance(mContext);
        mLoggedUserType = prefManager.getLoggedUserType();
        if (mLoggedUserType == UserType.vet) {
            // The cast relies on the stored logged-user instance being a Vet whenever the stored
            // type is vet.
            mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        }
        Intent intent = getIntent();
        if (intent != null) {
            // getSerializableExtra returns null when the extra is absent, which leaves the screen
            // in create mode.
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
        }
        getViewReferences();
        setListenerOnViews();
        if (mPetOwner != null) {
            editPetOwnerName.setText(mPetOwner.name);
            // Moves the cursor to the end of the prefilled name. For "Ann", the length is 3, so
            // the cursor sits after the final "n". This needs a non-null name.
            editPetOwnerName.setSelection(mPetOwner.name.length());
            editOwnerEmail.setText(mPetOwner.email);
            editOwnerPhoneNo.setText(mPetOwner.phoneNumber);
            // A vet looking at an existing owner can only confirm. All three fields are locked,
            // and Save links the owner without validating or reading the fields.
            if (mLoggedUserType == UserType.vet) {
                editPetOwnerName.setEnabled(false);
                editOwnerEmail.setEnabled(false);
                editOwnerPhoneNo.setEnabled(false);
                txtAddPetOwnerTitle.setText(getString(R.string.add_pet_owner));
            } else if (mLoggedUserType == UserType.petOwner) {
                editPetOwnerName.setEnabled(true);
                editOwnerEmail.setEnabled(false);
                editOwnerPhoneNo.setEnabled(true);
                txtAddPetOwnerTitle.setText(getString(R.string.edit_profile));
            }
        }
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlAddPetOwnerBack);
        btnSave = (Button) findViewById(R.id.btnPetOwnerSave);
        editPetOwnerName = (EditText) findViewById(R.id.editPetOwnerName);
        editOwnerEmail = (EditText) findViewById(R.id.editOwnerEmail);
        editOwnerPhoneNo = (EditText) findViewById(R.id.editOwnerPhone);
        txtAddPetOwnerTitle = (AutoResizeTextView) findViewById(R.id.txtAddPetOwnerTitle);
    }

    @Override
    public void setListenerOnViews() {
        btnSave.setOnClickListener(this);
        rlBack.setOnClickListener(this);
    }

    /**
     * Hides the soft keyboard when the window loses focus, but only while a pet owner is editing
     * an existing profile.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            if (mPetOwner != null) {
                if (mLoggedUserType == UserType.petOwner)
                    hideSoftKeyboard(mContext);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAddPetOwnerBack:
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                hideSoftKeyboard(mContext);
                onBackPressed();
                break;
            case R.id.btnPetOwnerSave:
                // Both the vet create path and the pet-owner branch run validateInputFields before
                // sending the form values.
                if (mLoggedUserType == UserType.vet) {
                    // Here the fields are read-only and prefilled from mPetOwner, so the owner
                    // object itself is sent without validation.
                    if (mPetOwner != null) {
                        associatePetOwner(mPetOwner);
                    } else {
                        if (validateInputFields()) {
                            hideSoftKeyboard(mContext);
                            addPetOwner();
                        }
                    }
                } else if (mLoggedUserType == UserType.petOwner) {
                    if (validateInputFields()) {
                        updatePetOwnerProfile();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every exit through back plays the slide-left/right pair, which reverses the forward
     * transition used when screens are opened from here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Checks run in a fixed order (name, empty email, email format, phone length) and stop at the
     * first failure. So only one alert appears, and counter is only ever 0 or 1. Returns true only
     * when every check passes. The values are trimmed, just as the request methods trim them
     * before sending.
     */
    private boolean validateInputFields() {

        boolean result = false;
        int counter = 0;
        if (editPetOwnerName.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext,
                    null,
                    getString(R.string.please_enter_pet_owner_name),
                    "",
                    0);
        } else if (editOwnerEmail.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_email_address), "", 0);
            counter++;
        } else if (editOwnerEmail != null && !InputValidator.isValidEmail(editOwnerEmail.getText().toString().trim())) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.invalid_email_msg), "", 0);
            counter++;
        } else if (editOwnerPhoneNo.getText().toString().trim().length() < 10) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_phone_no_msg), "", 0);
            counter++;
        }

        if (counter == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Shown after an owner is created or linked without a subscription. The dialog cannot be
     * dismissed by back or by an outside touch, so the user must choose one of its three buttons.
     * The white background at alpha 150 of 255 makes it semi-transparent.
     */
    private void showActionPopup(final PetOwner petOwner) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_pet_owner_subscription_alert,
                null);
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setAlpha(150);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button btnTakeSubscription = (Button) view.findViewById(R.id.btnTakeSubscription);
        Button btnSkip = (Button) view.findViewById(R.id.btnSkip);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // One listener serves all three buttons and tells them apart by view identity. It
        // dismisses the dialog first so that the dialog does not outlive the activity that
        // finish() or onBackPressed() closes.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The subscription choice forwards the owner to the plan list and finishes this
                // screen, so back does not return to the form.
                if (v == btnTakeSubscription) {
                    Intent subsIntent = new Intent(mContext, SubscriptionPlanListActivity.class);
                    subsIntent.putExtra("pet_owner", petOwner);
                    startActivity(subsIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                } else if (v == btnSkip) {
                    Intent intent = new Intent(mContext, AddPetActivity.class);
                    intent.putExtra("pet_owner", petOwner);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                } else if (v == btnCancel) {
                    onBackPressed();
                }
            }
        };
        btnTakeSubscription.setOnClickListener(listener);
        btnSkip.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
    }

    /**
     * Sends only the two ids to link an existing owner to the logged vet. petOwner is captured so
     * that a retry re-sends the same owner.
     */
    private void associatePetOwner(final PetOwner petOwner) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", petOwner.id);
        map.put("vet_id", mLoggedVet.userId);
        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.associatePetOwnerApiCall(map);
        // enqueue returns at once. On Android, Retrofit delivers callbacks on the main thread, so
        // they run only after this method has finished creating and showing the progress dialog
        // below.
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A null body, for example from a non-success HTTP status, throws inside the
                    // try. The catch then shows the server-unreachable alert instead of crashing.
                    if (response.body().success) {

                        Intent preIntent = new Intent();
                        // RESULT_OK is set before either branch, so the calling screen is told the
                        // link succeeded even when the user later cancels the popup.
                        setResult(RESULT_OK, preIntent);
                        // An owner who already has a subscription skips the popup and goes
                        // directly to their pet list, flagged as an associated owner.
                        if (petOwner.subscription != null) {
                            Intent intent = new Intent(mContext, PetListActivity.class);
                            intent.putExtra("pet_owner", mPetOwner);
                            intent.putExtra("is_associated_pet_owner", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();
                        } else {
                            showActionPopup(petOwner);
                        }
                    } else {
                        // On a server-side failure, the server's own error message and title are
                        // shown and the user stays on this screen.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call stays silent. Only connection, timeout, socket and unknown-host
                // errors get the retry popup. Any other throwable just dismisses the progress
                // dialog without a message.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry re-runs the whole method, which builds a new call
                                        // and a new progress dialog.
                                        associatePetOwner(petOwner);
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });
        // The call is handed to the progress dialog helper along with the message. The true flag
        // and the call are passed as the helper's last two arguments.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }

    /**
     * Creates a new owner under the logged vet from the trimmed form values. It is called only
     * after validateInputFields has passed.
     */
    private void addPetOwner() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mLoggedVet.userId);
        map.put("name", editPetOwnerName.getText().toString().trim());
        map.put("mobile", editOwnerPhoneNo.getText().toString().trim());
        map.put("email", editOwnerEmail.getText().toString().trim());
        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addPetOwnerApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (response.body().success) {
                        // The created owner comes back in the payload, carrying the data the popup
                        // forwards to the subscription or add-pet screen.
                        PetOwner petOwner = response.body().payload.petOwner;
                        if (petOwner != null) {
                            showActionPopup(petOwner);
                        } else {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                        @Override
                                        public void onOkClickListener(int reqCode) {
                                        }
                                    },
                                    getString(R.string.something_went_wrong),
                                    getString(R.string.oops),
                                    0);
                        }
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry reads the form fields again, so any edits made
                                        // while the network popup was open are sent.
                                        addPetOwner();
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }

    /**
     * Sends the "basic" action type with the name and mobile number, keyed by the owner's id. The
     * email is never sent, which is why its field stays disabled for a pet owner.
     */
    private void updatePetOwnerProfile() {

        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mPetOwner.id);
        map.put("action_type", "basic");
        map.put("name", editPetOwnerName.getText().toString().trim());
        map.put("mobile", editOwnerPhoneNo.getText().toString().trim());
        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.updatePetOwnerProfileApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (response.body().success) {
                        // On success, the server's message is shown as a toast instead of a
                        // dialog, because the screen closes right after.
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        // The name and mobile are copied into the stored logged-user instance
                        // before returning.
                        mPetOwner.name = editPetOwnerName.getText().toString().trim();
                        mPetOwner.phoneNumber = editOwnerPhoneNo.getText().toString().trim();
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mPetOwner);
                        // Returns to the previous screen without setResult, so no result code is
                        // reported for a profile edit.
                        onBackPressed();
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry re-reads the name and phone fields, so the latest
                                        // edits are sent.
                                        updatePetOwnerProfile();
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });
        // As in the other two requests, the dialog is created after enqueue and overwrites the
        // shared field that the callbacks dismiss.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }
}
