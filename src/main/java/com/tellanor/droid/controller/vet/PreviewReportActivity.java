/*
 * Builds the preview from a Prescription, PetOwner and Pet passed as serializable intent extras.
 * It then decides, from who created the prescription and the logged-in user type, whether the
 * rename and delete menu entries appear. The local copy of the report is resolved once into
 * mFileDiskPath. Its existence decides whether the thumbnail is drawn at once or fetched by a
 * FileDownloader, and the email button stays dimmed until a copy is on disk. Storage permission
 * request codes 75 (read) and 76 (write) let onRequestPermissionsResult resume the step that was
 * waiting. Rename and delete are Retrofit calls sharing one progress dialog.
 */
package com.tellanor.droid.controller.vet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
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
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.view.AutoResizeTextView;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one prescription's medical report: date, description and a thumbnail of the attached file.
 * The file is cached under a "tellanor" folder on external storage and downloaded when absent. The
 * screen also offers opening the file, emailing it, and renaming or deleting the report through
 * the API.
 */
public class PreviewReportActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = PreviewReportActivity.class.getSimpleName();
    private Toolbar mToolBar;
    private EditText editReportDesc;
    private TextView txtReportDate;
    private ProgressBar pbReportLoader;
    private RelativeLayout rlBack,rlThumbNailHolder,rlToolbarChild;
    private AutoResizeTextView txtPreviewTitle;
    private ImageView imgSendReportEmail, imgDeleteReport,imgReport;
    private Prescription mPrescription;
    private Context mContext;
    private PetOwner mPetOwner;
    private Pet mPet;
    private Vet mLoggedInVet;
    /**
     * Set once in onCreate from the creator/user-type rules and read by onCreateOptionsMenu to
     * show or hide the rename and delete entries.
     */
    private boolean showEditDeleteOption;
    /**
     * mFileRemotePath is the server path from the report; mRemoteFileName is its last segment,
     * whose substring checks ("pdf", "png", "jpg", "jpeg") decide how the file is shown.
     */
    private String mFileRemotePath, mRemoteFileName;
    /**
     * Null when external storage is not mounted; otherwise a File in the app folder that may or
     * may not exist yet.
     */
    private File mFileDiskPath;
    /**
     * Becomes true once the thumbnail is tapped, so a download resumed after the write permission
     * is granted also opens the file instead of only drawing the thumbnail.
     */
    private boolean showFile;
    private AlertDialog mPermissionDialog;
    /**
     * Shared by the rename and delete calls; each call replaces it with a new dialog and its
     * callbacks dismiss whichever one is current.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_report);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        mContext = this;
        // mLoggedInVet stays null for any other user type; it is only read in the branch below
        // that already requires a logged-in vet.
        if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
            mLoggedInVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        }

        // Views must be looked up before listeners are attached and before setReportDetail writes
        // into them.
        getViewReferences();
        setListenerOnViews();

        Intent extras = getIntent();
        if (null != extras) {
            // Any of these extras may be absent; the code below relies on the prescription being
            // present.
            mPetOwner = (PetOwner) extras.getSerializableExtra("pet_owner");
            mPet  =  (Pet) extras.getSerializableExtra("pet");
            mPrescription = (Prescription) extras.getSerializableExtra("prescription");
        }

        //show the detail of the selected report
        setReportDetail();


        //email can only be sent when a pet owner is known
        if (null == mPetOwner) {
            imgSendReportEmail.setVisibility(View.INVISIBLE);
        }

        // Rules checked in order: a pet owner cannot change reports made by a vet or admin, and a
        // vet cannot change reports made by a pet owner or admin. A vet may change a vet-made
        // report only if its vetId matches the logged-in vet's userId. Every other combination
        // allows it, e.g. a pet owner viewing a pet-owner report, or an admin user.
        if ((mPrescription.createdBy.equalsIgnoreCase(UserType.vet.getType())
                || mPrescription.createdBy.equalsIgnoreCase(UserType.admin.getType())) && AppPrefManager.getInstance(mContext).getLoggedUserType() ==UserType.petOwner) {
            showEditDeleteOption = false;
        }
        else if((mPrescription.createdBy.equalsIgnoreCase(UserType.petOwner.getType())
                || mPrescription.createdBy.equalsIgnoreCase(UserType.admin.getType())) && AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet){
            showEditDeleteOption = false;
        }
        else if(mPrescription.createdBy.equalsIgnoreCase(UserType.vet.getType()) && AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet){
            if(null!=mPrescription.vetId && mPrescription.vetId.equals(mLoggedInVet.userId)){
                showEditDeleteOption = true;
            }
            else{
                showEditDeleteOption = false;
            }
        }
        else{
            showEditDeleteOption = true;
        }

        // Example: a filePath of "uploads/r/scan.pdf" gives mRemoteFileName "scan.pdf".
        // createFileOfReport strips again, but lastIndexOf returns -1 when no slash remains, so
        // the +1 keeps the whole name.
        mFileRemotePath = mPrescription.medicalReport.filePath;
        mRemoteFileName = mFileRemotePath.substring(mFileRemotePath.lastIndexOf("/") + 1, mFileRemotePath.length());
        mFileDiskPath = createFileOfReport(mRemoteFileName);
        // A cached copy skips the network; only when it is missing (or storage is unmounted) is a
        // download started.
        if(mFileDiskPath != null && mFileDiskPath.exists()){
            // The type is chosen by substring, not by extension, so any name containing "pdf" gets
            // the placeholder image rather than a decoded bitmap.
            if (mRemoteFileName.contains("pdf")) {
                imgReport.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pdf_placeholder));
            } else if (mRemoteFileName.contains("png") || mRemoteFileName.contains("jpg") || mRemoteFileName.contains("jpeg")) {
                // Request code 75 ties this check to the case in onRequestPermissionsResult that
                // decodes the thumbnail once read access is granted.
                if(PermissionManager.checkReadStoragePermission(this,75)){
                    imgReport.setImageBitmap(BitmapFactory.decodeFile(mFileDiskPath.getAbsolutePath()));
                }

            }
            // Emailing needs a file on disk to attach, so the button is enabled only on this path
            // or after a download completes.
            manageMessageButton(true); //enabled message button

        }else{
            AppLogger.error(TAG,false,"File doesnt exist");
            // Request code 76 ties this to the permission-result case that restarts the download;
            // false here means draw the thumbnail only, not open the file.
            if(PermissionManager.checkWriteStoragePermission(this,76)){
                downloadFileFromServer(mFileRemotePath,mFileDiskPath,false);
            }
            manageMessageButton(false); //disabled message button
        }
    }

    @Override
    public void getViewReferences() {
        editReportDesc = (EditText) findViewById(R.id.editReportDescription);
        txtReportDate = (TextView) findViewById(R.id.txtReportDate);
        imgReport = (ImageView) findViewById(R.id.imgSelectedReport);
        imgDeleteReport = (ImageView) findViewById(R.id.imgDeleteReport);
        imgSendReportEmail = (ImageView) findViewById(R.id.imgSendReportEmail);
        rlBack = (RelativeLayout) findViewById(R.id.rlReportPreviewBack);
        rlThumbNailHolder = (RelativeLayout) findViewById(R.id.rlThumbNailHolder);
        pbReportLoader =  (ProgressBar) findViewById(R.id.pbReportLoader);
        txtPreviewTitle = (AutoResizeTextView) findViewById(R.id.txtPreviewTitle);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        imgDeleteReport.setOnClickListener(this);
        rlThumbNailHolder.setOnClickListener(this);
        imgSendReportEmail.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlReportPreviewBack:
                onBackPressed();
                break;

            case R.id.imgDeleteReport:
                showDeleteReportDialogAlert();
                break;

            case R.id.rlThumbNailHolder:
                // Set before the permission check, so if permission has to be requested first the
                // later download still knows to open the file.
                showFile = true;
                if(mFileDiskPath != null && mFileDiskPath.exists()){
                    AppLogger.error(TAG,false,"File exist");
                    if(mRemoteFileName.contains("pdf")){
                        showPdfFile(mFileDiskPath);
                    }
                    else if(mRemoteFileName.contains("png") || mRemoteFileName.contains("jpg") || mRemoteFileName.contains("jpeg") ){
                        showImageFile(mFileDiskPath);
                    }
                }
                else{
                    AppLogger.error(TAG,false,"File doesnt exist");
                    // With the write permission already held, the download runs now and opens the
                    // file when done; otherwise it waits for the code 76 result.
                    if(PermissionManager.checkWriteStoragePermission(this,76)){
                        downloadFileFromServer(mFileRemotePath,mFileDiskPath,true);
                    }
                }
                break;

            case R.id.imgSendReportEmail:
                // The button is disabled until a local copy exists, so the attached file normally
                // exists when this runs.
                sendEmailToPetOwner(mFileDiskPath);
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the finishing transition slides out to the right instead of using
        // the default animation.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_preview_report_menu_option, menu);
        // showEditDeleteOption is computed in onCreate, which runs before the menu is created.
        if (showEditDeleteOption) {
            menu.findItem(R.id.actionEditName).setVisible(true);
            menu.findItem(R.id.actionDeleteReport).setVisible(true);
        }
        else{
            menu.findItem(R.id.actionEditName).setVisible(false);
            menu.findItem(R.id.actionDeleteReport).setVisible(false);
        }
        // Re-measures the title position after the menu has been inflated and may have changed the
        // toolbar's layout.
        setToolbar(mToolBar);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns false, even for handled items.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.actionEditName:
                showEditReportDialog();
                break;

            case R.id.actionDeleteReport:
                showDeleteReportDialogAlert();
                break;

            default:
        }
        return false;
    }

    public void setToolbar(final Toolbar toolbar){
        // Posting defers the work until after the next layout pass, when getWidth returns measured
        // sizes instead of 0.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                int toolBarWidth = toolbar.getWidth();
                int toolBarChildWidth = rlToolbarChild.getWidth();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtPreviewTitle.getLayoutParams();
                // The title's left margin equals the toolbar width minus its child layout width;
                // e.g. 1080 - 900 = 180 px.
                params.leftMargin = toolBarWidth - toolBarChildWidth;
                txtPreviewTitle.setLayoutParams(params);
            }
        });
    }

    //*****************************************
    //show edit report dialog on action option
    //******************************************
    public void showEditReportDialog() {
        // The dialog is shown before its views are wired, so every view comes from the inflated
        // layout rather than from the activity.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit_report_name, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // Alpha 210 of 255 leaves the white background slightly see-through.
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Left-to-right two-colour gradient used for the dialog header, drawn at alpha 200 of 255.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF1ABDD2,0xFF1A9ABA});
        gd.setAlpha(200);

        RelativeLayout rlDismiss,rlTopLayout;
        ImageView imgDismiss;
        final EditText editReportName;
        Button btnSubmit;

        rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        editReportName = (EditText) view.findViewById(R.id.editReportName);
        btnSubmit = (Button) view.findViewById(R.id.btnChangeReportName);

        editReportName.setText(mPrescription.medicalReport.reportName.trim());
        // Places the cursor after the trimmed name; the same trimmed string is used for text and
        // length so the index is in range.
        editReportName.setSelection(mPrescription.medicalReport.reportName.trim().length());

        rlTopLayout.setBackground(gd);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        break;

                    case R.id.btnChangeReportName:
                        // A blank or whitespace-only name is rejected with a toast and no request
                        // is sent.
                        if (editReportName.getText().toString().trim().isEmpty()) {
                            Toast.makeText(mContext, getString(R.string.pls_enter_report_name), Toast.LENGTH_SHORT).show();
                        } else {

                            // Hiding the keyboard is best effort; any exception is printed so the
                            // rename request is still sent.
                            try {
                                if (null != editReportName) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(editReportName.getWindowToken(), 0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The dialog is passed along so it is dismissed only when the server
                            // confirms; on failure it stays open with the entered text.
                            editReportName(mPrescription.id, dialog, editReportName.getText().toString().trim());
                        }
                        break;

                }
            }
        };
        rlDismiss.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);

    }

    private void setReportDetail() {
        txtReportDate.setText(CommonUtils.convertDateIntoMMMddYYYYFormat(mPrescription.prescriptionDate));
        // Null or blank descriptions leave the field with its layout default instead of showing
        // empty or whitespace text.
        if (null != mPrescription.medicalReport.reportDescription && mPrescription.medicalReport.reportDescription.trim().length() != 0) {
            editReportDesc.setText(mPrescription.medicalReport.reportDescription);
        }
    }

    //******************************************
    //ask for confirmation before deleting report
    //******************************************
    private void showDeleteReportDialogAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(R.string.delete_report_alert);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirmation is closed before the request starts, so only the progress
                // dialog is on screen during the call.
                dialog.dismiss();
                deleteReport(mPrescription.id);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    //***********************************
    //logic to send email to client
    //**********************************
    private void sendEmailToPetOwner(File file) {
        Uri path = Uri.fromFile(file);

        String[] to = {mPetOwner.email};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // Only a vet gets the owner's address filled in as recipient; other users pick the
        // recipient in their mail app.
        if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mPrescription.medicalReport.reportName);
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mPrescription.medicalReport.reportDescription);

        // ACTION_SENDTO with a mailto: scheme resolves only to email apps, so the toast is shown
        // when none is installed.
        if (emailIntent.resolveActivity(getPackageManager()) != null) { //for makes sure that any email client is installed or not on user's device
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } else {
            Toast.makeText(this, "No application is available to handle this action.", Toast.LENGTH_LONG).show();
        }
    }

    //********************************************
    // handles the result of the storage read and
    // write permission requests
    //********************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the only required permission has been granted
        switch (requestCode) {
            // Code 75 is the read request from onCreate; on grant the cached image is decoded into
            // the thumbnail.
            case 75:
                //check if the request comes from Read Storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    imgReport.setImageBitmap(BitmapFactory.decodeFile(mFileDiskPath.getAbsolutePath()));
                    break;
                } else {
                    // permission was not granted, show notification to user
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                    if (!showRationale) {
                        Toast.makeText(mContext,getResources().getString(R.string.storage_permission_msg),Toast.LENGTH_LONG).show();
                    }
                    break;
                }

            // Code 76 is the write request; on grant the download resumes, opening the file only
            // if the thumbnail had been tapped.
            case 76:
                //check if the request comes from Write Storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    downloadFileFromServer(mFileRemotePath,mFileDiskPath,showFile);
                    break;
                } else {
                    // permission was not granted, show notification to user
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                    // When shouldShowRequestPermissionRationale returns false after a denial, the
                    // app's own permission dialog is shown; both of its callbacks do nothing here.
                    if (!showRationale) {
                        mPermissionDialog = PermissionManager.showCustomPermissionDialog(this, getString(R.string.external_storage_permission_msg), new PermissionManager.CustomPermissionDialogCallback() {
                            @Override
                            public void onCancelClick() {

                            }

                            @Override
                            public void onOpenSettingClick() {

                            }
                        });
                    }
                    break;
                }

            default:
        }
    }


    /**
     * Shows the spinner, then runs a FileDownloader on the given target file. On completion the
     * spinner is hidden and the email button enabled, and the file is either opened or drawn as
     * the thumbnail, depending on needToShowOnCompletion. A cancel only hides the spinner, leaving
     * the email button disabled.
     */
    private void downloadFileFromServer(String url, File file, final boolean needToShowOnCompletion){
        AppLogger.debug(TAG, false, "Inside downloadFileFromServer() method");
        pbReportLoader.setVisibility(View.VISIBLE);
        new FileDownloader(url, new FileDownloader.DownloaderListener() {
            @Override
            public void onComplete(File file,String fileRemoteUrl) {
                AppLogger.debug(TAG, false, "Inside onComplete() method");
                pbReportLoader.setVisibility(View.GONE);
                manageMessageButton(true); //enabled message button
                if(needToShowOnCompletion){
                    // The PDF test here uses the URL passed back by the downloader, while the
                    // image tests use mRemoteFileName from onCreate.
                    if (fileRemoteUrl.contains("pdf")) {
                        showPdfFile(file);
                    }
                    else if(fileRemoteUrl.contains("png") || mRemoteFileName.contains("jpg") || mRemoteFileName.contains("jpeg")){
                        showImageFile(file);
                    }
                }
                else{
                    // Without the open request, the thumbnail is refreshed the same way onCreate
                    // does for a cached file.
                    if (mRemoteFileName.contains("pdf")) {
                        imgReport.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pdf_placeholder));
                    } else if (mRemoteFileName.contains("png") || mRemoteFileName.contains("jpg") || mRemoteFileName.contains("jpeg")) {
                        imgReport.setImageBitmap(BitmapFactory.decodeFile(mFileDiskPath.getAbsolutePath()));
                    }
                }
                AppLogger.debug(TAG, false, "Outside onComplete() method");
            }

            @Override
            public void onCancel() {
                pbReportLoader.setVisibility(View.GONE);
            }
        }).execute(file);
        AppLogger.debug(TAG, false, "Outside downloadFileFromServer() method");
    }

    //*******************************************************
    // api call to rename the report name against prescription
    //*******************************************************
    private void editReportName(final String prescriptionId, final android.support.v7.app.AlertDialog dialog, final String reportName) {
        // Sent as a key/value map with the prescription id, the new name and the logged-in user
        // type string.
        HashMap<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("prescription_id", prescriptionId);
        reqParams.put("report_name", reportName);
        reqParams.put("user_type", AppPrefManager.getInstance(mContext).getLoggedUserType().getType());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.editReportNameApiCall(reqParams);
        // Retrofit delivers these callbacks on the main thread on Android, so they may touch views
        // and dialogs directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Any exception here, including a response without a body, ends in the generic
                // server-unreachable alert.
                try {
                    if (null != mProgressDialog)
                        mProgressDialog.dismiss();

                    if (response.body().success) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Updating the in-memory prescription makes the next opening of the rename
                        // dialog show the new name.
                        mPrescription.medicalReport.reportName = reportName;
                        CommonUtils.showToastMessage(mContext, response.body().message.msg);

                    } else {
                        CommonUtils.showToastMessage(mContext,response.body().error.errorMessage);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (null != mProgressDialog)
                    mProgressDialog.dismiss();

                // Cancelled calls report nothing. Only connection, timeout, socket and
                // unknown-host errors show the retry popup; other failures just close the progress
                // dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry repeats the whole request with the same arguments,
                                // including a fresh progress dialog.
                                editReportName(prescriptionId, dialog, reportName);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Created after enqueue; because callbacks are posted to the main thread, the method
        // returns before they run, so the dismiss calls find this dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    //**************************************************
    // api call to delete report against prescriptionId
    //**************************************************
    private void deleteReport(final String prescriptionId){
        // Only the prescription id and the user type are needed to delete the report.
        HashMap<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("prescription_id", prescriptionId);
        reqParams.put("user_type", AppPrefManager.getInstance(mContext).getLoggedUserType().getType());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteReportApiCall(reqParams);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (null != mProgressDialog)
                        mProgressDialog.dismiss();

                    // On success the server's title and message are shown, and pressing OK leaves
                    // this screen since the report no longer exists.
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                PreviewReportActivity.this.onBackPressed();
                            }
                        }, response.body().message.msg, response.body().message.title, 0);
                    } else {
                        // A server-side refusal shows its error title and message and keeps the
                        // screen open.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                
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
                if (null != mProgressDialog)
                    mProgressDialog.dismiss();

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retrying starts a new delete call with its own progress dialog.
                                deleteReport(prescriptionId);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    //****************************************************
    // here we will extract file name from remote path and
    // return the matching file in the app folder on
    // external storage, or null if it is not mounted.
    //*****************************************************
    private File createFileOfReport(String serverUrl) {
        // Returns null when external storage is not mounted; callers check for null before using
        // the file.
        File myFile = null;
        String fileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1, serverUrl.length());
        String extstorage="";
        String state = Environment.getExternalStorageState();
        //First check if SDCard is available
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            extstorage = Environment.getExternalStorageDirectory().getPath();
            Log.i(TAG, "file path is " + extstorage);
            File myDir =new File(extstorage,"tellanor");
            // The result of mkdirs is ignored; it returns false when the folder already exists,
            // which is the normal case after the first report.
            myDir.mkdirs();
            myFile = new File(myDir, fileName);
        }
        else {
            //Print Toast saying SD Card is not mounted
            Toast.makeText(mContext, "Sd Card is not mounted", Toast.LENGTH_LONG).show();
        }
        return myFile;
    }

    public void showPdfFile(File file){
        PackageManager packageManager = getPackageManager();
        // A probe intent with only the PDF MIME type tests whether any viewer exists before the
        // real intent with the file Uri is built.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        if (testIntent.resolveActivity(packageManager) != null) {

            Intent target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            target.setDataAndType(uri, "application/pdf");
            // A chooser is always shown, even when only one PDF viewer is installed.
            startActivity(Intent.createChooser(target, "Complete Action"));

        } else {
            Toast.makeText(mContext, R.string.no_pdf_viewer_installed, Toast.LENGTH_SHORT).show();
        }
    }

    //****************************************************
    // open the image file in an installed image viewer
    //*****************************************************
    private void showImageFile(File file) {
        AppLogger.debug(TAG,false,"File path => "+ file.getAbsolutePath());
        try {
            Intent local = new Intent();
            local.setAction(android.content.Intent.ACTION_VIEW);
            local.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/*");

            if(local.resolveActivity(getPackageManager())!=null){
                startActivity(Intent.createChooser(local, "Complete Action"));
            }
            else{
                Toast.makeText(this, getString(R.string.no_image_viewer_installed), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Enabled shows the button fully opaque and clickable; disabled dims it to half alpha and
     * blocks clicks.
     */
    private void manageMessageButton(boolean isTobeEnabled) {
        if (isTobeEnabled) {
            imgSendReportEmail.setEnabled(true);
            imgSendReportEmail.setClickable(true);
            imgSendReportEmail.setAlpha(1.0f);
        } else {
            imgSendReportEmail.setEnabled(false);
            imgSendReportEmail.setClickable(false);
            imgSendReportEmail.setAlpha(0.5f);
        }
    }
}
