/*
 * A fragment hosted by AddReminderActivity that shows the form for creating or editing a
 * non-medication reminder and sends it to the server through Retrofit. It reads its inputs from
 * the host activity: user type, pet, pet owner, logged-in user, reminder-type spinner and, when
 * editing, the existing reminder. Pet owners pick a vet from a spinner filled by a vet-list
 * request, and vets instead see the pet owner's name. Tapping save runs validateInputFields, then
 * calls editNonMedicationReminder or addNonMedicationReminder. On success the fragment shows a
 * toast and calls the host's setResultToCallingActivity. mReqCall holds the most recent request so
 * that onDestroy can cancel it.
 */
package com.tellanor.droid.controller.reminder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.reminders.NonMedicationReminder;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Non medication reminder fragment
 */
public class NonMedicationReminderFragment extends Fragment implements ViewBinder, View.OnClickListener {
    
    private final String TAG = NonMedicationReminderFragment.class.getSimpleName();
    public ScrollView scrollView;
    
    private EditText editReminderName;
    private EditText editPetOwnerName;
    private RelativeLayout rlPetOwnerName;
    private RelativeLayout rlVetName;
    private Spinner spnVetName;
    private EditText editDescription;
    private EditText editReminderDate;
    private EditText editAlertTime;
    private Button btnSaveReminder;
    private RelativeLayout rlContent;
    private RelativeLayout rlVetTypeContainer;
    private CheckBox chOneHourBefore;
    private ProgressDialog mProgressDialog;
    /**
     * Spinner data for the vet picker; index 0 is always a "Select Vet" placeholder with userId
     * "-1", and server vets follow it, so the spinner position equals the list index.
     */
    private ArrayList<Vet> mVetList;
    private ImageView imgDownVet;
    
    /**
     * Cached root view; onCreateView inflates and wires it only while this is null, so a recreated
     * view hierarchy reuses the same widgets and the setup below runs once per fragment instance.
     */
    private View inflatedView;
    /**
     * Typed reference to the host, used for user type, pet, owner, vet, the reminder being edited,
     * the reminder-type spinner, pickers and keyboard handling.
     */
    private AddReminderActivity mHostActivity;
    private Context mContext;
    /**
     * Only the latest request started by getVetList, addNonMedicationReminder or
     * editNonMedicationReminder is kept here, because each call overwrites the field.
     */
    private Call<HttpResponse> mReqCall;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast means this fragment can only be attached to an AddReminderActivity; any other
        // host throws ClassCastException here.
        mHostActivity = (AddReminderActivity) context;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The preference manager singleton is initialised with the context stored in onAttach,
        // which runs before onCreate.
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
        // Initialize app preference manager
        AppPrefManager.getInstance(mContext);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");
        // When the fragment returns from the back stack this block is skipped and the
        // already-populated view is returned with its current field values.
        if (inflatedView == null) {
            inflatedView = LayoutInflater.from(mContext)
                     .inflate(R.layout.fragment_non_medicine_reminder, container, false);
             
            getViewReferences();
            setListenerOnViews();
            
            // A new list is created before the user-type branch, so for a vet user the list stays
            // empty and setReminderDetail's vet lookup finds nothing.
            mVetList = new ArrayList<>();
            
            // Check user type i.e pet owner or vet
            if (mHostActivity.mUserType == UserType.petOwner) {
                // A pet owner chooses the vet, so the vet picker is shown and the pet owner name
                // row is hidden.
                rlVetTypeContainer.setVisibility(View.VISIBLE);
                rlPetOwnerName.setVisibility(View.GONE);
                // Add spinner dummy vet object
                Vet vetDummy = new Vet();
                // The placeholder is added and bound before the request starts, so the spinner
                // shows "Select Vet" until the server list arrives.
                vetDummy.name = "Select Vet";
                vetDummy.userId = "-1";
                mVetList.add(vetDummy);
                
                setSpinnerAdapter(mHostActivity, spnVetName, mVetList);
                // The request is asynchronous; the real vets replace the list later in its
                // onResponse, which also reselects the edited reminder's vet.
                getVetList();
                
            } else if (mHostActivity.mUserType == UserType.vet) {
                rlVetTypeContainer.setVisibility(View.GONE);
                rlPetOwnerName.setVisibility(View.VISIBLE);
                // A vet creates reminders for a chosen pet owner, so that owner's name is shown
                // read-only in place of the vet picker.
                editPetOwnerName.setText(mHostActivity.mPetOwner.name);
            }
            
            // In case user updates non medication reminder then set details into views
            if (mHostActivity.mNonMedicationReminder != null) {
                // This runs after the spinner is bound, but for pet owners the list still holds
                // only the placeholder here, so the vet selection is done again once getVetList
                // returns.
                setReminderDetail(mHostActivity.mNonMedicationReminder);
            }
        }
        
