/*
 * First page of the vet sign-up flow inside SignUpActivity, collecting clinic name, clinic
 * address, doctor name, email and phone. The clinic field autocompletes from place predictions,
 * and choosing one fetches that place's details to fill the address. Email and phone carry a view
 * tag where "0" means not yet accepted by the server and "1" means accepted: editing resets it,
 * leaving a field runs a silent server check, and Next runs a check with a dialog that presses
 * Next again on success. When the host already has a logged vet, the fields are prefilled and both
 * tags start at "1", so no server check runs. A fully valid page copies the trimmed values into
 * the host and moves the pager to page 1.
 */
package com.tellanor.droid.controller.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.locationmanager.PlaceAutocompleteAdapter;
import com.tellanor.droid.controller.validation.InputValidator;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.view.NextImeOptionEditText;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StepOneFragment extends Fragment implements ViewBinder, View.OnClickListener {

    private final String TAG = StepOneFragment.class.getSimpleName();

    private EditText editDoctorName, editPhoneNo, editEmail;
    private NextImeOptionEditText editAddress;
    private AutoCompleteTextView editClinicName;
    private Button btnNext;
    private ProgressBar addressLoader;
    private View mInflatedView;
    private SignUpActivity mHostActivity;

    private Context mContext;

    private ProgressDialog mProgressDialog;
    private PlaceAutocompleteAdapter mPlaceSuggestionAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The host must be a SignUpActivity; its location manager, logged vet and setters are used
        // throughout.
        mHostActivity = (SignUpActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");

        // getViewReferences and setListenerOnViews depend on this inflated view, so they run only
        // after it is assigned.
        mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.layout_signup_step_1, container, false);

        getViewReferences();
        setListenerOnViews();

        // Tints the address spinner white.
        addressLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        LatLngBounds.Builder mPlaceSuggestionBounds = new LatLngBounds.Builder();
        // Until setPlaceSuggestionBounds supplies a real location, suggestions are biased to a
        // zero-size box at latitude 0, longitude 0.
        mPlaceSuggestionBounds.include(new LatLng(0, 0));

        mPlaceSuggestionAdapter = new PlaceAutocompleteAdapter(mContext,
                mHostActivity.mAppLocationManager.getGoogleApiClient(), mPlaceSuggestionBounds.build(), null);

        editClinicName.setAdapter(mPlaceSuggestionAdapter);
        editClinicName.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));

        Vet vet = mHostActivity.mLoggedVet;
        if (vet != null) {
            // The text watchers are attached before this prefill, and since mLoggedVet is non-null
            // here they leave the tags alone; the tags are then set to "1" below.
            editClinicName.setText(vet.clinicName);
            editDoctorName.setText(vet.name);
            editEmail.setText(vet.email);
            editPhoneNo.setText(vet.mobileNo);
            // Requires the logged vet to have a userAddress, otherwise this line throws.
            editAddress.setText(vet.userAddress.address);

            // A logged vet's email is shown but cannot be focused, tapped or long-pressed, so it
            // cannot be changed.
            editEmail.setFocusable(false);
            editEmail.setFocusableInTouchMode(false);
            editEmail.setClickable(false);
            editEmail.setLongClickable(false);

            // Marks both values as already accepted so validateInputFields skips the server checks
            // for a logged vet.
            editEmail.setTag("1");
            editPhoneNo.setTag("1");
        }

        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle steps from here on only log and pass through to the superclass.
        AppLogger.error(TAG, false, "Inside onStart() method.");


    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.error(TAG, false, "Inside onResume() method.");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.error(TAG, false, "Inside onPause() method.");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.error(TAG, false, "Inside onStop() method.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    @Override
    public void getViewReferences() {
        editClinicName = (AutoCompleteTextView) mInflatedView.findViewById(R.id.editClinicName);
        editDoctorName = (EditText) mInflatedView.findViewById(R.id.editDoctorName);
        editEmail = (EditText) mInflatedView.findViewById(R.id.editDoctorEmail);
        editAddress = (NextImeOptionEditText) mInflatedView.findViewById(R.id.editDoctorAddress);
        editPhoneNo = (EditText) mInflatedView.findViewById(R.id.editDoctorPhone);
        btnNext = (Button) mInflatedView.findViewById(R.id.btnNext);
        addressLoader = (ProgressBar) mInflatedView.findViewById(R.id.addressLoader);

    }

    @Override
    public void setListenerOnViews() {
        btnNext.setOnClickListener(this);
        editClinicName.setOnItemClickListener(mAutocompleteClickListener);

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Checks run only when a new vet leaves a non-empty email or phone field. They
                    // pass showProgressDialog false, so no dialog or retry popup appears and
                    // success does not press Next; they only flip the tag to "1".
                    if (v == editEmail && editEmail.getText().toString().trim().length() != 0
                            && mHostActivity.mLoggedVet == null) {
                        validateEmailPhoneNumberFromServer(editEmail.getText().toString().trim(), "email", false, getString(R.string.validating_email));
                    } else if (v == editPhoneNo && editPhoneNo.getText().toString().trim().length() != 0
                            && mHostActivity.mLoggedVet == null) {
                        validateEmailPhoneNumberFromServer(editPhoneNo.getText().toString().trim(), "mobile", false, getString(R.string.validating_phone_no));
                    }
                }
            }
        };

        editEmail.setOnFocusChangeListener(onFocusChangeListener);
        editPhoneNo.setOnFocusChangeListener(onFocusChangeListener);

        // Each text change resets that field's tag so an edited value must be rechecked by the
        // server.
        setTextWatcher(editPhoneNo);
        setTextWatcher(editEmail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Only runs once every local check passes and both tags are "1"; otherwise
                // validateInputFields has shown an alert or started a server check.
                if (validateInputFields()) {
                    mHostActivity.hideSoftKeyboard(mContext);
                    mHostActivity.setClinicName(editClinicName.getText().toString().trim());
                    mHostActivity.setClinicAddress(editAddress.getText().toString().trim());
                    mHostActivity.setDoctorName(editDoctorName.getText().toString().trim());
                    mHostActivity.setEmail(editEmail.getText().toString().trim());
                    mHostActivity.setPhoneNumber(editPhoneNo.getText().toString().trim());
                    // Moves to the second page with animation and also calls the host's
                    // onPageSelected(1) directly.
                    mHostActivity.getSignUpPager().setCurrentItem(1, true);
                    mHostActivity.onPageSelected(1);

                }
                break;
        }
    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter position maps to a place prediction; its place id is what the details
            // lookup needs.
            final AutocompletePrediction item = mPlaceSuggestionAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);

            // The spinner stays visible until mUpdatePlaceDetailsCallback hides it on either
            // success or failure.
            addressLoader.setVisibility(View.VISIBLE);

            AppLogger.info(TAG, false, "Autocomplete item selected: " + primaryText);

            // The details lookup is asynchronous and runs through the host's Google API client;
            // the result arrives in mUpdatePlaceDetailsCallback.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mHostActivity.mAppLocationManager.getGoogleApiClient(), placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            AppLogger.info(TAG, false, "Called getPlaceById to get Place details for " + placeId);
        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On failure the address field is left unchanged. The buffer is released on both
            // paths, as Play services data buffers must be.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                AppLogger.error(TAG, false, "Place query did not complete. Error: " + places.getStatus().toString());
                addressLoader.setVisibility(View.INVISIBLE);
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            // Overwrites any address typed before, using the selected place's formatted address.
            editAddress.setText(place.getAddress());

            addressLoader.setVisibility(View.INVISIBLE);
            AppLogger.error(TAG, false, "Place name => " + place.getName() + " Place address => " + place.getAddress());

            AppLogger.info(TAG, false, "Place details received: " + place.getName());

            places.release();
        }
    };

    private void setTextWatcher(final EditText mEditText) {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only new sign-ups are reset to "0"; for a logged vet the tags stay "1" even if
                // the phone is edited.
                if (mHostActivity.mLoggedVet == null)
                    mEditText.setTag("0");
            }
        });
    }

    /**
     * Must be called after onCreateView, since it replaces the bounds on the adapter created
     * there. The bounds cover just the given point, for example the device's current location.
     */
    public void setPlaceSuggestionBounds(Location mLocation){
        LatLngBounds.Builder mPlaceSuggestionBounds = new LatLngBounds.Builder();
        mPlaceSuggestionBounds.include(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        mPlaceSuggestionAdapter.setBounds(mPlaceSuggestionBounds.build());
    }

    /**
     * this method is used to validate all inputs.
     *
     * @return true/false if all entries are valid or not.
     */
    private boolean validateInputFields() {
        boolean flag = false;
        int counter = 0;

        // Tags are read before the checks; the tag tests below run only when every text field has
        // already passed.
        String emailTag = (String) editEmail.getTag();
        String phoneTag = (String) editPhoneNo.getTag();

        // Checks stop at the first failure in field order, so one alert or one server check at
        // most. Phone only needs at least 10 characters after trimming: "12345" fails, while
        // "98765 43210" (11 characters with the space) passes.
        if (editClinicName.getText().toString().trim().length() == 0) {
            counter += 1;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_clinic_name), "", 0);
        } else if (editAddress.getText().toString().trim().length() == 0) {
            counter += 1;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_enter_your_address), "", 0);
        } else if (editDoctorName.getText().toString().trim().length() == 0) {
            counter += 1;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_enter_doctor_name), "", 0);
        } else if (editEmail.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_email_address), "", 0);
            counter += 1;
        } else if (editEmail != null && !InputValidator.isValidEmail(editEmail.getText().toString().trim())) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.invalid_email_msg), "", 0);
            counter += 1;
        } else if (editPhoneNo.getText().toString().trim().length() < 10) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_phone_no_msg), "", 0);
            counter += 1;
        } else if (emailTag.equals("0")) {
            counter += 1;
            validateEmailPhoneNumberFromServer(editEmail.getText().toString().trim(), "email", true, getString(R.string.validating_email));
        } else if (phoneTag.equals("0")) {
            counter += 1;
            validateEmailPhoneNumberFromServer(editPhoneNo.getText().toString().trim(), "mobile", true, getString(R.string.validating_phone_no));

        }

        if (counter == 0) {
            flag = true;
        }

        return flag;
    }

    /**
     * this method is used to check with the server whether the given email or phone number can be used.
     */
    private void validateEmailPhoneNumberFromServer(final String content, final String emailOrMobile, final boolean showProgressDialog, String message) {
        // user_type is always "vet" here; action_type tells the server whether email_mobile holds
        // an email or a mobile number.
        HashMap<String, String> paramsList = new HashMap<>();
        paramsList.put("user_type", "vet");
        paramsList.put("email_mobile", content);
        paramsList.put("action_type", emailOrMobile);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.validateEmailOrPhoneNoApiCall(paramsList);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // A reply arriving after the fragment is detached is ignored, since getString and
                // the views need an attached fragment.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (response.body().success) {
                        if (emailOrMobile.equalsIgnoreCase("email")) {
                            // The tag becomes "1" only if the field still holds the value that was
                            // checked; if the user changed it meanwhile, it stays "0" and will be
                            // checked again.
                            if (content.equals(editEmail.getText().toString().trim()))
                                editEmail.setTag("1");
                        } else if (emailOrMobile.equalsIgnoreCase("mobile")) {
                            if (content.equals(editPhoneNo.getText().toString().trim()))
                                editPhoneNo.setTag("1");
                        }

                        // Only the Next-triggered check presses Next again, resuming validation
                        // from the first field.
                        if (showProgressDialog) {
                            btnNext.performClick();
                        }
                    } else {
                        // A rejected value shows the server's error as a toast and keeps its tag
                        // at "0", so Next keeps asking the server.
                        Toast.makeText(mHostActivity, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    // Other exceptions, such as a missing body, are only printed; the dialog is
                    // already dismissed and the tag is unchanged.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        // Only Next-triggered checks offer the retry popup; focus-triggered checks
                        // fail without any message.
                        if (showProgressDialog) {
                            CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                }

                                @Override
                                public void onRetryClickListener(int reqCode) {
                                    // Retry repeats the same value, type and dialog setting, so
                                    // the retried check still presses Next when it succeeds.
                                    validateEmailPhoneNumberFromServer(content, emailOrMobile, showProgressDialog, message);
                                }
                            }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                        }
                    }
                }
            }
        });
        // Only Next-triggered checks show a dialog; the call is passed to the helper with it.
        if (showProgressDialog) {
            mProgressDialog = CommonUtils.getProgressDialog(mContext, "", message, true, call);
            mProgressDialog.show();
        }
    }
}
