/*
 * Shows a form for adding or editing one medicine line on a pet's prescription, for either a
 * logged-in vet or a pet owner. onCreate reads the logged user type from preferences and the
 * owner, pet, prescription and medicine from intent extras, then prefills the form when editing.
 * The submit button validates the fields and picks one of four request builders by user type, edit
 * mode and who created the medicine. Each builder posts a string map through Retrofit behind a
 * progress dialog, then either returns a result to the caller or opens PrescriptionDetailActivity.
 * mSearchedMedicine, set by the autocomplete list and cleared by the text watcher, decides whether
 * an existing medicine id or a typed new name is sent.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.adapter.MedicinePredictiveAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Medicine;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.pojo.RxMedicine;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only one screen state exists: add mode or edit mode, chosen once in onCreate from the intent
 * extras and reused by onClick and the response callbacks.
 */
public class WritePrescriptionActivity extends BaseActivity implements ViewBinder, View.OnClickListener
{
    /**
     * Holds this activity so that the anonymous listeners and callbacks can pass it to CommonUtils
     * and Intent constructors.
     */
    private Context mContext;
    private final String TAG=WritePrescriptionActivity.class.getSimpleName();
    /**
     * Read once in onCreate; every later branch treats vet as one case and any other type as the
     * pet owner case.
     */
    private UserType mUserType;
    /**
     * Set only when the logged user is a vet; the vet request builders read userId and
     * vetSubordinates from it, and onClick reaches them only for that user type.
     */
    private Vet mVet;
    /**
     * mLoggedPetOwner is the logged-in user read from preferences, while mPetOwner is the owner
     * whose pet is being treated, passed in the intent; the requests send mPetOwner.id.
     */
    private PetOwner mLoggedPetOwner,mPetOwner;
    private Pet mPet;
    /**
     * True when the caller passed from_medicine_detail; together with a non-null
     * mRxMedicineToBeEdited it switches the screen to edit mode, and on its own it makes a
     * successful add return a result instead of opening the detail screen.
     */
    private boolean isFromMedicineDetail;
    /**
     * The prescription the medicine belongs to; its id is sent by both edit requests and by the
     * pet owner add, and its date by the vet edit.
     */
    private Prescription mPrescription;
    /**
     * The existing medicine line being edited; its id is sent as prescribe_medicine_id and its
     * createdBy picks the endpoint when a vet edits.
     */
    private RxMedicine mRxMedicineToBeEdited;
    /**
     * Reassigned by every request builder after enqueueing its call, and dismissed by that call's
     * callbacks.
     */
    private ProgressDialog mProgressDialog;
    private AutoCompleteTextView editMedicineName;
    private EditText editDose,editDescription,editFrequency, editTimeOfDay;
    private RadioGroup rgDoseType,rgBeforeAfterMeal;
    private MedicinePredictiveAdapter medicinePredictiveAdapter;
    /**
     * The medicine picked from the suggestion list, or null when the name was typed; non-null
     * sends medicine_type exist with its id and an empty name, null sends type new with the typed
     * name.
     */
    private Medicine mSearchedMedicine;
    private Button btnSaveMedicine;
    private RelativeLayout rlBack;
    private AutoResizeTextView txtMedicationTitle;
    /**
     * Handed to the suggestion adapter when it is built in onCreate.
     */
    private ProgressBar pbMedicineLoader;


