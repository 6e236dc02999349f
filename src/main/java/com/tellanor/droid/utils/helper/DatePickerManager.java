package com.tellanor.droid.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.tellanor.droid.utils.CommonUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerManager {

    private Context mContext;

    private DatePickerManager(){

    }

    private DatePickerManager(Context context){
        mContext = context;
    }

    /**
     * Returns a new manager on each call; the context is later cast to Activity to show the
     * dialog.
     */
    public static  DatePickerManager getInstance(Context context){
        return new DatePickerManager(context);
    }


    /**
     * Opens the picker at today's date when the field is empty, else at the date the field holds;
     * a null bound leaves that side open.
     */
    public void handleDateTimeClick(final EditText editText, Calendar minDate, Calendar maxDate) {

        //handle date click
        String selectedDate  = editText.getText().toString().trim();
        //open date picker when currently selected date is empty
        if (selectedDate.length() == 0) {
            //if selected date is empty we'll show today's date in date picker
            openDatePickerDialog(editText, Calendar.getInstance(), maxDate, minDate);
        }
        //open date picker at the selected date
        else {
            try {
                //fetch  selected date in dueDateCalendar object that'll be used to show this date in date picker
                SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                Calendar  dueDateCalendar = Calendar.getInstance();
                dueDateCalendar.setTime(reqFormat.parse(editText.getText().toString().trim()));
                openDatePickerDialog(editText, dueDateCalendar, maxDate, minDate);

            }catch (ParseException ex){
                ex.printStackTrace();
                //field text could not be read as a date, so show today's date in date picker
                openDatePickerDialog(editText, Calendar.getInstance(), maxDate, minDate);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void openDatePickerDialog(final EditText editText, Calendar dueDateCalendar, Calendar maxDate, Calendar minDate) {

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 5 March 2021 becomes "5-3-2021" before
                        // conversion.
                        editText.setText(CommonUtils.convertDateIntoddMMMyyyyFormat(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year));
                    }
                },
                dueDateCalendar.get(Calendar.YEAR),
                dueDateCalendar.get(Calendar.MONTH),
                dueDateCalendar.get(Calendar.DAY_OF_MONTH));

        if(maxDate != null){
            dpd.setMaxDate(maxDate);
        }

        if(minDate != null){
            dpd.setMinDate(minDate);
        }

        dpd.show(((Activity)this.mContext).getFragmentManager(), "Datepickerdialog");
    }



}
