/*
 * Lets a user attach a medical report for a pet and upload it with a name, a date and a
 * description. The report can be a gallery image, a camera photo or a PDF. onCreate reads the pet
 * owner and the pet from the launching intent. Tapping the upload card opens a chooser. Gallery
 * and camera images pass through storage-permission checks and ImgCropActivity, and PDFs are
 * copied into a temporary file. mPendingFilePath holds the target file while the camera or cropper
 * works on it, and only an accepted result is promoted to mPickedFilePath. Submit validates the
 * form, checks the 5 MB limit, then uploadMedicalReport sends one Retrofit multipart call behind a
 * progress dialog; on success it deletes the local file and closes the screen.
 */
package com.tellanor.droid.controller.vet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ImageProcessing;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder, so onCreate calls getViewReferences and then setListenerOnViews. Every
 * view registered with this activity is routed through the single onClick switch.
 */
public class ReportActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private Context mContext;
    private final String TAG = ReportActivity.class.getSimpleName();

    private LinearLayout llParent;
    private Button btnSubmit;
    /**
     * Set only when a file is accepted, either after a PDF copy or after an image crop.
     * uploadMedicalReport sends it as "image" or "file".
     */
    private ReportType mReportType;

    private LinearLayout llUploadPlaceHolder;
    private RelativeLayout rlBack;
    private CardView cvUploadReport;
    private ImageView imgSelectedReport;

    private EditText editReportName;
    private EditText editReportDate;
    private EditText editReportDescription;

    private PetOwner mPetOwner;
    private Pet mPet;

    private ProgressDialog mProgressDialog;

    /**
     * Request codes for startActivityForResult, which route each result in onActivityResult. They
     * must differ from one another; the permission request codes 75 and 76 are handled separately
     * in onRequestPermissionsResult.
     */
    private final int CHOOSE_PDF = 1;
    private final int FROM_GALLERY = 2;
    private final int FROM_CAMERA = 3;
    private final int CROP_IMAGE = 4;

    private String mReportName;
    /**
     * Path of the file that will be uploaded. It stays null until a PDF copy or an image crop
     * succeeds, and validateInputFields refuses to submit while it is null.
     */
    private String mPickedFilePath;
    /**
     * Destination chosen before launching the camera or the cropper. It becomes mPickedFilePath
     * only after the crop returns RESULT_OK and the cropped file is within 5 MB.
     */
    private String mPendingFilePath;
    private AsyncTask<Uri, Void, Bitmap> mPdfThumbnailLoader;
    private ProgressBar pbThumbNailLoader;
    private AlertDialog mPermissionDialog;
    /**
     * Assigned only when the logged-in user type is vet; otherwise it stays null and the upload
     * sends an empty vet id.
     */
    private Vet mLoggedInVet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.debug(TAG, false, "Inside onCreate() method.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = ReportActivity.this;

        // The cast is guarded by the user type check, so the stored user instance is treated as a
        // Vet only for vet logins.
        if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
            mLoggedInVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        }

        // View references must be looked up before listeners are attached, because
        // setListenerOnViews dereferences every field that getViewReferences fills.
        getViewReferences();
        setListenerOnViews();

        // receive bundle data from here
        Intent intent = getIntent();
        // mPetOwner and mPet are dereferenced on submit for their ids, so the launching intent is
        // expected to carry both "pet_owner" and "pet" extras.
        if (null != intent) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
        }

        AppLogger.debug(TAG, false, "Outside onCreate() method.");
    }

    /**
     * Used to get references of views and objects.
     */
    @Override
    public void getViewReferences() {
        llParent = (LinearLayout) findViewById(R.id.content_report_upload);
        editReportName = (EditText) findViewById(R.id.editReportName);
        editReportDate = (EditText) findViewById(R.id.editReportDate);
        editReportDescription = (EditText) findViewById(R.id.editReportDescription);
        btnSubmit = (Button) findViewById(R.id.btnSubmitReport);
        llUploadPlaceHolder = (LinearLayout) findViewById(R.id.llUploadPlaceHolder);
        cvUploadReport = (CardView) findViewById(R.id.cvUploadReport);
        imgSelectedReport = (ImageView) findViewById(R.id.imgSelectedReport);
        rlBack = (RelativeLayout) findViewById(R.id.rlReportBack);
        pbThumbNailLoader = (ProgressBar) findViewById(R.id.pbThumbNailLoader);
    }

    /**
     * Used to set Listener on views.
     */
    @Override
    public void setListenerOnViews() {
        llParent.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        cvUploadReport.setOnClickListener(this);
        imgSelectedReport.setOnClickListener(this);
        editReportDate.setOnClickListener(this);
        rlBack.setOnClickListener(this);

        // Lets the multi-line description field scroll inside a scrolling parent. While a finger
        // is down, the parent is asked not to steal the gesture, and on ACTION_UP that request is
        // released.
        editReportDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editReportDescription) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking with ACTION_MASK strips the pointer-index bits, so multi-touch
                    // variants of an action compare equal to their base action.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still handles
                // focus, cursor placement and scrolling itself.
                return false;
            }
        });
    }

    /**
     * Override method to handle click event of view which has
     * registered for click listener.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Tapping the empty background dismisses the soft keyboard.
            case R.id.content_report_upload:
                hideSoftKeyboard(mContext);
                break;

            // The preview image and the upload card open the same chooser. A new pick replaces
            // mPendingFilePath and, once it is accepted, mPickedFilePath.
            case R.id.imgSelectedReport:
                // Choose to upload new report from here and just overwrite the existing report
                chooseTypeOfReport();
                break;

            case R.id.rlReportBack:
                onBackPressed();
                break;

            case R.id.cvUploadReport:
                chooseTypeOfReport();
                break;

            case R.id.editReportDate:
                // With an empty field the picker opens on today. Otherwise the field's text is
                // parsed back so the picker opens on the date already shown. If parsing throws,
                // the stack trace is printed and no picker opens.
                if (editReportDate.getText().toString().trim().length() == 0) {
                    openDatePickerDialog(editReportDate, Calendar.getInstance());
                }
                else {
                    try {
                        // Expects the dd MMM yyyy display form. Locale.US keeps month
                        // abbreviations in English whatever the device language is.
                        SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reqFormat.parse(editReportDate.getText().toString().trim()));
                        openDatePickerDialog(editReportDate, calendar);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

            case R.id.btnSubmitReport:
                // validateInputFields shows its own alert for the first missing field, so nothing
                // else needs to happen here when it fails.
                if (validateInputFields()) {
                    hideSoftKeyboard(mContext);
                    String vetId = "";
                    if(mLoggedInVet!=null) {
                        vetId = mLoggedInVet.userId;
                    }
                    // The chosen file is re-measured at submit time against a 5.0 MB limit of 1024
                    // × 1024 bytes per MB. For example, 5,242,880 bytes gives exactly 5.0 and is
                    // allowed, while one byte more is rejected with the file-size alert.
                    if (computeFileSizeInMb(mPickedFilePath) <= 5.0) {

                        // The creator value is the logged user type's string. The date is passed
                        // through CommonUtils.convertDateIntoyyyyMMddFormat before sending, and
                        // the other text fields are trimmed.
                        uploadMedicalReport(vetId, mPetOwner.id, String.valueOf(mPet.petId), AppPrefManager.getInstance(mContext).getLoggedUserType().getType(), mReportType, editReportDescription.getText().toString().trim(), CommonUtils.convertDateIntoyyyyMMddFormat(editReportDate.getText().toString().trim()), editReportName.getText().toString().trim(), mPickedFilePath);
                    }
                    else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.file_size_alert), getString(R.string.oops), 0);
                    }
                }
                break;
        }
    }

    /**
     * Method used to validate input fields.
     *
     * @return boolean value, if false then fail validation else pass.
     */
    private boolean validateInputFields() {

        // Because of the else-if chain, the counter ends at 0 or 1. Only the first failing field
        // (name, then date, then file) is reported per tap.
        int counter = 0;

        if (editReportName.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_report_name), "", 0);
            counter++;
        }
        else if (editReportDate.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_report_date), "", 0);
            counter++;
        }
        else if (mPickedFilePath == null) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_report_you_want_to_upload), "", 0);
            counter++;
        }

        return counter == 0 ? true : false;
    }

    /**
     * Override method to handle back navigation.
     */
    @Override
    public void onBackPressed() {
        // The custom slide transition is applied after the activity finishes, so the screen slides
        // out to the right instead of using the default animation.
        super.onBackPressed();
        // slide animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Method used to show dialog to choose report from gallery, camera, file.
     */
    private void chooseTypeOfReport() {

        // Indexes 0 to 2 map to the switch cases below. "Cancel" is index 3, which matches no
        // case, so it only dismisses the dialog.
        final String items[] = {"Gallery", "Camera", "Choose PDF", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle("Choose Report From");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (which) {
                    case 0: // from gallery
                        cancelRunningThumbNailLoader(mPdfThumbnailLoader);
                        // Read permission is checked with request code 75. When the check returns
                        // false, the gallery is opened later from onRequestPermissionsResult case
                        // 75 if the user grants access.
                        if (PermissionManager.checkReadStoragePermission(ReportActivity.this,
                                75)) {
                            pickGalleryImage();
                        }
                        break;

                    case 1: // from camera
                        cancelRunningThumbNailLoader(mPdfThumbnailLoader);
                        // Camera capture needs write permission because the photo is written to
                        // external storage. Request code 76 resumes captureImage after a grant.
                        if (PermissionManager.checkWriteStoragePermission(ReportActivity.this,
                                76)) {
                            captureImage();
                        }
                        break;

                    case 2: // from file
                        // The PDF name is generated before the picker opens, because the
                        // CHOOSE_PDF result fills the name field from mReportName.
                        mReportName = getReportName(ReportType.PDF);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // ACTION_GET_CONTENT filtered to application/pdf returns a content Uri.
                        // onActivityResult reads that Uri through the ContentResolver rather than
                        // as a file path.
                        intent.setType("application/pdf");
                        startActivityForResult(intent, CHOOSE_PDF);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Method use to open date picker
     *
     * @param editText - object of EditText
     */
    private void openDatePickerDialog(final EditText editText, Calendar dateToSet) {

        // now is used as the maximum selectable date, so future report dates cannot be picked.
        final Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so 1 is added to build a d-M-yyyy string for the
                // converter. For example, day 7 with monthOfYear 0 becomes "7-1-" followed by the
                // year.
                editText.setText(CommonUtils.convertDateIntoddMMMyyyyFormat((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year));
            }
        }, dateToSet.get(Calendar.YEAR), dateToSet.get(Calendar.MONTH), dateToSet.get(Calendar.DAY_OF_MONTH));

        dpd.setMaxDate(now);
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Method used to capture image from camera and store it into sd card.
     */
    private void captureImage() {
        Intent fromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name and path are set before launching the camera. With EXTRA_OUTPUT the camera
        // writes straight to that file, and the FROM_CAMERA result relies on mPendingFilePath to
        // find it.
        mReportName = getReportName(ReportType.IMAGE);
        // getReportFilePath deletes any existing file with this name. It returns null after
        // showing a toast when external storage is not mounted.
        File captureImagePath = getReportFilePath(mContext, ReportType.IMAGE, mReportName);
        // storage not mounted, user already informed
        if (captureImagePath == null) {
            return;
        }
        mPendingFilePath = captureImagePath.getAbsolutePath();
        fromCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureImagePath));
        startActivityForResult(fromCamera, FROM_CAMERA);
    }

    /**
     * Method used to call native standard call for picking image from
     * android device.
     */
    private void pickGalleryImage() {
        // ACTION_PICK on the external images collection returns the chosen image's content Uri in
        // the FROM_GALLERY result.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, FROM_GALLERY);
    }

    /**
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 75:

                // On a grant, the action the user originally tapped is performed at once, so they
                // do not have to choose from the menu again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // open gallery for user to pick report image
                    pickGalleryImage();
                } else {

                    // On a denial, shouldShowRequestPermissionRationale returns false when the
                    // user has blocked further prompts. Only in that case is the custom dialog
                    // about storage access shown, and its reference is kept in mPermissionDialog.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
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
                }
                break;

            case 76:

                // Mirrors case 75 for the camera path, checking the write-storage permission
                // instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // open camera for capturing report image
                    captureImage();

                } else {

                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
                }
                break;
        }
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case CHOOSE_PDF:
                if (resultCode == RESULT_OK) {
                    // The PDF arrives as a content Uri. It is opened as a stream so it can be
                    // sized and then copied.
                    Uri uri = data.getData();
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(uri);
                        // The stream estimate is compared against 6.0 MB here. The copied file is
                        // measured again at submit time against 5.0 MB.
                        if (computeFileSizeFromStream(inputStream) <= 6.0) {
                            // The PDF is copied into a temporary file in the default temp
                            // directory, so the upload can read it as a plain File. deleteOnExit
                            // also marks it for removal when the VM ends.
                            File file = File.createTempFile("tmp", ".pdf");
                            file.deleteOnExit();
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(file);
                                IOUtils.copy(inputStream, out);
                                out.close();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                IOUtils.closeQuietly(out);
                                file.delete();
                                // If the copy fails, the partial file is deleted and this break
                                // leaves the switch. Any previously accepted report stays
                                // selected.
                                break;
                            }
                            // The picked path and the report type are updated only after a
                            // complete copy.
                            mPickedFilePath = file.getAbsolutePath();
                            editReportName.setText(mReportName);
                            editReportName.setSelection(mReportName.length());

                            llUploadPlaceHolder.setVisibility(View.INVISIBLE);
                            imgSelectedReport.setVisibility(View.VISIBLE);
                            // The previous image is cleared before the fixed PDF placeholder is
                            // set, because PDFs get a placeholder rather than a rendered page.
                            imgSelectedReport.setImageDrawable(null);
                            mReportType = ReportType.PDF;

                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_placeholder);
                            imgSelectedReport.setImageBitmap(bitmap);
                        }
                        else {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.file_size_alert), getString(R.string.oops), 0);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // The input stream is closed on every path, including a size rejection or
                        // an exception.
                        IOUtils.closeQuietly(inputStream);
                    }
                }
                break;

            case FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    // retrieve image path and store into variable
                    Uri selectedImage = data.getData();
                    // CommonUtils.getGalleryImagePath turns the gallery content Uri into a path
                    // string, which is passed to the cropper as its source.
                    String sourceUrl = CommonUtils.getGalleryImagePath(mContext, selectedImage);

                    mReportName = getReportName(ReportType.IMAGE);
                    // The crop is saved to a new file in the app's storage folder, so the gallery
                    // original is never overwritten.
                    File saveUrl = getReportFilePath(mContext, ReportType.IMAGE, mReportName);
                    // storage not mounted, user already informed
                    if (saveUrl == null) {
                        // Storage is not mounted, so the crop step is skipped and any earlier
                        // selection is kept.
                        break;
                    }
                    mPendingFilePath = saveUrl.getAbsolutePath();

                    Intent cropIntent = new Intent(mContext, ImgCropActivity.class);
                    cropIntent.putExtra("source_url", sourceUrl);
                    cropIntent.putExtra("save_url", mPendingFilePath);
                    cropIntent.putExtra("crop_mode", ImgCropActivity.CropMode.FREE_MOVE);
                    startActivityForResult(cropIntent, CROP_IMAGE);
                }
                break;

            case FROM_CAMERA:

                if (resultCode == RESULT_OK) {

                    // mPendingFilePath was set in captureImage before the camera launched. Source
                    // and save path are the same, so the cropper overwrites the photo in place.
                    if (mPendingFilePath != null) {
                        Intent cropIntent = new Intent(mContext, ImgCropActivity.class);
                        cropIntent.putExtra("source_url", mPendingFilePath);
                        cropIntent.putExtra("save_url", mPendingFilePath);
                        cropIntent.putExtra("crop_mode", ImgCropActivity.CropMode.FREE_MOVE);
                        startActivityForResult(cropIntent, CROP_IMAGE);
                    }
                }
                break;

            case CROP_IMAGE:

                // Both image paths, gallery and camera, end here. A cancelled crop leaves
                // mPickedFilePath unchanged.
                if (resultCode == RESULT_OK) {
                    // The size is measured on the cropped output, using the same 5.0 MB limit as
                    // submit.
                    if (computeFileSizeInMb(mPendingFilePath) <= 5.0) {
                        mPickedFilePath = mPendingFilePath;
                        editReportName.setText(mReportName);
                        editReportName.setSelection(mReportName.length());
                        llUploadPlaceHolder.setVisibility(View.INVISIBLE);
                        imgSelectedReport.setVisibility(View.VISIBLE);
                        imageLoader.displayImage("file://" + mPickedFilePath, imgSelectedReport);
                        mReportType = ReportType.IMAGE;
                    }
                    else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.file_size_alert), getString(R.string.oops), 0);
                    }
                }
                break;

        }
    }

    /**
     * @name onDestroy()
     * @params No parameters required
     * @returns no value
     * @description Override onDestroy method of activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, false, "Inside onDestroy() method");
    }

    /**
     * @param asyncTask
     * @name cancelRunningThumbNailLoader()
     * @params asyncTask - instance of async task
     * @returns no value
     * @description Cancel already running thread for generating thumb nail.
     */
    private void cancelRunningThumbNailLoader(AsyncTask asyncTask) {
        // Only a RUNNING task is cancelled, and true lets the cancel interrupt its thread. Null,
        // pending or finished tasks are left alone.
        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }
    }

    /**
     * @param filePath
     * @return
     * @name computeFileSizeInMb()
     * @params filePath - absolute file string
     * @returns file size in mb
     * @description Compute file size.
     */
    private double computeFileSizeInMb(String filePath) {
        // File.length returns 0 for a path that does not exist, so a missing file measures 0.0 MB.
        // For example, 3,145,728 bytes gives 3072.0 KB and then 3.0 MB.
        File file = new File(filePath);
        double sizeInKb = file.length() / 1024.0;
        return sizeInKb / 1024.0;
    }

    /**
     * @param inputStream
     * @return
     * @name computeFileSizeFromStream()
     * @params inputStream - stream of the picked file
     * @returns available stream size in mb
     * @description Compute file size from stream.
     */
    private double computeFileSizeFromStream(InputStream inputStream) {
        double sizeInBytes = 0.0;
        try {
            // available() reports the bytes readable without blocking. If it throws, the size
            // stays 0 and the method returns 0.0.
            sizeInBytes = inputStream.available();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        double sizeInKb = sizeInBytes / 1024;
        return sizeInKb / 1024.0;
    }

    /**
     * @param vetId, petOwnerId, petId, createdBy, reportType,
     *               reportDescription, presDate, reportName, reportUrl
     * @return
     * @name uploadMedicalReport()
     * @params required parameters
     * @returns no return type
     * @description Upload medical report.
     */
    private void uploadMedicalReport(final String vetId, final String petOwnerId, final String petId, final String createdBy, final ReportType reportType,
                                     final String reportDescription, final String presDate, final String reportName, final String reportUrl) {

        AppLogger.debug(TAG, false, "Inside uploadMedicalReport() method");
        // Each text field travels as its own multipart part. The server receives every value as
        // form data rather than as JSON.
        RequestBody vetid =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), vetId);

        RequestBody petownerid =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), petOwnerId);

        RequestBody petid =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), petId);

        // Every upload from this screen uses the fixed action type "report".
        RequestBody actionType =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), "report");

        RequestBody creator =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), createdBy);

        // IMAGE maps to "image" and PDF maps to "file". With any other value, reporttype stays
        // null.
        RequestBody reporttype = null;
        if (reportType == ReportType.IMAGE) {
            reporttype =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"), "image");
        }
        else if (reportType == ReportType.PDF) {
            reporttype =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"), "file");
        }

        RequestBody reportDesc =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), reportDescription);

        RequestBody prescDate =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), presDate);

        RequestBody reportname =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), reportName);

        File file = new File(reportUrl);
        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), file);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);

        // execute network req
        Call<HttpResponse> call = RestClient.getInstance().create(ApiEndPoint.class).uploadReportApiCall(vetid, petownerid, petid, creator, actionType, reporttype, reportDesc, prescDate, reportname, body);
        // enqueue runs the request in the background and delivers both callbacks on the main
        // thread, so they can touch views and dialogs directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // The progress dialog is hidden first, on every response, before the body is
                // inspected.
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    // Any exception in this block, including a null body on an error response, is
                    // caught below and shown as a server-unreachable alert.
                    if (response.body().success) {
                        try {
                            // The local file, whether a temp PDF or a cropped image, is deleted
                            // only after the server reports success. Pressing OK on the success
                            // alert leaves the screen.
                            File file = new File(mPickedFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, getString(R.string.report_uploaded_success), "", 0);
                    }
                    else {
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                t.printStackTrace();
                CommonUtils.hideProgressDialog(mProgressDialog);
                // A cancelled call shows nothing. The progress dialog is built with this call,
                // which ties cancellation to it.
                if (!call.isCanceled()) {
                    // Only connection-level failures offer a retry. Any other failure hides the
                    // dialog and shows that the server is unreachable.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry calls this method again with the same final arguments.
                                // That builds a new call and a new progress dialog.
                                uploadMedicalReport(vetId, petOwnerId, petId, createdBy, reportType, reportDescription, presDate, reportName, reportUrl);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The dialog is assigned after enqueue. Callbacks run on the main thread only after this
        // method returns, so mProgressDialog is already set when they hide it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading), true, call);
        mProgressDialog.show();
        AppLogger.debug(TAG, false, "Outside uploadMedicalReport() method");
    }

    /**
     * @param reportType
     * @return
     * @name getReportName()
     * @params reportType - Enum value of type IMAGE or PDF
     * @returns return report name in string.
     * @description Get name of report.
     */
    private String getReportName(ReportType reportType) {
        // Stays empty for a report type that matches neither branch.
        String reportName = "";

        Calendar calendar = Calendar.getInstance();
        // The name has second resolution and uses the default locale. Two picks in the same second
        // produce the same name, and getReportFilePath then deletes the earlier file with that
        // name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");

        if (reportType == ReportType.IMAGE) {
            reportName = "IMG_" + dateFormat.format(calendar.getTime());
        }
        else if (reportType == ReportType.PDF) {
            reportName = "PDF_" + dateFormat.format(calendar.getTime());
        }
        return reportName;
    }

    /**
     * @param context
     * @param reportType
     * @param fileName
     * @return
     * @name getReportFilePath()
     * @params context - activity context
     * reportType - Enum value of IMAGE/PDF
     * fileName - name of image
     * @returns return File object, or null if external storage is not mounted
     * @description Get absolute path of store image
     */
    private File getReportFilePath(Context context, ReportType reportType, String fileName) {

        File file = null;
        String state = null;
        state = Environment.getExternalStorageState();
        String fname = null;
        // Files are created only when external storage is mounted. Otherwise the method returns
        // null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String filePath = Environment.getExternalStorageDirectory().getPath();
            Log.i(TAG, "file path is " + filePath);
            // Files go in a "tellanor" folder at the external storage root. mkdirs is a no-op when
            // the folder already exists.
            File myDir = new File(filePath, "tellanor");
            myDir.mkdirs();
            if (reportType == ReportType.IMAGE) {
                fname = fileName + ".png";
            }
            else if (reportType == ReportType.PDF) {
                fname = fileName + ".pdf";
            }
            // Any existing file at this name is removed, so the camera or cropper writes into an
            // empty target.
            file = new File(myDir, fname);
            if (file.exists()) {
                file.delete();
            }
        }
        else {
            // The user is told with a toast, and every caller checks for the null return and
            // stops.
            Toast.makeText(context, "Sd Card is not mounted", Toast.LENGTH_LONG).show();
        }

        return file;
    }

    // Compresses the image into a temporary JPEG file. Not in use.
    private void compressImageBeforeUploading(final String imageUrl) {
        // The progress dialog here is not tied to any call.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading), true, null);
        mProgressDialog.show();
        File originalImage = new File(imageUrl);
        Resources resources = mContext.getResources();
        // The image is decoded at a reduced size bounded by the compressed_img dimension
        // resources, then passed through ImageProcessing.imageOrientationValidator with the
        // original path.
        final Bitmap originalBitmap = ImageProcessing.decodeSampledBitmapFromFile(originalImage, (int) resources.getDimension(R.dimen.compressed_img_width), (int) resources.getDimension(R.dimen.compressed_img_height));

        final Bitmap orientedBitmap = ImageProcessing.imageOrientationValidator(originalBitmap, imageUrl);

        long fileLength = originalImage.length();
        long fileSizeInKB = fileLength / 1024;
        AppLogger.error(TAG, false, "file size " + fileSizeInKB + " KB");

        // The compressed output goes to a path from CommonUtils.getCustomImagePath with the name
        // "tmp".
        final File compressedImageFileObj = CommonUtils.getCustomImagePath(mContext, "tmp");

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(final Void... params) {
                Bitmap bitmap = null;
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(compressedImageFileObj);
                    // The oriented bitmap is written as JPEG at quality 60 on the background
                    // thread.
                    orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                // bitmap is never reassigned, so this always returns null, and onPostExecute's
                // result check never recycles anything.
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                super.onPostExecute(result);
                if (result != null) {
                    result.recycle();
                }
                // Both decoded bitmaps are recycled after the write to free their memory. The
                // compressed file's size is then logged for comparison with the original size.
                if (orientedBitmap != null) {
                    orientedBitmap.recycle();
                }
                if (originalBitmap != null) {
                    originalBitmap.recycle();
                }

                long fileLength = compressedImageFileObj.length();
                long fileSizeInKB = fileLength / 1024;
                AppLogger.error(TAG, false, "File size after compression => " + fileSizeInKB + " KB");
            }
        }.execute();
    }

    /**
     * The report type picks the name prefix (IMG_ or PDF_), the file extension (.png or .pdf) and
     * the report type value sent in the upload.
     */
    public enum ReportType {
        IMAGE,
        PDF
    }

}
