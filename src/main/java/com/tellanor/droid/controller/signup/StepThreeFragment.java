/*
 * Runs the third sign-up step for a vet, and is also reused to edit an existing vet profile. It
 * collects a consultation fee, whether the clinic opens every day or closes on one chosen day, and
 * up to three daily operating-hour slots. It then sends these with the earlier steps' data to the
 * server. Each hour slot is an inflated row whose start and end EditTexts are kept in two parallel
 * lists; a picked time is shown as 12-hour text and stored as a Calendar tag, which validation and
 * JSON building read back. On submit the inputs are validated first; then a logged vet held by the
 * host SignUpActivity selects the edit request, otherwise registration runs once phone-state
 * permission is granted. Both requests are asynchronous Retrofit calls whose callbacks dismiss a
 * shared progress dialog and either save the returned vet to preferences or show an error.
 */
package com.tellanor.droid.controller.signup;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.tellanor.droid.model.pojo.BusinessHour;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class StepThreeFragment extends Fragment implements ViewBinder, View.OnClickListener{

    private final String TAG = StepThreeFragment.class.getSimpleName();
    /**
     * Maximum number of hour rows; the plus icon adds a row only while fewer than this many exist.
     */
    private final int OPERATION_HOUR_SLOT_LIMIT = 3;
    private View mInflatedView;
    private Context mContext;
    /**
     * Host activity, which owns the values from earlier steps, the selected qualifications and the
     * logged vet whose presence switches this screen into edit mode.
     */
    private SignUpActivity mHostActivity;

    private EditText editFee;
    private RadioGroup rgOpenAllDays;
    private RelativeLayout rlClosedOn;
    private Spinner spnClosedOn;
    private LinearLayout llOperationHours;
    private ImageView imgPlusHours;
    private Button btnSubmit;

    private ProgressDialog mProgressDialog;
    /**
     * Start-time fields of the hour rows, index-aligned with mEndTimeList and with the row order
     * inside llOperationHours; adding or removing a row must update both lists at the same
     * position.
     */
    private ArrayList<EditText> mStartTimeList;
    private ArrayList<EditText> mEndTimeList;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public StepThreeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast requires this fragment to be hosted by SignUpActivity; any other host throws
        // ClassCastException here.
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

        // getViewReferences must run before setListenerOnViews, which attaches listeners to the
        // views it finds, and both must precede the prefill below, whose radio check fires the
        // group listener.
        mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.layout_signup_step_3, container, false);
        getViewReferences();
        setListenerOnViews();

        // Fresh lists each time the view is created, so rows from a previous view are not carried
        // into the new layout.
        mStartTimeList = new ArrayList<>();
        mEndTimeList = new ArrayList<>();

        // Populating on profile edit screen
        final Vet vet = mHostActivity.mLoggedVet;
        // A non-null vet means edit mode and the fields are prefilled from the saved profile;
        // otherwise one blank row is added and the first radio choice is preselected.
        if(vet != null) {
            // region Consultation Fee
            editFee.setText(vet.consultationFee);
            //endregion

            // region Working Days
            ((RadioButton)rgOpenAllDays.getChildAt(vet.closeDay != 0 ? 1 : 0)).setChecked(true);
            // The radio check just above fires the group listener synchronously, and that listener
            // installs the close-day spinner adapter. This runnable is deferred by 50 ms so the
            // selection is applied after that pass. closeDay is used directly as the spinner
            // position, where 0 is the placeholder entry.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vet.closeDay != 0) {
                        rlClosedOn.setVisibility(View.VISIBLE);
                        spnClosedOn.setSelection(vet.closeDay);
                    } else {
                        rlClosedOn.setVisibility(View.GONE);
                        spnClosedOn.setSelection(vet.closeDay);
                    }
                }
            },50);
            //endregion

            // region Operation Hours

            // Taking only the consecutive slots of the first listed day.
            ArrayList<BusinessHour> businessHours = vet.businessHours;
            ArrayList<BusinessHour> currentWeekBusinessHours = new ArrayList<>();
            // "0" marks that no day has been seen yet.
            String weekDay = "0";

            // Collects the leading run of entries that share the first entry's day and stops at
            // the first different day; e.g. days 2, 2, 3, 2 yield only the first two entries. An
            // empty list yields no rows.
            for(int i = 0; i < businessHours.size(); i++){
                BusinessHour businessHour = businessHours.get(i);

                if(!weekDay.equals("0")){
                    if(weekDay.equals(businessHour.day)){
                        currentWeekBusinessHours.add(businessHour);
                    }
                    else
                        break;
                }else{
                    currentWeekBusinessHours.add(businessHour);
                }
                weekDay = businessHour.day;
            }

            // Getting old operation hours on profile edit screen
            for(int i = 0; i < currentWeekBusinessHours.size(); i++) {
                // Each stored slot becomes a prefilled row; the slot limit is not applied on this
                // path.
                addOperationHours(currentWeekBusinessHours.get(i).startHour, currentWeekBusinessHours.get(i).endHour);
            }
            //endregion
        }
        else{
            // Adding one empty working hours slot for a new user
            imgPlusHours.performClick();

            // Open on all days by default
            ((RadioButton)rgOpenAllDays.getChildAt(0)).setChecked(true);

        }

        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
    }

    /**
     * The lifecycle overrides from here to onDetach only log or call through; they hold no state.
     */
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
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void getViewReferences() {
        editFee = (EditText) mInflatedView.findViewById(R.id.editDoctorFee);
        rgOpenAllDays = (RadioGroup) mInflatedView.findViewById(R.id.rgOpenDays);
        rlClosedOn = (RelativeLayout) mInflatedView.findViewById(R.id.rlCloseDay);
        spnClosedOn = (Spinner) mInflatedView.findViewById(R.id.spnClosedOn);
        llOperationHours = (LinearLayout) mInflatedView.findViewById(R.id.llOperationHour);
        imgPlusHours = (ImageView) mInflatedView.findViewById(R.id.imgPlusIcon);
        btnSubmit = (Button) mInflatedView.findViewById(R.id.btnSubmit);
    }

    @Override
    public void setListenerOnViews() {

        // Captured once for the listener below, which reloads the close-day strings on every
        // change.
        final Resources resources = getResources();
        btnSubmit.setOnClickListener(this);
        imgPlusHours.setOnClickListener(this);
        rlClosedOn.setOnClickListener(this);

        // Either choice re-creates the spinner adapter, which resets its selection to the
        // placeholder at position 0; only the visibility of the close-day row differs between the
        // two.
        rgOpenAllDays.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rdNo) {
                    rlClosedOn.setVisibility(View.VISIBLE);
                    setSpinnerAdapter(mHostActivity, spnClosedOn, resources.getStringArray(R.array.close_day));
                } else if (checkedId == R.id.rdYes) {
                    rlClosedOn.setVisibility(View.GONE);
                    setSpinnerAdapter(mHostActivity, spnClosedOn, resources.getStringArray(R.array.close_day));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Tapping anywhere on the close-day row opens the spinner dropdown.
            case R.id.rlCloseDay:
                spnClosedOn.performClick();
                break;

            case R.id.imgPlusIcon:
                // Not more than the slot limit
                if(mStartTimeList.size() < OPERATION_HOUR_SLOT_LIMIT)
                    addOperationHours(null, null);
                break;

            case R.id.btnSubmit:
                // Nothing is sent when validation fails; validateInputFields has already shown the
                // alert.
                if(validateInputFields()) {
                    mHostActivity.hideSoftKeyboard(mContext);

                    // Editing vet profile
                    if(mHostActivity.mLoggedVet != null){
                        // Returning here skips the permission check, which applies only to
                        // registration.
                        editVetProfile();
                        return;
                    }

                    // Registering new user
                    if(PermissionManager.checkReadPhoneStatePermissionInFragment(mHostActivity, this, 78)){
                        doVetRegistration();
                    }
                }
                break;
        }
    }

    /**
     * Shows at most one alert, and the missing close day takes precedence over any hour-slot
     * message; returns true only when neither problem exists.
     */
    private boolean validateInputFields(){
        boolean isNoError = true;
        int counter = 0;
        String msg;

        // region Validation for Operation hours
        msg = validateWorkingHour();
        //endregion

        // region Validation for close day
        if ((rgOpenAllDays.indexOfChild(mHostActivity.findViewById(rgOpenAllDays.getCheckedRadioButtonId()))==1) && spnClosedOn.getSelectedItemPosition() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_close_day), "", 0);
        }
        else if(msg.length() != 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, msg, "", 0);
        }
        //endregion

        if(counter != 0){
            isNoError = false;
        }
        return isNoError;
    }

    /**
     * Walks the rows in order and returns the first problem as a message naming the 1-based slot,
     * or an empty string when all rows pass; an empty row list also yields "".
     */
    private String validateWorkingHour(){
        String msg = "";
        for(int i = 0; i < mStartTimeList.size(); i++) {
            // The empty-text checks come first because a row's tag becomes a Calendar only once a
            // time is picked; until then the first row carries a String default tag, and the
            // Calendar casts below could not be applied to it.
            if (mStartTimeList.get(i).getText().toString().trim().length() == 0) {
                msg = "Please enter start time of slot " + (i + 1);
                break;
            } else if (mEndTimeList.get(i).getText().toString().trim().length() == 0) {
                msg = "Please enter end time of slot " + (i + 1);
                break;
            }
            else{
                // From the second row on, the start must be at least one whole minute after the
                // previous row's end; e.g. a previous end of 13:00 with a start of 13:00 gives 0
                // minutes and is rejected.
                if(i != 0) {
                    Calendar startHour = (Calendar) mStartTimeList.get(i).getTag();
                    Calendar endHour = (Calendar) mEndTimeList.get(i - 1).getTag();
                    // toMinutes truncates, so a gap under 60 seconds counts as 0 minutes.
                    long diffInMins = TimeUnit.MILLISECONDS.toMinutes(startHour.getTimeInMillis() - endHour.getTimeInMillis());

                    if (startHour.before(endHour)) {
                        msg = "Start time of slot " + (i + 1) + " must be greater than end time of slot " + i;
                        break;
                    }else if(diffInMins < 1){
                        msg = "Start time of slot " + (i + 1) + " must be at least 1 min greater than end time of slot " + i;
                        break;
                    }
                }

                Calendar startHour = (Calendar) mStartTimeList.get(i).getTag();
                Calendar endHour = (Calendar) mEndTimeList.get(i).getTag();
                // Each row must span at least 15 minutes; e.g. 09:00 to 09:10 gives 10 and fails,
                // while 09:00 to 09:15 passes.
                long diffInMins = TimeUnit.MILLISECONDS.toMinutes(endHour.getTimeInMillis() - startHour.getTimeInMillis());


                if(endHour.before(startHour)){
                    msg = "End time of slot " + (i+1) + " must be greater than its start time.";
                    break;
                }
                else if(diffInMins < 15)
                {
                    msg = "End time of slot " + (i+1) + " must be at least 15 min greater than its start time.";
                    break;
                }
            }
        }
        return msg;
    }

    /**
     * Inflates one hour row, wires its time pickers and clear icon, optionally prefills it from
     * "HH:mm:ss" strings, and appends it to both lists and to the container. Null arguments leave
     * the fields empty.
     */
    private void addOperationHours(String startTime, String endTime){
        View viewOperationHours = LayoutInflater.from(mContext).inflate(R.layout.layout_operation_hours, null);
        final EditText editStart = (EditText) viewOperationHours.findViewById(R.id.editStartTime);
        final EditText editEnd = (EditText) viewOperationHours.findViewById(R.id.editEndTime);
        ImageView imgClear = (ImageView) viewOperationHours.findViewById(R.id.imgClear);

        // Using clickListener to open Time picker
        View.OnClickListener showTimePickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog((EditText) v);
            }
        };

        // Using clickListener to remove dynamically added working hours slot
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is both the clear icon's direct parent and a direct child of
                // llOperationHours, so its child index equals its index in both lists; removing at
                // that index keeps all three aligned.
                int pos = llOperationHours.indexOfChild((View)v.getParent());
                llOperationHours.removeView((View) v.getParent());
                mStartTimeList.remove(pos);
                mEndTimeList.remove(pos);
            }
        });

        // The first row cannot be removed, because its clear icon is hidden but still takes its
        // space. It gets String tags that openTimePickerDialog reads as 9 AM and 9 PM defaults;
        // later rows start with no tag and open at the current time.
        if(mStartTimeList.size() == 0) {
            imgClear.setVisibility(View.INVISIBLE);
            editStart.setTag("9AM");
            editEnd.setTag("9PM");
        }
        else
            imgClear.setVisibility(View.VISIBLE);

        // To track clicked Clear image on which slot
        imgClear.setTag(mStartTimeList.size());

        editStart.setOnClickListener(showTimePickerClickListener);
        editEnd.setOnClickListener(showTimePickerClickListener);

        // Used when populating Operation hour slots on update profile screen
        // hh:mm:ss
        if(startTime != null) {
            // Expects hour, minute and second fields; e.g. "14:30:00" gives 14, 30, 0 and shows
            // "02:30 PM". Fewer fields throw ArrayIndexOutOfBoundsException, and non-digits throw
            // NumberFormatException.
            String[] startTimeVal = startTime.split(":");
            int hourOfDay = Integer.valueOf(startTimeVal[0]);
            int minute = Integer.valueOf(startTimeVal[1]);
            int second = Integer.valueOf(startTimeVal[2]);
            setPickedTimeToViews(editStart, hourOfDay, minute, second);
        }
        if(endTime != null) {
            String[] endTimeVal = endTime.split(":");
            int hourOfDay = Integer.valueOf(endTimeVal[0]);
            int minute = Integer.valueOf(endTimeVal[1]);
            int second = Integer.valueOf(endTimeVal[2]);
            setPickedTimeToViews(editEnd, hourOfDay, minute, second);
        }


        // Used to track clicked Start and End time pickers on which slot
        mStartTimeList.add(editStart);
        mEndTimeList.add(editEnd);

        llOperationHours.addView(viewOperationHours);
    }

    /**
     * Opens the time picker at a starting time derived from the field and writes the picked time
     * back into that field through setPickedTimeToViews.
     */
    private void openTimePickerDialog(final EditText editText){
        Calendar defaultCal;

        // In case user never picked time either start or end
        if(editText.getText().toString().trim().length() == 0) {
            defaultCal = Calendar.getInstance();
            String initialTime = editText.getTag() != null ? (String)editText.getTag() : null;

            if (initialTime != null && initialTime.equals("9AM")) {
                defaultCal.set(Calendar.HOUR_OF_DAY, 9);
                defaultCal.set(Calendar.MINUTE, 0);
            } else if (initialTime != null && initialTime.equals("9PM")) {
                defaultCal.set(Calendar.HOUR_OF_DAY, 21);
                defaultCal.set(Calendar.MINUTE, 0);
            }
        }
        else{
            // Parses the displayed "hh:mm AM/PM" form, which is the form setPickedTimeToViews
            // writes.
            String textTime = editText.getText().toString().trim(); // 09:00 PM
            defaultCal = Calendar.getInstance();
            String time[] = textTime.split(" ");
            String meridiem = time[1];
            String hour = time[0].split(":")[0];
            String min = time[0].split(":")[1];

            // Converting 12 hr format to 24 hr format for defaultCal
            defaultCal.set(Calendar.HOUR_OF_DAY, meridiem.equals("PM") && Integer.valueOf(hour) != 12 ? (Integer.valueOf(hour) + 12) : (meridiem.equals("AM") && Integer.valueOf(hour) == 12 ? 0 : Integer.valueOf(hour)));
            defaultCal.set(Calendar.MINUTE, Integer.valueOf(min));
            defaultCal.set(Calendar.SECOND, 0);
        }

        // Getting Materialdesign Timer-picker dialog
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        setPickedTimeToViews(editText, hourOfDay, minute, second);
                    }
                },
                defaultCal.get(Calendar.HOUR_OF_DAY),
                defaultCal.get(Calendar.MINUTE),
                false);
        dpd.show(mHostActivity.getFragmentManager(),"Timepickerdialog");
    }

    /**
     * Formats the time as zero-padded 12-hour text and replaces the field's tag with a Calendar
     * holding the given time; e.g. 0:05 shows "12:05 AM", 12:30 shows "12:30 PM" and 18:00 shows
     * "06:00 PM".
     */
    private void setPickedTimeToViews(EditText editTimeSlot, int hourOfDay, int minute, int second){
        // Setting picked time to EditText Views
        int hourOfDay12;

        hourOfDay12 = hourOfDay;
        if(hourOfDay > 12) {
            hourOfDay12 = hourOfDay - 12;
        } else if(hourOfDay == 0) {
            hourOfDay12 = 12;
        }

        String pickedHour = hourOfDay12 < 10 ? "0"+hourOfDay12 : ""+hourOfDay12;
        String pickedMinute = minute < 10 ? "0"+minute : ""+minute;
        editTimeSlot.setText(pickedHour+":"+pickedMinute+" "+(hourOfDay >= 12 ? "PM" : "AM"));

        // Saving picked time as a calendar object in a tag.
        // This helps to compute time difference at the time of validation.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        editTimeSlot.setTag(cal);
    }

    /**
     * Builds the working_hours value as JSON-array text with 24-hour "HH:mm" times and seconds
     * dropped; e.g. rows 9 AM–1 PM and 2 PM–6:30 PM give
     * [{"start_hour":"09:00","end_hour":"13:00"},{"start_hour":"14:00","end_hour":"18:30"}]. Rows
     * reach this point only after validation has found text in every field, and that text is
     * written together with the Calendar tag. No rows give "[]".
     */
    private String getOperationHourJson(){
        // This should not be a JSONArray rather it should be a String which looks like array

        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for(int i = 0; i < mStartTimeList.size(); i++){
            Calendar startHour = (Calendar) mStartTimeList.get(i).getTag();
            Calendar endHour =  (Calendar) mEndTimeList.get(i).getTag();

            int startHr = startHour.get(Calendar.HOUR_OF_DAY);
            int startMin = startHour.get(Calendar.MINUTE);
            int endHr = endHour.get(Calendar.HOUR_OF_DAY);
            int endMin = endHour.get(Calendar.MINUTE);

            String finalStartTime = (startHr < 10 ? "0"+startHr : ""+startHr) + ":" + (startMin < 10 ? "0"+startMin : ""+startMin);
            String finalEndTime = (endHr < 10 ? "0"+endHr : ""+endHr) + ":" + (endMin < 10 ? "0"+endMin : ""+endMin);

            builder.append("{");
            builder.append("\"start_hour\"").append(":");
            builder.append("\""+finalStartTime+"\"");
            builder.append(",");
            builder.append("\"end_hour\"").append(":");
            builder.append("\""+finalEndTime+"\"");
            builder.append("}");

            // Adds a comma between objects only, never after the last one.
            if(i != (mStartTimeList.size()-1))
                builder.append(",");
        }
        builder.append("]");
        AppLogger.error(TAG, false, "json => " + builder.toString());
        return builder.toString();
    }

    /**
     * Builds the qualification value as JSON-array text of objects that each carry an id as a
     * quoted string, in list order; e.g. ids 2 and 5 give
     * [{"qualification_id":"2"},{"qualification_id":"5"}], and an empty list gives "[]".
     */
    private String getQualificationJson(ArrayList<Qualification> selectedQualifications){

        /*
        {
            "qualification_id":"2"
        },
        */

        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for(int i = 0; i < selectedQualifications.size(); i++){
            builder.append("{");
            builder.append("\"qualification_id\"");
            builder.append(":");
            builder.append("\""+selectedQualifications.get(i).id+"\"");
            builder.append("}");

            if(i != (selectedQualifications.size()-1))
                builder.append(",");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Handles only request code 78, the phone-state request made on submit.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLogger.error(TAG, false, "onRequestPermissionsResult() method");
        switch (requestCode){
            case 78:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Re-clicking submit re-runs validation and the permission check, which now
                    // passes and starts registration.
                    btnSubmit.performClick();
                }
                else
                {
                    // After a denial, a false rationale is treated as the user having chosen not
                    // to be asked again, and the custom dialog is shown; otherwise nothing more
                    // happens until the next submit.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mHostActivity, Manifest.permission.READ_PHONE_STATE);
                    // User has also selected never show checkbox
                    if(!showRationale){
                        PermissionManager.showCustomPermissionDialog(mHostActivity, getString(R.string.phone_call_permission_msg), new PermissionManager.CustomPermissionDialogCallback() {
                            @Override
                            public void onCancelClick() {
                                // do nothing
                            }

                            @Override
                            public void onOpenSettingClick() {
                                // do nothing
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Sends the registration request, built from the host's values for the earlier steps plus this
     * step's fields. On success the returned vet, given the locally entered password, becomes the
     * logged user and the review screen opens.
     */
    private void doVetRegistration(){
        // Parameters required by the API for Vet registration.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("clinic_name", mHostActivity.getClinicName());
        paramsMap.put("name", mHostActivity.getDoctorName());
        paramsMap.put("address", mHostActivity.getClinicAddress());
        paramsMap.put("work_experience", mHostActivity.getExperience());
        paramsMap.put("qualification", getQualificationJson(mHostActivity.mSelectedQualifications));
        paramsMap.put("education", mHostActivity.getEducation());
        paramsMap.put("email", mHostActivity.getEmail());
        paramsMap.put("mobile", mHostActivity.getPhoneNumber());
        paramsMap.put("consultation_fee", editFee.getText().toString().trim());
        // Sends "1" when the first radio (open all days) is checked, else "0".
        paramsMap.put("all_days",  rgOpenAllDays.indexOfChild(mHostActivity.findViewById(rgOpenAllDays.getCheckedRadioButtonId())) == 0 ? "1" : "0");
        paramsMap.put("working_hours", getOperationHourJson());
        // The spinner position is sent as the close day; -1, meaning no selection, becomes 0, the
        // same value as the placeholder.
        paramsMap.put("close_day", (spnClosedOn.getSelectedItemPosition() != -1 ? spnClosedOn.getSelectedItemPosition() : 0) + "");

        paramsMap.put("password", mHostActivity.getPassword());
        paramsMap.put("device_id", CommonUtils.getDeviceId(mHostActivity));
        paramsMap.put("device_token", AppPrefManager.getInstance(mHostActivity).getDeviceTokenForPushNotification());
        paramsMap.put("user_type", UserType.vet.getType());
        paramsMap.put("device_type", "android");

        // region: Hardcoded latitude, longitude
        String latitude = "28.498374";
        String longitude = "77.374983";
        // endregion

        paramsMap.put("latitude", latitude);
        paramsMap.put("longitude", longitude);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.registrationApiCall(paramsMap);
        // Retrofit on Android delivers callbacks on the main thread, which is running this method,
        // so mProgressDialog is assigned below before any callback can read it.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                // Callbacks can arrive after the fragment is detached; they then return at once,
                // because getString and the context would no longer be usable.
                if(!isAdded() || getActivity()==null)
                {
                    // Fragment not attached to an Activity
                    return;
                }

                try{

                    if(mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // For a non-2xx reply Retrofit's body() is null, so this throws and the catch
                    // shows the server-unreachable alert; a missing payload or error object ends
                    // the same way.
                    if(response.body().success)
                    {
                        final Payload responsePayload = response.body().payload;
                        Vet vet = responsePayload.vet;
                        // The vet in the response gets the password typed in an earlier step
                        // before it is saved as the logged user.
                        vet.password = mHostActivity.getPassword();

                        // Setting loggedVet
                        AppPrefManager manager = AppPrefManager.getInstance(mContext);
                        manager.saveLoggedUserType(UserType.vet);
                        manager.saveLoggedUserInstance(vet);

                        mHostActivity.goToVetReviewScreen(mContext);
                    }
                    else{
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int requestCode) {
                                        // do nothing
                                    }
                                }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // Fragment is not attached to its Activity
                if(!isAdded() || getActivity()==null)
                {
                    return;
                }

                if(mProgressDialog != null)
                    mProgressDialog.dismiss();

                // no Internet case
                if(!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException))
                {
                    CommonUtils.showNoInternetPopup(mContext,
                            new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int requestCode) {
                                    // do nothing
                                }

                                @Override
                                public void onRetryClickListener(int requestCode) {
                                    doVetRegistration();
                                }
                            }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);

                }
                else if(!call.isCanceled())
                {
                    Toast.makeText(mHostActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Sends the edit request for the logged vet with action_type "basic" and the same step fields
     * as registration, minus email, password and device data. On success it toasts the server
     * message, saves the returned vet and closes the host activity.
     */
    private void editVetProfile(){
        // Parameters required by the API for Vet profile editing.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("vet_id", mHostActivity.mLoggedVet.userId);
        paramsMap.put("action_type", "basic");
        paramsMap.put("name", mHostActivity.getDoctorName());
        paramsMap.put("clinic_name", mHostActivity.getClinicName());
        paramsMap.put("address", mHostActivity.getClinicAddress());
        paramsMap.put("work_experience", mHostActivity.getExperience());
        paramsMap.put("qualification", getQualificationJson(mHostActivity.mSelectedQualifications));
        paramsMap.put("education", mHostActivity.getEducation());
        paramsMap.put("mobile", mHostActivity.getPhoneNumber());
        paramsMap.put("consultation_fee", editFee.getText().toString().trim());
        paramsMap.put("all_days",  (rgOpenAllDays.indexOfChild(mHostActivity.findViewById(rgOpenAllDays.getCheckedRadioButtonId())) == 0 ? "1" : "0"));
        paramsMap.put("working_hours", getOperationHourJson());
        paramsMap.put("close_day", (spnClosedOn.getSelectedItemPosition() != -1 ? spnClosedOn.getSelectedItemPosition() : 0)+"");

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.vetEditProfileApiCall(paramsMap);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, final Response<HttpResponse> response) {

                // Same detached-fragment guard as in registration.
                if (!isAdded() || getActivity() == null) {
                    // Fragment not attached to an Activity
                    return;
                }

                try {
                    // If dialog is visible, dismiss it
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if(response.body().success)
                    {
                        // Show success message
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();

                        // Saving the profile and closing the screen on the next message loop pass
                        Handler handler = new Handler();
                        // Posted with zero delay, so saving and closing run after the current
                        // callback returns; the response is declared final so this runnable can
                        // read it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Payload responsePayload = response.body().payload;
                                Vet vet = responsePayload.vet;
                                vet.password = mHostActivity.getPassword();

                                // Setting loggedVet
                                AppPrefManager manager = AppPrefManager.getInstance(mContext);
                                manager.saveLoggedUserInstance(vet);

                                // Finishing the host ends the edit flow, with a slide transition
                                // out to the right.
                                mHostActivity.finish();
                                mHostActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }, 0);
                    }
                    else
                    {
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int requestCode) {
                                        // do nothing
                                    }
                                }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                t.printStackTrace();
                // Fragment is not attached to its Activity
                if(!isAdded() || getActivity()==null)
                {
                    return;
                }

                if(mProgressDialog != null)
                    mProgressDialog.dismiss();

                // no Internet case
                if(!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException))
                {
                    CommonUtils.showNoInternetPopup(mContext,
                            new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int requestCode) {
                                    // do nothing
                                }

                                @Override
                                public void onRetryClickListener(int requestCode) {
                                    editVetProfile();
                                }
                            }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
                else
                {
                    Toast.makeText(mHostActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Attaches an adapter that treats position 0 as a placeholder: it can appear as the selected
     * value but is hidden in the dropdown as a zero-height, gone TextView.
     */
    private void setSpinnerAdapter(Context context, Spinner spinnerView, final String[] dataSource) {

        final Resources resources = context.getResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, dataSource) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v;
                if (position == 0) {
                    // Hiding the placeholder item from the drop down
                    TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is not passed on, so a recycled zero-height placeholder view is
                    // never reused for a real entry.
                    v = super.getDropDownView(position, null, parent);
                }

                // Text, centring and size are applied to the placeholder and to normal rows alike;
                // the gone placeholder stays invisible.
                if (v instanceof TextView) {
                    TextView txtView = (TextView) v;
                    txtView.setText(dataSource[position]);
                    txtView.setGravity(Gravity.CENTER);
                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                }
                parent.setVerticalScrollBarEnabled(true);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows the selected entry in white on a transparent background
                // with no padding.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);
                tv.setText(dataSource[position]);
                return tv;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }
}
