/*
 * Collects a medication reminder in a form and sends it to the server, either as a new reminder or
 * as an edit of the one the host activity holds. Creating the view wires the form's listeners
 * once, then fills the form when an existing reminder is present. The frequency field drives a row
 * of tappable time-slot fields: they are added or removed to match the count and given default
 * times. Saving checks the fields in a fixed order, builds a string map including a JSON array of
 * slot times, and sends it with Retrofit. The response either hands the result back to the host
 * activity or shows an alert.
 */
package com.tellanor.droid.controller.reminder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.adapter.MedicinePredictiveAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Medicine;
import com.tellanor.droid.model.reminders.MedicationReminder;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;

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

public class MedicationReminderFragment extends Fragment implements ViewBinder, View.OnClickListener {

    private final String TAG = MedicationReminderFragment.class.getSimpleName();
    private Context mContext;
    /**
     * The host activity is shared state: it supplies the reminder being edited, the pet and user
     * identities, the date and time pickers, and the result hand-off.
     */
    private AddReminderActivity mHostActivity;

    /**
     * Kept across view re-creation so that onCreateView inflates and wires the layout only the
     * first time.
     */
    private View inflatedView;
    public ScrollView scrollView;
    private RelativeLayout rlContent;
    private AutoCompleteTextView editMedicineName;
    private EditText editDose, editDescription;
    private RadioGroup rgDoseType, rgBeforeAfterMeal;
    private EditText editFrequency, editStartDate, editEndDate;
    private Button btnSaveReminder;
    private ProgressBar pbMedicineLoader;

    private RelativeLayout rlReminderTimeSlotContainer;
    private LinearLayout llReminderSlot;
    /**
     * True only while an existing reminder's saved times are being loaded; addReminderSlot reads
     * it to copy saved times instead of auto-filling, then clears it.
     */
    private boolean setAlertTimeSlot;
    /**
     * Saved slot times of the edited reminder, split from its comma-separated time string; each
     * entry is read as "hours:minutes".
     */
    private String[] existingRemTimeSlots;

    // Views of the reminder time slots
    private ArrayList<EditText> reminderSlotList;
    /**
     * Non-null only when the name refers to a known medicine, either picked from suggestions or
     * loaded from the edited reminder; any typing in the name field clears it, and saving then
     * sends the name as a new medicine.
     */
    private Medicine mSearchedMedicine;

    // Http request call related variables
    private ProgressDialog mProgressDialog;
    /**
     * Latest request sent, kept so onDestroy can cancel it if the fragment goes away before the
     * reply.
     */
    private Call<HttpResponse> mReqCall;

    private MedicinePredictiveAdapter medicinePredictiveAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast throws ClassCastException if the fragment is attached to any other activity, so
        // it can only live inside AddReminderActivity.
        mHostActivity = (AddReminderActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");

        // On a second call the cached view is returned as is, so listeners, adapter and loaded
        // values are not applied twice.
        if (inflatedView == null) {
            // Inflate the layout of this fragment
            inflatedView = LayoutInflater.from(mContext).inflate(R.layout.fragment_medicine_reminder, container, false);

            getViewReferences();// Initialize the variables with views
            // Listeners must be attached before the form is filled, because filling the frequency
            // field relies on its watcher to build the saved time slots.
            setListenerOnViews();// Assign listeners to views
            medicinePredictiveAdapter = new MedicinePredictiveAdapter(mHostActivity, pbMedicineLoader);
            editMedicineName.setAdapter(medicinePredictiveAdapter);
            editMedicineName.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
            reminderSlotList = new ArrayList<>();

            // The slot row stays hidden until the frequency watcher sees a count from 1 to 49.
            rlReminderTimeSlotContainer.setVisibility(View.GONE);
            if (mHostActivity.mMedicationReminder != null) {
                // Split before filling the form, because setting the frequency text in
                // setMedicineReminderDetail fires the watcher synchronously and addReminderSlot
                // then reads these saved times.
                existingRemTimeSlots = mHostActivity.mMedicationReminder.time.split(",");
                setMedicineReminderDetail(mHostActivity.mMedicationReminder);
            }

        }

        return inflatedView;
    }

