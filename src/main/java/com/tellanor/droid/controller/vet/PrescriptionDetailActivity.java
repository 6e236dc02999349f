/*
 * Shows one prescription for a pet: a header with clinic, pet and vet details, and a RecyclerView
 * of prescribed medicines, all built from the Prescription, Pet and PetOwner carried in the
 * launching Intent. onCreate reads the logged user from AppPrefManager. It then uses the
 * prescription's vet id and date to decide whether that vet may delete the prescription, edit the
 * operation-performed note and add medicines. MedicineAdapter sorts the medicines in reverse order
 * and inserts an extra operation-performed row; edits to that row are copied into the shared
 * oPContentBuilder and flagged by isOPTextChanges until they are saved to the server. Adding and
 * editing medicines go through WritePrescriptionActivity via startActivityForResult, while
 * deleting, emailing and saving are asynchronous Retrofit calls shown behind mProgressDialog.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tokenautocomplete.TokenCompleteTextView;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.validation.InputValidator;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.pojo.RxMedicine;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetSubordinate;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.DateFormatUtils;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.KeyboardUtil;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.EmailRecipientTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity is used for display details of Medical Acts.
 * It will display all the details of headers, add medicine view, vet contact information,
 * operation performed by vet and recycler view to list all prescribed medicines.
 * It will also perform action like add new medicine, edit operation performed by vet.
 **/
public class PrescriptionDetailActivity extends BaseActivity implements ViewBinder, View.OnClickListener, TokenCompleteTextView.TokenListener<String>, KeyboardUtil.KeyboardVisibilityListener {

    /**
     * Tag passed to every AppLogger call from this activity, including those made from
     * MedicineAdapter.
     */
    private final String TAG = PrescriptionDetailActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Prescription being shown; onActivityResult replaces it after an add, and its rxMedicines
     * list is kept in step with the adapter's list after an edit or a delete.
     */
    private Prescription mPrescription;
    /**
     * Set only when the logged user type is vet; stays null for pet owners, and the null checks on
     * it gate every vet-only action (delete option, operation-performed editing, add button, vet
     * delete endpoint).
     */
    private Vet mLoggedVet;
    private RecyclerView rcMedicines;
    private Pet mPet;
    private ImageView imgAddMedicine;
    private UserType mLoggedUserType;
    private PetOwner mPetOwner;
    /**
     * Computed once in onCreate and read by onCreateOptionsMenu to show or hide the delete menu
     * item; true only for the authoring vet on the prescription's own day.
     */
    private boolean showDeletePrescriptionOption;
    private LinearLayout llVetHolder;
    private TextView txtVetDetail;
    private RelativeLayout rlDocDetail;
    /**
     * True only when the logged vet wrote this prescription; it makes the adapter always insert
     * the operation-performed row, makes that row editable, and is required by
     * updateOperationPerformedWebserviceCall before any request is sent.
     */
    private boolean isOperationPerformedVisible;
    /**
     * Done label of the operation-performed row, captured in onBindViewHolder; it stays null until
     * that row has been bound at least once, which is why onActivityResult checks it.
     */
    private TextView txtSaveOPerformed;
    private RelativeLayout rlBack;
    /**
     * Set in onWindowFocusChanged; when false the list fits on screen and the scroll listener
     * leaves the add button alone.
     */
    private boolean isScrollListenerActive;
    /**
     * Mirrors the last keyboard callback so the scroll listener does not re-show the add button
     * while the keyboard covers it.
     */
    private boolean isKeyboardVisible;
    private TextView txtClinicName;
    private RelativeLayout rlToolbarChild;
    private AutoResizeTextView txtPrescription;
    private AutoResizeTextView txtPetName;
    private AutoResizeTextView txtPetGender;
    private AutoResizeTextView txtPetDob;
    private AutoResizeTextView txtPetWeight;
    private TextView txtPrescriptionDate;
    private MedicineAdapter mAdapter;
    /**
     * Main-thread handler and runnable that re-show the add button after scrolling stops; the
     * runnable checks isAddButtonVisible again when it runs.
     */
    private Handler mFloatingButtonHandler;
    private Runnable mFloatBtnRunnable;
    /**
     * Desired visibility of the add button, set by setAddButtonVisibility; keyboard and scroll
     * handling use it to restore the button after hiding it.
     */
    private boolean isAddButtonVisible;
    /**
     * Single progress dialog shared by every network call; each call replaces the reference and
     * its callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog mProgressDialog;
    private Toolbar mToolbar;
    /**
     * Becomes true on any edit of the operation-performed text and goes back to false after a
     * successful save or any return from WritePrescriptionActivity; while true, back and header
     * taps save the text or ask about it.
     */
    private boolean isOPTextChanges;

    /**
     * Current operation-performed text: reset from mPrescription whenever the adapter inserts its
     * row, replaced on every edit by the row's TextWatcher, and sent as the saved value.
     */
    private StringBuilder oPContentBuilder = new StringBuilder();