    /**
     * Order matters: the views must be looked up before listeners are set, and the form is
     * prefilled before the suggestion adapter is created and attached at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_prescription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext=this;
        // The logged user type and instance come from stored preferences, not from the intent, so
        // the same screen serves both a vet and a pet owner.
        AppPrefManager appPrefManager=AppPrefManager.getInstance(mContext);
        mUserType=appPrefManager.getLoggedUserType();

        if (mUserType == UserType.vet)
        {
            mVet = (Vet) appPrefManager.getLoggedUserInstance();
        }
        else if(mUserType == UserType.petOwner)
        {
            mLoggedPetOwner = (PetOwner) appPrefManager.getLoggedUserInstance();
        }

        // Every extra may be missing; a missing boolean becomes false and missing objects stay
        // null, which leaves the screen in add mode.
        Intent intent=getIntent();
        if(intent!=null)
        {
            mPetOwner=(PetOwner)intent.getSerializableExtra("pet_owner");
            mPet=(Pet)intent.getSerializableExtra("pet");
            isFromMedicineDetail=intent.getBooleanExtra("from_medicine_detail",false);
            mPrescription=(Prescription)intent.getSerializableExtra("prescription");
            mRxMedicineToBeEdited=(RxMedicine)intent.getSerializableExtra("medicine");
        }
        // Listeners are attached before the form is prefilled, so the text watcher also fires for
        // the prefilled name and leaves mSearchedMedicine null.
        getViewReferences();
        setListenerOnViews();

        // Edit mode needs both the flag and the medicine; with only the flag the title says add
        // and a submit adds a new line.
        if(isFromMedicineDetail && mRxMedicineToBeEdited!=null)
        {
            txtMedicationTitle.setText(getString(R.string.edit_medication));
            populatePrescriptionField(mRxMedicineToBeEdited);
        }
        else
        {
            txtMedicationTitle.setText(getString(R.string.add_medication));
        }

        // The adapter gets the progress bar so it can show loading while suggestions are fetched.
        medicinePredictiveAdapter=new MedicinePredictiveAdapter(this,pbMedicineLoader);
        editMedicineName.setAdapter(medicinePredictiveAdapter);
        // Shifts the suggestion list down from the name field by the margin_5 dimension.
        editMedicineName.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
    }

    /**
     * Copies an existing medicine line into the form; radio groups fall back to the first button
     * (tablet, before meal) unless the stored value is ml or after, compared ignoring case.
     */
    private void populatePrescriptionField(RxMedicine rxMedicine)
    {
        // With no adapter attached, setting the name programmatically runs no suggestion
        // filtering, so no list pops up over a prefilled form.
        editMedicineName.setAdapter(null);
        editMedicineName.setText(rxMedicine.medicinesName);
        // Puts the cursor after the last character so further typing appends to the name.
        editMedicineName.setSelection(rxMedicine.medicinesName.length());
        // When called from onCreate the adapter field is still null here; onCreate attaches the
        // real adapter right after this method returns.
        editMedicineName.setAdapter(medicinePredictiveAdapter);
        // The stored doseQuantity fills the dose field directly, bypassing nothing: setText runs
        // the dose input filters on the whole value.
        editDose.setText(rxMedicine.doseQuantity);
        editFrequency.setText(rxMedicine.frequency);
        // The field named editTimeOfDay holds the number of days and is sent later as frequency.
        editTimeOfDay.setText(rxMedicine.numberOfDays);
        editDescription.setText(rxMedicine.description);

        //select dose type

        if(rxMedicine.doses.equalsIgnoreCase("ml"))
        {
            ((RadioButton)rgDoseType.getChildAt(1)).setChecked(true);
        }
        else
        {
            ((RadioButton)rgDoseType.getChildAt(0)).setChecked(true);
        }

        //select meal type
        if(rxMedicine.meal.equalsIgnoreCase("after"))
        {
            ((RadioButton)rgBeforeAfterMeal.getChildAt(1)).setChecked(true);
        }
        else
        {
            ((RadioButton)rgBeforeAfterMeal.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * Binds each form view by id; every field used by the other methods is set here and must be
     * called before setListenerOnViews.
     */
    @Override
    public void getViewReferences()
    {
        rlBack=(RelativeLayout)findViewById(R.id.rlPrescriptionBack);
        editMedicineName=(AutoCompleteTextView)findViewById(R.id.editMedicineName);
        editDose=(EditText)findViewById(R.id.editMedicineDose);
        editDescription=(EditText)findViewById(R.id.editDescription);
        rgDoseType=(RadioGroup)findViewById(R.id.rgDoseType);
        rgBeforeAfterMeal=(RadioGroup)findViewById(R.id.rgMealTab);
        editFrequency=(EditText)findViewById(R.id.editFrequency);
        editTimeOfDay=(EditText)findViewById(R.id.editNoOfDays);
        btnSaveMedicine=(Button)findViewById(R.id.btnSubmitMedicine);
        pbMedicineLoader = (ProgressBar) findViewById(R.id.pbMedicineLoader);
        txtMedicationTitle=(AutoResizeTextView)findViewById(R.id.txtMedicationTitle);
    }

    /**
     * Wires clicks, the dose input rules, the search action and the suggestion tracking; assumes
     * getViewReferences has already run.
     */
    @Override
    public void setListenerOnViews()
    {
        rlBack.setOnClickListener(this);
        btnSaveMedicine.setOnClickListener(this);
        // The dose field accepts at most five characters, unsigned digits with one decimal point,
        // and at most one digit after the point.
        editDose.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5),new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE)
        {
            // Only afterDecimal is read by the filter; the length limit comes from the
            // LengthFilter in the same array.
            int beforeDecimal = 3, afterDecimal = 1, totalLength=5;

            @Override
            public CharSequence filter(CharSequence source,int start, int end, Spanned dest, int dstart, int dend)
            {
                // This puts the new input in place of the edited span of the current text. dstart is
                // compared with decimalIndex, so the limit applies only to insertions after the
                // point.
                String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                // Example: current text 12.5 and typing 3 at the end gives temp 12.53 and
                // decimalIndex 2.
                int decimalIndex = temp.indexOf(".");
                // Keeps only the part after the point, so in the example temp becomes 53, length
                // 2; with no point, indexOf gives -1 and the whole string is kept but the check
                // below is skipped.
                temp = temp.substring(decimalIndex + 1);

                // reject input after the decimal point once the allowed decimals are used
                if (decimalIndex != -1 && dstart > decimalIndex && temp.length() > afterDecimal) {
                    // Returning the replaced span keeps the current text unchanged: in the example
                    // dstart and dend are both 4, so an empty string is returned and the 3 is
                    // dropped.
                    return dest.subSequence(dstart, dend);
                }
                // Typing before the point, such as 3 at the start of 12.5, has dstart 0, not past
                // index 3, so only the digit and sign rules apply.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }
        });

        // Hide the keyboard when the search action is pressed on the medicine name field
        editMedicineName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
            {
                // Returning false for other actions lets the system handle them as usual.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    hideSoftKeyboard(mContext);
                    result = true;
                }
                return result;

            }
        });

        // Set up the 'autocomplete text view'
        editMedicineName.setOnItemClickListener(mAutocompleteClickListener);

        // Any edit to the name drops the chosen suggestion, so a name changed after picking is
        // sent as a new medicine rather than under the old id.
        editMedicineName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mSearchedMedicine=null;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Stores the adapter item at the clicked position as the chosen medicine.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            mSearchedMedicine = medicinePredictiveAdapter.getItem(position);
        }
    };

    /**
     * The back area and the submit button are the only views that use this listener.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rlPrescriptionBack:
                onBackPressed();
                break;

            case R.id.btnSubmitMedicine:
                // Nothing is sent unless validation passes; it shows its own alert for the first
                // empty field.
                if(validateInputFields())
                {
                    // A vet editing a line created by a pet owner uses the pet owner edit
                    // endpoint; otherwise a vet edits or adds through the vet endpoints.
                    if(mUserType == UserType.vet)
                    {
                        // createdBy is compared ignoring case with pet_owner; the null check on
                        // the medicine comes first so createdBy is only read in edit mode.
                        if(isFromMedicineDetail && mRxMedicineToBeEdited!=null && mRxMedicineToBeEdited.createdBy.equalsIgnoreCase("pet_owner"))
                        {
                            editMedicineByPetOwner();
                        }
                        else if(isFromMedicineDetail && mRxMedicineToBeEdited!=null)
                        {
                            // Reached for a vet editing a line whose creator is anything other
                            // than pet_owner.
                            editMedicineByVet();
                        }
                        else
                        {
                            // Add mode for a vet, including when from_medicine_detail was set
                            // without a medicine to edit.
                            addMedicineByVet();
                        }
                    }
                    else
                    {
                        // Every user type other than vet takes this pet owner branch.
                        if(isFromMedicineDetail && mRxMedicineToBeEdited!=null)
                        {
                            editMedicineByPetOwner();
                        }
                        else
                        {
                            // Needs the prescription extra, since the add request sends its id.
                            addMedicineByPetOwner();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Hiding softkeyboard if windows loses its focus.
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * The slide animation is applied after super closes the screen, reversing the entry
     * transition.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Checks name, dose, frequency and days in that order and alerts only for the first empty one,
     * after trimming spaces; the description is optional.
     */
    private boolean validateInputFields()
    {
        // At most one branch runs, so counter ends as 0 or 1 and true means all four fields are
        // filled.
        int counter = 0;
        if (editMedicineName.getText().toString().trim().length() == 0)
        {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_enter_medicine_name), "", 0);
        }
        else if (editDose.getText().toString().trim().length() == 0)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_doses), "", 0);
            counter++;

        }
        else if (editFrequency.getText().toString().trim().length() == 0)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_frequency), "", 0);
            counter++;
        }
        else if (editTimeOfDay.getText().toString().trim().length() == 0)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_times_of_day), "", 0);
            counter++;
        }
        return counter==0?true:false;
    }

    /**
     * Builds the vet add request from the form and today's date and sends it asynchronously; the
     * response either returns the new prescription to the caller or opens its detail screen.
     */
    private void addMedicineByVet()
    {
        AppLogger.debug(TAG, false, "Inside addMedicineByVet() method");
        // Formats with the device's default time zone, so the date sent is the local calendar day,
        // such as 2024-03-09 style year-month-day.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String strDate = sdfDate.format(now);

        HashMap<String,String > map=new HashMap<>();
        // Requires mVet, mPetOwner and mPet; onClick only calls this for a vet, and the owner and
        // pet come from the intent.
        map.put("vet_id",mVet.userId);
        map.put("pet_owner_id",mPetOwner.id);
        map.put("pet_id", String.valueOf(mPet.petId));
        map.put("action_type","medicine");

        //if you have searched any medicine from predictive search then send it's exist medicines id
        if(mSearchedMedicine!=null)
        {
            // An existing medicine is sent by id with an empty name so the server does not take
            // the typed text.
            map.put("medicine_type","exist");        //[exist,new]
            map.put("medicine_id",mSearchedMedicine.medicineId);
            map.put("medicine_name","");
        }
        else
        {
            // A typed medicine is sent with an empty id and the trimmed name.
            map.put("medicine_type","new");         //[exist,new]
            map.put("medicine_id","");
            map.put("medicine_name",editMedicineName.getText().toString().trim());
        }
        map.put("dose_quantity",editDose.getText().toString().trim());
        // Finds the checked button's position in the group: position 0 sends tablet and any other
        // position sends ml; with nothing checked the id is -1, the lookup gives null,
        // indexOfChild gives -1 and ml is sent.
        int radioButtonPos=rgDoseType.indexOfChild(findViewById(rgDoseType.getCheckedRadioButtonId()));
        map.put("doses",radioButtonPos==0?"tablet":"ml");
        // The frequency field is sent as per_day_dose while the days field is sent as frequency.
        map.put("per_day_dose",editFrequency.getText().toString().trim());
        map.put("frequency",editTimeOfDay.getText().toString().trim());
        // Same lookup for the meal group: position 0 is before, anything else, including no
        // selection, is after.
        radioButtonPos=rgBeforeAfterMeal.indexOfChild(findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId()));
        map.put("meal",radioButtonPos==0?"before":"after");
        map.put("description", editDescription.getText().toString().trim());
        map.put("prescription_date", strDate);
        // Sends the logged user type's own string rather than a fixed value.
        map.put("created_by", mUserType.getType());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addPrescriptionApiCall(map);

        // The call runs in the background and Retrofit on Android delivers these callbacks on the
        // main thread, after this method has already stored and shown the progress dialog.
        call.enqueue(new Callback<HttpResponse>()
        {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                // A null body, which Retrofit gives for a non-2xx response, or an empty result
                // list throws here and ends in the server unreachable alert below.
                try
                {
                   if (mProgressDialog != null)
                   {
                     mProgressDialog.dismiss();
                   }

                   // The server reports failure through its success flag with a message and title,
                   // shown as an alert whose OK does nothing.
                   if (response.body().success)
                   {
                     Payload payload = response.body().payload;
                     // Only the first prescription of the payload's medical history is used.
                     Prescription prescription = payload.medicalHistory.get(0);
                     // Copies the logged vet's subordinates onto the returned prescription before
                     // it is passed on.
                     prescription.vetSubordinates=mVet.vetSubordinates;
                     // Opened from a medicine detail screen: hand the prescription back as the
                     // result instead of starting a new screen.
                     if(isFromMedicineDetail)
                     {
                       Intent intent = new Intent();
                       intent.putExtra("prescription", prescription);
                       setResult(RESULT_OK, intent);
                       finish();
                       overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                     }
                     else
                     {
                       // Fresh add: open the prescription detail screen with owner, pet and the
                       // new prescription, then close this form so back does not return to it.
                       Intent intent = new Intent(mContext, PrescriptionDetailActivity.class);
                       intent.putExtra("pet_owner", mPetOwner);
                       intent.putExtra("pet", mPet);
                       intent.putExtra("prescription", prescription);
                       startActivity(intent);
                       overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                       finish();
                     }
                   }
                   else
                   {
                     CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                              @Override
                              public void onOkClickListener(int reqCode)
                              {

                              }
                            }, response.body().error.errorMessage, response.body().error.errorTitle , 0);
                  }
                }
                catch (Exception ex)
                {
                  // Any exception in handling the response, including a missing body or payload,
                  // is reported as the server being unreachable.
                  ex.printStackTrace();
                  CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
               // The dialog is dismissed first on every failure, whether or not a message follows.
               if (mProgressDialog != null)
               {
                 mProgressDialog.dismiss();
               }
               t.printStackTrace();
               // A cancelled call shows nothing; other failures that are not connection, timeout,
               // socket or unknown host errors only print the stack trace.
               if (!call.isCanceled()) {
                  if(t instanceof ConnectException
                       || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                        || t instanceof UnknownHostException) {
                      CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                         @Override
                         public void onOkClickListener(int reqCode)
                         {

                         }

                         @Override
                         public void onRetryClickListener(int reqCode)
                         {
                           // Retry rebuilds the request from the form's current contents, so edits
                           // made meanwhile are sent.
                           addMedicineByVet();
                         }
                     }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                  }
               }
            }
        });

        // The call is given to the dialog helper together with the cancelable flag; this runs
        // after enqueue but before any callback can run on the main thread.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
        AppLogger.debug(TAG, false, "Outside addMedicineByVet() method");
    }

    /**
     * Sends the vet edit of an existing medicine line and returns the updated line to the caller;
     * needs mRxMedicineToBeEdited and mPrescription from the intent.
     */
    private void editMedicineByVet()
    {
        AppLogger.debug(TAG, false, "Inside editMedicineByVet() method");

        HashMap<String,String > map=new HashMap<>();
        map.put("vet_id",mVet.userId);
        // Identifies the line being replaced; the other fields overwrite its values.
        map.put("prescribe_medicine_id",mRxMedicineToBeEdited.id);
        map.put("prescription_id",mPrescription.id);

        //if you have searched any medicine from predictive search then send it's exist medicines id
        if(mSearchedMedicine!=null)
        {
            map.put("medicine_type","exist");        //[exist,new]
            map.put("medicine_id",mSearchedMedicine.medicineId);
            map.put("medicine_name","");
        }
        else
        {
            map.put("medicine_type","new");     //[exist,new]
            map.put("medicine_id","");
            map.put("medicine_name",editMedicineName.getText().toString().trim());
        }
        map.put("dose_quantity",editDose.getText().toString().trim());
        int radioButtonPos=rgDoseType.indexOfChild(findViewById(rgDoseType.getCheckedRadioButtonId()));
        map.put("doses",radioButtonPos==0?"tablet":"ml");
        map.put("per_day_dose",editFrequency.getText().toString().trim());
        map.put("frequency", editTimeOfDay.getText().toString().trim());
        radioButtonPos=rgBeforeAfterMeal.indexOfChild(findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId()));
        map.put("meal",radioButtonPos==0?"before":"after");
        map.put("description", editDescription.getText().toString().trim());
        // Keeps the prescription's original date rather than today's date used when adding.
        map.put("prescription_date", mPrescription.prescriptionDate);
        // Always sends vet here, whatever the logged type string is; onClick only calls this for a
        // vet.
        map.put("created_by", "vet");

        ApiEndPoint apiService=RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call=apiService.editPrescriptionApiCall(map);

        call.enqueue(new Callback<HttpResponse>()
        {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                try
                {
                   if (mProgressDialog != null) {
                     mProgressDialog.dismiss();
                   }
                   // Same error handling as the add: a false flag shows the server message, a
                   // missing body falls through to the catch.
                   if (response.body().success)
                   {
                     Payload payload = response.body().payload;
                     // The edit returns the updated medicine line, the first in the payload's
                     // list, not a whole prescription.
                     RxMedicine rxMedicine = payload.rxMedicines.get(0);
                     Intent intent = new Intent();
                     // The caller receives the updated line under the rxMedicine key with
                     // RESULT_OK; this method never opens another screen.
                     intent.putExtra("rxMedicine", rxMedicine);
                     setResult(RESULT_OK, intent);
                     finish();
                     overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                   }
                   else
                   {
                     CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                             @Override
                             public void onOkClickListener(int reqCode)
                             {

                             }
                     }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                  CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable) , getString(R.string.oops), 0);
                }

            }
            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null) {
                   mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // Cancelled calls are silent; only the four network error types offer a retry.
                if (!call.isCanceled()) {
                  if(t instanceof ConnectException
                      || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                         || t instanceof UnknownHostException) {
                          CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                           @Override
                           public void onOkClickListener(int reqCode) {

                           }

                           @Override
                           public void onRetryClickListener(int reqCode) {
                             // Retry reruns the whole edit with the current field values.
                             editMedicineByVet();
                           }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
              }
          }
      });

        // Replaces mProgressDialog with a dialog for this call so the callbacks dismiss the right
        // one.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,"",getString(R.string.please_wait),true,call);
        mProgressDialog.show();

        AppLogger.debug(TAG, false, "Outside editMedicineByVet() method");
    }

    /**
     * Sends a pet owner's new medicine line for an existing prescription; the same response path
     * as the vet add follows, without copying vet subordinates.
     */
    private void addMedicineByPetOwner()
    {
        AppLogger.debug(TAG, false, "Inside addMedicineByPetOwner() method");

        HashMap<String,String> map=new HashMap<>();
        // Sends the owner from the intent, not the logged-in owner, plus the pet and later the
        // prescription id, with no date or creator field.
        map.put("pet_owner_id", mPetOwner.id);
        map.put("pet_id", String.valueOf(mPet.petId));

        //if you have searched any medicine from predictive search then send it's exist medicines id
        if(mSearchedMedicine!=null)
        {
            map.put("medicine_type","exist");        //[exist,new]
            map.put("medicine_id",mSearchedMedicine.medicineId);
            map.put("medicine_name","");
        }
        else
        {
            map.put("medicine_type", "new");     //[exist,new]
            map.put("medicine_id","");
            map.put("medicine_name",editMedicineName.getText().toString().trim());
        }
        map.put("dose_quantity", editDose.getText().toString().trim());
        int radioButtonPos=rgDoseType.indexOfChild(findViewById(rgDoseType.getCheckedRadioButtonId()));
        map.put("doses",radioButtonPos==0?"tablet":"ml");
        map.put("per_day_dose", editFrequency.getText().toString().trim());
        map.put("frequency", editTimeOfDay.getText().toString().trim());
        radioButtonPos=rgBeforeAfterMeal.indexOfChild(findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId()));
        map.put("meal",radioButtonPos==0?"before":"after");
        map.put("description", editDescription.getText().toString().trim());
        // Needs mPrescription from the intent; without it this line throws before the request is
        // sent.
        map.put("prescription_id", mPrescription.id);

        ApiEndPoint apiService=RestClient.getInstance().create(ApiEndPoint.class);
        // Uses the pet owner endpoint, which onClick also chooses for every non-vet user type.
        Call<HttpResponse> call=apiService.addPrescriptionByPetOwnerApiCall(map);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                try
                {
                   if (mProgressDialog != null) {
                     mProgressDialog.dismiss();
                   }
                   if (response.body().success)
                    {
                      Payload payload = response.body().payload;
                      // Only the first prescription of the returned medical history is used.
                      Prescription prescription = payload.medicalHistory.get(0);
                      // Returns the prescription when opened from a medicine detail screen,
                      // otherwise opens the detail screen and closes this form.
                      if(isFromMedicineDetail)
                      {
                        Intent intent = new Intent();
                        intent.putExtra("prescription", prescription);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                      }
                      else
                      {
                        Intent intent = new Intent(mContext, PrescriptionDetailActivity.class);
                        intent.putExtra("pet_owner", mPetOwner);
                        intent.putExtra("pet", mPet);
                        intent.putExtra("prescription", prescription);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                      }
                    }
                    else
                    {
                      CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                             @Override
                             public void onOkClickListener(int reqCode)
                             {

                             }
                      }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                  CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null) {
                   mProgressDialog.dismiss();
                }
                t.printStackTrace();
                if (!call.isCanceled()) {
                   if(t instanceof ConnectException
                      || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                           || t instanceof UnknownHostException) {
                              CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener()
                             {
                               @Override
                               public void onOkClickListener(int reqCode)
                               {

                               }

                               @Override
                               public void onRetryClickListener(int reqCode)
                               {
                                   // Retry builds the request again from the form's current
                                   // contents.
                                   addMedicineByPetOwner();
                               }
                             }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Shown after enqueueing; the main-thread callbacks dismiss it when the call ends.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,"",getString(R.string.please_wait),true,call);
        mProgressDialog.show();
        AppLogger.debug(TAG, false, "Outside addMedicineByPetOwner() method");
    }

    /**
     * Edits a medicine line through the pet owner endpoint; a pet owner always uses it for edits
     * and a vet uses it for lines created by a pet owner.
     */
    private void editMedicineByPetOwner()
    {
        AppLogger.debug(TAG, false, "Inside editMedicineByPetOwner() method");

        HashMap<String, String> map = new HashMap<>();
        // A vet reaching this method also sends the owner id from the intent, since no vet id is
        // part of this request.
        map.put("pet_owner_id", mPetOwner.id);
        // Needs mRxMedicineToBeEdited and mPrescription, both present in edit mode as checked by
        // onClick.
        map.put("prescribe_medicine_id",mRxMedicineToBeEdited.id);
        map.put("prescription_id", mPrescription.id);

        //if you have searched any medicine from predictive search then send it's exist medicines id
        if (mSearchedMedicine != null)
        {
            map.put("medicine_type", "exist");        //[exist,new]
            map.put("medicine_id", mSearchedMedicine.medicineId);
            map.put("medicine_name", "");
        }
        else
        {
            map.put("medicine_type", "new");     //[exist,new]
            map.put("medicine_id", "");
            map.put("medicine_name", editMedicineName.getText().toString().trim());
        }
        map.put("dose_quantity", editDose.getText().toString().trim());
        int radioButtonPos = rgDoseType.indexOfChild(findViewById(rgDoseType.getCheckedRadioButtonId()));
        map.put("doses", radioButtonPos == 0 ? "tablet" : "ml");
        map.put("per_day_dose", editFrequency.getText().toString().trim());
        map.put("frequency", editTimeOfDay.getText().toString().trim());
        radioButtonPos = rgBeforeAfterMeal.indexOfChild(findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId()));
        map.put("meal", radioButtonPos == 0 ? "before" : "after");
        // Unlike the vet edit, no date or creator is sent.
        map.put("description", editDescription.getText().toString().trim());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // The pet owner edit endpoint returns the updated medicine line like the vet edit does.
        Call<HttpResponse> call = apiService.editPrescriptionByPetOwnerApiCall(map);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                try
                {
                   if (mProgressDialog != null) {
                     mProgressDialog.dismiss();
                   }
                   if (response.body().success)
                   {
                     Payload payload = response.body().payload;
                     // Uses only the first returned medicine line.
                     RxMedicine rxMedicine = payload.rxMedicines.get(0);
                     Intent intent = new Intent();
                     // Returned under the same rxMedicine key as the vet edit, so the caller
                     // handles both edit paths the same way.
                     intent.putExtra("rxMedicine", rxMedicine);
                     setResult(RESULT_OK, intent);
                     finish();
                     overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                   }
                   else
                   {
                     CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                             @Override
                             public void onOkClickListener(int reqCode)
                             {

                             }
                     }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                  CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null)
                {
                   mProgressDialog.dismiss();
                }

                t.printStackTrace();
                // Only uncancelled calls that failed with one of the four network errors show the
                // retry popup.
                if (!call.isCanceled())
                {
                  if(t instanceof ConnectException
                     || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                           || t instanceof UnknownHostException) {
                              CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                              @Override
                              public void onOkClickListener(int reqCode) {

                              }

                               @Override
                               public void onRetryClickListener(int reqCode) {
                                 // Retry repeats this edit with whatever the form holds at that
                                 // moment.
                                 editMedicineByPetOwner();
                               }
                     }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                  }
                }
            }
        });
        // As in the other builders, the dialog is created after enqueue and holds the call for the
        // helper.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,"",getString(R.string.please_wait),true,call);
        mProgressDialog.show();
        AppLogger.debug(TAG, false, "Outside editMedicineByPetOwner() method");
    }
}
