/*
 * Android screen where the logged-in vet adds a new subordinate vet or edits an existing one,
 * choosing between the two by whether the launching Intent carried a VetSubordinate. In edit mode
 * the name, education and qualification tokens are filled in from that record. Saving validates
 * the fields, sends them as a form map through a Retrofit call, and shows a progress dialog while
 * the call runs. On success the server's updated subordinate list goes back to the caller as the
 * activity result and the screen closes. Failures show an alert, and network errors offer a retry
 * that reruns the same request.
 */
package com.tellanor.droid.controller.vet.clinicvet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tokenautocomplete.TokenCompleteTextView;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.adapter.QualificationAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetSubordinate;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.view.QualAutocompleteTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own view binder, click listener for the back area and save button, and token
 * listener for the qualification field.
 */
public class AddClinicVetActivity extends BaseActivity implements ViewBinder,View.OnClickListener,TokenCompleteTextView.TokenListener<Qualification>{
    private final String TAG = AddClinicVetActivity.class.getSimpleName();
    private Context mContext;
    /**
     * The logged-in user is cast to Vet, and its userId becomes the vet_id field of both the add
     * and the edit request.
     */
    private Vet mVet;
    private RelativeLayout rlBack;
    private EditText editVetName;
    private QualAutocompleteTextView editQualification;
    private EditText editEducation;
    private Button btnSaveVet;
    /**
     * Suggestions for the qualification field, taken from the launching Intent; it stays null if
     * the Intent is null.
     */
    private ArrayList<Qualification> mQualificationList;
    private QualificationAdapter mQualificationAdapter;
    /**
     * Non-null means edit mode: it pre-fills the form, routes save to editSubVet, and supplies the
     * vet_subordinate_id.
     */
    private VetSubordinate mVetSubOrdinate;

    /**
     * Shared by both requests: each request replaces it, and its callbacks dismiss whichever
     * dialog is current.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sub_vet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        mVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        Intent intent = getIntent();
        if(intent !=null){
            // If either extra is missing, getSerializableExtra returns null, so a missing
            // subordinate leaves the screen in add mode.
            mVetSubOrdinate = (VetSubordinate) intent.getSerializableExtra("vet_subordinate");
            mQualificationList = (ArrayList<Qualification>) intent.getSerializableExtra("qualification_list");
        }

        getViewReferences();
        setListenerOnViews();

        // This must follow getViewReferences, because editQualification is still null before that
        // call.
        mQualificationAdapter = new QualificationAdapter(mContext, mQualificationList);
        editQualification.setAdapter(mQualificationAdapter);
        editQualification.setTokenListener(this);
        // Tapping a token deletes it, and duplicate tokens are switched off, so the chosen
        // qualifications are managed only through the token field.
        editQualification.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        editQualification.allowDuplicates(false);
        editQualification.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
        if(mVetSubOrdinate!=null){
            editEducation.setText(mVetSubOrdinate.education);
            editVetName.setText(mVetSubOrdinate.name);
            editVetName.setSelection(mVetSubOrdinate.name.length());
            try {
                // Names and ids are stored as parallel comma-separated strings paired by index, so
                // "BVSc,MVSc" with "3,7" yields the tokens (3, BVSc) and (7, MVSc). If there are
                // fewer ids than names, the index exception is caught and the tokens added so far
                // stay. A null string is also caught, and then no tokens are added.
                String[] qualName = mVetSubOrdinate.qualification.split(",");
                String[] qualId = mVetSubOrdinate.qualificationId.split(",");
                for (int i = 0; i < qualName.length; i++) {
                    editQualification.addObject(new Qualification(qualId[i], qualName[i]));
                }
            }catch (Exception ex){ex.printStackTrace();}
        }

    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlPrescriptionBack);
        editVetName = (EditText)findViewById(R.id.editVetName);
        editEducation = (EditText) findViewById(R.id.editEducation);
        editQualification = (QualAutocompleteTextView) findViewById(R.id.editDoctorQualification);
        btnSaveVet = (Button) findViewById(R.id.btnSubmitVet);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnSaveVet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back area and the save button have this listener; any other id falls through to
        // default.
        switch (v.getId()){
            case R.id.rlPrescriptionBack:
                onBackPressed();
                break;
            case R.id.btnSubmitVet:
                if(validateInputFields()){
                    // Both requests run only after validation passes; the pre-filled subordinate
                    // decides between the update and the create endpoint.
                    if(mVetSubOrdinate!=null) {
                        editSubVet();
                    }else{
                        addSubVet();
                    }

                }

                break;

            default:
                break;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus hides the soft keyboard, so it does not stay open over whatever took
        // the focus.
        if(!hasFocus){
            hideSoftKeyboard(mContext);
        }
    }
    // override back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after the activity has finished and sets the slide-out animation, the same
        // transition used after a successful save.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * Checks name, then qualification tokens, then education, and stops at the first empty one, so
     * the user sees at most one alert. counter is therefore 0 or 1, and only 0 makes the form
     * valid.
     */
    private boolean  validateInputFields(){
        boolean isValid = false;
        int counter = 0;
        if(editVetName.getText().toString().trim().length()==0){
            CommonUtils.showAlertMessage(mContext,null,getString(R.string.pls_write_vet_name),"",0);
            counter++;
        }else if(editQualification.getObjects().size()==0){
            CommonUtils.showAlertMessage(mContext,null,getString(R.string.add_qualification_msg),"",0);
            counter++;
        }else if(editEducation.getText().toString().trim().length()==0){
            CommonUtils.showAlertMessage(mContext,null,getString(R.string.add_education_alert),"",0);
            counter++;
        }
        if(counter==0) {
            isValid = true;
        }

        return isValid;
    }