    /**
     * Copies a saved reminder into the form. Order matters: the flag is set before the frequency
     * text so the watcher builds slots from saved times, and mSearchedMedicine is created after
     * the name text because the name watcher resets it on every change.
     */
    private void setMedicineReminderDetail(MedicationReminder medicationReminder) {
        setAlertTimeSlot = true;
        // Detaching the adapter while setting the name keeps the suggestion dropdown from opening
        // and searching for the loaded name.
        editMedicineName.setAdapter(null);
        editMedicineName.setText(medicationReminder.medicineName);
        editMedicineName.setSelection(medicationReminder.medicineName.length());
        editMedicineName.setAdapter(medicinePredictiveAdapter);
        mSearchedMedicine = new Medicine();
        mSearchedMedicine.medicineName = medicationReminder.medicineName;
        mSearchedMedicine.medicineId = medicationReminder.medicineId;
        editDose.setText(medicationReminder.doseQuantity);
        editFrequency.setText(medicationReminder.frequency);
        // Dates arrive as yyyy-MM-dd and are shown in the dd MMM yyyy form that the date pickers
        // and validation read back.
        editStartDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(medicationReminder.startDate));
        editEndDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(medicationReminder.endDate));
        editDescription.setText(medicationReminder.description);
        // Maps the saved unit to the radio order used when saving: child 0 means "tablet", child 1
        // means "ml".
        if (medicationReminder.doses.equalsIgnoreCase("ml"))
            ((RadioButton) rgDoseType.getChildAt(1)).setChecked(true);
        else
            ((RadioButton) rgDoseType.getChildAt(0)).setChecked(true);
        // Same index mapping as the dose type: child 0 is "before", child 1 is "after"; anything
        // other than "after" selects child 0.
        if (medicationReminder.meal.equalsIgnoreCase("after"))
            ((RadioButton) rgBeforeAfterMeal.getChildAt(1)).setChecked(true);
        else
            ((RadioButton) rgBeforeAfterMeal.getChildAt(0)).setChecked(true);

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

    /**
     * Cancelling the pending call makes Retrofit report it as cancelled, and onFailure shows no
     * popup for cancelled calls.
     */
    @Override
    public void onDestroy() {
        // Cancel the running request call
        if (mReqCall != null && !mReqCall.isCanceled())
            mReqCall.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void getViewReferences() {
        this.rlContent = (RelativeLayout) inflatedView.findViewById(R.id.rlHistoryParent);// Root Container View
        this.editMedicineName = (AutoCompleteTextView) inflatedView.findViewById(R.id.editMedicineName);// Name
        this.editDose = (EditText) inflatedView.findViewById(R.id.editMedicineDose);// Quantity
        this.editDescription = (EditText) inflatedView.findViewById(R.id.editDescription);// Description
        this.rgDoseType = (RadioGroup) inflatedView.findViewById(R.id.rgDoseType);
        this.rgBeforeAfterMeal = (RadioGroup) inflatedView.findViewById(R.id.rgMealTab);
        this.editFrequency = (EditText) inflatedView.findViewById(R.id.editFrequency);
        this.editStartDate = (EditText) inflatedView.findViewById(R.id.editStartDate);
        this.editEndDate = (EditText) inflatedView.findViewById(R.id.editEndDate);
        this.btnSaveReminder = (Button) inflatedView.findViewById(R.id.btnSaveReminder);
        this.pbMedicineLoader = (ProgressBar) inflatedView.findViewById(R.id.pbMedicineLoader);

        // Reminder Slot Container
        this.rlReminderTimeSlotContainer = (RelativeLayout) inflatedView.findViewById(R.id.rlReminderTimeSlotContainer);
        this.llReminderSlot = (LinearLayout) inflatedView.findViewById(R.id.llReminderSlot);

        // Scroll View
        this.scrollView = (ScrollView) inflatedView.findViewById(R.id.svMedicineReminder);
    }

    @Override
    public void setListenerOnViews() {
        this.editStartDate.setOnClickListener(this);
        this.editEndDate.setOnClickListener(this);
        this.btnSaveReminder.setOnClickListener(this);

        // Keeps the number of slot fields equal to the frequency. Empty or 0 removes every slot
        // and hides the row; 50 or more asks the user to lower it; otherwise slots are added or
        // removed at the end. For example, going from 5 to 3 removes indexes 4 and then 3.
        editFrequency.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A field holding only spaces counts as zero and falls into the clear-all branch.
                int val = 0;
                if (s.toString().trim().length() != 0)
                    val = Integer.parseInt(s.toString().trim());
                if (s.length() == 0 || val == 0) {
                    if (llReminderSlot.getChildCount() > 0)
                        llReminderSlot.removeAllViews();
                    reminderSlotList.clear();
                    rlReminderTimeSlotContainer.setVisibility(View.GONE);
                } else if (val >= 50) {
                    // On OK only the first typed character is kept, e.g. "57" becomes "5"; that
                    // new text fires this watcher again and builds five slots.
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                            editFrequency.setText(String.valueOf(s.toString().charAt(0)));
                            editFrequency.setSelection(1);
                        }
                    }, getString(R.string.dosage_freq_max_val_alert), "", 0);
                } else {
                    rlReminderTimeSlotContainer.setVisibility(View.VISIBLE);
                    // Growing delegates to addReminderSlot, which also resets default times;
                    // shrinking resets the defaults for the slots that remain, so times picked by
                    // hand are replaced in both cases.
                    int totalNoOfSlot = reminderSlotList.size();
                    int newNoOfSlot = Integer.parseInt(s.toString());
                    if (newNoOfSlot > totalNoOfSlot)
                        addReminderSlot(newNoOfSlot - totalNoOfSlot);
                    else {// This situation arise when frequency value decrease
                        int noOfViewToDelete = totalNoOfSlot - newNoOfSlot;
                        for (int i = 0; i < noOfViewToDelete; i++) {
                            reminderSlotList.remove(totalNoOfSlot - 1 - i);
                            llReminderSlot.removeViewAt(totalNoOfSlot - 1 - i);
                        }
                        autoFillTimeSlotValues();
                    }
                }
            }
        });
        // Dose input allows at most 5 characters in total and only unsigned digits with one
        // decimal point, which the key listener enforces. The extra override limits the fraction
        // to one digit.
        editDose.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5),
                new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
                    // The following part is to define how many digits to be allowed before and after decimal point
                    int beforeDecimal = 3, afterDecimal = 1, totalLength = 5;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Builds the text the field would hold after this edit: the text before
                        // the change, then the inserted characters, then the rest.
                        String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

                        int pos = temp.indexOf(".");

                        // now get the text after "."
                        temp = temp.substring(pos + 1);

                        // The edit is refused only when it falls after an existing point and would
                        // leave more than one digit after it. For example, typing "3" at the end
                        // of "12.5" gives "12.53", pos is 2 and "53" has two digits, so the
                        // replaced span is returned unchanged. Edits before the point pass
                        // through.
                        if (pos != -1 && dstart > pos && temp.length() > afterDecimal) {
                            return dest.subSequence(dstart, dend);
                        }

                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                }});

        // The search key on the keyboard only hides the keyboard; selection still happens through
        // the suggestion list.
        editMedicineName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mHostActivity.hideSoftKeyboard(mContext); // hide it
                    handled = true;
                }
                return handled;
            }
        });
        editMedicineName.setOnItemClickListener(mAutocompleteClickListener);
        editMedicineName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including one made by picking a suggestion, clears the chosen
                // medicine. The item-click listener below then sets it again, so only a name from
                // the list or a loaded reminder counts as existing.
                mSearchedMedicine = null;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Listener that stores the medicine selected from the suggestions of the AutoCompleteTextView.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The adapter item at the clicked position becomes the chosen medicine, sent by id
            // when saving.
            mSearchedMedicine = medicinePredictiveAdapter.getItem(position);
        }
    };


    /**
     * The date fields open pickers, and the save button runs validation and then either the edit
     * or the add request, depending on whether the host holds a reminder.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editStartDate:
                // An empty field opens the picker on yesterday's date. Calendar is lenient, so on
                // the 1st the day 0 rolls back to the last day of the previous month.
                if (editStartDate.getText().toString().trim().length() == 0) {
                    Calendar calendar = Calendar.getInstance();// Get Current Date
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);// Set Day of month one day earlier than current day
                    mHostActivity.openDatePickerDialog(editStartDate, calendar);
                } else {
                    // A filled field opens the picker on the date already shown, parsed back from
                    // its display form.
                    mHostActivity.openDatePickerDialog(editStartDate, AddReminderActivity.getCalendarInstanceFromStringDate(editStartDate.getText().toString().trim()));
                }
                break;

            case R.id.editEndDate:
                if (editEndDate.getText().toString().trim().length() == 0) {
                    Calendar calendar = Calendar.getInstance();// Get Current Date
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);// Set Day of month one day earlier than current day
                    mHostActivity.openDatePickerDialog(editEndDate, calendar);
                } else {
                    mHostActivity.openDatePickerDialog(editEndDate, AddReminderActivity.getCalendarInstanceFromStringDate(editEndDate.getText().toString().trim()));
                }
                break;

            case R.id.btnSaveReminder:
                if (validateInputFields()) {
                    mHostActivity.hideSoftKeyboard(mContext); // hide it
                    // The host's reminder decides the endpoint: present means update that reminder
                    // by id, absent means create a new one.
                    if (mHostActivity.mMedicationReminder != null)
                        editMedicationReminder();
                    else
                        addMedicationReminder();
                }
                break;
        }
    }

    /**
     * Checks the form in a fixed order and alerts only for the first failure, so the user fixes
     * one problem at a time. Returns true only when every check passes.
     */
    private boolean validateInputFields() {
        int counter = 0;
        // Computed before the chain even though it is shown only after the name, dose and
        // frequency checks pass.
        String slotValidationMsg = validateReminderSlot();
        if (editMedicineName.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_enter_medicine_name), "", 0);
        } else if (editDose.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_doses), "", 0);
            counter++;
        } else if (editFrequency.getText().toString().trim().length() == 0 || editFrequency.getText().toString().trim().equals("0")) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_frequency), "", 0);
            counter++;
        } else if (slotValidationMsg.length() != 0) {
            CommonUtils.showAlertMessage(mContext, null, slotValidationMsg, "", 0);
            counter++;
        } else if (editStartDate.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_start_date), "", 0);
            counter++;
        } else if (editEndDate.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_end_date), "", 0);
            counter++;
        } else if (AddReminderActivity.getCalendarInstanceFromStringDate(editEndDate.getText().toString().trim()).before(AddReminderActivity.getCalendarInstanceFromStringDate(editStartDate.getText().toString().trim()))) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.reminder_end_date_alert), "", 0);
            counter++;
        }

        return counter == 0;
    }

    /**
     * Returns an empty string when every slot is filled and in order. The first empty slot stops
     * the scan. An out-of-order pair sets the message but the scan goes on, so a later
     * out-of-order pair replaces it.
     */
    private String validateReminderSlot() {
        String msg = "";
        for (int i = 0; i < reminderSlotList.size(); i++) {
            if (reminderSlotList.get(i).getText().toString().trim().length() == 0) {
                msg = "Please enter alert time of slot " + (i + 1);
                break;
            } else {
                int preSlot = i - 1;
                if (preSlot >= 0) {
                    // Each slot's tag is expected to hold a Calendar with its picked time; the
                    // cast fails if a filled slot has any other tag.
                    Calendar nextSlotCalendar = (Calendar) reminderSlotList.get(i).getTag();
                    Calendar preSlotCalendar = (Calendar) reminderSlotList.get(preSlot).getTag();
                    // Only strictly earlier times fail, so two slots with the same time are
                    // accepted.
                    if (nextSlotCalendar.before(preSlotCalendar))
                        msg = "Alert time of slot " + (i + 1) + " must be greater than slot " + (preSlot + 1);
                }
            }
        }
        return msg;
    }

    /**
     * Appends noOfSlot tappable time fields to the end of the row. When loading a saved reminder
     * it copies the saved times by index; otherwise it recomputes the default times of all slots.
     */
    private void addReminderSlot(int noOfSlot) {
        final Resources resources = getResources();
        final int dp_10 = (int) resources.getDimension(R.dimen.margin_10);
        final int dp_15 = (int) resources.getDimension(R.dimen.margin_15);
        final int totalSlot = reminderSlotList.size();
        for (int i = 0; i < noOfSlot; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            final EditText editText = new EditText(mHostActivity);
            editText.setTextColor(Color.parseColor("#383838"));
            editText.setHint("_ _ : _ _");
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.input_field_text_size));
            // Not focusable, so a tap goes to the click listener and opens the time picker instead
            // of the keyboard.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setBackground(resources.getDrawable(R.drawable.reminder_slot_bg));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHostActivity.openTimePickerDialog(editText);
                }
            });

            if (Build.VERSION.SDK_INT >= 21)
                editText.setElevation(resources.getDimension(R.dimen.margin_3));
            editText.setPadding(dp_15, dp_10, dp_15, dp_10);
            // Only the first field of an empty row sits flush left; every later field, including
            // ones appended later, gets a left margin.
            if (totalSlot == 0 && i == 0)
                params.leftMargin = 0;
            else
                params.leftMargin = resources.getDimensionPixelOffset(R.dimen.margin_15);
            editText.setLayoutParams(params);
            if (setAlertTimeSlot) {
                // Indexed from 0 rather than from the existing slot count, which matches the
                // loading case where the row starts empty. Each saved entry must have the form
                // "hours:minutes" with numeric parts.
                String[] existingSlot = existingRemTimeSlots[i].split(":");
                AddReminderActivity.setPickedTimeToViews(editText, Integer.parseInt(existingSlot[0]), Integer.parseInt(existingSlot[1]), 0);
            }
            llReminderSlot.addView(editText);
            reminderSlotList.add(editText);
        }
        // The loading flag lasts for one call only, so later changes to the frequency get default
        // times.
        if (!setAlertTimeSlot)
            autoFillTimeSlotValues();
        if (setAlertTimeSlot)
            setAlertTimeSlot = false;
    }

    /**
     * Spreads default times across the day: the first slot gets 09:00, the last gets 21:00, and
     * the middle slots step from 09:00 by 720 minutes divided by (slots - 1), rounded down to a
     * multiple of 15. For example, 4 slots gives a step of 240 and times 09:00, 13:00, 17:00,
     * 21:00. 8 slots gives 102, cut to 90, and times 09:00, 10:30, 12:00, 13:30, 15:00, 16:30,
     * 18:00, 21:00.
     */
    private void autoFillTimeSlotValues() {
        int totalSlot = reminderSlotList.size();
        int minutesInterval = 0;
        // With one slot the interval stays 0, which avoids dividing by zero; that single slot gets
        // 09:00.
        if (totalSlot > 1)
            minutesInterval = 12 * 60 / (totalSlot - 1);
        if (minutesInterval % 15 != 0) {// Truncate the value
            minutesInterval = minutesInterval - (minutesInterval % 15);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        AppLogger.debug(TAG, false, "Total slot => " + totalSlot);
        for (int i = 0; i < totalSlot; i++) {
            AppLogger.debug(TAG, false, "Slot => " + i);
            if (i == 0)
                AddReminderActivity.setPickedTimeToViews(reminderSlotList.get(i), 9, 0, 0);// 09:00 am
            else if (i == totalSlot - 1)
                AddReminderActivity.setPickedTimeToViews(reminderSlotList.get(i), 21, 0, 0);// 09 pm
            else {
                // The calendar accumulates the step, so slot i gets 09:00 plus i times the
                // interval. The last slot is pinned to 21:00 instead.
                calendar.add(Calendar.MINUTE, minutesInterval);
                AddReminderActivity.setPickedTimeToViews(reminderSlotList.get(i), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
            }
        }
    }

    /**
     * Builds the time_slot value by hand as a JSON array of objects with zero-padded 24-hour
     * times. For example, slots at 9:05 and 21:00 give [{"time":"09:05"},{"time":"21:00"}]. No
     * slots give [].
     */
    private String getTimeSlotJson() {
        StringBuilder timeSlotArray = new StringBuilder();
        timeSlotArray.append("[");
        int totalSlot = reminderSlotList.size();
        for (int i = 0; i < totalSlot; i++) {
            // Reads the Calendar kept in each slot's tag, the same value validateReminderSlot
            // compares.
            Calendar selectedTime = (Calendar) reminderSlotList.get(i).getTag();
            int hrs = selectedTime.get(Calendar.HOUR_OF_DAY);
            int min = selectedTime.get(Calendar.MINUTE);
            String time = (hrs < 10 ? "0" + hrs : hrs + "") + ":" + (min < 10 ? "0" + min : min + "");
            timeSlotArray.append("{")
                    .append("\"time\"")
                    .append(":")
                    .append("\"" + time + "\"")
                    .append("}");
            if (i < totalSlot - 1)
                timeSlotArray.append(",");
        }
        timeSlotArray.append("]");
        return timeSlotArray.toString();
    }

    private void addMedicationReminder() {
        // Counts days from start to end, rounded to the nearest day. The "frequency" key gets this count plus
        // one, so both ends are included; e.g. the 1st to the 3rd gives 2 and sends "3". The
        // frequency field itself goes to "per_day_dose".
        long noOfDay = Math.round((AddReminderActivity.getCalendarInstanceFromStringDate(editEndDate.getText().toString().trim()).getTimeInMillis() - AddReminderActivity.getCalendarInstanceFromStringDate(editStartDate.getText().toString().trim()).getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
        String timeSlotJson = getTimeSlotJson();
        AppLogger.debug(TAG, false, "Time Slot => " + timeSlotJson);
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "medication");
        // Unlike the edit request, a new reminder carries the owner, pet and creator identities;
        // the edit request identifies the reminder by id instead.
        map.put("pet_owner_id", mHostActivity.mPetOwner.id);
        map.put("pet_id", String.valueOf(mHostActivity.mPet.petId));
        // A medicine chosen from suggestions is sent by id with an empty name; otherwise the typed
        // name is sent for a new medicine with an empty id.
        if (mSearchedMedicine != null) {
            map.put("medicine_type", "exist");
            map.put("medicine_id", mSearchedMedicine.medicineId);
            map.put("medicine_name", "");
        } else {
            map.put("medicine_type", "new");
            map.put("medicine_id", "");
            map.put("medicine_name", editMedicineName.getText().toString().trim());
        }

        map.put("dose_quantity", editDose.getText().toString().trim());
        // The checked radio button's position picks the unit: index 0 is "tablet" and any other
        // index is "ml", the same order setMedicineReminderDetail uses when loading.
        map.put("doses", rgDoseType.indexOfChild(inflatedView.findViewById(rgDoseType.getCheckedRadioButtonId())) == 0 ? "tablet" : "ml");
        map.put("per_day_dose", editFrequency.getText().toString().trim());
        map.put("frequency", String.valueOf(1 + noOfDay));
        map.put("meal", rgBeforeAfterMeal.indexOfChild(inflatedView.findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId())) == 0 ? "before" : "after");
        map.put("description", editDescription.getText().toString().trim());
        // Only the start date is sent as a date; the length of the course travels as the day count
        // in "frequency".
        map.put("start_date", CommonUtils.convertDateIntoyyyyMMddFormat(editStartDate.getText().toString().trim()));
        map.put("created_by", mHostActivity.mUserType.getType());
        map.put("time_slot", timeSlotJson);
        // created_by_id is added only for pet owner and vet users; any other user type sends no
        // such key.
        if (mHostActivity.mUserType == UserType.petOwner)
            map.put("created_by_id", mHostActivity.mLoggedPetOwner.id);
        else if (mHostActivity.mUserType == UserType.vet)
            map.put("created_by_id", mHostActivity.mLoggedVet.userId);


        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addMedicationReminderApiCall(map);
        // Stored before enqueueing so a destroy arriving at any point can cancel this call.
        mReqCall = call;
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Replies that arrive after the fragment has left its activity are dropped,
                // because the dialogs below need a live context.
                if (isAdded() && getActivity() != null)
                    try {
                        // Dismiss Progress Dialog
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();

                        // Check the success flag of the response
                        if (response.body().success) {
                            Toast.makeText(mHostActivity, response.body().message.msg, Toast.LENGTH_SHORT).show();
                            // Posted on the main looper so the hand-off runs after this callback
                            // returns and the toast has been queued.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mHostActivity.setResultToCallingActivity();
                                }
                            }, 0);
                        } else {
                            // Server-side rejections show the server's own title and message, and
                            // the form stays open for corrections.
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {

                                }
                            }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                        }

                    } catch (Exception ex) {
                        // Print Stack Trace
                        ex.printStackTrace();

                        // Display message about server unreachable
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
            }

            @Override
            public void onFailure(final Call<HttpResponse> call, final Throwable t) {
                if (isAdded() && getActivity() != null) {
                    // Dismiss Progress Dialog
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // Print Stack Trace When occurred any Error.
                    t.printStackTrace();

                    // Cancelled calls, such as those cancelled in onDestroy, show nothing. Only
                    // connection, timeout, socket and unknown-host errors offer a retry. Any other
                    // failure just closes the progress dialog.
                    if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException)) {// If no internet connection available
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retrying rebuilds the whole request from the current form values
                                // rather than resending the old call.
                                addMedicationReminder();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Initialize with Http Request Call and Show the Progress Dialog
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Sends the same form fields and slot JSON as addMedicationReminder, with the same day count,
     * but to the edit endpoint. It is keyed by the host's reminder id and omits the owner, pet and
     * creator keys.
     */
    private void editMedicationReminder() {
        long noOfDay = Math.round((AddReminderActivity.getCalendarInstanceFromStringDate(editEndDate.getText().toString().trim()).getTimeInMillis() - AddReminderActivity.getCalendarInstanceFromStringDate(editStartDate.getText().toString().trim()).getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
        String timeSlotJson = getTimeSlotJson();
        AppLogger.debug(TAG, false, "Time Slot => " + timeSlotJson);
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "medication");
        // The id comes from the reminder loaded into the form, so this path runs only when the
        // host holds a reminder, as onClick checks.
        map.put("reminder_id", String.valueOf(mHostActivity.mMedicationReminder.id));
        if (mSearchedMedicine != null) {
            map.put("medicine_type", "exist");
            map.put("medicine_id", mSearchedMedicine.medicineId);
            map.put("medicine_name", "");
        } else {
            map.put("medicine_type", "new");
            map.put("medicine_id", "");
            map.put("medicine_name", editMedicineName.getText().toString().trim());
        }

        map.put("dose_quantity", editDose.getText().toString().trim());
        map.put("doses", rgDoseType.indexOfChild(inflatedView.findViewById(rgDoseType.getCheckedRadioButtonId())) == 0 ? "tablet" : "ml");
        map.put("per_day_dose", editFrequency.getText().toString().trim());
        // As in the add request, the day count from start to end plus one, so a course from the
        // 1st to the 3rd sends "3".
        map.put("frequency", String.valueOf(1 + noOfDay));
        map.put("meal", rgBeforeAfterMeal.indexOfChild(inflatedView.findViewById(rgBeforeAfterMeal.getCheckedRadioButtonId())) == 0 ? "before" : "after");
        map.put("description", editDescription.getText().toString().trim());
        map.put("start_date", CommonUtils.convertDateIntoyyyyMMddFormat(editStartDate.getText().toString().trim()));
        map.put("time_slot", timeSlotJson);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.editMedicationReminderApiCall(map);
        // Replaces the tracked call, so onDestroy cancels only the most recent request.
        mReqCall = call;
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Same response handling as the add request: drop late replies, close the dialog,
                // then hand the result to the host on success or show the server's error.
                if (isAdded() && getActivity() != null)
                    try {
                        // Dismiss Progress Dialog
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();

                        // Check the success flag of the response
                        if (response.body().success) {
                            Toast.makeText(mHostActivity, response.body().message.msg, Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mHostActivity.setResultToCallingActivity();
                                }
                            }, 0);
                        } else {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {

                                }
                            }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                        }

                    } catch (Exception ex) {
                        // Print Stack Trace
                        ex.printStackTrace();

                        // Display message about server unreachable
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
            }

            @Override
            public void onFailure(final Call<HttpResponse> call, final Throwable t) {
                if (isAdded() && getActivity() != null) {
                    // Dismiss Progress Dialog
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // Print Stack Trace When occurred any Error.
                    t.printStackTrace();

                    // The same rule as the add path: retry is offered only for network-level
                    // errors on calls that were not cancelled.
                    if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException)) {// If no internet connection available
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retrying re-reads the form and the host's reminder id, so edits
                                // made while the popup was open are included.
                                editMedicationReminder();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Initialize with Http Request Call and Show the Progress Dialog
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }


}
