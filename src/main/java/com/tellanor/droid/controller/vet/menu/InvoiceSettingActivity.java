/*
 * Lets the logged-in vet edit the billing details used on invoices: billing name, billing address,
 * two registration-number fields and a signature image. The form is prefilled from the cached
 * vet's stored billing detail, or from the clinic name and address when there is none. A signature
 * comes from the camera or the gallery, passes through the crop screen and ends up as the local
 * file whose path is held in mCapturedImageUrl. If a signature is already stored, each new crop is
 * uploaded at once and Save sends only the text fields; otherwise Save sends text and image
 * together. Each successful request stores the server's billing detail on the cached vet and
 * persists it through AppPrefManager, and the two save requests then leave the screen.
 */
package com.tellanor.droid.controller.vet.menu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;
import com.tellanor.droid.controller.vet.InvoiceDetailActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.BillingDetail;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ImageProcessing;
import com.tellanor.droid.utils.helper.PermissionManager;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the back row, the signature image, the upload card and the Save
 * button. mCapturedImageUrl is the state shared by picking, cropping, uploading and saving, and
 * mLoggedVet.billingDetail decides which request each step sends.
 */
public class InvoiceSettingActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = InvoiceSettingActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they are separate
     * from the permission request codes 75 and 76 used with PermissionManager.
     */
    private final int CAMERA_IMAGE = 0;
    private final int GALLERY_IMAGE = 1;
    private final int CROP_SIGNATURE = 2;

    private Context mContext;
    private Vet mLoggedVet;
    private RelativeLayout rlBack;

    private Button btnSaveInvSetting;
    private EditText editBillingName;
    private EditText editBillAddress;
    private EditText editGSTINo;
    private EditText editCINNo;
    private ImageView imgSignature;
    private ProgressDialog mProgressDialog;
    private AlertDialog mPermissionDialog;
    /**
     * Absolute path of the local signature file, null until an image is picked. For a camera
     * capture it is set before the camera opens and serves as both crop source and crop output;
     * for a gallery pick it is only the crop output.
     */
    private String mCapturedImageUrl;
    /**
     * Path held before a camera capture began, restored if the camera returns without RESULT_OK.
     */
    private String mPreviousImageUrl;
    private CardView cvUploadSign;
    private LinearLayout llUploadPlaceHolder;

    /**
     * Spinner handed to the image loader's listener while the stored signature downloads.
     */
    private ProgressBar pbThumbNailLoader;
    /**
     * Set from the launching intent; when true, a full save forwards to InvoiceDetailActivity with
     * mPet, mPetOwner and mPaymentMode instead of going back.
     */
    private boolean isFromWriteInvoice;
    private PetOwner mPetOwner;
    private Pet mPet;
    private String mPaymentMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;

        // The cached user is cast to Vet and used below without a null check; its billingDetail
        // chooses the prefill here and the request type on Save.
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        // Views must be bound before listeners are attached and before the prefill below writes
        // into the fields.
        getViewReferences();

        setListenerOnViews();

        Intent intent = getIntent();
        // Missing extras leave isFromWriteInvoice false and the pet, owner and payment mode null.
        if (intent != null) {
            isFromWriteInvoice = intent.getBooleanExtra("is_from_write_invoice", false);
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPaymentMode = intent.getStringExtra("payment_mode");
        }
        BillingDetail billingDetail = mLoggedVet.billingDetail;

        if (billingDetail != null) {
            editBillingName.setText(billingDetail.billingName);
            // setSelection places the cursor after the last character of the prefilled name.
            editBillingName.setSelection(billingDetail.billingName.length());

            editBillAddress.setText(billingDetail.billingAddress);
            editCINNo.setText(billingDetail.cin);
            editGSTINo.setText(billingDetail.tin);
            // The stored signature is a server path, loaded with memory and disk caching and with
            // EXIF orientation applied; the placeholder is hidden so the loaded image shows in its
            // place.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            imageLoader.displayImage(billingDetail.signaturePath, imgSignature, options, new CommonUtils.AnimateFirstDisplayListener(pbThumbNailLoader, mContext, imgSignature));
            llUploadPlaceHolder.setVisibility(View.INVISIBLE);
        } else {
            // Without stored billing detail, the clinic name and address seed the form. The cursor
            // goes to the trimmed length, so a name such as "Paws Clinic " (12 characters) puts it
            // at index 11, before the trailing space.
            editBillingName.setText(mLoggedVet.clinicName);
            editBillingName.setSelection(mLoggedVet.clinicName.trim().length());

            editBillAddress.setText(mLoggedVet.userAddress.address);
            editBillAddress.setSelection(mLoggedVet.userAddress.address.trim().length());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes a permission dialog still showing when the activity comes back to the foreground,
        // for example after a visit to the system settings.
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlInvoiceSettingBack);
        editBillingName = (EditText) findViewById(R.id.editBillingName);
        editBillAddress = (EditText) findViewById(R.id.editBillAdd);
        editGSTINo = (EditText) findViewById(R.id.editGSTINo);
        editCINNo = (EditText) findViewById(R.id.editCINNo);
        imgSignature = (ImageView) findViewById(R.id.imgSignature);
        btnSaveInvSetting = (Button) findViewById(R.id.btnSaveInvoiceSetting);
        llUploadPlaceHolder = (LinearLayout) findViewById(R.id.llUploadPlaceHolder);
        cvUploadSign = (CardView) findViewById(R.id.cvUploadSign);
        pbThumbNailLoader = (ProgressBar) findViewById(R.id.pbThumbNailLoader);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        imgSignature.setOnClickListener(this);
        cvUploadSign.setOnClickListener(this);
        btnSaveInvSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The signature image and the upload card both open the same camera-or-gallery chooser.
        switch (v.getId()) {
            case R.id.imgSignature:
                showAlertDialogToGetPic();
                break;
            case R.id.rlInvoiceSettingBack:
                onBackPressed();
                break;
            case R.id.cvUploadSign:
                showAlertDialogToGetPic();
                break;
            case R.id.btnSaveInvoiceSetting:
                // Nothing is sent when a check fails, because validateInputFields has already
                // shown the matching alert.
                if (validateInputFields()) {
                    // A signature already stored on the server means only the text fields need
                    // sending ("basic"). Otherwise the form and the newly cropped image go
                    // together ("both"). validateInputFields has already required
                    // mCapturedImageUrl when no signature is stored.
                    if (mLoggedVet.billingDetail != null && mLoggedVet.billingDetail.signaturePath != null) {
                        updateBillingBasicDetails(mLoggedVet.userId, editBillingName.getText().toString().trim(),
                                editBillAddress.getText().toString().trim(), editGSTINo.getText().toString().trim(),
                                editCINNo.getText().toString().trim());
                    } else {
                        updateBillingDetails(mLoggedVet.userId, editBillingName.getText().toString().trim(),
                                editBillAddress.getText().toString().trim(), editGSTINo.getText().toString().trim(),
                                editCINNo.getText().toString().trim(), mCapturedImageUrl);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the keyboard whenever the window loses focus, such as when a dialog or the image
        // chooser opens.
        if (!hasFocus)
            hideSoftKeyboard(mContext);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide-in-right animation used when moving forward to
        // InvoiceDetailActivity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Fields are checked in order and only the first failure is reported. A signature is required
     * only when no signature is stored yet. Returns true only when no check failed.
     */
    private boolean validateInputFields() {
        boolean result = false;
        int counter = 0;

        if ((editBillingName.getText().toString().trim().length()) == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_billing_name),
                    "", 0);
        } else if (editBillAddress.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, "Please enter billing address",
                    "", 0);
            counter++;
        } else if ((mLoggedVet.billingDetail == null || mLoggedVet.billingDetail.signaturePath == null) && mCapturedImageUrl == null) {
            CommonUtils.showAlertMessage(mContext, null, "Please upload signature",
                    "", 0);
            counter++;
        }
        return counter == 0 ? true : result;
    }

    //get camera pic and gallery pic
    private void showAlertDialogToGetPic() {
        // The two labels double as the identity of the choice: the tapped item is compared against
        // the same strings to pick camera or gallery.
        final String[] items = new String[]{getString(R.string.take_photo), getString(R.string.pick_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getString(R.string.take_photo))) {

                    // Code 76 asks for write storage before the camera; onRequestPermissionsResult
                    // handles the same code and calls captureImage once the grant arrives.
                    if (PermissionManager.checkWriteStoragePermission(InvoiceSettingActivity.this, 76)) {
                        captureImage();
                    }
                } else if (items[which].equals(getString(R.string.pick_gallery))) {
                    // Code 75 asks for read storage before the gallery; onRequestPermissionsResult
                    // resumes with pickGalleryImage under that code.
                    if (PermissionManager.checkReadStoragePermission(InvoiceSettingActivity.this, 75)) {
                        pickGalleryImage();
                    }
                }
            }
        });
        builder.show();
    }

    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named from the current time in milliseconds, so each capture gets its own
        // path. The old path is kept first so that a cancelled capture can restore it.
        File image_file = CommonUtils.getCustomImagePath(mContext, "" + System.currentTimeMillis());
        mPreviousImageUrl = mCapturedImageUrl;
        mCapturedImageUrl = image_file.getAbsolutePath();
        // With EXTRA_OUTPUT the camera writes the full image to this file, so onActivityResult
        // works from the file and not from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image_file));
        startActivityForResult(intent, CAMERA_IMAGE);
    }

    private void pickGalleryImage() {
        // The chosen image comes back as a content URI in the result intent's data.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY_IMAGE);
    }

    private void processCapturedImage(final String capturedImageUrl) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                        getString(R.string.processing), true, null);
                mProgressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                File mCapturedImage = new File(capturedImageUrl);
                Bitmap bitmap = ImageProcessing.decodeSampledBitmapFromFile(mCapturedImage, 154, 61);
                ImageProcessing.saveBitmapIntoFile(bitmap, mCapturedImage);
                if (bitmap != null)
                    bitmap.recycle();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mLoggedVet != null && mLoggedVet.billingDetail != null && mLoggedVet.billingDetail.signaturePath != null) {
                    updateSignatureImage(mCapturedImageUrl, mLoggedVet.userId);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_IMAGE:
                // On success the photo is cropped in place: source and save paths are the same
                // file, and free-move mode leaves the shape of the crop box to the user.
                if (resultCode == RESULT_OK) {
                    if (mCapturedImageUrl != null) {
                        Intent cropIntent = new Intent(mContext, ImgCropActivity.class);
                        cropIntent.putExtra("source_url", mCapturedImageUrl);
                        cropIntent.putExtra("save_url", mCapturedImageUrl);
                        cropIntent.putExtra("crop_mode", ImgCropActivity.CropMode.FREE_MOVE);

                        startActivityForResult(cropIntent, CROP_SIGNATURE);
                    }
                } else {
                    // On a cancelled or failed capture mCapturedImageUrl returns to the earlier
                    // path, so an image chosen before stays in use, and a first capture that is
                    // cancelled leaves it null again.
                    mCapturedImageUrl = mPreviousImageUrl;
                }
                break;
            case GALLERY_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The content URI is turned into a file path for the crop screen. Output goes
                    // to a fixed "temp" file, so each gallery pick overwrites the previous one,
                    // and the crop is locked to a 154 by 61 ratio.
                    Uri selectedImage = data.getData();
                    String sourceImageUrl = CommonUtils.getGalleryImagePath(mContext, selectedImage);
                    File tempFile = CommonUtils.getCustomImagePath(mContext, "temp");
                    mCapturedImageUrl = tempFile.getAbsolutePath();
                    Intent intent = new Intent(mContext, ImgCropActivity.class);
                    intent.putExtra("source_url", sourceImageUrl);
                    intent.putExtra("save_url", mCapturedImageUrl);
                    intent.putExtra("crop_mode", ImgCropActivity.CropMode.CUSTOM);
                    intent.putExtra("custom_ratio", "154,61");

                    startActivityForResult(intent, CROP_SIGNATURE);
                }
                break;
            case CROP_SIGNATURE:
                if (resultCode == RESULT_OK) {
                    imageLoader.displayImage("file://" + mCapturedImageUrl, imgSignature);
                    llUploadPlaceHolder.setVisibility(View.INVISIBLE);
                    imgSignature.setVisibility(View.VISIBLE);
                    // With a signature already on the server, the new crop is uploaded at once,
                    // because Save will then send only the text fields.
                    if (mLoggedVet != null && mLoggedVet.billingDetail != null && mLoggedVet.billingDetail.signaturePath != null) {
                        updateSignatureImage(mCapturedImageUrl, mLoggedVet.userId);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 75 follows a read-storage request for the gallery. If it is denied and Android
            // reports that no rationale should be shown, as happens once the user has chosen not
            // to be asked again, the custom permission dialog is shown and kept in
            // mPermissionDialog.
            case 75: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    pickGalleryImage();
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        mPermissionDialog = PermissionManager.showCustomPermissionDialog(this,
                                getString(R.string.external_storage_permission_msg),
                                new PermissionManager.CustomPermissionDialogCallback() {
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
            // Same flow for code 76, which guards the camera with the write-storage permission.
            case 76: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    captureImage();
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        mPermissionDialog = PermissionManager.showCustomPermissionDialog(InvoiceSettingActivity.this,
                                getString(R.string.external_storage_permission_msg),
                                new PermissionManager.CustomPermissionDialogCallback() {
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
    }

    /**
     * Sends the vet id, the type "signature" and the file as the "image" part of one multipart
     * request, without the text fields. Both callers run it only when a signature path is already
     * stored.
     */
    private void updateSignatureImage(String capturedImageUrl, String vetId) {
        File image = new File(capturedImageUrl);

        // Each value travels as its own multipart body with the form-data media type, and the file
        // part carries the file's own name.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), image);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("image", image.getName(), requestBody);
        RequestBody id = RequestBody.create(MediaType.parse("multipart/form-data"), vetId);
        RequestBody imgType = RequestBody.create(MediaType.parse("multipart/form-data"), "signature");

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> updateVetSignatureImageApi = apiService.updateVetSignatureImageApi(id, imgType, fileToUpload);

        updateVetSignatureImageApi.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                // A null body or a missing field throws inside this try, and the catch shows the
                // generic server-unreachable alert instead.
                try {
                    if (response.body().success) {
                        // On success the local file is removed from disk and from the media store,
                        // and the server's billing detail replaces the cached one and is
                        // persisted, so later saves take the "basic" path.
                        mCapturedImageUrl = capturedImageUrl;
                        imageLoader.displayImage("file://" + mCapturedImageUrl, imgSignature);
                        try {
                            File file = new File(mCapturedImageUrl);
                            if (file.exists()) {
                                file.delete();
                            }
                            CommonUtils.deleteFileFromMediaStore(mContext.getContentResolver(), file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        mLoggedVet.billingDetail = response.body().payload.billingDetail;
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedVet);
                    } else {
                        // When the server rejects the upload, the image view goes back to the
                        // stored server signature before the error alert is shown.
                        if (mLoggedVet.billingDetail != null && mLoggedVet.billingDetail.signaturePath != null) {
                            imageLoader.displayImage(mLoggedVet.billingDetail.signaturePath, imgSignature);
                        }
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                // A cancelled call also puts the stored server signature back into the image view,
                // and no alert follows.
                if (call.isCanceled() && mLoggedVet.billingDetail != null && mLoggedVet.billingDetail.signaturePath != null) {
                    imageLoader.displayImage(mLoggedVet.billingDetail.signaturePath, imgSignature);
                }
                if (!call.isCanceled()) {
                    // Only connection, timeout and socket errors show the no-internet popup; its
                    // retry repeats the upload with the same path and vet id.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                updateSignatureImage(capturedImageUrl,vetId);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The dialog is created after enqueue yet still before any callback, since Retrofit
        // delivers callbacks on the main thread, which is busy running this method; the call is
        // handed to the dialog helper along with it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading), true, updateVetSignatureImageApi);
        mProgressDialog.show();
    }

    /**
     * Updates only the text fields, with action type "basic", and sends no image. On success it
     * stores and persists the returned billing detail and goes back, not on to
     * InvoiceDetailActivity, even when opened from the invoice flow.
     */
    private void updateBillingBasicDetails(String vetId, String billingName, String billingAddress,
                                           String gstinNum, String cinNum) {
        RequestBody vetid = RequestBody.create(MediaType.parse("multipart/form-data"), vetId);

        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), "basic");
        RequestBody billName = RequestBody.create(MediaType.parse("multipart/form-data"), billingName);
        RequestBody billAddr = RequestBody.create(MediaType.parse("multipart/form-data"), billingAddress);
        RequestBody gstinNo = RequestBody.create(MediaType.parse("multipart/form-data"), gstinNum);
        RequestBody cinNo = RequestBody.create(MediaType.parse("multipart/form-data"), cinNum);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> updateVetBasicBillingDetailApi = apiService.updateVetBasicBillingDetailApi(vetid, actionType, billName, billAddr, gstinNo, cinNo);

        updateVetBasicBillingDetailApi.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // As with the signature upload, a null anywhere in the response body lands in the
                // catch and shows the server-unreachable alert.
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        mLoggedVet.billingDetail = response.body().payload.billingDetail;
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedVet);
                        onBackPressed();
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                // Cancelled calls and failures other than connection, timeout or socket errors end
                // silently once the dialog is hidden.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // The retry resends the trimmed values captured when Save was
                                // tapped, not the current contents of the fields.
                                updateBillingBasicDetails(vetId, billingName, billingAddress, gstinNum, cinNum);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true,
                updateVetBasicBillingDetailApi);
        mProgressDialog.show();
    }

    /**
     * Sends the text fields and the signature file in one request with action type "both". Save
     * uses it only when no signature is stored, and validation has then already required
     * capturedImageUrl to be set.
     */
    private void updateBillingDetails(String vetId, String billingName, String billingAddress, String gstinNum, String cinNum,
                                      String capturedImageUrl) {
        RequestBody vetid = RequestBody.create(MediaType.parse("multipart/form-data"), vetId);

        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), "both");
        File image = new File(capturedImageUrl);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), image);
        // The image part is named "image" and carries the local file's own name, which comes from
        // the timestamp path for a camera capture or the "temp" path for a gallery crop.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("image", image.getName(), requestBody);
        RequestBody billName = RequestBody.create(MediaType.parse("multipart/form-data"), billingName);
        RequestBody billAddr = RequestBody.create(MediaType.parse("multipart/form-data"), billingAddress);
        RequestBody gstinNo = RequestBody.create(MediaType.parse("multipart/form-data"), gstinNum);
        RequestBody cinNo = RequestBody.create(MediaType.parse("multipart/form-data"), cinNum);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> updateVetBillingDetailApi = apiService.updateVetBillingDetailApi(vetid, actionType, billName, billAddr, gstinNo, cinNo, fileToUpload);

        updateVetBillingDetailApi.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, final Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                        // A zero delay still defers the block to a later pass of the main thread's
                        // message loop, after this callback has returned; response is final so the
                        // block can read it.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The cached vet gets the server's billing detail and is persisted
                                // before any navigation.
                                mLoggedVet.billingDetail = response.body().payload.billingDetail;
                                AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedVet);
                                // From the invoice flow, the pet, owner and payment mode received
                                // at launch go on to InvoiceDetailActivity and this screen
                                // finishes, so Back from there does not return here; otherwise the
                                // screen simply goes back.
                                if (isFromWriteInvoice) {
                                    Intent intent = new Intent(mContext, InvoiceDetailActivity.class);
                                    intent.putExtra("pet", mPet);
                                    intent.putExtra("pet_owner", mPetOwner);
                                    intent.putExtra("payment_mode", mPaymentMode);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else {
                                    onBackPressed();
                                }
                            }
                        }, 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // The retry repeats the full save with the same values and the
                                // same image path.
                                updateBillingDetails(vetId, billingName, billingAddress, gstinNum, cinNum, capturedImageUrl);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }


        });
        // As with the other requests, the dialog is created after enqueue and is given the call.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, updateVetBillingDetailApi);
        mProgressDialog.show();
    }

}