    /**
     * Request codes for WritePrescriptionActivity; onActivityResult branches on them to append the
     * returned prescription or replace one edited medicine.
     */
    public static final int ADD_MEDICINE = 1;
    public static final int EDIT_MEDICINE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_detail);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mContext = PrescriptionDetailActivity.this;
        AppPrefManager prefManager = AppPrefManager.getInstance(mContext);
        mLoggedUserType = prefManager.getLoggedUserType();
        // Registers this activity for keyboard show/hide callbacks measured on the
        // rlContentPsDetail root; onKeyboardVisibilityChanged receives them.
        KeyboardUtil.setKeyboardVisibilityListener(PrescriptionDetailActivity.this, R.id.rlContentPsDetail, this);
        if (mLoggedUserType == UserType.vet) {
            mLoggedVet = (Vet) prefManager.getLoggedUserInstance();
        }
        // The Intent must carry "prescription" and "pet", because the following setup reads both
        // without checks; "pet_owner" may be absent, and that hides the add button and the email
        // and delete menu items.
        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPrescription = (Prescription) intent.getSerializableExtra("prescription");
        }
        // View references must be found before listeners are attached and before setVetDetail
        // writes into the header views.
        getViewReferences();
        setListenerOnViews();
        setVetDetail();
        // Only the vet who wrote the prescription gets the editable operation-performed row; among
        // those, the delete option appears only when the prescription date equals today, so a
        // prescription written yesterday can no longer be deleted from here.
        if (mLoggedVet != null && mPrescription.vetId != null && mPrescription.vetId.equals(mLoggedVet.userId)) {
            Calendar currentDate = Calendar.getInstance();
            // Rebuilt from year, month and day alone so that the time of day is dropped and a
            // same-day prescription date can compare equal.
            final Calendar todayDate = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
            Calendar prescriptionDate = DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", mPrescription.prescriptionDate);
            if (todayDate.equals(prescriptionDate)) {
                showDeletePrescriptionOption = true;
            } else {
                showDeletePrescriptionOption = false;
            }
            isOperationPerformedVisible = true;
        } else {
            showDeletePrescriptionOption = false;
            isOperationPerformedVisible = false;
        }
        // Decides the add button's visibility before the list is built; the pet-owner check below
        // can still hide the button afterwards.
        setAddButtonVisibility();
        initRecyclerViewList();
        // Created on the main thread, so the delayed show runnable posted by the scroll listener
        // runs on the UI thread.
        mFloatingButtonHandler = new Handler();
        mFloatBtnRunnable = new Runnable() {
            public void run() {
                if (isAddButtonVisible) {
                    FloatingButtonManager.showFloatingButton(mContext, imgAddMedicine);
                }
            }
        };
        // Without a pet owner there is nobody to prescribe to, so the add button is hidden
        // whatever setAddButtonVisibility chose.
        if (mPetOwner == null) {
            imgAddMedicine.setVisibility(View.INVISIBLE);
        }
        // Posted so the scroll to the first row happens after the RecyclerView has laid out its
        // items.
        rcMedicines.post(new Runnable() {
            @Override
            public void run() {
                rcMedicines.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Setting the visibility of add button to add a new medicine for this prescription.
     */
    private void setAddButtonVisibility() {
        // Applies only to a logged vet and a prescription with a vet id; otherwise the button
        // keeps its layout visibility and isAddButtonVisible keeps its previous value (false at
        // first). Unlike the delete check in onCreate, this does not require the logged vet to be
        // the author.
        if (mLoggedVet != null && mPrescription.vetId != null) {
            Calendar prescriptionDate = DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", mPrescription.prescriptionDate);
          // Today is formatted and then parsed with the same pattern, so both calendars come from
          // the same parser and hold only the date.
          Calendar todaysDate = DateFormatUtils.getCalendarInstanceFromFormatedDate("yyyy-MM-dd", DateFormatUtils.getCurrentDateInFormat("yyyy-MM-dd"));
            if (prescriptionDate.equals(todaysDate)) {
                imgAddMedicine.setVisibility(View.VISIBLE);
                isAddButtonVisible = true;
            } else {
                imgAddMedicine.setVisibility(View.INVISIBLE);
                isAddButtonVisible = false;
            }
        }
    }

    /**
     * Initialisation of recycler view and setting its data.
     */
    private void initRecyclerViewList() {
        rcMedicines.setHasFixedSize(true);
        rcMedicines.setLayoutManager(new LinearLayoutManager(mContext));
        // Adds vertical spacing between rows using a dimension resource; the adapter receives the
        // prescription's list and works on its own sorted copy.
        rcMedicines.addItemDecoration(new VerticalSpaceItemDecoration((int)mContext.getResources().getDimension(R.dimen.pet_medicine_act_medical_detail_divider_height)));
        mAdapter = new MedicineAdapter(mPrescription.rxMedicines);
        rcMedicines.setAdapter(mAdapter);
    }

    /**
     * Setting Vet details.
     * like: clinic name, pet detail and Vet information.
     */
    private void setVetDetail() {
        // The clinic name is shown, uppercased with Locale.US, only when the prescription was
        // created by a vet; otherwise the view is removed from the layout.
        if (mPrescription.createdBy.equalsIgnoreCase(UserType.vet.getType())) {
            txtClinicName.setText(CommonUtils.capitalizeWordFirstLetter(mPrescription.clinicName).toUpperCase(Locale.US));
        } else {
            txtClinicName.setVisibility(View.GONE);
        }
        txtPetGender.setText(CommonUtils.capitalizeWordFirstLetter(mPet.gender));
        // "0000-00-00" stands for an unknown birth date and is shown as dashes for both years and
        // months instead of a computed age.
        if (mPet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
            txtPetDob.setText(getString(R.string.double_dash) + " Year " + getString(R.string.double_dash) + " Month");
        } else {
            txtPetDob.setText(CommonUtils.calculateAge(mPet.dateOfBirth));
        }
        // "0.00" stands for an unknown weight; any other value is parsed and shown with one
        // decimal, so "12.345" becomes "12.3 Kg". A non-numeric weight would throw
        // NumberFormatException here.
        if (mPet.weight.equalsIgnoreCase("0.00")) {
            txtPetWeight.setText(getString(R.string.double_dash) + " Kg");
        } else {
            txtPetWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(mPet.weight)) + " Kg");
        }
        txtPrescriptionDate.setText(CommonUtils.convertDateIntoMMMddYYYYFormat(mPrescription.prescriptionDate));
        txtPetName.setText(CommonUtils.capitalizeWordFirstLetter(mPet.name));
        // For vet-created prescriptions the vet detail lists the main vet first and then one line
        // per subordinate, each as name, uppercased qualification, a dash and the education. This
        // method rebuilds the whole text, so onActivityResult can call it again after subordinates
        // change.
        if (mPrescription.createdBy.equalsIgnoreCase(UserType.vet.getType())) {
            StringBuilder vetBuilder = new StringBuilder();
            vetBuilder.append(CommonUtils.putDrKeywordBeforeVetName(mPrescription.vetName).trim() + ", " + CommonUtils.getSpaceCommaSeparatedQualification(mPrescription.vetQualification.toUpperCase(Locale.US)) + " - " + CommonUtils.capitalizeWordFirstLetter(mPrescription.vetEducation.trim()).trim());
            for (int i = 0; i < mPrescription.vetSubordinates.size(); i++) {
                VetSubordinate nextSubordinate = mPrescription.vetSubordinates.get(i);
                vetBuilder.append("\n");
                vetBuilder.append(CommonUtils.putDrKeywordBeforeVetName(nextSubordinate.name).trim() + ", " + CommonUtils.getSpaceCommaSeparatedQualification(nextSubordinate.qualification.toUpperCase(Locale.US)) + " - " + CommonUtils.capitalizeWordFirstLetter(nextSubordinate.education.trim()).trim());
            }
            txtVetDetail.setVisibility(View.VISIBLE);
            txtVetDetail.setText(vetBuilder.toString());
        }
    }

    @Override
    public void getViewReferences() {
        // Implements ViewBinder; the operation-performed Done label is not looked up here because
        // it lives inside a list row.
        txtPrescriptionDate = (TextView) findViewById(R.id.txtPrescriptionDate);
        rcMedicines = (RecyclerView) findViewById(R.id.rcMedicine);
        rlBack = (RelativeLayout) findViewById(R.id.rlMedicalBack);
        imgAddMedicine = (ImageView) findViewById(R.id.imgAddMedicine);
        rlDocDetail = (RelativeLayout) findViewById(R.id.rlTopDetail);
        txtClinicName = (TextView) findViewById(R.id.txtClinicName);
        llVetHolder = (LinearLayout) findViewById(R.id.llVetHolder);
        txtPetName = (AutoResizeTextView) findViewById(R.id.txtPetName);
        txtPetGender = (AutoResizeTextView) findViewById(R.id.txtPetGender);
        txtPetDob = (AutoResizeTextView) findViewById(R.id.txtPetDob);
        txtPetWeight = (AutoResizeTextView) findViewById(R.id.txtPetWeight);
        txtVetDetail = (TextView) findViewById(R.id.txtVetDetail);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
        txtPrescription = (AutoResizeTextView) findViewById(R.id.txtPrescription);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        imgAddMedicine.setOnClickListener(this);
        rcMedicines.addOnScrollListener(mScrollListener);
        rlDocDetail.setOnClickListener(this);
        // Applies the shared press effect to the add button; row action icons get the same effect
        // in the adapter.
        setClickEffectOnImage(imgAddMedicine);
    }

    @Override
    public void onClick(View view) {
        // Tapping the header saves unsaved operation-performed text without leaving the screen, or
        // else just hides the keyboard.
        switch (view.getId()) {
            case R.id.rlMedicalBack:
                onBackPressed();
                break;
            case R.id.rlTopDetail:
                if (isOPTextChanges) {
                    updateOperationPerformedWebserviceCall(false, txtSaveOPerformed, oPContentBuilder.toString());
                } else {
                    hideSoftKeyboard(PrescriptionDetailActivity.this);
                }
                break;
            // Opens WritePrescriptionActivity for a new medicine; the current prescription is
            // passed only when a pet owner is logged in, and the result comes back under
            // ADD_MEDICINE.
            case R.id.imgAddMedicine:
                Intent newPrescriptionIntent = new Intent(mContext, WritePrescriptionActivity.class);
                newPrescriptionIntent.putExtra("pet", mPet);
                newPrescriptionIntent.putExtra("pet_owner", mPetOwner);
                newPrescriptionIntent.putExtra("from_medicine_detail", true);
                if (mLoggedUserType == UserType.petOwner) {
                    newPrescriptionIntent.putExtra("prescription", mPrescription);
                }
                startActivityForResult(newPrescriptionIntent, ADD_MEDICINE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measures whether the list fits on screen: available height = screen height − 2 × shadow
        // margin − 2 × margin_30 − header height − toolbar height. For example, 1920 − 40 − 120 −
        // 400 − 150 = 1210; a list 1000 pixels tall fits, so the scroll listener stays inactive.
        if (hasFocus) {
            Resources res = getResources();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int screenMarginBottomAndTop = res.getDimensionPixelSize(R.dimen.medical_act_shadow_layout_margin) * 2;
            int screenPadding = res.getDimensionPixelSize(R.dimen.margin_30) * 2;
            int availableHeight = screenHeight - screenMarginBottomAndTop - screenPadding - rlDocDetail.getHeight() - mToolbar.getHeight();
            if (availableHeight >= rcMedicines.getHeight()) {
                isScrollListenerActive = false;
            } else {
                isScrollListenerActive = true;
            }
        }
        // Losing window focus, for example when a dialog opens, hides the soft keyboard.
        if (!hasFocus) {
            hideSoftKeyboard(PrescriptionDetailActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_presciption_menu_option, menu);
        // The delete item follows the flag from onCreate, but without a pet owner both email and
        // delete are hidden, so the email popup can rely on mPetOwner being non-null.
        if (showDeletePrescriptionOption) {
            menu.findItem(R.id.actionDelete).setVisible(true);
        } else {
            menu.findItem(R.id.actionDelete).setVisible(false);
        }
        if (mPetOwner == null) {
            menu.findItem(R.id.actionEmail).setVisible(false);
            menu.findItem(R.id.actionDelete).setVisible(false);
        }
        // Aligns the toolbar title only after the menu exists, because the menu items change the
        // width left for rlToolbarChild.
        setToolbar(mToolbar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        // Returns false in every case after dispatching email or delete; the base class handles
        // any other item.
        switch (menuItem.getItemId()) {
            case R.id.actionEmail:
                showPopupForAddRecipient();
                break;
            case R.id.actionDelete:
                showDeletePrescriptionDialogAlert();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Calculating toolbar width and set title of toolbar from left.
     *
     * @param toolbar Reference of toolbar.
     */
    public void setToolbar(final Toolbar toolbar) {
        // Posted so the widths are measured after layout; the title's left margin equals the width
        // taken by the rest of the toolbar, e.g. 1080 − 900 = 180 pixels.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                int width = toolbar.getWidth();
                int remainingWidth = rlToolbarChild.getWidth();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtPrescription.getLayoutParams();
                params.leftMargin = width - remainingWidth;
                AppLogger.debug(TAG, false, "toolbar width => " + width + " remaining width => " + remainingWidth);
                txtPrescription.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With unsaved operation-performed text the user is asked first and the screen stays open;
        // otherwise it closes with the reverse slide animation.
        if (isOPTextChanges) {
            showDiscardChangesDialogAlert();
        } else {
            super.onBackPressed();
            hideSoftKeyboard(PrescriptionDetailActivity.this);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any return from WritePrescriptionActivity, including a cancel, hides the Done label
            // and clears the unsaved-text flag; the null check covers the case where the
            // operation-performed row was never bound.
            if (txtSaveOPerformed != null) {
                txtSaveOPerformed.setVisibility(View.GONE);
                isOPTextChanges = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Recomputes the add button state, since the keyboard or scroll handling may have hidden
        // it while the other screen was open.
        setAddButtonVisibility();
        if (requestCode == ADD_MEDICINE && resultCode == RESULT_OK) {
            if (data != null) {
                AppLogger.error(TAG, false, "RxMedicine has been added.");
                Prescription newPrescription = (Prescription) data.getSerializableExtra("prescription");
                // The vet ids match when both are null, or when both are set and equal after
                // trimming; in that case the returned prescription simply replaces the current
                // one.
                if ((newPrescription.vetId == null || mPrescription.vetId == null) ? newPrescription.vetId == mPrescription.vetId : newPrescription.vetId.trim().equals(mPrescription.vetId.trim())) {
                    mPrescription = newPrescription;
                } else {
                    // When the returned prescription has a different vet, a logged vet's own
                    // subordinates are copied onto it and the header is rebuilt so the vet detail
                    // shows the new author.
                    if (mLoggedVet != null) {
                        newPrescription.vetSubordinates = mLoggedVet.vetSubordinates;
                        mPrescription = newPrescription;
                        setVetDetail();
                    } else {
                        mPrescription = newPrescription;
                    }
                }
                // Reloads with addComment true so the operation-performed row is inserted again;
                // this also resets oPContentBuilder from the new prescription. The list then
                // scrolls to index size − 1 of the prescription's medicines.
                mAdapter.setData(mPrescription.rxMedicines, true);
                mAdapter.notifyDataSetChanged();
                rcMedicines.post(new Runnable() {
                    @Override
                    public void run() {
                        rcMedicines.smoothScrollToPosition(mPrescription.rxMedicines.size() - 1);
                    }
                });
                rcMedicines.requestLayout();
            }
        } else if (requestCode == EDIT_MEDICINE && resultCode == RESULT_OK) {
            if (data != null) {
                AppLogger.error(TAG, false, "RxMedicine has been edited.");
                // Finds the edited medicine with indexOf, which depends on RxMedicine's equals;
                // when no match is found (-1) the list is left unchanged but the adapter is still
                // reloaded.
                RxMedicine rxMedicine = (RxMedicine)data.getSerializableExtra("rxMedicine");
                ArrayList<RxMedicine> medicines = mPrescription.rxMedicines;
                int medicineIndex = medicines.indexOf(rxMedicine);
                if (medicineIndex != -1) {
                    medicines.set(medicineIndex,rxMedicine);
                    mPrescription.rxMedicines = medicines;
                }
                mAdapter.setData(mPrescription.rxMedicines, true);
                mAdapter.notifyDataSetChanged();
                rcMedicines.requestLayout();
            }
        }
    }

    /**
     * Opens alert dialog to get email ID from user for which Rx is mailed. Pre-populate Pet Owner emailID.User can add more emailID also. Once provided the data is sent to server
     * to mail the prescription
     */
    private void showPopupForAddRecipient() {
        // Builds the email dialog, which cannot be dismissed by tapping outside; it is shown
        // before its views are wired.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View dialogView = inflater.inflate(R.layout.dialog_prescription_email_recipient, null);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        final ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // The white background is drawn at alpha 210 of 255 and the header gradient at 200, so
        // both are slightly translucent.
        dialogColor.setBounds(5, 5, 5, 5);
        dialogColor.setAlpha(210);

        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final GradientDrawable gdTopBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1ABDD2, 0xFF1A9ABA});
        gdTopBar.setAlpha(200);

        final RelativeLayout rlDismiss = (RelativeLayout) dialogView.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = (ImageView) dialogView.findViewById(R.id.imgDismiss);
        final RelativeLayout rlTopLayout = (RelativeLayout) dialogView.findViewById(R.id.rlTopHeader);
        final Button btnSend = (Button) dialogView.findViewById(R.id.btnSendEmail);
        final EditText editMoreRecipient = (EditText) dialogView.findViewById(R.id.editAddMoreRecipient);
        final EmailRecipientTextView editRecipient = (EmailRecipientTextView) dialogView.findViewById(R.id.editRecipient);
        final ImageView btnAdd = (ImageView) dialogView.findViewById(R.id.btnAddRecipient);

        rlTopLayout.setBackground(gdTopBar);

        // Pre-fills the pet owner's email as the first token; this depends on mPetOwner, which is
        // non-null whenever the email menu item is visible.
        addRecipientToken(editRecipient, mPetOwner.email);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        break;
                    case R.id.btnAddRecipient:
                        // An extra address is added only when it is non-empty and passes
                        // InputValidator, and the input field is cleared after each accepted
                        // address.
                        String recipientEmail = editMoreRecipient.getText().toString().trim();
                        if (recipientEmail.length() == 0) {
                            Toast.makeText(mContext, R.string.pls_enter_email, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!InputValidator.isValidEmail(recipientEmail)) {
                            Toast.makeText(mContext, R.string.invalide_email, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        addRecipientToken(editRecipient, recipientEmail);
                        editMoreRecipient.setText("");
                        break;
                    case R.id.btnSendEmail:
                        // Sending needs at least one token; all tokens are passed to
                        // emailPrescription, which also dismisses this dialog once the call ends.
                        if (editRecipient.getObjects().size() != 0) {
                            emailPrescription(dialog, mPrescription, editRecipient.getObjects());
                        } else {
                            Toast.makeText(mContext, R.string.pls_enter_email, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        rlDismiss.setOnClickListener(clickListener);
        imgDismiss.setOnClickListener(clickListener);
        btnAdd.setOnClickListener(clickListener);
        btnSend.setOnClickListener(clickListener);
        editMoreRecipient.requestFocus();
        // Focusing the token field hides the keyboard, so tokens can only be removed by tapping
        // them, not typed in.
        editRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editRecipient.getWindowToken(), 0);
                }
            }
        });
        editRecipient.setTokenListener(this);
        // Tapping a token deletes it; duplicates are rejected and the field never collapses, so
        // every recipient stays visible.
        editRecipient.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        editRecipient.allowDuplicates(false);
        editRecipient.allowCollapse(false);
    }

    @Override
    public void onTokenAdded(String s) {
        // Token callbacks only log; the recipient list is read directly from the view when
        // sending.
        AppLogger.error(TAG, false, "onTokenAdded");
    }

    @Override
    public void onTokenRemoved(String s) {
        AppLogger.error(TAG, false, "onTokenRemoved");
    }

    /**
     * Adds the email ID as a token to the recipient view.
     */
    private void addRecipientToken(EmailRecipientTextView completionTextView, String emailId) {
        // Adds the address as a token in the recipient field; the field was set to reject
        // duplicates.
        completionTextView.addObject(emailId);
    }

    /**
     * Show action pop up for edit and delete actions performed on medicine
     * from medicine list.
     *
     * @param selectedMedicine the medicine for which action to be performed.
     */
    private void showActionPopup(final RxMedicine selectedMedicine, final ActionSheetPopup.EventListener caller) {
        // The action sheet's edit opens WritePrescriptionActivity with the medicine and the
        // prescription under EDIT_MEDICINE; caller.onClick clears the row highlight set by the
        // adapter.
        ActionSheetPopup.ActionSheetListener actionListener = new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                Intent intent = new Intent(mContext, WritePrescriptionActivity.class);
                intent.putExtra("pet", mPet);
                intent.putExtra("pet_owner", mPetOwner);
                intent.putExtra("from_medicine_detail", true);
                intent.putExtra("medicine", selectedMedicine);
                intent.putExtra("prescription", mPrescription);
                startActivityForResult(intent, EDIT_MEDICINE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                caller.onClick();
            }

            @Override
            public void onDeleteClick() {
                // Deletion uses the vet endpoint or the pet owner endpoint according to the logged
                // user type; those methods clear the highlight from their callbacks, not here.
                if (mLoggedUserType == UserType.vet) {
                    deleteMedicine(selectedMedicine, caller);
                } else {
                    deleteMedicineByPetOwner(selectedMedicine, caller);
                }
            }

            @Override
            public void onCancelClick() {
                caller.onClick();
            }
        };
        ActionSheetPopup.buildDialog(mContext, actionListener, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * Remove selected medicine from the current prescription list when medicine deleted
     */
    private void deleteMedicineFromPrescriptionList(RxMedicine selectedMedicine) {
        // Keeps mPrescription.rxMedicines in step with the adapter after a delete; the lookup uses
        // RxMedicine's equals, and a missing item leaves the list as it is.
        ArrayList<RxMedicine> medicines = mPrescription.rxMedicines;
        int medicineIndex = medicines.indexOf(selectedMedicine);
        if (medicineIndex != -1) {
            medicines.remove(medicineIndex);
            mPrescription.rxMedicines = medicines;
        }
    }

    /**
     * Call delete medicine API for Vet   *
     *
     * @param selectedMedicine medicine on which action performed.
     */
    private void deleteMedicine(final RxMedicine selectedMedicine, final ActionSheetPopup.EventListener caller) {
        // Sends the logged vet id and the prescribed medicine id; this path runs only for a vet,
        // so mLoggedVet is set.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("vet_id", mLoggedVet.userId);
        params.put("prescribe_medicine_id", selectedMedicine.id);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.deleteMedicineApiCall(params);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // A null body or a null error object throws inside this try and ends in the
                // generic server-unreachable alert.
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    caller.onClick();
                    if (response.body().success) {
                        // Works on a copy of the adapter's list, which already holds the
                        // operation-performed row; if the medicine being removed is the last real
                        // one, the screen is left through onBackPressed instead.
                        ArrayList<RxMedicine> medicines = new ArrayList<RxMedicine>(mAdapter.getRxMedicineList());
                        if (getMedicineCount(medicines) == 1) {
                           onBackPressed();
                        } else {
                            int position = medicines.indexOf(selectedMedicine);
                            if (position != -1) {
                                medicines.remove(position);
                                // Passes addComment false because the copied list already contains
                                // the operation-performed row; the removal is then animated and
                                // the positions after it are rebound.
                                mAdapter.setData(medicines, false);
                                mAdapter.notifyItemRemoved(position);
                                mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                                deleteMedicineFromPrescriptionList(selectedMedicine);
                            }
                            rcMedicines.requestLayout();
                        }
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                caller.onClick();
                t.printStackTrace();
                // A cancelled call ends silently. Connection, timeout, socket and unknown-host
                // errors offer a retry that repeats the same delete; any other failure is only
                // printed.
                if (call.isCanceled()) {
                    return;
                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            deleteMedicine(selectedMedicine, caller);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }

            }
        });
        // The dialog is created after enqueue; Retrofit on Android delivers callbacks on the main
        // thread, so they run after this method returns and dismiss this dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Call delete medicine API for Pet Owner   *
     *
     * @param selectedMedicine medicine on which action performed.
     */
    private void deleteMedicineByPetOwner(final RxMedicine selectedMedicine, final ActionSheetPopup.EventListener caller) {
        // Same flow as deleteMedicine, but it sends the pet owner's id to the pet owner endpoint;
        // it runs for any user who is not a vet.
        final HashMap<String, String> params = new HashMap<>();
        params.put("pet_owner_id", mPetOwner.id);
        params.put("prescribe_medicine_id", selectedMedicine.id);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.medicineDeleteByPetOwnerApiCall(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    caller.onClick();
                    // On success, removing the only real medicine closes the screen; otherwise the
                    // row is removed from the adapter and from the prescription's list.
                    if (response.body().success) {
                        ArrayList<RxMedicine> medicines = new ArrayList<RxMedicine>(mAdapter.getRxMedicineList());
                        if (getMedicineCount(medicines) == 1) {
                          onBackPressed();
                        } else {
                            int position = medicines.indexOf(selectedMedicine);
                            if (position != -1) {
                                medicines.remove(position);
                                mAdapter.setData(medicines, false);
                                mAdapter.notifyItemRemoved(position);
                                mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                                deleteMedicineFromPrescriptionList(selectedMedicine);
                            }
                            rcMedicines.requestLayout();
                        }
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                caller.onClick();
                t.printStackTrace();
                // Only network-type failures offer a retry, which repeats this pet owner delete
                // with the same medicine and highlight callback.
                if (call.isCanceled()) {
                    return;
                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            deleteMedicineByPetOwner(selectedMedicine, caller);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }

            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Get the count of medicines, leaving out the operation performed entry.
     *
     * @param rxMedicines list of medicines from which count is to be calculated.
     * @return medicine count.
     */
    private int getMedicineCount(final ArrayList<RxMedicine> rxMedicines) {
        // Counts only real medicines and skips the operation-performed row; for [operation row, A,
        // B] it returns 2.
        int count = 0;
        for (RxMedicine medicine : rxMedicines) {
            if (!medicine.isOperationPerformed)
                count++;
        }
        return count;
    }

    /**
     * Delete the prescription call to server.
     */
    private void deletePrescription(final Prescription mPrescription) {
        // Sends the prescription id and the logged user type; the parameter hides the field of the
        // same name, and the retry passes the same object again.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("prescription_id", mPrescription.id);
        params.put("user_type", mLoggedUserType.getType());
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.deletePrescriptionApiCall(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // On success the server's message is shown, and only its OK button leaves the
                    // screen through onBackPressed.
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                                onBackPressed();
                            }
                        }, response.body().message.msg, response.body().message.title, 0);

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                if (call.isCanceled()) {
                    return;
                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            deletePrescription(mPrescription);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }

            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * @param prescription : Prescription details
     * @param recipientEmails : Email of recipients
     *                        All details passed to server for sending email.
     */
    private void emailPrescription(final AlertDialog dialog, final Prescription prescription, final List<String> recipientEmails) {
        // Recipients are joined with commas and no spaces, so two tokens become one "user_email"
        // value.
        AppLogger.debug(TAG, false, "Recipient are => " + TextUtils.join(",", recipientEmails));
        final HashMap<String, String> params = new HashMap<>();
        params.put("prescription_id", prescription.id);
        params.put("user_email", TextUtils.join(",", recipientEmails));
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.emailPrescriptionApiCall(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // The recipient dialog is dismissed on every response or failure; on success
                    // or server error an alert shows the server's text.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }
                        }, response.body().message.msg, response.body().message.title, 0);

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                t.printStackTrace();
                // The retry reuses the dismissed dialog reference and the same recipients, so it
                // sends the request again without reopening the dialog.
                if (call.isCanceled()) {
                    return;
                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            emailPrescription(dialog, prescription, recipientEmails);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }

            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.sending), true, call);
        mProgressDialog.show();
    }

    /**
     * Delete prescription set up alert to ask user for confirm the deletion.
     */
    private void showDeletePrescriptionDialogAlert() {
        // Framework confirmation dialog that can be cancelled with back; only the positive button
        // starts deletePrescription.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.delete_prescription_alert));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deletePrescription(mPrescription);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // The add button is removed while the keyboard is up and comes back 50 ms after the
        // keyboard hides, but only when isAddButtonVisible still says it should be shown.
        isKeyboardVisible = keyboardVisible;
        if (keyboardVisible) {
            imgAddMedicine.setVisibility(View.GONE);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAddButtonVisible) {
                        imgAddMedicine.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    /**
     * Asks the user whether to save the unsaved operation performed changes before leaving.
     */
    private void showDiscardChangesDialogAlert() {
        // Cannot be cancelled, so the user must choose: the positive button saves with
        // finishActivity true, and the screen closes only after the server accepts; the negative
        // button closes without saving.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.do_you_want_to_discard_changes));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateOperationPerformedWebserviceCall(true, txtSaveOPerformed, oPContentBuilder.toString());
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adapter to list all item (Medicines) for current prescription.
     */
    public class MedicineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The adapter's own sorted copy of the medicines, with the operation-performed row mixed
         * in; isSeparator is a parallel array rebuilt whenever this list changes.
         */
        private ArrayList<RxMedicine> mRxMedicineList;
        private boolean[] isSeparator;

        /**
         * View types picked by getItemViewType from RxMedicine.isOperationPerformed.
         */
        private final int ITEM_TYPE_OPERATION_PERFORMED = 0;
        private final int ITEM_TYPE_MEDICINE = 1;
        private Resources resources;

        public class MedicineViewHolder extends RecyclerView.ViewHolder {

            private AutoResizeTextView txtMedicineName;
            private AutoResizeTextView txtDosages;
            private AutoResizeTextView txtFrequency;
            private AutoResizeTextView txtNumberOfDays;
            private AutoResizeTextView txtBeforeAfeterMeal;
            private RelativeLayout rlMedicineCell;
            private RelativeLayout rlMedicineDescription;
            private TextView txtDescription;
            private ImageView imgAction;
            private RelativeLayout rlSeparator;
            private TextView txtPetOwnerName;
            private RelativeLayout rlMedicineCellParent;

            public MedicineViewHolder(View medicineView) {
                super(medicineView);
                txtMedicineName = (AutoResizeTextView) medicineView.findViewById(R.id.txtMedicineName);
                txtDosages = (AutoResizeTextView) medicineView.findViewById(R.id.txtDosages);
                txtFrequency = (AutoResizeTextView) medicineView.findViewById(R.id.txtFrequency);
                txtNumberOfDays = (AutoResizeTextView) medicineView.findViewById(R.id.txtNumberOfDays);
                txtBeforeAfeterMeal = (AutoResizeTextView) medicineView.findViewById(R.id.txtBeforeAfeterMeal);
                rlMedicineCell = (RelativeLayout) medicineView.findViewById(R.id.rlMedicineCell);
                rlMedicineDescription = (RelativeLayout) medicineView.findViewById(R.id.rlMedicineDescription);
                txtDescription = (TextView) medicineView.findViewById(R.id.txtMedicineDescription);
                imgAction = (ImageView) medicineView.findViewById(R.id.imgAction);
                rlSeparator = (RelativeLayout) medicineView.findViewById(R.id.rlSeparator);
                txtPetOwnerName = (TextView) medicineView.findViewById(R.id.txtPetOwnerName);
                rlMedicineCellParent = (RelativeLayout) medicineView.findViewById(R.id.rlMedicineCellParent);
            }
        }

        public class OperationPerformedViewHolder extends RecyclerView.ViewHolder {

            /**
             * The watcher is kept on the holder so onBindViewHolder can detach it while setting
             * text.
             */
            private EditText editOperationPerformed;
            private TextView txtDone;
            private TextWatcher txtWatcher;

            public OperationPerformedViewHolder(View oPView) {
                super(oPView);
                editOperationPerformed = (EditText) oPView.findViewById(R.id.editOperationPerformed);
                txtDone = (TextView) oPView.findViewById(R.id.txtDone);
            }
        }

        /**
         * Copies and sorts the list in reverse natural order, which needs RxMedicine to be
         * Comparable, then inserts the operation-performed row, then sizes and fills isSeparator;
         * the separator step must run last so its indices match the final list.
         */
        public MedicineAdapter(ArrayList<RxMedicine> rxMedicineList) {
            resources = getResources();
            mRxMedicineList = new ArrayList<>();
            mRxMedicineList.addAll(rxMedicineList);
            Collections.sort(mRxMedicineList, Collections.reverseOrder());
            addOperationPerformedComment();
            isSeparator = new boolean[mRxMedicineList.size()];
            addSeparator();
            AppLogger.error(TAG, false, "list size in adapter => " + mRxMedicineList.size());
        }

        /**
         * Rebuilds the list in the same order as the constructor. Callers pass addComment false
         * when the list already holds the operation-performed row, as the delete callbacks do with
         * the copied adapter list.
         */
        public void setData(ArrayList<RxMedicine> rxMedicineList, boolean addComment) {
            mRxMedicineList.clear();
            mRxMedicineList.addAll(rxMedicineList);
            Collections.sort(mRxMedicineList, Collections.reverseOrder());
            if (addComment) {
                addOperationPerformedComment();
            }
            isSeparator = new boolean[mRxMedicineList.size()];
            addSeparator();
            AppLogger.error(TAG, false, "list size in adapter => " + mRxMedicineList.size());
        }

        /**
         * Adding operation performed comment before the first pet owner medicine, or at the end of the list.
         */
        private void addOperationPerformedComment() {
            // Inserts at the first medicine created by a pet owner, or at the end if there is
            // none; for [vet A, vet B, owner C] the row lands at index 2, giving [A, B, operation
            // row, C].
            int insertIndex = mRxMedicineList.size();
            for (int i = 0; i < mRxMedicineList.size(); i++) {
                RxMedicine medicine = mRxMedicineList.get(i);
                if (medicine.createdBy.equals(UserType.petOwner.getType())) {
                    insertIndex = i;
                    break;
                }
            }
            RxMedicine oPerformed = new RxMedicine();
            oPerformed.createdBy = UserType.vet.getType();
            oPerformed.operationPerformedComment = mPrescription.operationPerformed;
            oPerformed.isOperationPerformed = true;
            // Resets the shared builder from the prescription, so rebuilding the list drops any
            // unsaved edits to the operation-performed text.
            oPContentBuilder.setLength(0);
            if (mPrescription.operationPerformed != null) {
                oPContentBuilder.append(mPrescription.operationPerformed);
            }
                // The authoring vet always gets the row, even when it is empty, so it can be
                // filled in; other users see it only when it has non-blank text.
                if (isOperationPerformedVisible) {
                    mRxMedicineList.add(insertIndex, oPerformed);
                } else {
                    if (mPrescription.operationPerformed != null && mPrescription.operationPerformed.trim().length() != 0) {
                        mRxMedicineList.add(insertIndex, oPerformed);
                    }
                }
        }

        public ArrayList<RxMedicine> getRxMedicineList() {
            return mRxMedicineList;
        }

        /**
         * Marking a separator before the first medicine added by the pet owner.
         */
        private void addSeparator() {
            // Marks only the first "pet_owner" row: once previoustag is set, later rows fail the
            // empty check. For [A, B, operation row, C, D] with C and D from the owner, only index
            // 3 is true.
            String previoustag = "";
            for (int i = 0; i < mRxMedicineList.size(); i++) {
                RxMedicine medicine = mRxMedicineList.get(i);
                if (previoustag.trim().length() == 0 && medicine.createdBy.equals("pet_owner")) {
                    isSeparator[i] = true;
                    previoustag = medicine.createdBy;
                } else {
                    isSeparator[i] = false;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder medicineViewHolder = null;
            if (type == ITEM_TYPE_OPERATION_PERFORMED) {
                View oPerformedRow = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_operation_performed, viewGroup, false);
                final OperationPerformedViewHolder opHolder = new OperationPerformedViewHolder(oPerformedRow);
                medicineViewHolder = opHolder;
                // When the text is taller than the EditText's inner height, the parent list is
                // told not to intercept touches so the field can scroll itself, and ACTION_UP
                // hands scrolling back. For height 300 and padding 20 the inner height is 260, so
                // 12 lines of 25 (300) qualify.
                View.OnTouchListener touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        EditText edit = (EditText) v;
                        int noOfLines = edit.getLineCount();
                        int lineHeight = edit.getLineHeight();
                        int editTextHeight = edit.getHeight() - ((int) resources.getDimension(R.dimen.diagnosis_report_content_top_left_padding) + ((int) resources.getDimension(R.dimen.diagnosis_report_content_top_left_padding)));
                        if (editTextHeight <= (noOfLines * lineHeight)) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        // Returning false lets the EditText still handle the touch for focus, the
                        // cursor and scrolling.
                        return false;
                    }
                };
                opHolder.editOperationPerformed.setOnTouchListener(touchListener);
                opHolder.txtDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Done saves without leaving the screen and passes its own view, so the
                        // response hides the label that was tapped.
                        updateOperationPerformedWebserviceCall(false, opHolder.txtDone, oPContentBuilder.toString());
                    }
                });
                final TextWatcher txtWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every change replaces the builder with the whole current text, marks it
                        // unsaved and shows Done; the other two watcher methods do nothing.
                        oPContentBuilder.setLength(0);
                        oPContentBuilder.append(s);
                        isOPTextChanges = true;
                        opHolder.txtDone.setVisibility(View.VISIBLE);
                    }
                };
                opHolder.txtWatcher = txtWatcher;
                opHolder.editOperationPerformed.addTextChangedListener(txtWatcher);
            } else if (type == ITEM_TYPE_MEDICINE) {
                View mPetMedicationView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_medicine_list, viewGroup, false);
                final MedicineViewHolder medicineHolder = new MedicineViewHolder(mPetMedicationView);
                medicineHolder.imgAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Highlights the row with padding and the accent colour before opening the
                        // action sheet; the EventListener passed on restores the normal padding
                        // and white background when the sheet's action ends.
                        medicineHolder.rlMedicineCellParent.setPadding((int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), (int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), (int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), (int)resources.getDimension(R.dimen.medical_act_list_left_right_margin));
                        medicineHolder.rlMedicineCellParent.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        // NO_POSITION means the holder is being removed or rebound, so no medicine
                        // is looked up for it.
                        if (medicineHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        showActionPopup(mRxMedicineList.get(medicineHolder.getAdapterPosition()), new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                medicineHolder.rlMedicineCellParent.setPadding((int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), 0, (int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), 0);
                                medicineHolder.rlMedicineCellParent.setBackgroundColor(Color.WHITE);
                            }
                        });
                    }
                });
                setClickEffectOnImage(medicineHolder.imgAction);
                medicineViewHolder = medicineHolder;
            }
            return medicineViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int listPosition) {
            int type = getItemViewType(listPosition);
            RxMedicine medicine = mRxMedicineList.get(listPosition);
            if (type == ITEM_TYPE_MEDICINE) {
                final MedicineViewHolder holder = (MedicineViewHolder) viewHolder;
                // The separator header with the not-prescribed-by-vet text appears above the first
                // pet owner medicine only.
                if (isSeparator[listPosition]) {
                    holder.rlSeparator.setVisibility(View.VISIBLE);
                    holder.txtPetOwnerName.setText(R.string.not_prescribed_by_vet);
                } else {
                    holder.rlSeparator.setVisibility(View.GONE);
                }
                // Resets padding and background on every bind, since recycled holders can still
                // carry the highlight from an action sheet.
                holder.rlMedicineCellParent.setPadding((int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), 0, (int)resources.getDimension(R.dimen.medical_act_list_left_right_margin), 0);
                holder.rlMedicineCellParent.setBackgroundColor(Color.WHITE);
                holder.txtMedicineName.setText(medicine.medicinesName.toUpperCase(Locale.US));
                // "tablet" in any case shows "Tab", anything else shows "ml"; a dose of "2"
                // tablets reads "2 Tab".
                holder.txtDosages.setText(medicine.doseQuantity + " " + (medicine.doses.equalsIgnoreCase("tablet") ? "Tab" : "ml"));
                // Frequency and days are parsed as integers, so non-numeric text throws
                // NumberFormatException; 0 and 1 use the singular, e.g. 1 Time but 3 Times.
                int frequency = Integer.valueOf(medicine.frequency);
                if (frequency == 0 || frequency == 1) {
                    holder.txtFrequency.setText(frequency + " Time");
                } else {
                    holder.txtFrequency.setText(frequency + " Times");
                }
                int noOfDays = Integer.valueOf(medicine.numberOfDays);
                if (noOfDays == 0 || noOfDays == 1) {
                    holder.txtNumberOfDays.setText(noOfDays + " Day");
                } else {
                    holder.txtNumberOfDays.setText(noOfDays + " Days");
                }
                // "after" in any case shows the after-meal string; every other value shows
                // before-meal.
                holder.txtBeforeAfeterMeal.setText(medicine.meal.equalsIgnoreCase("after") ? getString(R.string.after_meal) : getString(R.string.before_meal));
                // The description block is shown only for non-null text that is not blank.
                if (medicine.description != null && (medicine.description == null || medicine.description.trim().length() != 0)) {
                    holder.rlMedicineDescription.setVisibility(View.VISIBLE);
                    holder.txtDescription.setText(medicine.description);
                } else {
                    holder.rlMedicineDescription.setVisibility(View.GONE);
                }
                // Pet owners can act only on their own medicines. The authoring vet can act on
                // every medicine, another vet only on pet owner medicines, and without a logged
                // vet or a prescription vet id the action icon is hidden.
                if (mLoggedUserType == UserType.petOwner) {
                    if (medicine.createdBy.equalsIgnoreCase("pet_owner")) {
                        holder.imgAction.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgAction.setVisibility(View.GONE);
                    }
                } else {
                    if (mLoggedVet != null && mPrescription.vetId != null && mPrescription.vetId.equals(mLoggedVet.userId)) {
                        holder.imgAction.setVisibility(View.VISIBLE);
                    } else if (mLoggedVet != null && mPrescription.vetId != null && !mPrescription.vetId.equals(mLoggedVet.userId)) {
                        if (medicine.createdBy.equalsIgnoreCase("pet_owner")) {
                            holder.imgAction.setVisibility(View.VISIBLE);
                        } else {
                            holder.imgAction.setVisibility(View.GONE);
                        }
                    } else {
                        holder.imgAction.setVisibility(View.GONE);
                    }
                }
            } else if (type == ITEM_TYPE_OPERATION_PERFORMED) {
                final OperationPerformedViewHolder holder = (OperationPerformedViewHolder) viewHolder;
                // Remembers the bound Done label for onActivityResult, then detaches the watcher
                // so that setting the saved text does not mark it as an unsaved change; the cursor
                // goes to the end before the watcher is reattached.
                txtSaveOPerformed = holder.txtDone;
                holder.editOperationPerformed.removeTextChangedListener(holder.txtWatcher);
                holder.editOperationPerformed.setText(oPContentBuilder.toString().trim());
                holder.editOperationPerformed.setSelection(oPContentBuilder.toString().trim().length());
                holder.editOperationPerformed.addTextChangedListener(holder.txtWatcher);
                if (isOperationPerformedVisible) {
                    holder.editOperationPerformed.setFocusableInTouchMode(true);
                } else {
                    // For users other than the authoring vet the field is made fully read-only: no
                    // focus, no click and no long click.
                    holder.editOperationPerformed.setFocusableInTouchMode(false);
                    holder.editOperationPerformed.setFocusable(false);
                    holder.editOperationPerformed.setClickable(false);
                    holder.editOperationPerformed.setLongClickable(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mRxMedicineList.size();
        }

        @Override
        public int getItemViewType(int position) {
            RxMedicine medicine = mRxMedicineList.get(position);
            return (medicine.isOperationPerformed ? ITEM_TYPE_OPERATION_PERFORMED : ITEM_TYPE_MEDICINE);
        }
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Does nothing while the list fits on screen or while the keyboard is up; otherwise
            // the add button is hidden when dragging starts and shown again 800 ms after scrolling
            // stops.
            if (!isScrollListenerActive) {
            } else {
                if (isKeyboardVisible) {
                } else {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            if (imgAddMedicine.getVisibility() == View.VISIBLE) {
                                FloatingButtonManager.hideFloatingButton(mContext, imgAddMedicine);
                            }
                            // Removing the pending runnable on drag keeps an earlier stop from
                            // showing the button in the middle of a new scroll.
                            mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
                            break;
                    }
                }
            }
            // The base call runs after the custom handling, whichever branch was taken.
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * Updating operation performed by vet.
     */
    private void updateOperationPerformedWebserviceCall(final boolean finishActivity, final TextView txtDone, final String operationPerformed) {
        // Sends a request only for a logged vet who wrote this prescription; in every other case
        // the call does nothing and the unsaved flag stays set.
        if (mLoggedVet != null) {
            if (isOperationPerformedVisible) {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("vet_id", mLoggedVet.userId);
                params.put("prescription_id", mPrescription.id);
                params.put("procedure_performed", operationPerformed.trim());
                ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
                final Call<HttpResponse> call = apiService.procedurePerformedUpdateApi(params);
                call.enqueue(new Callback<HttpResponse>() {
                    @Override
                    public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                        try {
                            // The Done label passed in is hidden on any response; only a success
                            // clears the unsaved flag and, when finishActivity is true, closes the
                            // screen.
                            txtDone.setVisibility(View.GONE);
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            if (response.body().success) {
                                isOPTextChanges = false;
                                if (finishActivity) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            } else {
                                Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(mContext, getString(R.string.server_unreachable), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpResponse> call, Throwable t) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        t.printStackTrace();
                        // A cancelled save ends silently and a network failure shows a toast; in
                        // both cases the text stays marked unsaved, and there is no retry.
                        if (call.isCanceled()) {
                            return;
                        } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                            Toast.makeText(mContext, getString(R.string.no_internet_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The saving dialog is created after enqueue, like the other calls, and its
                // reference is what both callbacks dismiss.
                mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.saving_changes), true, call);
                mProgressDialog.show();
            }
        }
    }
}
