/*
 * Shows six free-text diagnosis fields for a pet and either creates a new diagnosis report or
 * shows, edits and deletes the report attached to a prescription passed in the launching intent.
 * Whether that prescription carried a report decides the mode. With a report, the fields start
 * filled and read-only, and an action sheet offers Edit or Delete. Without one, the fields start
 * empty and the submit button creates a report. Submit validates the fields and then sends one of
 * three Retrofit requests (create, update or delete). Each request keeps its progress dialog in a
 * shared field, and the screen closes only after the server reports success and the user taps OK.
 */
package com.tellanor.droid.controller.vet.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.DiagnosisReport;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity for one diagnosis report; whether mDiagnosisReport is null is the mode switch read by
 * the display setup, the change check, the submit branch and the edit request.
 */
@SuppressWarnings("deprecation")
public class AddDiagnosisReportActivity extends NavigationDrawerActivity
        implements ViewBinder, View.OnClickListener {

    /**
     * Tag passed to AppLogger for this screen's debug output.
     */
    private final String TAG = AddDiagnosisReportActivity.class
            .getSimpleName();

    /**
     * The six report fields are always handled as one group: the read-only toggle, the blank
     * check, the change check and both request bodies each list all six, so a new field must be
     * added in each of those places.
     */
    private EditText editDifferentialDiagno, editClientComment,
            editNextVisitComment, editTentativeDiagno, editFinalDiagno,
            editPrimaryDiagnosis;
    /**
     * rlBack acts as the back control; rlEditDiagnosis opens the edit/delete sheet and is made
     * visible only for an existing report.
     */
    private RelativeLayout rlBack, rlEditDiagnosis;
    private Button btnSubmit;

    /**
     * mContext is this activity, used for dialogs, alerts and preferences; resources is read later
     * by the touch listener to get the padding dimension.
     */
    private Context mContext;
    private Resources resources;

    /**
     * Logged-in user from preferences, cast to Vet; its userId goes into both the create and the
     * update request.
     */
    private Vet mLoggedVet;
    /**
     * Filled from the intent: owner and pet identify a new report, while the prescription
     * identifies an existing one and supplies its report.
     */
    private PetOwner mPetOwner;
    private Pet mPet;
    private Prescription mPrescription;
    /**
     * Non-null only when the prescription carried a report; this is the flag that puts the whole
     * screen in view/edit mode instead of add mode.
     */
    private DiagnosisReport mDiagnosisReport;

    /**
     * Progress dialog of the request in flight; every request replaces it, and both callbacks of
     * that request dismiss it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Title view, switched to the edit title when the user picks Edit.
     */
    private AutoResizeTextView txtReportTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_diagnosis_report);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set before anything that reads preferences or builds dialogs, since all of those use
        // mContext.
        mContext = this;
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext)
                .getLoggedUserInstance();
        // Views must be looked up before listeners are attached and before setDiagnosisDetail
        // fills them.
        getViewReferences();
        setListenerOnViews();
        // Assigned after the listeners are attached, which works because the touch listener reads
        // it only when a touch arrives.
        resources = getResources();

        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent
                    .getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPrescription = (Prescription) intent.getSerializableExtra("prescription");
            // The report is taken only from the prescription, so a non-null report always comes
            // with a prescription whose id the update and delete requests use.
            if (mPrescription != null)
                mDiagnosisReport = mPrescription.diagnosisReport;
        }
        AppLogger.debug(TAG, false, "Pet owner id => " + mPetOwner.id);
        // Hidden by default so the edit/delete sheet cannot be opened in add mode; an invisible
        // view takes no clicks. setDiagnosisDetail shows it again for an existing report.
        rlEditDiagnosis.setVisibility(View.INVISIBLE);
        setDiagnosisDetail();
    }

    /**
     * In view mode, locks the fields, hides submit, shows the edit control and copies the stored
     * values into the fields. In add mode it does nothing, so the fields stay empty and editable.
     */
    private void setDiagnosisDetail() {
        if (mDiagnosisReport != null) {
            // Turning off focus in touch mode keeps the text visible but stops taps from placing a
            // cursor, until Edit turns it back on.
            editClientComment.setFocusableInTouchMode(false);
            editPrimaryDiagnosis.setFocusableInTouchMode(false);
            editDifferentialDiagno.setFocusableInTouchMode(false);
            editTentativeDiagno.setFocusableInTouchMode(false);
            editFinalDiagno.setFocusableInTouchMode(false);
            editNextVisitComment.setFocusableInTouchMode(false);
            btnSubmit.setVisibility(View.GONE);
            rlEditDiagnosis.setVisibility(View.VISIBLE);

            editClientComment.setText(mDiagnosisReport.clientComment);
            editPrimaryDiagnosis.setText(mDiagnosisReport.primaryDiagnosis);
            editDifferentialDiagno.setText(mDiagnosisReport.diffrential);
            editTentativeDiagno.setText(mDiagnosisReport.tentetive);
            editFinalDiagno.setText(mDiagnosisReport._final);
            editNextVisitComment.setText(mDiagnosisReport.nextVisitNote);
        }
    }

    /**
     * ViewBinder hook that caches the views; each id must exist in the layout set in onCreate,
     * because findViewById returns null otherwise and later calls on the field would fail.
     */
    @Override
    public void getViewReferences() {
        editClientComment = (EditText) findViewById(R.id.editClientCommnet);
        editDifferentialDiagno = (EditText) findViewById(R.id.editDifferentialDiagnosis);
        editTentativeDiagno = (EditText) findViewById(R.id.editTentativeDiagnosis);
        editFinalDiagno = (EditText) findViewById(R.id.editFinalDiagnosis);
        editPrimaryDiagnosis = (EditText) findViewById(R.id.editPrimaryDiagnosis);

        editNextVisitComment = (EditText) findViewById(R.id.editNextVisitCommnet);
        btnSubmit = (Button) findViewById(R.id.btnAddDiagnosis);
        rlBack = (RelativeLayout) findViewById(R.id.rlAddDiagnoBack);
        rlEditDiagnosis = (RelativeLayout) findViewById(R.id.rlEdit);
        txtReportTitle = (AutoResizeTextView) findViewById(R.id.txtReportTitle);
    }

    /**
     * Connects the three clickable views to onClick and gives all six report fields one shared,
     * scroll-aware touch listener.
     */
    @Override
    public void setListenerOnViews() {
        btnSubmit.setOnClickListener(this);
        rlBack.setOnClickListener(this);
        rlEditDiagnosis.setOnClickListener(this);

        // Lets a multi-line field scroll its own content instead of the parent while it overflows
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checks whether the text is taller than the space inside the padding. It
                // subtracts the padding dimension twice from the view height and compares the
                // result with line count times line height. Example: a 300px view with 20px
                // padding leaves 260. Ten lines of 30px need 300, and 260 <= 300, so the field
                // takes over the gesture.
                EditText editText = (EditText) v;
                int lines = editText.getLineCount();
                int lineHeight = editText.getLineHeight();
                int viewHeight = editText.getHeight()
                        - ((int) resources
                        .getDimension(R.dimen.diagnosis_report_content_top_left_padding) + (int) resources
                        .getDimension(R.dimen.diagnosis_report_content_top_left_padding));
                if (viewHeight <= lines * lineHeight) {
                    // Stops the scrolling parent from taking over the gesture so the EditText
                    // scrolls its own text; the block is released on ACTION_UP so the parent can
                    // scroll again on the next gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(
                                    false);
                            break;
                        default:
                            break;
                    }
                }
                // Returning false lets the EditText still handle the event itself for scrolling,
                // cursor placement and focus.
                return false;
            }
        };

        editClientComment.setOnTouchListener(touchListener);
        editDifferentialDiagno.setOnTouchListener(touchListener);
        editTentativeDiagno.setOnTouchListener(touchListener);
        editFinalDiagno.setOnTouchListener(touchListener);
        editNextVisitComment.setOnTouchListener(touchListener);
        editPrimaryDiagnosis.setOnTouchListener(touchListener);
    }

    /**
     * If the fields differ from their starting state, asks what to do with the changes; otherwise
     * leaves with a slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (isInputFieldModified()) {
            hideSoftKeyboard(this);
            showDiscardChangesDialogAlert();
        } else {
            super.onBackPressed();
            hideSoftKeyboard(this);
            // Runs after super.onBackPressed has finished the activity, so the slide animation
            // replaces the default exit transition.
            this.overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
    }

    /**
     * One handler serves the back control, the edit control and submit, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAddDiagnoBack:
                onBackPressed();
                break;

            case R.id.rlEdit:
                openActionSheet();
                break;

            case R.id.btnAddDiagnosis:
                // Submit needs at least one non-blank field and a connection. The mode flag then
                // picks update or create. For create, the report name is built once here and
                // reused by any retry of that request.
                if (validateInputField()) {
                    if (CommonUtils.isConnectedToInternet(AddDiagnosisReportActivity.this)) {
                        if (mDiagnosisReport != null)
                            editDiagnosisReportWebserviceCall();
                        else
                            addDiagnosisReportWebserviceCall(getReportName());
                    } else {
                        Toast.makeText(AddDiagnosisReportActivity.this,
                                getString(R.string.no_internet_msg),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * In add mode, any non-blank field counts as a change. In edit mode, a field counts only if
     * its stored value is non-null and differs from the trimmed text, so text typed into a field
     * whose stored value was null is not seen as a change. The counter only ever ends at 0 or 1.
     */
    private boolean isInputFieldModified() {
        int counter = 0;

        if (mDiagnosisReport == null) {
            if (editClientComment.getText().toString().trim().length() != 0 ||
                    editPrimaryDiagnosis.getText().toString().trim().length() != 0 ||
                    editDifferentialDiagno.getText().toString().trim().length() != 0 ||
                    editTentativeDiagno.getText().toString().trim().length() != 0 ||
                    editFinalDiagno.getText().toString().trim().length() != 0 ||
                    editNextVisitComment.getText().toString().trim().length() != 0) {
                counter++;
            }
        } else {
            if ((mDiagnosisReport.clientComment != null && !mDiagnosisReport.clientComment.equals(editClientComment.getText().toString().trim())) ||
                    (mDiagnosisReport.primaryDiagnosis != null && !mDiagnosisReport.primaryDiagnosis.equals(editPrimaryDiagnosis.getText().toString().trim())) ||
                    (mDiagnosisReport.diffrential != null && !mDiagnosisReport.diffrential.equals(editDifferentialDiagno.getText().toString().trim())) ||
                    (mDiagnosisReport.tentetive != null && !mDiagnosisReport.tentetive.equals(editTentativeDiagno.getText().toString().trim())) ||
                    (mDiagnosisReport._final != null && !mDiagnosisReport._final.equals(editFinalDiagno.getText().toString().trim())) ||
                    (mDiagnosisReport.nextVisitNote != null && !mDiagnosisReport.nextVisitNote.equals(editNextVisitComment.getText().toString().trim()))) {
                counter++;
            }
        }

        return (counter != 0) ? true : false;
    }

    /**
     * Fails, after showing an alert, only when all six fields are blank after trimming, so
     * whitespace-only input counts as blank. A single filled field, such as just the final
     * diagnosis, is enough to pass.
     */
    private boolean validateInputField() {
        boolean isValid = false;
        int counter = 0;

        if (editClientComment.getText().toString().trim().length() == 0 &&
                editPrimaryDiagnosis.getText().toString().trim().length() == 0 &&
                editDifferentialDiagno.getText().toString().trim().length() == 0 &&
                editTentativeDiagno.getText().toString().trim().length() == 0 &&
                editFinalDiagno.getText().toString().trim().length() == 0 &&
                editNextVisitComment.getText().toString().trim().length() == 0) {
            counter++;

            // The alert has no listener and an empty title; it only informs, and the user stays on
            // the form.
            CommonUtils.showAlertMessage(mContext,
                    null,
                    getString(R.string.pls_fill_at_least_one_record),
                    "",
                    0);
        }

        isValid = (counter == 0) ? true : false;

        return isValid;
    }

    /**
     * Whenever the window loses focus, for example when a dialog or the action sheet opens, the
     * soft keyboard is closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus)
            hideSoftKeyboard(this);
    }

    /**
     * Reached only from the edit control, which is visible only for an existing report. It offers
     * Edit and Delete; Cancel leaves everything as it was.
     */
    private void openActionSheet() {
        ActionSheetPopup.ActionSheetListener callback = new ActionSheetPopup.ActionSheetListener() {

            @Override
            public void onEditClick() {
                // Edit unlocks all six fields, puts the cursor at the end of the client comment,
                // shows submit and retitles the screen. The next submit goes to the update request
                // because the report is still set.
                editClientComment.setFocusableInTouchMode(true);
                editPrimaryDiagnosis.setFocusableInTouchMode(true);
                editDifferentialDiagno.setFocusableInTouchMode(true);
                editTentativeDiagno.setFocusableInTouchMode(true);
                editFinalDiagno.setFocusableInTouchMode(true);
                editNextVisitComment.setFocusableInTouchMode(true);

                editClientComment.requestFocus();
                // The trimmed length is never longer than the text, so the selection index stays
                // in range.
                editClientComment.setSelection(editClientComment.getText().toString().trim().length());
                btnSubmit.setVisibility(View.VISIBLE);
                txtReportTitle.setText(getString(R.string.edit_diagnosis_report));
            }

            @Override
            public void onDeleteClick() {
                showDeleteReportDialogAlert();
            }

            @Override
            public void onCancelClick() {
            }
        };

        ActionSheetPopup.buildDialog(mContext, callback,
                ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * Builds a name from the current local time using day, month, two-digit year, 24-hour hour,
     * minute and second. The result is DIAG_ followed by twelve digits, so two reports created in
     * the same second get the same name.
     */
    private String getReportName() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
        return "DIAG_" + dateFormat.format(calendar.getTime());
    }

    /**
     * Confirms the delete: only Yes sends the request, and because the dialog is cancellable, back
     * or an outside tap closes it without deleting.
     */
    private void showDeleteReportDialogAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.diagnosis_report_delete_alert));

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // mPrescription is non-null here because Delete is reachable only after a
                        // report, and so its prescription, was loaded.
                        deleteReport(mPrescription.id);
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown on back when there are changes; it is not cancellable, so one of the two buttons must
     * be chosen.
     */
    private void showDiscardChangesDialogAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.do_you_want_to_discard_changes));

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Yes runs the submit path, with the same validation and connection checks
                        // as the button; the screen closes only after the server reports success
                        // and OK is tapped.
                        btnSubmit.performClick();
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // No leaves without sending anything, using the same slide animation as a
                        // normal back.
                        finish();
                        overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_right);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Web-service call
     *
     * Basic implementation to delete diagnosis
     */
    private void deleteReport(final String prescriptionId) {
        // The delete body holds the prescription id and the logged user's type string from
        // preferences.
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("prescription_id", prescriptionId);
        hashmap.put("user_type", AppPrefManager
                .getInstance(mContext).getLoggedUserType().getType());

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteReportApiCall(hashmap);
        // The callback is queued before mProgressDialog is assigned below, which is why both
        // callbacks check it for null before dismissing.
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse
                    (Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // body() is null for an unsuccessful HTTP status, so that case, like a body
                    // without message or error, throws into the catch and shows the
                    // server-unreachable alert.
                    if (response.body().success) {
                        // On success, the server's own message and title are shown, and OK closes
                        // the screen.
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {

                                    @Override
                                    public void onOkClickListener(int btnCode) {
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_left,
                                                R.anim.slide_out_right);
                                    }
                                },
                                response.body().message.msg,
                                response.body().message.title,
                                0);

                    } else {
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        // do nothing
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                // A cancelled call shows nothing. Only the four network exception types get the
                // no-internet popup with retry; any other failure just closes the progress dialog.
                if (!call.isCanceled()) {
                    if ((t instanceof ConnectException) ||
                            (t instanceof SocketTimeoutException) ||
                            (t instanceof SocketException) ||
                            (t instanceof UnknownHostException)) {

                        CommonUtils.showNoInternetPopup(mContext,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry repeats the whole request with the same
                                        // prescription id, building a new call and a new progress
                                        // dialog.
                                        deleteReport(prescriptionId);
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });

        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }

    /*
     * Web-service call
     *
     * Basic implementation to edit diagnosis
     */
    private void editDiagnosisReportWebserviceCall() {
        // The update body names the report by diagnosis_id and prescription_id and keeps the
        // report's existing name. It sends all six fields trimmed, with blank fields as empty
        // strings. The field keys are the same as in the create request and must stay spelled as
        // they are.
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("vet_id", mLoggedVet.userId);
        hashmap.put("diagnosis_id", mDiagnosisReport.id);
        hashmap.put("prescription_id", mPrescription.id);
        hashmap.put("name", mDiagnosisReport.name);
        hashmap.put("client_comment", editClientComment
                .getText().toString().trim());
        hashmap.put("diffrential_diagnosis",
                editDifferentialDiagno.getText().toString().trim());
        hashmap.put("tentetive_diagnosis",
                editTentativeDiagno.getText().toString().trim());
        hashmap.put("final_diagnosis", editFinalDiagno
                .getText().toString().trim());
        hashmap.put("next_visit_note", editNextVisitComment
                .getText().toString().trim());
        hashmap.put("primary_diagnosis", editPrimaryDiagnosis
                .getText().toString().trim());

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.diagnosisReportEditApi(hashmap);
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse(
                    Call<HttpResponse> call, Response<HttpResponse> response) {
                // Unlike the delete request, the dialog is dismissed before the try, so it closes
                // even if reading the body throws.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    // A null body from an unsuccessful status also lands in the catch and shows
                    // the server-unreachable alert.
                    if (response.body().success) {
                        // Success shows a local message instead of the server's, and OK closes the
                        // screen.
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {

                                    @Override
                                    public void onOkClickListener(int btnCode) {
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_left,
                                                R.anim.slide_out_right);
                                    }
                                },
                                getString(R.string.report_uploaded_success),
                                "",
                                0);

                    } else {

                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int btnCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();

                if (!call.isCanceled()) {
                    if ((t instanceof ConnectException) ||
                            (t instanceof SocketTimeoutException) ||
                            (t instanceof SocketException) ||
                            (t instanceof UnknownHostException)) {

                        CommonUtils.showNoInternetPopup(mContext,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry rebuilds the body from whatever the fields contain
                                        // when it is tapped.
                                        editDiagnosisReportWebserviceCall();
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });

        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }

    /*
     * Web-service call
     *
     * Basic implementation to add diagnosis
     */
    private void addDiagnosisReportWebserviceCall(final String name) {
        // The create body identifies the report by owner and pet (petId converted to a string for
        // the map) and uses the name generated when submit was tapped.
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("vet_id", mLoggedVet.userId);
        hashmap.put("pet_owner_id", mPetOwner.id);
        hashmap.put("pet_id", String.valueOf(mPet.petId));
        hashmap.put("name", name);
        hashmap.put("client_comment", editClientComment
                .getText().toString().trim());
        hashmap.put("diffrential_diagnosis",
                editDifferentialDiagno.getText().toString().trim());
        hashmap.put("tentetive_diagnosis",
                editTentativeDiagno.getText().toString().trim());
        hashmap.put("final_diagnosis", editFinalDiagno
                .getText().toString().trim());
        hashmap.put("next_visit_note", editNextVisitComment
                .getText().toString().trim());
        hashmap.put("primary_diagnosis", editPrimaryDiagnosis
                .getText().toString().trim());

        ApiEndPoint apiService =
                RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.diagnosisReportAddApi(hashmap);
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse(
                    Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    // Handled the same way as the update request: success closes the screen on OK,
                    // a server error shows its own title and message, and a null or malformed body
                    // shows server unreachable.
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {

                                    @Override
                                    public void onOkClickListener(int btnCode) {
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_left,
                                                R.anim.slide_out_right);
                                    }
                                },
                                getString(R.string.report_uploaded_success),
                                "",
                                0);

                    } else {

                        CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int btnCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();

                if (!call.isCanceled()) {
                    if ((t instanceof ConnectException) ||
                            (t instanceof SocketTimeoutException) ||
                            (t instanceof SocketException) ||
                            (t instanceof UnknownHostException)) {

                        CommonUtils.showNoInternetPopup(mContext,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // Retry passes the same name, so a retried create keeps
                                        // the name from the first tap.
                                        addDiagnosisReportWebserviceCall(name);
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);


                    }
                }
            }
        });

        // Each request overwrites mProgressDialog, so the field always points to the dialog of the
        // most recent request.
        mProgressDialog = CommonUtils.getProgressDialog(mContext,
                "",
                getString(R.string.please_wait),
                true,
                call);
        mProgressDialog.show();
    }
}