        return inflatedView;
    }
    
    /**
     * Set non medication reminder details into views
     * @param reminder
     */
    private void setReminderDetail(NonMedicationReminder reminder) {
        // Fills the form from an existing reminder; expects name, time and alertBefore to be
        // non-null and time to be in "H:m" form.
        AppLogger.debug(TAG, false, "Inside setReminderDetail() method");
    
        editReminderName.setText(reminder.name);
        // The cursor is placed at the trimmed length, so a name with trailing spaces leaves the
        // cursor before those spaces.
        editReminderName.setSelection(reminder.name.trim().length());

        // Set selected vet to spinner
        if (mVetList != null && mVetList.size() != 1) {
            Vet vet = new Vet();
            vet.userId = reminder.vetId;
            // A probe Vet carrying only the reminder's vetId is passed to indexOf, which relies on
            // Vet.equals to match a list entry.
            int index = mVetList.indexOf(vet);
            if (index != -1) {
                AppLogger.debug(TAG, false, "Selected index => " + index + " Name => " + mVetList.get(index).name);
                spnVetName.setSelection(index);
            }
        }

        editDescription.setText(reminder.description);
        // The server stores the start date as yyyy-MM-dd, and the form shows it as dd MMM yyyy.
        editReminderDate.setText(
                CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(reminder.startDate));
        
        // Set alert time into alert time view
        String[] hourMin = reminder.time.split(":");
        // For example, a time of "09:30" gives hour 9 and minute 30; a string without a colon
        // throws ArrayIndexOutOfBoundsException on the next line.
        int hour = Integer.parseInt(hourMin[0]);
        int min = Integer.parseInt(hourMin[1]);
        
        // If reminder is alert before one hour then do alert time plus one 
        if (reminder.alertBefore.equalsIgnoreCase("1")) {
            // With alertBefore "1", a stored "09:30" is shown as 10:30 and the checkbox is ticked;
            // hour 23 becomes 24, which is passed on unchanged.
            hour = hour + 1;
            chOneHourBefore.setChecked(true);
        } else {
            chOneHourBefore.setChecked(false);
        }
        
        // The final 0 argument goes to the host's helper, which formats the text and may store the
        // time on the field.
        AddReminderActivity.setPickedTimeToViews(editAlertTime, hour, min, 0);
        AppLogger.debug(TAG, false, "Outside setReminderDetail() method");
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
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
        // Destroying the fragment cancels a still-pending request held in mReqCall.
        if (mReqCall != null && !mReqCall.isCanceled()) {
            mReqCall.cancel();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void getViewReferences() {
        // Each lookup assumes the id exists in fragment_non_medicine_reminder; a missing id leaves
        // the field null and the later listener setup throws.
        rlContent = (RelativeLayout) inflatedView.findViewById(R.id.rlHistoryParent);
        btnSaveReminder = (Button) inflatedView.findViewById(R.id.btnSaveRm);
        editReminderName = (EditText) inflatedView.findViewById(R.id.editReminderName);
        editDescription = (EditText) inflatedView.findViewById(R.id.editDescription);
        editReminderDate = (EditText) inflatedView.findViewById(R.id.editReminderDate);
        editAlertTime = (EditText) inflatedView.findViewById(R.id.editAlertTime);
        spnVetName = (Spinner) inflatedView.findViewById(R.id.spnVetName);
        rlVetName = (RelativeLayout) inflatedView.findViewById(R.id.rlVetName);
        rlPetOwnerName = (RelativeLayout) inflatedView.findViewById(R.id.rlPetOwnerName);
        editPetOwnerName = (EditText) inflatedView.findViewById(R.id.editPetOwnerName);
        rlVetTypeContainer = (RelativeLayout) inflatedView.findViewById(R.id.rlVetTypeContainer);
        chOneHourBefore = (CheckBox) inflatedView.findViewById(R.id.chOneHourBefore);
        scrollView = (ScrollView) inflatedView.findViewById(R.id.svNonMedicineReminder);
        imgDownVet = (ImageView) inflatedView.findViewById(R.id.imgDown1);
        
    }
    
    @Override
    public void setListenerOnViews() {
        // The date and time fields are clickable rather than typed into, and their clicks open the
        // host's pickers through onClick.
        editReminderDate.setOnClickListener(this);
        editAlertTime.setOnClickListener(this);
        btnSaveReminder.setOnClickListener(this);
        imgDownVet.setOnClickListener(this);
        
        // Selection is only logged; the chosen vet is read directly from the spinner when saving.
        spnVetName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.debug(TAG, false, "Item selected => " + position);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // This fragment itself is the click listener, so a single switch on view id handles every
        // registered view.
        switch (v.getId()){
            
            case R.id.imgDown1:
            case R.id.rlVetName:
                // The arrow icon forwards its tap to the spinner so that the drop-down opens as if
                // the spinner itself were tapped.
                spnVetName.performClick();
                
                break;
                
            // #region Handle reminder date click
            case R.id.editReminderDate:
                // With an empty field the picker starts one day before today; Calendar's lenient
                // set turns day 0 into the last day of the previous month, so the 1st of a month
                // opens on the last day of the month before.
                if (editReminderDate.getText().toString().trim().length() == 0){
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) -1);
                    mHostActivity.openDatePickerDialog(editReminderDate, calendar);
                } else {
                    // With a date already entered, the picker reopens on that date, parsed back
                    // from the field text.
                    mHostActivity.openDatePickerDialog(
                            editReminderDate,
                            AddReminderActivity.getCalendarInstanceFromStringDate(editReminderDate.getText().toString().trim()));
                }
                
                break;
            // #endregion
                
            case R.id.editAlertTime:
                mHostActivity.openTimePickerDialog(editAlertTime);
                
                break;
                
            case R.id.btnSaveRm:
                // Nothing is sent unless validation passes; validation shows its own alert for the
                // first failing field.
                if (validateInputFields()){
                    mHostActivity.hideSoftKeyboard(mContext);
                    // The host's existing reminder decides the mode: when present the save is an
                    // edit of that reminder id, otherwise a new reminder is created.
                    if (mHostActivity.mNonMedicationReminder != null) {
                        editNonMedicationReminder();
                    } else {
                        addNonMedicationReminder();
                    }
                }
                
                break;
                
            default:
                
        }
    }
    
    /**
     * Validate input fields
     * @return Boolean
     */
    private boolean validateInputFields() {
        // Checks fields in a fixed order and stops at the first failure, so at most one alert is
        // shown and counter never exceeds 1.
        boolean success = false;
        
        int counter = 0;
        
        if (editReminderName.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, "Please enter reminder name", "", 0);
        } else if (mHostActivity.mUserType == UserType.petOwner && spnVetName.getSelectedItemPosition() == 0) {
            CommonUtils.showAlertMessage(mContext, null, "Please select the vet", "", 0);
            counter++;
        } else if (editReminderDate.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, "Please enter reminder date", "", 0);
            counter++;
        } else if (editAlertTime.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, "Please enter reminder alert time", "", 0);
            counter++;
        } else {
            
            // Check reminder alert date time is not lesser than current time
            Calendar calendar = AddReminderActivity.getCalendarInstanceFromStringDate(editReminderDate.getText().toString().trim());
            // Expects the alert-time field to carry a Calendar as its tag whenever it has text;
            // only the hour and minute of that Calendar are used.
            Calendar alertTime = (Calendar) editAlertTime.getTag();
            
            // The picked date and time are merged into one Calendar so that both are compared
            // together with the current moment.
            calendar.set(Calendar.HOUR_OF_DAY, alertTime.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, alertTime.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            
            // If alert one hour before is checked then validation accordingly
            Calendar oneHourBeforeCal = Calendar.getInstance();
            // For example, with date 12 Mar and alert time 10:15 this gives 09:15 on 12 Mar; with
            // alert time 00:15 the hour becomes -1, and lenient Calendar rolls it to 23:15 on the
            // previous day.
            oneHourBeforeCal.setTimeInMillis(calendar.getTimeInMillis());
            oneHourBeforeCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
            oneHourBeforeCal.set(Calendar.MINUTE, alertTime.get(Calendar.MINUTE));
            oneHourBeforeCal.set(Calendar.SECOND, 0);
            
            // If Alert 1 hour before is checked then check with alert time one hour before is graeter than current time
            if (chOneHourBefore.isChecked() && oneHourBeforeCal.before(Calendar.getInstance())) {
                // With the box ticked and a reminder at 10:15 today, a current time of 09:30 fails
                // here because 09:15 has passed, even though 10:15 is still ahead.
                CommonUtils.showAlertMessage(mContext, null, getString(R.string.alert_time_one_hour_before_must_be_greater_than_current_time), "", 0);
                counter++;
            } else if (calendar.before(Calendar.getInstance())) {
                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_set_alert_date_time_greater_than_current_time), "", 0);
                counter++;
            }
        }
        
        // Any counted failure leaves success false.
        if (counter == 0) {
            success = true;
        }
        
        return success;
    }
    
    /**
     * Get vet listing
     */
    private void getVetList() {
        // The request is keyed by the logged-in pet owner's id, so this method is only used on the
        // pet owner path, where mLoggedPetOwner is set.
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mHostActivity.mLoggedPetOwner.id);
        
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.petOwnerVetListApiCall(map);
        // Storing the call lets onDestroy cancel it if the fragment goes away before the list
        // arrives.
        mReqCall = call;
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // This request shows no dialog of its own; the dismiss acts only on a dialog an
                // add or edit request may have left in the field.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The callback can arrive after the fragment is detached, and touching views or
                // resources then would fail, so it returns early.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                
                try {
                    // If the HTTP response has no body, body() is null and the resulting exception
                    // is caught below and reported as server unreachable.
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        
                        // An empty or missing vet list keeps the current placeholder-only spinner
                        // instead of rebuilding it.
                        if (payload == null || payload.vetList == null || payload.vetList.size() == 0)
                            return;
    
                        // The list is rebuilt from scratch with the placeholder first, so a
                        // retried request never duplicates entries.
                        mVetList.clear();
                        // Add spinner dummy vet object
                        Vet vetDummy = new Vet();
                        vetDummy.name = "Select Vet";
                        vetDummy.userId = "-1";
                        mVetList.add(vetDummy);
                        
                        if (payload.vetList != null) {
                            mVetList.addAll(payload.vetList);
                        }
                        
                        // A fresh adapter is bound over the rebuilt list, which resets the spinner
                        // to position 0, the placeholder.
                        setSpinnerAdapter(mHostActivity, spnVetName, mVetList);
    
                        // Get non medication reminder from activity
                        final NonMedicationReminder reminder = mHostActivity.mNonMedicationReminder;
    
                        // In create mode there is no vet to preselect, so the placeholder stays
                        // selected.
                        if (reminder == null) {
                            return;
                        }
    
    
                        // In case user updates non medication reminder then select vet at spinner
    
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 80 ms after the new adapter was set, on the main looper,
                                // and uses the same indexOf probe as setReminderDetail to select
                                // the edited reminder's vet.
                                AppLogger.debug(TAG, false, "Inside selected vet handler");
                                if (mVetList != null && mVetList.size() != 0) {
                                    Vet vet = new Vet();
                                    vet.userId = reminder.vetId;
                                    int index = mVetList.indexOf(vet);
                                    AppLogger.debug(TAG, false, "Inside selected vet handler index => " + index);
                                    if (index != -1) {
                                        spnVetName.setSelection(index);
                                    }
                                }
                            }
                        }, 80);
    
                    } else {
                        // Alert message.
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    
                                    }
                                },
                                response.body().error.errorMessage, response.body().error.errorTitle, 0
                        );
                    }
                } catch (Exception ex) {
                    // Any exception while reading the response, such as a missing body, payload or
                    // error object, is shown to the user as an unreachable-server alert.
                    ex.printStackTrace();
    
                    CommonUtils.showAlertMessage(mContext, null,
                            getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }
            
            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                
                // The callback returns early when the fragment is detached or when onDestroy
                // cancelled the call, so no popup appears after leaving the screen.
                t.printStackTrace();
                // #region Check isAdded
                if (!isAdded() || getActivity() == null || call.isCanceled()) {
                    return;
                }
                // #endregion
                
                if (t instanceof ConnectException || t instanceof SocketTimeoutException
                        || t instanceof SocketException || t instanceof UnknownHostException) {
                    
                    // #region No Internet message.
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        
                        }
                        
                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry starts a new request, which replaces mReqCall, and rebuilds
                            // the list when it succeeds.
                            getVetList();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    // #endregion
                }
            }
        });
    }
    
    /**
     * Add non medication reminder
     */
    private void addNonMedicationReminder() {
        
        // Expects the tag to hold a Calendar; validateInputFields has already read it, so it is
        // present when save gets this far.
        Calendar alertCal = (Calendar) editAlertTime.getTag();
        int alertHour = alertCal.get(Calendar.HOUR_OF_DAY);
        // The hour and minute are zero-padded to two digits, so 9 and 5 become "09:05" while 14
        // and 30 stay "14:30".
        int alertMin = alertCal.get(Calendar.MINUTE);
        
        // Convert alert time into HH:mm format
        String alertTime =
                (alertHour < 10 ? "0" + alertHour : "" + alertHour) + ":" + (alertMin < 10 ? "0" + alertMin : "" + alertMin);
        
        String selectedReminder = (String) mHostActivity.spnReminderType.getSelectedItem();
        String reminderType = "";
        // The host spinner's display text maps to the server's type key; any other text leaves the
        // type as an empty string.
        if (selectedReminder.equalsIgnoreCase("Vaccination")) {
            reminderType = "vaccination";
        } else if(selectedReminder.equalsIgnoreCase("Deworming")) {
            reminderType = "deworming";
        } else if(selectedReminder.equalsIgnoreCase("Follow Up")) {
            reminderType = "follow_up";
        }
        
        // Every value is sent as a string, with the date converted back to yyyy-MM-dd and the
        // checkbox sent as "1" or "0".
        HashMap<String, String> map = new HashMap<>();
        map.put("type", reminderType);
        map.put("pet_id", String.valueOf(mHostActivity.mPet.petId));
        map.put("name", editReminderName.getText().toString().trim());
        map.put("start_date", CommonUtils.convertDateIntoyyyyMMddFormat(editReminderDate.getText().toString().trim()));
        map.put("alert_before", chOneHourBefore.isChecked()? "1": "0");
        map.put("alert_time", alertTime);
        map.put("description", editDescription.getText().toString().trim());
        map.put("created_by", mHostActivity.mUserType.getType());
        
        // The creator decides the ids: a pet owner sends their own id and the spinner's vet, while
        // a vet sends their own id and the pet owner chosen in the host.
        if (mHostActivity.mUserType == UserType.petOwner) {
            map.put("created_by_id", mHostActivity.mLoggedPetOwner.id);
            map.put("vet_id", ((Vet)spnVetName.getSelectedItem()).userId);
            map.put("pet_owner_id", mHostActivity.mLoggedPetOwner.id);
        } else if (mHostActivity.mUserType == UserType.vet) {
            map.put("created_by_id", mHostActivity.mLoggedVet.userId);
            map.put("vet_id", mHostActivity.mLoggedVet.userId);
            map.put("pet_owner_id", mHostActivity.mPetOwner.id);
        }
        
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addNonMedicationReminderApiCall(map);
        // This replaces any earlier request in mReqCall, so onDestroy cancels only this save.
        mReqCall = call;
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // #region Check Is added.
                if (!isAdded() || getActivity() == null) {
                    // A detached fragment cannot show dialogs or reach the host, so the response
                    // is dropped.
                    return;
                }
                // #endregion
                
                try {
                    // #region Check progress dialog
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // #endregion
    
                    if (response.body().success) {
                        // On success the server message is shown as a toast and the host is told
                        // to finish with a result.
                        Toast.makeText(mHostActivity, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        // The host's result call is posted to run on a later pass of the main
                        // looper rather than inside this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHostActivity.setResultToCallingActivity();
                            }
                        }, 0);
                    } else {
                        // Alert message.
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    // Missing body, message or error objects end here as a generic
                    // server-unreachable alert.
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null,
                            getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }
            
            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // #region Check isAdded
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // #endregion
                
                // #region Check progress dialog
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // #endregion
                
                t.printStackTrace();
                
                // #region Check if forceful cancelled
                if (call.isCanceled()) {
                    // A call cancelled by onDestroy reports failure too; it returns here without
                    // showing a popup.
                    return;
                }
                // #endregion
                
                if (t instanceof ConnectException || t instanceof SocketTimeoutException
                        || t instanceof SocketException || t instanceof UnknownHostException) {
                    
                    // #region No Internet message.
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        
                        }
                        
                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry rebuilds the whole request from the current field values
                            // rather than resending the failed call.
                            addNonMedicationReminder();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    // #endregion
                }
            }
        });
    
        // The dialog is created after enqueue; Retrofit on Android posts callbacks to the main
        // thread, so they run after this method has shown the dialog and the callbacks can dismiss
        // it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
    
    /**
     * Edit non medication reminder
     */
    private void editNonMedicationReminder() {
        
        // Builds the same HH:mm alert time as addNonMedicationReminder from the Calendar tag of
        // the alert-time field.
        Calendar alertCal = (Calendar) editAlertTime.getTag();
        int alertHour = alertCal.get(Calendar.HOUR_OF_DAY);
        int alertMin = alertCal.get(Calendar.MINUTE);
        
        // Convert alert time into HH:mm format
        String alertTime =
                (alertHour < 10 ? "0" + alertHour : "" + alertHour) + ":" + (alertMin < 10 ? "0" + alertMin : "" + alertMin);
        
        
        // The type mapping matches addNonMedicationReminder, and unknown spinner text again yields
        // an empty type.
        String selectedReminder = (String) mHostActivity.spnReminderType.getSelectedItem();
        String reminderType = "";
        if (selectedReminder.equalsIgnoreCase("Vaccination")) {
            reminderType = "vaccination";
        } else if(selectedReminder.equalsIgnoreCase("Deworming")) {
            reminderType = "deworming";
        } else if(selectedReminder.equalsIgnoreCase("Follow Up")) {
            reminderType = "follow_up";
        }
        
        HashMap<String, String> map = new HashMap<>();
        map.put("type", reminderType);
        // Edit mode is chosen only when the host has a reminder, so its id is present here.
        map.put("reminder_id", mHostActivity.mNonMedicationReminder.id);
        
        // Any user type other than pet owner sends the logged-in vet's id, so that branch expects
        // mLoggedVet to be set.
        if (mHostActivity.mUserType == UserType.petOwner) {
            map.put("vet_id", ((Vet) spnVetName.getSelectedItem()).userId);
        } else {
            map.put("vet_id", mHostActivity.mLoggedVet.userId);
        }
        
        map.put("name", editReminderName.getText().toString().trim());
        map.put("start_date", CommonUtils.convertDateIntoyyyyMMddFormat(editReminderDate.getText().toString().trim()));
        map.put("alert_before", chOneHourBefore.isChecked() ? "1" : "0");
        map.put("alert_time", alertTime);
        map.put("description", editDescription.getText().toString().trim());
        
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // The edit request carries the reminder id, type, vet and editable fields; pet, creator
        // and owner ids are not included.
        Call<HttpResponse> call = apiService.editNonMedicationReminderApiCall(map);
        mReqCall = call;
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // #region Check Is added.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // #endregion
                
                try {
                    // #region Check progress dialog
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // #endregion
                    
                    if (response.body().success) {
                        Toast.makeText(mHostActivity, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHostActivity.setResultToCallingActivity();
                            }
                        }, 0);
                    } else {
                        // Alert message.
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null,
                            getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }
            
            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // #region Check isAdded
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // #endregion
                
                // #region Check progress dialog
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // #endregion
                
                t.printStackTrace();
                
                // #region Check if forceful cancelled
                if (call.isCanceled()) {
                    return;
                }
                // #endregion
                
                if (t instanceof ConnectException || t instanceof SocketTimeoutException
                        || t instanceof SocketException || t instanceof UnknownHostException) {
                    
                    // #region No Internet message.
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        
                        }
                        
                        @Override
                        public void onRetryClickListener(int reqCode) {
                            editNonMedicationReminder();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    // #endregion
                }
            }
        });
    
        // As in addNonMedicationReminder, the wait dialog shown here is dismissed by whichever
        // callback runs.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
    
    // #region Adapter to populate values in the Spinner.
    
    /**
     * Sets the spinner adapter.
     *
     * @param context     the context.
     * @param spinnerView the spinner view.
     */
    private void setSpinnerAdapter(final Context context, Spinner spinnerView, final ArrayList dataSource) {
        // Binds a list of Vet objects or Strings to a spinner. Each row shows Vet.name or the
        // String itself, and the first item is hidden from the drop-down.
        final Resources resources = context.getResources();
        final ArrayAdapter adapter = new ArrayAdapter(mHostActivity, android.R.layout.simple_spinner_item,
                dataSource) {
            
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup
                    parent) {
                View v;
                
                // The first entry is the placeholder, so its drop-down row is a zero-height, GONE
                // view; it stays visible in the closed spinner but cannot be picked from the list.
                if (position == 0) {
                    TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Passing null instead of convertView stops a recycled, hidden placeholder
                    // view from being reused for a real vet row.
                    v = super.getDropDownView(position, null, parent);
                }
                
                if (v instanceof TextView) {
                    final TextView txtView = (TextView) v;
                    txtView.setGravity(Gravity.CENTER);
                    
                    // The row text is taken from the data item itself instead of the adapter's
                    // toString default, so Vet rows show the vet's name.
                    Object object = dataSource.get(position);
                    if (object instanceof Vet){
                        Vet vet = (Vet) object;
                        txtView.setText(vet.name);
                    } else if (object instanceof String){
                        txtView.setText((String) object);
                    }
                }
                
                // The drop-down list's parent has its vertical scrollbar disabled each time a row
                // is built.
                parent.setVerticalScrollBarEnabled(false);
                
                return v;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup
                    parent) {
                
                // The closed spinner view uses the standard text layout, restyled with a
                // transparent background, dark grey text, no padding and a size from resources.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#383838"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);
                
                Object object = dataSource.get(position);
                if (object instanceof Vet){
                    Vet vet = (Vet) object;
                    tv.setText(vet.name);
                } else if (object instanceof String){
                    tv.setText((String) object);
                }
                
                return tv;
            }
        };
        
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter resets the selection to position 0, which is why callers select
        // the vet again after rebinding.
        spinnerView.setAdapter(adapter);
    }
    // #endregion
}
