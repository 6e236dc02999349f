/*
 * Lets a user create or edit one reminder for a single pet. onCreate reads the pet, its owner and
 * any existing reminder from the intent, loads the logged-in vet or pet owner from AppPrefManager,
 * and fills the reminder-type spinner. It then attaches a two-page pager: page 0 holds a
 * MedicationReminderFragment and page 1 a NonMedicationReminderFragment. Each spinner selection
 * moves the pager to its page and scrolls that page to the top. When an existing reminder is
 * passed in, its type is preselected and the spinner is locked. The public fields and the date and
 * time picker helpers hold the state and dialogs shared with the pages, and
 * setResultToCallingActivity returns the chosen type and closes the screen.
 */
package com.tellanor.droid.controller.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.reminders.MedicationReminder;
import com.tellanor.droid.model.reminders.NonMedicationReminder;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.SmartFragmentStatePagerAdapter;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.NonSwipeableViewPager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Pet reminder setting class for pet health care and medication as follows :
 * <ul>
 * <li>Vaccination reminder</li>
 * <li>De-worming and Follow up</li>
 * <li>Medication reminder</li>
 * </ul>
 */
public class AddReminderActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = AddReminderActivity.class.getSimpleName();

    private Context mContext;

    /**
     * mPetOwner comes from the intent. mLoggedPetOwner and mLoggedVet are filled only for the
     * matching logged-in UserType, so at most one of them is set.
     */
    public PetOwner mPetOwner, mLoggedPetOwner;
    public Vet mLoggedVet;
    public MedicationReminder mMedicationReminder;
    public NonMedicationReminder mNonMedicationReminder;
    public UserType mUserType;

    public Pet mPet;

    private RelativeLayout rlBack, rlReminderType;
    private AutoResizeTextView txtSetReminder;

    private ImageView imgDownRmType;
    public Spinner spnReminderType;

    private ViewPagerAdapter pagerAdapter;
    /**
     * The pager does not respond to swipes, so the page changes only when the spinner selection
     * changes it.
     */
    private NonSwipeableViewPager reminderPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reminder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;

        getViewReferences();
        setListenerOnViews();

        // getSerializableExtra returns null for an absent extra, so when both reminder fields stay
        // null the screen is in create mode. The "pet" extra is needed, because its name is read
        // below.
        Intent intent = getIntent();
        if (intent != null) {
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");

            mMedicationReminder = (MedicationReminder) intent.getSerializableExtra("medication_reminder");
            mNonMedicationReminder = (NonMedicationReminder) intent.getSerializableExtra("non_medication_reminder");
        }

        AppPrefManager prefManager = AppPrefManager.getInstance(this);
        mUserType = prefManager.getLoggedUserType();
        if (mUserType == UserType.vet) {
            mLoggedVet = (Vet) prefManager.getLoggedUserInstance();
        } else if (mUserType == UserType.petOwner) {
            mLoggedPetOwner = (PetOwner) prefManager.getLoggedUserInstance();
        }

        // The title prefix is "set" when no reminder was passed and "edit" otherwise. Upper-casing
        // with Locale.US keeps the pet name's letters independent of the device locale.
        if (mMedicationReminder == null && mNonMedicationReminder == null)
        {
            txtSetReminder.setText(getString(R.string.set_reminder_for) + mPet.name.toUpperCase(Locale.US));
        } else {
            txtSetReminder.setText(getString(R.string.edit_reminder_for) + mPet.name.toUpperCase(Locale.US));
        }

        // Entry 0 of reminder_type is hidden in the dropdown by setSpinnerAdapter, so the user
        // cannot pick it from the list. Entries from 1 onward are the selectable types.
        setSpinnerAdapter(mContext, spnReminderType, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.reminder_type))));

        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        reminderPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive, so getRegisteredFragment
        // can find either page after a switch.
        reminderPager.setOffscreenPageLimit(2);

        // Posted so the selection runs after onCreate returns and the views are attached.
        // setSelection then triggers onItemSelected, which switches the pager.
        spnReminderType.post(new Runnable() {
            @Override
            public void run() {
               // Maps an existing reminder to its spinner entry: medication is 1, vaccination 2,
               // follow_up 3 and deworming 4. Each of these locks the type. A non-medication
               // reminder of any other type, or no reminder at all, falls to the last branch:
               // entry 1, left editable.
               if (mNonMedicationReminder != null && mNonMedicationReminder.type.equalsIgnoreCase("vaccination")) {
                    spnReminderType.setSelection(2);
                    manageReminderTypeAction(false);
                } else if (mNonMedicationReminder != null && mNonMedicationReminder.type.equalsIgnoreCase("deworming")) {
                    spnReminderType.setSelection(4);
                    manageReminderTypeAction(false);
                } else if (mNonMedicationReminder != null && mNonMedicationReminder.type.equalsIgnoreCase("follow_up")) {
                    spnReminderType.setSelection(3);
                    manageReminderTypeAction(false);
                } else if (mMedicationReminder != null && mMedicationReminder.type.equalsIgnoreCase("medication")) {
                    spnReminderType.setSelection(1);
                    manageReminderTypeAction(false);
                } else {
                   spnReminderType.setSelection(1);
                   manageReminderTypeAction(true);
               }
            }
        });
    }

    /**
     * Disabling the container as well as the spinner stops its click from reopening the dropdown
     * through performClick. Hiding the arrow shows that the type is fixed.
     */
    private void manageReminderTypeAction(boolean enable) {
        spnReminderType.setEnabled(enable);
        rlReminderType.setEnabled(enable);
        if (enable) {
            imgDownRmType.setVisibility(View.VISIBLE);
        } else {
            imgDownRmType.setVisibility(View.GONE);
        }
    }


    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlRmBack);
        rlReminderType = (RelativeLayout) findViewById(R.id.rlReminderTypeContainer);

        txtSetReminder = (AutoResizeTextView) findViewById(R.id.txtSetReminder);

        reminderPager = (NonSwipeableViewPager) findViewById(R.id.reminderPager);

        spnReminderType = (Spinner) findViewById(R.id.spnReminderType);

        imgDownRmType = (ImageView) findViewById(R.id.imgDownRmType);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        rlReminderType.setOnClickListener(this);

        spnReminderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entry 1 goes to page 0. Every other position, including the hidden entry 0, goes
                // to page 1, the non-medication page.
                if (position == 1) // medication reminder
                {
                    reminderPager.setCurrentItem(0, true);

                    // getRegisteredFragment returns only a page that has already been created. If
                    // the page is missing or of another class, the scroll reset is skipped.
                    Fragment fragment = pagerAdapter.getRegisteredFragment(0);
                    if (fragment != null && fragment instanceof MedicationReminderFragment) {
                        ScrollView scrollView = ((MedicationReminderFragment)fragment).scrollView;
                        scrollViewToTop(scrollView);
                    }
                } else { // Non medication reminder
                    reminderPager.setCurrentItem(1, true);

                    Fragment fragment = pagerAdapter.getRegisteredFragment(1);
                    if (fragment != null && fragment instanceof NonMedicationReminderFragment)
                    {
                        ScrollView scrollView = ((NonMedicationReminderFragment) fragment).scrollView;
                        scrollViewToTop(scrollView);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Posted so fullScroll runs after the page switch has laid out, rather than against the scroll
     * view's earlier size.
     */
    private void scrollViewToTop(final ScrollView scrollView)
    {
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void setResultToCallingActivity() {
        Intent intent = new Intent();
        // Subtracting 1 skips the hidden entry 0. For example, medication at entry 1 is returned
        // as 0, and deworming at entry 4 as 3.
        intent.putExtra("expanded_gp_position", spnReminderType.getSelectedItemPosition() - 1);
        AddReminderActivity.this.setResult(Activity.RESULT_OK, intent);
        AddReminderActivity.this.finish();
        AddReminderActivity.this.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the spinner dropdown when the surrounding row is tapped. While
            // manageReminderTypeAction(false) has disabled the row, no click reaches this case.
            case R.id.rlReminderTypeContainer:
                spnReminderType.performClick();
                break;

            case R.id.rlRmBack:
                AddReminderActivity.this.onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * Builds an adapter whose dropdown hides entry 0 and whose closed view is restyled to match
     * the screen. Both views take their text straight from dataSource by position.
     */
    private void setSpinnerAdapter(final Context context, final Spinner spinnerView,
                                   final ArrayList<String> dataSource) {
        final Resources resources = context.getResources();

        @SuppressWarnings("unchecked")
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataSource) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // Entry 0 becomes a new zero-height, GONE TextView, so it takes no space in the
                // list. The other rows pass null instead of convertView, so a recycled hidden view
                // is never reused for a visible row.
                if (position == 0) {
                    final TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                if (v instanceof TextView) {
                    final TextView txtView = (TextView) v;
                    txtView.setGravity(Gravity.CENTER);
                    txtView.setText(dataSource.get(position));
                }
                // Turns off the vertical scrollbar on the dropdown list that holds these rows.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows the selected entry, including entry 0, with a
                // transparent background, dark grey text, a size in pixels taken from
                // spinner_text_size, and no padding.
                final TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#383838"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);

                tv.setText(dataSource.get(position));
                return tv;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }

    /**
     * Empty field means the picker starts at the current time. Otherwise the field text is parsed
     * as "hh:mm AM/PM", the form setPickedTimeToViews writes. For example, "07:30 PM" gives 19:30
     * and "12:15 PM" stays 12:15. Midnight is written as "12:xx AM", so it reads back as hour 0.
     */
    public void openTimePickerDialog(final EditText editText) {
        Calendar calendar;

        if (editText.getText().toString().trim().length() == 0)
        {
            calendar = Calendar.getInstance();
        } else {
            calendar = Calendar.getInstance();

            // The text must have the form written by setPickedTimeToViews. Splitting on the space
            // gives the "hh:mm" part and the AM or PM marker, and splitting that part on the colon
            // gives the hour and minute.
            String[] time = editText.getText().toString().trim().split(" ");
            String amPm = time[1];
            String hour = time[0].split(":")[0];
            String minute = time[0].split(":")[1];

            // 12 PM is noon, so only hours below 12 are shifted, and 12 AM is midnight
            calendar.set(Calendar.HOUR_OF_DAY, amPm.equals("PM") && Integer.valueOf(hour) != 12 ? Integer.valueOf(hour) + 12 : (amPm.equals("AM") && Integer.valueOf(hour) == 12 ? 0 : Integer.valueOf(hour)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
            // Only the time fields are replaced; the date stays today's. Zeroing the seconds
            // matches the Calendar that setPickedTimeToViews stores.
            calendar.set(Calendar.SECOND, 0);
        }

        // The last argument false opens the picker in 12-hour mode, matching the AM/PM text
        // written back into the field.
        TimePickerDialog dpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                setPickedTimeToViews(editText, hourOfDay, minute, second);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

        // Limits the choices to whole hours and minutes in steps of 15: 00, 15, 30 and 45.
        dpd.setTimeInterval(1, 15);

        dpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Writes a zero-padded 12-hour time. For example, 13 becomes "01:xx PM", 12 becomes "12:xx PM"
     * and 0 becomes "12:xx AM". The tag keeps a Calendar with today's date, the picked hour and
     * minute, and seconds set to 0.
     */
    public static void setPickedTimeToViews(EditText editTimeSlot, int hourOfDay, int minute, int second) {
        AppLogger.info("AddReminderActivity", false, "Hour of day => " + hourOfDay);

        int hour = hourOfDay >12 ? hourOfDay - 12 : (hourOfDay == 0 ? 12 : hourOfDay);

        String hourString = hour < 10 ? "0" + hour : "" + hour;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;

        editTimeSlot.setText(hourString + ":" + minuteString + " "
                + (hourOfDay >= 12 ? "PM" : "AM"));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // The tag keeps the numeric time alongside the display text, so the time is available
        // without parsing the string again.
        editTimeSlot.setTag(calendar);
    }

    /**
     * The given calendar sets the date the picker opens on. setMinDate(now) blocks any day before
     * today.
     */
    public void openDatePickerDialog(final EditText editText,
                                      Calendar calendar)
    {
        final Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, so 1 is added. For example, day 5 with month
                        // index 2 passes "5-3-" followed by the year to CommonUtils.
                        editText.setText(CommonUtils.convertDateIntoddMMMyyyyFormat(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


        dpd.setMinDate(now);

        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Parses "dd MMM yyyy" with Locale.US, so month abbreviations are read in English. A null or
     * unparsable date throws inside the try, and the Calendar keeps the current moment.
     */
    public static Calendar getCalendarInstanceFromStringDate(String date)
    {
        Calendar calendar = Calendar.getInstance();
        try
        {
            SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            calendar.setTime(reqFormat.parse(date));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendar;
    }

    /**
     * Provides the fixed two pages: position 0 is a new MedicationReminderFragment and position 1
     * a new NonMedicationReminderFragment. Created pages are looked up later through
     * getRegisteredFragment.
     */
    private class ViewPagerAdapter extends SmartFragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Stays null only for positions other than 0 and 1, which a count of 2 never requests.
            Fragment fragment = null;

            if (position == 0) {
                fragment = new MedicationReminderFragment();
            } else if (position == 1) {

                NonMedicationReminderFragment nonMedicationReminderFragment = new NonMedicationReminderFragment();
                fragment = nonMedicationReminderFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
