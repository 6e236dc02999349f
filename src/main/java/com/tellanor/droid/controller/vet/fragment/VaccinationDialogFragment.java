/*
 * Shows a dialog for adding or editing a vaccination record: a spinner picks the vaccination type,
 * an auto-complete field picks a name from that type's list, two fields take the vaccination date
 * and next due date, and Submit checks the input before handing it to a VaccinationEventListener.
 * The caller sets the listener and action, and optionally a prescribed record or a preselected
 * type, before the dialog is created. That is because getCustomView reads these fields, and the
 * "vaccination_type" list from the fragment arguments, while onCreateDialog runs. The shared field
 * mSelectedVaccinationName links the parts: a drop-down pick sets it, any text change or type
 * change clears it, and Submit tries to resolve it again from the typed text.
 */
package com.tellanor.droid.controller.vet.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.adapter.VaccinationNameAdapter;
import com.tellanor.droid.model.vaccination.RxVaccination;
import com.tellanor.droid.model.vaccination.RxVaccinationName;
import com.tellanor.droid.model.vaccination.Vaccination;
import com.tellanor.droid.model.vaccination.VaccinationHandler;
import com.tellanor.droid.model.vaccination.VaccinationType;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DatePickerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VaccinationDialogFragment extends DialogFragment {
    public static final String TAG = VaccinationDialogFragment.class.getSimpleName();
    /**
     * Notified when the X control is tapped and from the dialog's own dismiss listener set in
     * onStart.
     */
    private OnDialogDismissListener dialogDismissListener;
    private VaccinationHandler.VaccinationEventListener mEventListener;
    /**
     * Chooses between onVaccinationAdd and onVaccinationEdit on submit; with any other value,
     * Submit only validates and sends nothing.
     */
    private VaccinationHandler.ACTION mAction;
    private Context mContext;
    /**
     * Comes from the arguments, in the same order as the spinner positions; index 0 is the
     * placeholder, which is hidden in the drop-down and treated as "no type chosen".
     */
    private ArrayList<VaccinationType> mVaccinationType;
    /**
     * When set, it is selected in the spinner after the edit-mode setup, so it overrides the type
     * taken from rxVaccination.
     */
    private VaccinationType mSelectedVaccinationType;
    private VaccinationNameAdapter mVaccinationNameAdapter;
    /**
     * The name Submit will send; null means no confirmed name. It is set by a drop-down pick, by
     * the prescribed name, or by the name lookup on submit.
     */
    private Vaccination mSelectedVaccinationName;
    private RxVaccination rxVaccination;
    /**
     * Also supplies the record id for onVaccinationEdit, so an EDIT action needs
     * setPrescribedVaccination to have been called.
     */
    private RxVaccinationName rxVaccinationName;
    /**
     * One-shot flag: while true, the next spinner selection fills the name field from
     * rxVaccinationName instead of clearing it, and then resets the flag.
     */
    private boolean showPrescribedVaccinationName;

    public VaccinationDialogFragment() {
    }

    public void setVaccinationListener(VaccinationHandler.ACTION action,
                                       VaccinationHandler.VaccinationEventListener listener) {
        mAction = action;
        mEventListener = listener;
    }

    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        dialogDismissListener = listener;
    }


    public void setSelectedVaccinationType(VaccinationType vaccinationType) {
        mSelectedVaccinationType = vaccinationType;
    }

    /**
     * Must be called before the dialog view is built, because getCustomView only looks at
     * rxVaccination while it builds the view.
     */
    public void setPrescribedVaccination(RxVaccination rxVaccination,
                                         RxVaccinationName rxVaccinationName) {
        this.rxVaccination = rxVaccination;
        this.rxVaccinationName = rxVaccinationName;
        showPrescribedVaccinationName = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for inflating the view and building adapters; onAttach runs before onCreateDialog,
        // so it is set by the time getCustomView uses it.
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The whole form is built here, once for each dialog creation, so arguments and setters
        // must already be in place.
        return new AlertDialog.Builder(getActivity())
                .setView(getCustomView())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Outside taps do not close the dialog; only the X control, Back or the caller can
            // close it.
            dialog.setCanceledOnTouchOutside(false);
            ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
            // Alpha runs from 0 to 255, so 210 leaves the white background slightly see-through.
            dialogColor.setAlpha(210);
            dialog.getWindow().setBackgroundDrawable(dialogColor);
            // Resizes the window for the soft keyboard so the lower fields and Submit stay
            // reachable.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // This replaces the dismiss listener that DialogFragment installs on its dialog, so
            // the fragment must call dismiss() itself to be removed along with the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismiss();
                    if (dialogDismissListener != null) {
                        dialogDismissListener.onDialogDismiss();
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling (for example with Back) is followed by the dialog's dismiss, so
                    // the dismiss listener above also runs and notifies dialogDismissListener.
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    private View getCustomView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_vaccination, null);
        //get all Vaccination types list
        mVaccinationType = getArguments().getParcelableArrayList("vaccination_type");

        // Gradient for top layout
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-15024686, -15033670});
        // Makes the header gradient partly transparent: 200 on the 0–255 alpha scale.
        topBar.setAlpha(200);

        final RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        final Spinner spnVaccinationType = (Spinner) view.findViewById(R.id.spnVaccinationType);
        final AutoCompleteTextView acVaccinationName = (AutoCompleteTextView) view.
                findViewById(R.id.actVaccinationName);
        final EditText editDate = (EditText) view.findViewById(R.id.editVaccinationTime);
        final EditText editDueDate = (EditText) view.findViewById(R.id.editNextDueDate);
        final TextView txtVaccinationDialogTitle = ((TextView) view.
                findViewById(R.id.txtVaccinationDialogTitle));
        final Button btnSubmit = (Button) view.findViewById(R.id.btnSubmitVaccination);
        final RelativeLayout rlVaccinationType = (RelativeLayout) view.
                findViewById(R.id.rlVaccinationType);
        //set gradient in top layout
        rlTopLayout.setBackground(topBar);

        //set onClickListener
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The X image and its surrounding row share one handler, so tapping either one
                    // notifies the caller and then closes the fragment.
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        if(dialogDismissListener != null){
                            dialogDismissListener.onDialogDismiss();
                        }
                        dismiss();
                        break;

                    case R.id.editNextDueDate:
                        // editDueDate is passed as the target field with the current time in the
                        // second calendar slot, while the vaccination-date case below passes null
                        // there and a US-locale calendar in the third.
                        Calendar calendar = Calendar.getInstance();
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editDueDate,
                                calendar, null);
                        break;

                    case R.id.rlVaccinationType:
                        // Tapping anywhere on the row opens the spinner, not only on the spinner
                        // itself.
                        spnVaccinationType.performClick();
                        break;

                    case R.id.editVaccinationTime:
                        DatePickerManager.getInstance(mContext).
                                handleDateTimeClick(editDate, null, Calendar.getInstance(Locale.US));
                        break;

                    case R.id.btnSubmitVaccination:
                        // The name was typed, or was edited after a pick (which clears the
                        // selection), so Submit tries to find it in the chosen type's list. Only a
                        // type other than the placeholder and non-empty text qualify.
                        if (spnVaccinationType.getSelectedItemPosition() != 0
                                && acVaccinationName.getText().toString().trim().length() != 0
                                && mSelectedVaccinationName == null) {
                            //Get all Vaccination name list for selected Vaccination
                            ArrayList<Vaccination> vaccinationList = mVaccinationType.
                                    get(spnVaccinationType.getSelectedItemPosition()).vaccinationList;
                            if (vaccinationList != null) {
                                //Create a dummy Vaccination object
                                Vaccination vaccination = new Vaccination();
                                // The probe object has only its name set, so indexOf finds the
                                // entry that Vaccination.equals treats as equal to it. For
                                // example, typing "Rabies" selects the list entry that compares
                                // equal to a Vaccination named "Rabies".
                                vaccination.name = acVaccinationName.getText().toString().trim();
                                //Get the position of Vaccination from Vaccination list
                                int index = vaccinationList.indexOf(vaccination);
                                if (index != -1) {
                                    mSelectedVaccinationName = vaccinationList.get(index);
                                }
                            }
                        }

                        // Checks run in a fixed order, and the first failure shows its alert and
                        // stops: type chosen, typed name known, name present, date present, due
                        // date present, due date not earlier.
                        if (spnVaccinationType.getSelectedItemPosition() == 0) { //not selected vaccination type
                            CommonUtils.showAlertMessage(mContext, null,
                                    getString(R.string.pls_select_vaccination_type),
                                    "", 0);
                        } else if (acVaccinationName.getText().toString().trim().length() != 0
                                && mSelectedVaccinationName == null) { //vaccination not exists
                            CommonUtils.showAlertMessage(mContext, null,
                                    getString(R.string.vaccination_does_not_exist),
                                    "", 0);
                        } else if (mSelectedVaccinationName == null
                                || acVaccinationName.getText().toString().trim().length()
                                == 0) { //vaccination name not selected
                            CommonUtils.showAlertMessage(mContext, null,
                                    getString(R.string.pls_enter_vaccination_name),
                                    "", 0);
                        } else {//all information available for add vaccination
                            if (editDate.getText().toString().trim().length() == 0) {
                                CommonUtils.showAlertMessage(mContext, null,
                                        getString(R.string.pls_enter_date),
                                        "", 0);
                                // Returning from onClick leaves the dialog open so the user can
                                // correct the field.
                                return;
                            }
                            if (editDueDate.getText().toString().trim().length() == 0) {
                                CommonUtils.showAlertMessage(mContext, null,
                                        getString(R.string.pls_enter_next_due_date),
                                        "", 0);
                                return;
                            }

                            try {
                                // Both fields must follow "dd MMM yyyy" in US locale, such as "05
                                // Mar 2020", which matches what edit mode writes into them.
                                SimpleDateFormat reqFormat = new SimpleDateFormat(
                                        "dd MMM yyyy", Locale.US);
                                Calendar vaccinationTime = Calendar.getInstance();
                                vaccinationTime.setTime(reqFormat.parse(editDate.getText().
                                        toString().trim()));

                                Calendar dueDate = Calendar.getInstance();
                                dueDate.setTime(reqFormat.parse(editDueDate.getText().
                                        toString().trim()));
                                // before() is strict, so equal dates pass. For example, a date of
                                // 10 Mar 2020 with a due date of 09 Mar 2020 shows the alert,
                                // while 10 Mar 2020 for both is accepted.
                                if (dueDate.before(vaccinationTime)) {
                                    CommonUtils.showAlertMessage(mContext, null,
                                            getString(R.string.next_due_date_alert),
                                            "", 0);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Add/ Edit Vaccination through the listener
                            if (mAction == VaccinationHandler.ACTION.ADD_VACCINATION) {
                                mEventListener.onVaccinationAdd(
                                        getDialog(),
                                        ((VaccinationType) spnVaccinationType.getSelectedItem()).typeId,
                                        mSelectedVaccinationName.id,
                                        CommonUtils.convertDateIntoyyyyMMddFormat
                                                (editDate.getText().toString().trim()),
                                        CommonUtils.convertDateIntoyyyyMMddFormat
                                                (editDueDate.getText().toString().trim())
                                );
                            } else if (mAction == VaccinationHandler.ACTION.EDIT_VACCINATION) {
                                // Edit also sends the prescribed record's id as a string, in first
                                // place after the dialog.
                                mEventListener.onVaccinationEdit(
                                        getDialog(),
                                        String.valueOf(rxVaccinationName.id),
                                        ((VaccinationType) spnVaccinationType.getSelectedItem()).typeId,
                                        mSelectedVaccinationName.id,
                                        CommonUtils.convertDateIntoyyyyMMddFormat
                                                (editDate.getText().toString().trim()),
                                        CommonUtils.convertDateIntoyyyyMMddFormat
                                                (editDueDate.getText().toString().trim())
                                );
                            }
                        }

                    default:
                        break;
                }
            }
        };
        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        //vaccination time
        editDate.setOnClickListener(listener);
        // vaccination next due date
        editDueDate.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);
        //vaccination type
        rlVaccinationType.setOnClickListener(listener);

        //select vaccination name
        acVaccinationName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the adapter currently set on the field.
                // AutoCompleteTextView replaces the text before it calls this listener, so the
                // text watcher's reset runs first and this assignment stays in place.
                mSelectedVaccinationName = mVaccinationNameAdapter.getItem(position);
                AppLogger.debug(TAG, false, "Selected vaccination name => " +
                        mSelectedVaccinationName.name);
            }
        });

        //for Vaccination type
        spnVaccinationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                //display the vaccination name with respect to vaccination type
                if (mVaccinationType.get(position).vaccinationList != null) {
                    mVaccinationNameAdapter = new VaccinationNameAdapter(
                            mContext, mVaccinationType.get(position).vaccinationList);
                } else {
                    mVaccinationNameAdapter = new VaccinationNameAdapter(mContext,
                            new ArrayList<Vaccination>());
                }
                acVaccinationName.setAdapter(mVaccinationNameAdapter);

                //offset the drop-down below the field
                acVaccinationName.setDropDownVerticalOffset(
                        getResources().getDimensionPixelOffset(R.dimen.margin_5));
                // Any type change clears the typed name and the confirmed selection, because a
                // name belongs to the type it was picked under.
                acVaccinationName.setText("");
                mSelectedVaccinationName = null;

                if(rxVaccinationName != null && showPrescribedVaccinationName){
                    // The adapter is detached while the prescribed name is written, so setText
                    // does not filter the list or open the drop-down. It is then reattached for
                    // later typing.
                    acVaccinationName.setAdapter(null);
                    acVaccinationName.setText(rxVaccinationName.vaccinationName);
                    // Puts the cursor after the trimmed length of the name, which is the end of
                    // the text when the name has no trailing spaces.
                    acVaccinationName.setSelection(rxVaccinationName.vaccinationName.trim().length());
                    acVaccinationName.setAdapter(mVaccinationNameAdapter);
                    // Built after setText, because the text watcher clears
                    // mSelectedVaccinationName on every change.
                    mSelectedVaccinationName = new Vaccination();
                    mSelectedVaccinationName.id = rxVaccinationName.vaccinationNameId;
                    mSelectedVaccinationName.name = rxVaccinationName.vaccinationName;

                    // Cleared so that later type changes by the user empty the name field as
                    // usual.
                    showPrescribedVaccinationName = false;
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //vaccination name
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean isConsumed = false;
                // Tapping the name field before a type is chosen consumes the ACTION_UP event and
                // shows an alert, so the tap does not go on to the field's own handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (spnVaccinationType.getSelectedItemPosition() == 0) {
                        isConsumed = true;
                        CommonUtils.showAlertMessage(mContext, null,
                                getString(R.string.pls_select_vaccination_type_first),
                                "", 0);
                    }
                }
                return isConsumed;
            }
        };
        acVaccinationName.setOnTouchListener(touchListener);
        acVaccinationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, typed or set in code, drops the confirmed name; Submit then has to
                // resolve the text again by lookup.
                mSelectedVaccinationName = null;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Set the Vaccination type into spinner
        setSpinnerAdapter(mContext, spnVaccinationType, mVaccinationType);

        // Edit mode: the type is found by a probe that has only typeId set, and setting the flag
        // lets the coming selection callback fill in the prescribed name.
        if (rxVaccination != null) {
            VaccinationType type = new VaccinationType();
            type.typeId = rxVaccination.vaccinationTypeId;
            int index = mVaccinationType.indexOf(type);
            spnVaccinationType.setSelection(index);
            showPrescribedVaccinationName = true;

            // Dates are converted into the display form that Submit parses back with "dd MMM
            // yyyy".
            editDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat
                    (rxVaccinationName.enterDate));
            editDueDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat
                    (rxVaccinationName.nextDueDate));
            txtVaccinationDialogTitle.setText(R.string.edit_vaccination);

            // When positionInVaccinationList is not zero, the due date is locked: its click
            // listener is removed so no picker opens, and the field is dimmed to half opacity.
            if(rxVaccinationName != null && rxVaccinationName.positionInVaccinationList != 0){
                editDueDate.setOnClickListener(null);
                editDueDate.setAlpha(0.5f);
            }
        }

        if (mSelectedVaccinationType != null) {
            int index = mVaccinationType.indexOf(mSelectedVaccinationType);
            spnVaccinationType.setSelection(index);
        }

        return view;
    }

    /**
     * Shows typeName for VaccinationType items and the text itself for String items, so the labels
     * do not come from toString().
     */
    private void setSpinnerAdapter(final Context context, Spinner spinnerView, final ArrayList dataSource) {
        final Resources resources = context.getResources();
        @SuppressWarnings({"unchecked"})
        ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, dataSource) {

            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                View v;
                // Position 0 is the placeholder: its drop-down row is a zero-height, GONE view, so
                // it cannot be picked, while the closed spinner can still show it.
                if (position == 0) {
                    // hide the placeholder entry in the drop-down
                    TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is ignored (null is passed), so a recycled placeholder view is
                    // never reused for a real row.
                    v = super.getDropDownView(position, null, parent);
                }
                if (v instanceof TextView) {
                    TextView txtView = (TextView) v;
                    txtView.setGravity(Gravity.CENTER);
                    Object object = dataSource.get(position);
                    if (object instanceof VaccinationType) {
                        VaccinationType vaccinationType = (VaccinationType) object;
                        txtView.setText(vaccinationType.typeName);
                    } else if (object instanceof String) {
                        txtView.setText((String) object);
                    }
                }
                // Hides the scrollbar of the drop-down list that is passed in as parent.
                parent.setVerticalScrollBarEnabled(false);
                return v;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner's view: transparent background, black text, size from a
                // dimension resource, and no padding.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#000000"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);
                Object object = dataSource.get(position);
                if (object instanceof VaccinationType) {
                    VaccinationType vaccinationType = (VaccinationType) object;
                    tv.setText(vaccinationType.typeName);
                } else if (object instanceof String) {
                    tv.setText((String) object);
                }
                return tv;
            }
        };
        // This resource is what super.getDropDownView inflates for each row that is not the
        // placeholder.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }

    //------Interface Defined Here------//

    public interface OnDialogDismissListener {

        /**
         * Called both by the X control's handler and by the dialog's dismiss listener set in
         * onStart.
         */
        void onDialogDismiss();
    }
}