    // token implemented methods
    @Override
    public void onTokenAdded(Qualification token) {

    }

    @Override
    public void onTokenRemoved(Qualification token) {

    }

    // builds a JSON array of {"qualification_id":"..."} objects
    private String getQualificationJson(List<Qualification> qualificationList) {

        // Builds the JSON text by hand, putting each id verbatim between quotes: ids "3" and "7"
        // give [{"qualification_id":"3"},{"qualification_id":"7"}], and an empty list gives "[]".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        for (int i = 0; i < qualificationList.size(); i++) {

            stringBuilder.append("{");

            stringBuilder.append("\"");
            stringBuilder.append("qualification_id");
            stringBuilder.append("\"");
            stringBuilder.append(":");

            stringBuilder.append("\"" + qualificationList.get(i).id + "\"");

            stringBuilder.append("}");

            // The comma goes only between elements, never after the last one.
            if (i != (qualificationList.size() - 1)) {

                stringBuilder.append(",");
            }
        }

        stringBuilder.append("]");

        return stringBuilder.toString();

    }
    // add sub-vet on the server
    private void addSubVet(){
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("vet_id", mVet.userId);
        paramsMap.put("name", editVetName.getText().toString().trim());
        paramsMap.put("education", editEducation.getText().toString().trim());
        // The qualifications travel as JSON text inside a single string field, not as separate
        // form fields.
        paramsMap.put("qualification", getQualificationJson(editQualification.getObjects()));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        Call<HttpResponse> call = apiService.addVetSubordinateApiCall(paramsMap);

        // Retrofit's enqueue runs the call in the background and, on Android, delivers both
        // callbacks on the main thread, so they can touch the UI.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // The dialog is assigned only after enqueue returns; the null check covers a
                // callback that finds no dialog.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try {
                    // Retrofit gives a null body for a non-2xx response, so the dereference throws
                    // here and the catch shows the server-unreachable alert.
                    if (response.body().success) {

                        Payload payload = response.body().payload;
                        ArrayList<VetSubordinate> vetSubordinates = payload.vetSubordinates;
                        // send subordinates back to the caller
                        Intent intent = new Intent();
                        // The caller reads the refreshed list under the key "sub_ordinates"; the
                        // ArrayList is passed as a Serializable extra.
                        intent.putExtra("sub_ordinates",vetSubordinates);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    } else {
                        // The server's own error title and message are shown, and the OK handler
                        // does nothing, so the form stays open for correction.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle,0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,null,getString(R.string.server_unreachable),getString(R.string.oops),0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // A cancelled call shows nothing. Only connection, timeout, socket and
                // unknown-host failures offer a retry; any other failure shows the
                // server-unreachable alert.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry calls addSubVet afresh: it rebuilds the fields from the
                                // current input, skips validation, and creates a new call and a
                                // new progress dialog.
                                addSubVet();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext,null,getString(R.string.server_unreachable),getString(R.string.oops),0);
                    }
                }
            }
        });
        // Created after enqueue so the dialog can be handed the live call; the last argument
        // passes that call to getProgressDialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();


    }

    // update an existing sub-vet on the server
    private void editSubVet() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("vet_id", mVet.userId);
        paramsMap.put("name", editVetName.getText().toString().trim());
        paramsMap.put("education", editEducation.getText().toString().trim());
        paramsMap.put("qualification", getQualificationJson(editQualification.getObjects()));
        // This field is the only one not sent by addSubVet; it tells the edit endpoint which
        // subordinate to update.
        paramsMap.put("vet_subordinate_id", mVetSubOrdinate.id);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        // Same form map as in addSubVet, but sent to the edit endpoint.
        Call<HttpResponse> call = apiService.editVetSubordinateApiCall(paramsMap);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try {
                    // Success handling matches addSubVet: the refreshed subordinate list goes back
                    // under "sub_ordinates" and the screen closes.
                    if (response.body().success) {

                        Payload payload = response.body().payload;
                        ArrayList<VetSubordinate> vetSubordinates = payload.vetSubordinates;
                        // send subordinates back to the caller
                        Intent intent = new Intent();
                        intent.putExtra("sub_ordinates",vetSubordinates);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle,0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,null,getString(R.string.server_unreachable),getString(R.string.oops),0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // Failures are sorted as in addSubVet: a cancelled call shows nothing, network
                // exceptions offer a retry, and anything else shows the server-unreachable alert.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry reruns the edit with the current field values and the same
                                // mVetSubOrdinate id, without validating again.
                                editSubVet();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext,null,getString(R.string.server_unreachable),getString(R.string.oops),0);
                    }
                }
            }
        });
        // As in addSubVet, the dialog gets the enqueued call and replaces any earlier dialog held
        // in mProgressDialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
