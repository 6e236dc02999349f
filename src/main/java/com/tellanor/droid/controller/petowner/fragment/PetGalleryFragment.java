/*
 * Lets a pet owner fill four ordered photo slots and one certificate image for the host activity's
 * pet, then save the slot order and a description to the server. Tapping a slot or the certificate
 * area opens a camera-or-gallery chooser and checks storage permission. The chosen file then goes
 * through ImgCropActivity, and mSelectedType routes the crop result either to an immediate
 * certificate upload or to the CapturedImageListener that the tapped tile installed, which inserts
 * or replaces that slot's image. mCapturedImageUrl is the single temporary file shared by capture,
 * crop and upload, and it is cleared once an upload succeeds. Long-pressing a filled tile starts a
 * drag that reorders the adapter's list, and the submit button posts ranks read from that same
 * list before finishing the host activity.
 */
package com.tellanor.droid.controller.petowner.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Gallery;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetCertificate;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.view.AutoResizeTextView;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Pet gallery screen to display the gallery image of pet.
 */

public class PetGalleryFragment extends Fragment implements ViewBinder, View.OnClickListener {
    private final String TAG = PetGalleryFragment.class.getSimpleName();
    /**
     * Request codes for startActivityForResult, matched in onActivityResult: a camera capture and
     * a gallery pick both lead to the crop step, whose result comes back under CROPPED_IMAGE.
     */
    private final int PROFILE_CAMERA_IMAGE = 0;
    private final int PROFILE_GALLERY_IMAGE = 1;
    private final int CROPPED_IMAGE = 3;
    /**
     * Absolute path of the current temporary image, written by the capture or pick step,
     * overwritten by the crop and uploaded afterwards; it is set back to null after a successful
     * upload so the next chooser does not delete a file that is now on screen.
     */
    private String mCapturedImageUrl;
    /**
     * Public flag set to true when a drag-and-drop actually moves an item to a new index in the
     * grid.
     */
    public boolean isSequenceChanged;
    /**
     * Number of photo slots in the grid; the placeholder setup and refreshGalleryData both pad the
     * list up to this count.
     */
    private static final int GALLERY_LIMIT = 4;
    private Context mContext;
    /**
     * Owns the list that the grid shows, that drags reorder and that getRankJson reads through
     * getItems.
     */
    private GalleryAdapter mGalleryAdapter;
    private AlertDialog mPermissionDialog;
    /**
     * First certificate from the gallery detail response, or null when that list is missing or
     * empty.
     */
    private PetCertificate mPetCertificate;
    /**
     * Starts as the adapter's backing list; refreshGalleryData refills it, but setData copies it,
     * so later reorders change only the adapter's copy.
     */
    private ArrayList<Gallery> mGalleries;
    private AddPetHostActivity mHostActivity;
    /**
     * Set by each gallery tile tap and called from onActivityResult once the crop for a GALLERY
     * pick succeeds; the callback remembers which slot was tapped.
     */
    private CapturedImageListener mCapturedImageListener;
    private View mInflatedView;
    /**
     * Every upload or save method stores its dialog here after enqueuing, and their callbacks
     * dismiss whatever dialog this field holds when they run.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Decides the crop mode and where a cropped image goes; it stays NONE until the certificate
     * area or a gallery tile is tapped.
     */
    private IMAGE_TYPE mSelectedType;
    public Button btnSubmitGallery;
    private EditText editDescription;
    private RelativeLayout rlCertificate;
    private GridView gvGallery;
    private ImageView imgCertificate;
    private LinearLayout llFragmentContentLayout;
    private TextView txtUploadCertificate;
    private ProgressBar galleryDataLoader;
    private ProgressBar pbCertificateLoader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast means this fragment can only be attached to an AddPetHostActivity; any other
        // host throws ClassCastException. mPet, isForEdit and the keyboard and result calls all
        // come from it.
        mHostActivity = (AddPetHostActivity) context;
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
        // The adapter built below also inflates with mContext, so onAttach must run before this
        // method.
        mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.fragment_pet_gallery, container, false);
        getViewReferences();
        setListenerOnViews();
        galleryDataLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        pbCertificateLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Four empty slots ranked "1" to "4" are created so the grid shows upload tiles at once,
        // before any server data arrives or when the pet is new.
        mSelectedType = IMAGE_TYPE.NONE;
        mGalleries = new ArrayList<>();
        for (int i = 0; i < GALLERY_LIMIT; i++) {
            Gallery gallery = new Gallery();
            gallery.rank = String.valueOf(i + 1);
            mGalleries.add(gallery);
        }
        // At this point the adapter and mGalleries share one list instance.
        mGalleryAdapter = new GalleryAdapter(mGalleries);
        gvGallery.setAdapter(mGalleryAdapter);
        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
        Resources res = mContext.getResources();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvGallery.getLayoutParams();
        // Makes the grid exactly two tiles plus one gap wide, which gives a two-by-two layout; for
        // example, a width of 100 and a spacing of 10 give 2*100+10 = 210. Each dimension is
        // truncated to int before the sum.
        params.width = (int) res.getDimension(R.dimen.pet_gallery_image_width) * 2 + (int) res.getDimension(R.dimen.gallery_grid_spacing);
        gvGallery.setLayoutParams(params);
        // Existing data is fetched only for a pet that already exists; a new pet skips the loader
        // and shows the empty slots at once.
        if (mHostActivity.mPet != null)
            getPetGalleryDetail();
        else {
            galleryDataLoader.setVisibility(View.GONE);
            llFragmentContentLayout.setVisibility(View.VISIBLE);
        }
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
        btnSubmitGallery = (Button) mInflatedView.findViewById(R.id.btnSubmitGallery);
        editDescription = (EditText) mInflatedView.findViewById(R.id.editDescription);
        txtUploadCertificate = (TextView) mInflatedView.findViewById(R.id.txtUploadCertificate);
        rlCertificate = (RelativeLayout) mInflatedView.findViewById(R.id.rlUploadPetCertificate);
        gvGallery = (GridView) mInflatedView.findViewById(R.id.gvGallery);
        imgCertificate = (ImageView) mInflatedView.findViewById(R.id.imgPetCertificate);
        llFragmentContentLayout = (LinearLayout) mInflatedView.findViewById(R.id.galleryFragmentContent);
        galleryDataLoader = (ProgressBar) mInflatedView.findViewById(R.id.galleryDataLoader);
        pbCertificateLoader = (ProgressBar) mInflatedView.findViewById(R.id.pbCertificateLoader);
    }

    @Override
    public void setListenerOnViews() {
        rlCertificate.setOnClickListener(this);
        btnSubmitGallery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The certificate area marks the pick as CERTIFICATE before the chooser opens, so the
        // later crop uses free-move mode and the result goes to the certificate upload.
        switch (v.getId()) {
            case R.id.rlUploadPetCertificate:
                mSelectedType = IMAGE_TYPE.CERTIFICATE;
                showAlertDialogToGetPic();
                break;

            case R.id.btnSubmitGallery:
                updateRankAndDescription();
                break;
        }
    }

    /**
     * The camera writes straight into a new file named after the current time in milliseconds. The
     * path is saved before the launch because the camera result carries no data, and
     * onActivityResult reads the path from mCapturedImageUrl.
     */
    private void captureImage() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = CommonUtils.getCustomImagePath(mContext, System.currentTimeMillis() + "");
        mCapturedImageUrl = file.getAbsolutePath();
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(takePicture, PROFILE_CAMERA_IMAGE);
    }

    /**
     * Opens the system image picker; the returned content URI is turned into a file path in
     * onActivityResult.
     */
    private void pickGalleryImage() {
        Intent openGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(openGallery, PROFILE_GALLERY_IMAGE);

    }

    /**
     * Does nothing for a null path, and any exception is caught and printed. The MediaStore entry
     * is removed even when the file itself was already gone.
     */
    private void deleteSdCardFile(String path) {
        try {
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                CommonUtils.deleteFileFromMediaStore(mContext.getContentResolver(), file);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both choices pass through a permission check first. When PermissionManager reports the
     * permission as held, the action starts at once; otherwise the matching case in
     * onRequestPermissionsResult starts it after a grant (75 for read before a gallery pick, 76
     * for write before a capture).
     */
    private void showAlertDialogToGetPic() {
        // A capture or crop file that was not uploaded is deleted before every new pick, so only
        // one temporary image is kept at a time.
        deleteSdCardFile(mCapturedImageUrl);
        final String[] items = new String[]{getString(R.string.take_photo), getString(R.string.pick_gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped entry is found by comparing its text with the same string resources
                // that built the items array, so the two lists must stay in step.
                if (items[which].equals(getString(R.string.take_photo))) {
                    if (PermissionManager.checkWriteStoragePermissionInFragment(mHostActivity, PetGalleryFragment.this,
                            76))
                        captureImage();
                } else if (items[which].equals(getString(R.string.pick_gallery))) {
                    if (PermissionManager.checkReadStoragePermissionInFragment(mHostActivity, PetGalleryFragment.this,
                            75))
                        pickGalleryImage();
                }
            }
        });
        builder.show();
    }


    /**
     * Resumes the action that was waiting for permission. A grant starts it directly; a denial
     * shows the settings dialog only when no rationale is expected, which covers a permission
     * denied with "don't ask again".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 75:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickGalleryImage();
                } else {
                    // Check whether the storage permission has been permanently denied
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mHostActivity,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    // The dialog callbacks have empty bodies, so whatever happens when the user
                    // picks an option is up to PermissionManager.
                    if (!showRationale) {
                        PermissionManager.showCustomPermissionDialog(mHostActivity, getString(R.string.external_storage_permission_msg),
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

            case 76:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage();

                } else {

                    // Check whether the storage permission has been permanently denied
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mHostActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        PermissionManager.showCustomPermissionDialog(mHostActivity, getString(R.string.external_storage_permission_msg),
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

    /**
     * Chains three activity results. A capture or pick opens the cropper, and the crop result is
     * then shown and uploaded according to mSelectedType. A result other than RESULT_OK stops the
     * chain without touching the UI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PROFILE_CAMERA_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // Source and save paths are the same file, so the cropper overwrites the photo
                    // the camera just wrote.
                    if (mCapturedImageUrl != null) {
                        Intent intent = new Intent(mContext, ImgCropActivity.class);
                        intent.putExtra("source_url", mCapturedImageUrl);
                        intent.putExtra("save_url", mCapturedImageUrl);

                        // A certificate is cropped freely and a gallery photo is cropped to a
                        // square; with NONE no crop_mode extra is added and ImgCropActivity's
                        // default applies.
                        if (mSelectedType == IMAGE_TYPE.CERTIFICATE)
                            intent.putExtra("crop_mode", ImgCropActivity.CropMode.FREE_MOVE);
                        else if (mSelectedType == IMAGE_TYPE.GALLERY)
                            intent.putExtra("crop_mode", ImgCropActivity.CropMode.SQUARE);
                        startActivityForResult(intent, CROPPED_IMAGE);
                    }
                }
                break;

            case PROFILE_GALLERY_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the picker supplies a URI, which CommonUtils turns into a
                    // readable file path for the cropper.
                    Uri selectedImage = data.getData();
                    String sourceUrl = CommonUtils.getGalleryImagePath(mContext, selectedImage);
                    // The crop is saved to a new "temp_" file, so the picked original is never
                    // overwritten, and this new file becomes the one later uploaded or deleted.
                    File file = CommonUtils.getCustomImagePath(mContext, "temp_" + System.currentTimeMillis() + "");
                    mCapturedImageUrl = file.getAbsolutePath();
                    Intent intent = new Intent(mContext, ImgCropActivity.class);
                    intent.putExtra("source_url", sourceUrl);
                    intent.putExtra("save_url", mCapturedImageUrl);

                    if (mSelectedType == IMAGE_TYPE.CERTIFICATE)
                        intent.putExtra("crop_mode", ImgCropActivity.CropMode.FREE_MOVE);
                    else if (mSelectedType == IMAGE_TYPE.GALLERY)
                        intent.putExtra("crop_mode", ImgCropActivity.CropMode.SQUARE);
                    startActivityForResult(intent, CROPPED_IMAGE);
                }
                break;

            case CROPPED_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A certificate is previewed from the local file right away; it is uploaded
                    // with an empty rank and description only when the host already has a pet, so
                    // for a new pet it is shown but not sent.
                    if (mSelectedType == IMAGE_TYPE.CERTIFICATE) {
                        // Update UI .

                        pbCertificateLoader.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load("file://" + mCapturedImageUrl).into(imgCertificate, new Callback() {
                            @Override
                            public void onSuccess() {
                                pbCertificateLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                pbCertificateLoader.setVisibility(View.GONE);
                            }
                        });
                        txtUploadCertificate.setVisibility(View.INVISIBLE);
                        rlCertificate.setBackgroundColor(Color.TRANSPARENT);

                        // insert the pet certificate to the remote database.
                        if (mHostActivity.mPet != null)
                            insertPetInformationIntoRemoteDb(String.valueOf(mHostActivity.mPet.petId),
                                    "certificate", "", "",
                                    mCapturedImageUrl);
                    } else if (mSelectedType == IMAGE_TYPE.GALLERY) {
                        // Runs the callback that the last tapped tile installed; it receives the
                        // cropped file path.
                        mCapturedImageListener.onCapture(mCapturedImageUrl);
                    }
                }
                break;
        }
    }

    /**
     * Sends a new gallery image or certificate as a multipart request. The type string, "image" or
     * "certificate" at the shown call sites, decides the success handling. The image part is sent
     * only when capturedImageUrl is non-null.
     */
    private void insertPetInformationIntoRemoteDb(final String petId, final String type, final String sequenceNo, final String description,
                                                  final String capturedImageUrl) {
        MultipartBody.Part body = null;
        if (capturedImageUrl != null) {
            File file = new File(capturedImageUrl);

            // create RequestBody instance from file.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            // MultipartBody.Part is used to send also the actual filename to the remote server side.
            body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        }

        // The text fields go as separate form parts; empty strings are sent as empty parts rather
        // than left out.
        RequestBody pId = RequestBody.create(MediaType.parse("multipart/form-data"), petId);
        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), type);
        RequestBody rank = RequestBody.create(MediaType.parse("multipart/form-data"), sequenceNo);
        RequestBody petDescription = RequestBody.create(MediaType.parse("multipart/form-data"), description);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        Call<HttpResponse> call = apiService.addGalleryImageAndCertificateApiCall(pId, actionType,
                rank, petDescription, body);
        // The callbacks run after the request finishes; the progress dialog is stored after
        // enqueue, and the callbacks dismiss whichever dialog the field then holds.
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    // A null body or a missing message throws, and the catch below turns that into
                    // the "server unreachable" alert.
                    if (response.body().success) {

                        // The uploaded file is shown from now on, so the next pick must not delete it.
                        mCapturedImageUrl = null;
                        mHostActivity.hideSoftKeyboard(mContext);

                        String message = null;
                        String serverMsg = response.body().message.msg;
                        // The server's message wins when it is non-empty; otherwise the default
                        // upload text is used. For types other than these two the toast would get
                        // a null message.
                        if (type.equalsIgnoreCase("certificate") ||
                                type.equalsIgnoreCase("image")) {
                            if (serverMsg != null && !serverMsg.isEmpty())
                                message = serverMsg;
                            else
                                message = getString(R.string.uploaded_successfully);
                        }
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        // Rebuilds the grid from the galleries the server returns, then points the
                        // slot whose rank is sequenceNo at the local file so the new photo shows
                        // without a download.
                        if (type.equalsIgnoreCase("image"))
                            refreshGalleryData(response.body().payload.galleries, sequenceNo, capturedImageUrl);
                    } else {
                        // show payload error.
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage,
                                response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    // Any exception thrown while reading the response ends here, including a null
                    // body and an error object without fields.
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
                // A cancelled call shows nothing. Only connect, timeout and socket errors offer a
                // retry, and retry calls this method again with the same arguments; any other
                // failure only closes the dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                insertPetInformationIntoRemoteDb(petId, type, sequenceNo, description, capturedImageUrl);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The call is passed to CommonUtils together with the dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading),
                true, call);
        mProgressDialog.show();
    }

    /**
     * Replaces the image of an existing gallery entry, identified by galleryId. Unlike the insert,
     * it sends no rank or description, and on success it patches the adapter's current list in
     * place instead of reloading it from the server.
     */
    private void updateGalleryOrCertificateImage(final String type, final String galleryId, final String seqNo, final String capturedImageUrl) {
        MultipartBody.Part body = null;
        if (capturedImageUrl != null) {
            File file = new File(capturedImageUrl);

            // create RequestBody instance from file.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            // MultipartBody.Part is used to send also the actual filename to the remote server side.
            body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        }

        // Only the id and the type travel as text parts; a null capturedImageUrl leaves the image
        // part null.
        RequestBody glId = RequestBody.create(MediaType.parse("multipart/form-data"), galleryId);
        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), type);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        Call<HttpResponse> call = apiService.editGalleryImageAndCertificateApiCall(glId, actionType, body);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        // The uploaded file is shown from now on, so the next pick must not delete it.
                        mCapturedImageUrl = null;
                        mHostActivity.hideSoftKeyboard(mContext);
                        String message = null;
                        String serverMsg = response.body().message.msg;
                        if (type.equalsIgnoreCase("certificate") ||
                                type.equalsIgnoreCase("image")) {
                            if (serverMsg != null && !serverMsg.isEmpty())
                                message = serverMsg;
                            else
                                message = getString(R.string.uploaded_successfully);
                        }
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                        if (type.equalsIgnoreCase("image")) {
                            ArrayList<Gallery> galleryList = mGalleryAdapter.getItems();
                            AppLogger.debug(TAG, false, "Gallery size => " + galleryList.size());
                            if (seqNo != null && capturedImageUrl != null) {
                                Gallery gl = new Gallery();
                                gl.rank = seqNo;
                                int index = galleryList.indexOf(gl);
                                if (index != -1) {
                                    Gallery gallery = galleryList.get(index);
                                    gallery.path = "file://" + capturedImageUrl;
                                    galleryList.set(index, gallery);

                                }
                            }
                            AppLogger.debug(TAG, false, "Captured image url => " + capturedImageUrl);
                            // setData copies the list into a new ArrayList and redraws the grid;
                            // the Gallery objects themselves stay shared.
                            mGalleryAdapter.setData(galleryList);
                        }
                    } else {
                        // show payload error
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage,
                                response.body().error.errorTitle, 0);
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
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                updateGalleryOrCertificateImage(type, galleryId, seqNo, capturedImageUrl);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading),
                true, call);
        mProgressDialog.show();
    }

    /**
     * Builds the JSON array of id and rank pairs by hand. Example: entries with ids 12 and 15,
     * ranks "1" and "2", plus two empty slots give
     * [{"gallary_id":"12","rank":"1"},{"gallary_id":"15","rank":"2"}]. An empty or all-placeholder
     * list gives "[]".
     */
    private String getRankJson(ArrayList<Gallery> galleries) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int c = 0;
        for (int i = 0, size = galleries.size(); i < size; i++) {
            Gallery gallery = galleries.get(i);
            // Placeholder slots have no id, so they are skipped and never sent.
            if (gallery.id == null || gallery.rank == null)
                continue;

            // c counts the pairs already written, so a comma goes only between pairs and never
            // before the first or after the last.
            if (c != 0) builder.append(",");
            builder.append("{");
            // Values are wrapped in quotes as they stand, without escaping.
            builder.append("\"gallary_id\"").append(":").
                    append("\"" + gallery.id + "\"").append(",");
            builder.append("\"rank\"").append(":").
                    append("\"" + gallery.rank + "\"");
            builder.append("}");
            c++;
        }
        builder.append("]");

        AppLogger.error(TAG, false, "Param list => " + builder.toString());
        return builder.toString();
    }

    /**
     * Saves the slot order and the description in one request, then closes the host activity on
     * success. It reads mHostActivity.mPet.petId directly, so it needs a pet to exist.
     */
    private void updateRankAndDescription() {
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_id", String.valueOf(mHostActivity.mPet.petId));
        // Ranks come from the adapter's live list, which getView renumbers as 1..n in display
        // order, so the rank sent for each id matches where it now appears.
        map.put("rank", getRankJson(mGalleryAdapter.getItems()));
        // Surrounding whitespace is trimmed from the description; an empty field is sent as an
        // empty string.
        map.put("description", editDescription.getText().toString().trim());
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.updateGalleryImageRankApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // This dismisses whatever dialog the field holds, like the other callbacks,
                    // but with a null check instead of CommonUtils.hideProgressDialog.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (response.body().success) {

                        if (mHostActivity.isForEdit) {
                            Pet pet = mHostActivity.getPetObject();
                            pet.profileImage = mGalleryAdapter.getItems().get(0).path;
                            Intent intent = new Intent();
                            intent.putExtra("pet", pet);
                            AppLogger.error(TAG, false, "Pet Name => " + mHostActivity.getPetObject().name);
                            mHostActivity.setResult(Activity.RESULT_OK, intent);
                        }

                        // A new pet finishes without setting a result.
                        mHostActivity.finish();
                        mHostActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);

                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (!call.isCanceled()) {
                    // Unlike the two upload methods, this list also treats UnknownHostException as
                    // a network error that can be retried.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                updateRankAndDescription();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait),
                true, call);
        mProgressDialog.show();
    }

    /**
     * Loads the pet's galleries, description and certificate. The content stays hidden behind the
     * loader until a response or a failure arrives.
     */
    private void getPetGalleryDetail() {
        galleryDataLoader.setVisibility(View.VISIBLE);
        llFragmentContentLayout.setVisibility(View.INVISIBLE);
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_id", String.valueOf(mHostActivity.mPet.petId));
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getPetGalleryDetailApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // The loader is restored first, so the content appears even when the body
                    // turns out to be invalid and the catch shows an alert.
                    galleryDataLoader.setVisibility(View.GONE);
                    llFragmentContentLayout.setVisibility(View.VISIBLE);
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        // Passing null for the sequence and url means no slot is pointed at a
                        // local file.
                        refreshGalleryData(payload.galleries, null, null);
                        editDescription.setText(payload.petDescription);
                        // Only the first certificate is used; any others in the response are
                        // ignored.
                        mPetCertificate = (payload.petCertificates == null ||
                                payload.petCertificates.size() == 0) ? null : payload.petCertificates.get(0);
                        if (mPetCertificate != null) {
                            pbCertificateLoader.setVisibility(View.VISIBLE);
                            Picasso.with(mContext).load(mPetCertificate.path).into(imgCertificate, new Callback() {
                                @Override
                                public void onSuccess() {
                                    pbCertificateLoader.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    pbCertificateLoader.setVisibility(View.GONE);
                                }
                            });
                            txtUploadCertificate.setVisibility(View.INVISIBLE);
                            rlCertificate.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                galleryDataLoader.setVisibility(View.GONE);
                llFragmentContentLayout.setVisibility(View.VISIBLE);

                // isAdded is checked here because getString needs an attached fragment; the other
                // failure handlers do not check it.
                if (!call.isCanceled() && isAdded()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                getPetGalleryDetail();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
    }

    /**
     * Does nothing for a null or empty list, which leaves the current slots as they are. Otherwise
     * it pads, sorts, optionally points one slot at a local file and hands the result to the
     * adapter.
     */
    private void refreshGalleryData(ArrayList<Gallery> data, String seqNo, String url) {
        AppLogger.debug(TAG, false, "Inside refreshGalleryData() method");
        if (data != null && data.size() != 0) {
            ArrayList<Gallery> galleries = new ArrayList<>();
            galleries.addAll(data);
            int gallerySize = galleries.size();
            // Example: two server entries leave a gap of two, so placeholders ranked "3" and "4"
            // are added. Five or more entries are used as they are, with no trimming.
            if (gallerySize < GALLERY_LIMIT) {
                // Add remaining dummy galleries.
                for (int i = 0; i < (GALLERY_LIMIT - gallerySize); i++) {
                    Gallery gallery = new Gallery();
                    gallery.rank = String.valueOf(gallerySize + i + 1);
                    galleries.add(gallery);
                }
            }
            // Sorting uses Gallery's natural ordering, so where the placeholders end up depends on
            // how Gallery compares.
            Collections.sort(galleries);
            // The lookup works like the one in updateGalleryOrCertificateImage and matches only if
            // Gallery equality uses rank.
            if (seqNo != null && url != null) {
                Gallery gl = new Gallery();
                gl.rank = seqNo;
                int index = galleries.indexOf(gl);
                if (index != -1) {
                    Gallery gallery = galleries.get(index);
                    gallery.path = "file://" + url;
                    galleries.set(index, gallery);
                }
            }
            // mGalleries is refilled in place, but setData copies it, so the adapter ends up with
            // its own list.
            mGalleries.clear();
            mGalleries.addAll(galleries);
            mGalleryAdapter.setData(mGalleries);
        }
        AppLogger.debug(TAG, false, "Outside refreshGalleryData() method");
    }

    /**
     * Starts a drag from the tile at the given adapter position. Drop handling is first attached
     * to every visible child, and the drop reorders the adapter's list. A negative position does
     * nothing.
     */
    private void handleGridItemDrag(int position) {
        final GridView parent = gvGallery;
        if (position > -1) {
            final int count = parent.getChildCount();
            // Listeners go only on the children that currently exist; a tile inflated later by
            // getView has none until the next drag starts.
            for (int i = 0; i < count; i++) {
                final View curr = parent.getChildAt(i);
                curr.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        boolean result = true;
                        final int action = event.getAction();
                        switch (action) {
                            // do nothing
                            case DragEvent.ACTION_DRAG_STARTED:
                            case DragEvent.ACTION_DRAG_ENTERED:
                            case DragEvent.ACTION_DRAG_EXITED:
                            case DragEvent.ACTION_DRAG_ENDED:
                            case DragEvent.ACTION_DRAG_LOCATION:
                                break;
                            case DragEvent.ACTION_DROP:
                                // The dragged view travels as local state; dropping a tile on
                                // itself returns false and changes nothing.
                                if (event.getLocalState() == v) {
                                    result = false;
                                    break;
                                }

                                // The holder stored as each row's tag is how both the dragged and
                                // the target tile find their Gallery.
                                View droped = (View) event.getLocalState();
                                GalleryAdapter.GridViewHolder dropHolder = ((GalleryAdapter.GridViewHolder) droped.getTag());
                                Gallery dropItem = dropHolder.item;

                        /*      Ensure to always use the parents' methods of
                                        removing/adding views, if your views are
                                        nested inside additional layouts.*/
                                GridView parent = (GridView) droped.getParent();
                                GalleryAdapter adapter = (GalleryAdapter) parent.getAdapter();
                                List<Gallery> items = adapter.getItems();

                                View target = v;
                                GalleryAdapter.GridViewHolder targetHolder = ((GalleryAdapter.GridViewHolder) target.getTag());
                                Gallery targetItem = targetHolder.item;
                                // Dropping on an empty placeholder is ignored, so filled images
                                // never move past the empty slots.
                                if (targetItem.path != null) {
                                    // The index is taken before the removal. Example: on
                                    // [A,B,C,empty], dropping C on A gives index 0 and
                                    // [C,A,B,empty]; dropping A on C gives index 2, and after
                                    // removing A the insert gives [B,C,A,empty].
                                    int index = items.indexOf(targetItem);
                                    if (index != -1) {
                                        // notifyDataSetChanged redraws the grid, and getView then
                                        // renumbers ranks to match the new order.
                                        isSequenceChanged = true;
                                        items.remove(dropItem);
                                        items.add(index, dropItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                break;

                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }
                });
            }

            // Child views are indexed from the first visible item, so the adapter position is
            // shifted to reach the long-pressed tile.
            int relativePosition = position - parent.getFirstVisiblePosition();
            View target = parent.getChildAt(relativePosition);
            GalleryAdapter.GridViewHolder holder = (GalleryAdapter.GridViewHolder) target.getTag();
            Gallery item = holder.item;
            String text = "";
            // Create a new ClipData.
            ClipData data = ClipData.newPlainText("DragData", text);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(target);
            // The tile is passed as local state, which is what the drop handler compares against
            // and reads the dragged item from; the clip data is an empty text that nothing reads.
            target.startDrag(data, shadowBuilder, target, 0);
        }
    }


    /**
     * Which target the current pick belongs to; NONE is the state before any tap.
     */
    private enum IMAGE_TYPE {
        NONE,
        GALLERY,
        CERTIFICATE

    }


    /**
     * One-shot hook from a tile tap to the crop result; it receives the cropped file path.
     */
    public interface CapturedImageListener {
        void onCapture(String path);
    }

    /**
     * Shows one tile per Gallery, with either an upload prompt or the loaded image. Ranks are
     * renumbered from the display position on every draw. A tap on a tile picks a photo for that
     * slot and a long-press starts a drag.
     */
    public class GalleryAdapter extends BaseAdapter {
        private ArrayList<Gallery> mGalleryList;
        /**
         * Inflating uses the fragment's mContext, so the adapter must be created after onAttach.
         */
        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        /**
         * Stored as each row's tag so that drag handling can reach the tile's Gallery and views.
         */
        class GridViewHolder {
            private RelativeLayout rlUploadImageHolder;
            private AutoResizeTextView txtUploadImage;
            private ImageView imgPet;
            private LinearLayout llGalleryContainer;
            private ProgressBar imgProgressBar;
            private AutoResizeTextView txtProfileImageCaption;
            private Gallery item;
            /**
             * The callback hides the tile's loader whether the image loads or fails.
             */
            private Callback loadedCallback = new Callback() {
                @Override
                public void onSuccess() {
                    imgProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    imgProgressBar.setVisibility(View.GONE);
                }
            };

        }

        /**
         * Keeps the given list itself, so the first placeholders are shared with mGalleries until
         * setData runs.
         */
        public GalleryAdapter(ArrayList<Gallery> galleries) {
            mGalleryList = galleries;
        }

        /**
         * Copies into a new list so that later mutations through getItems do not reach the
         * caller's list; the Gallery objects remain shared.
         */
        public void setData(ArrayList<Gallery> galleries) {
            mGalleryList = new ArrayList<>();
            mGalleryList.addAll(galleries);
            AppLogger.debug(TAG, false, "Gal size => " + mGalleryList.size());
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mGalleryList.size();
        }

        /**
         * Returns the live list, so callers that reorder or set items, like the drag handler,
         * change what the grid shows once it is notified.
         */
        public ArrayList<Gallery> getItems() {
            return mGalleryList;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * A new row is inflated on every call, so the holder is always fresh and the tap and
         * long-press listeners capture this position's Gallery.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View rowView = mInflater.inflate(R.layout.row_gallery, null);
            final GridViewHolder holder = new GridViewHolder();
            holder.rlUploadImageHolder = (RelativeLayout) rowView.findViewById(R.id.rlUploadPetImage);
            holder.txtUploadImage = (AutoResizeTextView) rowView.findViewById(R.id.txtUpload);
            holder.imgPet = (ImageView) rowView.findViewById(R.id.imgPet);
            holder.imgProgressBar = (ProgressBar) rowView.findViewById(R.id.imgLoader);
            holder.llGalleryContainer = (LinearLayout) rowView.findViewById(R.id.llGalleryContainer);
            holder.txtProfileImageCaption = (AutoResizeTextView) rowView.findViewById(R.id.txtProfilePicCaption);
            rowView.setTag(holder);

            final Gallery gallery = mGalleryList.get(position);
            // Overwrites the rank with the display position plus one, so after any reorder the
            // ranks read by getRankJson follow the on-screen order, e.g. the item drawn third gets
            // "3".
            gallery.rank = String.valueOf(position + 1);
            holder.item = gallery;
            mGalleryList.set(position, gallery);

            holder.rlUploadImageHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // A tap marks the pick as GALLERY, opens the chooser and installs the listener for
            // this slot. Only the last tapped slot's listener survives, so a later tap on another
            // tile redirects the pending crop result.
            holder.imgPet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.error(TAG, false, "Inside onClick");
                    // Refuses the tap when an earlier slot is still empty, which keeps the filled
                    // images contiguous from slot one.
                    if (checkValidClickPosition(holder, position)) {
                        mSelectedType = IMAGE_TYPE.GALLERY;
                        showAlertDialogToGetPic();
                        mCapturedImageListener = new CapturedImageListener() {
                            @Override
                            public void onCapture(String path) {
                                // Previews the local file at once; the listener is created after
                                // the chooser is shown, which still works because the pick and
                                // crop results arrive later.
                                Picasso.with(mContext).load("file://" + mCapturedImageUrl).into(holder.imgPet);
                                holder.txtUploadImage.setVisibility(View.INVISIBLE);
                                holder.rlUploadImageHolder.setBackgroundColor(Color.TRANSPARENT);
                                // A slot that already has a path is replaced through the edit
                                // endpoint using its id and rank; an empty slot is inserted with
                                // its rank, which only happens when the host has a pet.
                                if (gallery.path != null) {
                                    AppLogger.error(TAG, false, "Gallery id => " + gallery.id + " Gallery Rank => " + gallery.rank);
                                    updateGalleryOrCertificateImage("image",
                                            gallery.id, gallery.rank, path);

                                } else {
                                    if (mHostActivity.mPet != null)
                                        insertPetInformationIntoRemoteDb(String.valueOf(mHostActivity.mPet.petId),
                                                "image", gallery.rank, "", path);
                                }
                            }
                        };
                    }
                }
            });

            // Only filled tiles start a drag; the long-press is consumed either way, so an empty
            // tile's long-press does not fall through to a click.
            holder.imgPet.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLogger.error(TAG, false, "Inside onLongClick");
                    if (gallery.path != null) {
                        handleGridItemDrag(position);
                    }
                    return true;
                }
            });


            // The caption shows only on the first slot and only when it holds an image, matching
            // the save step that takes slot one's path as the profile image.
            if (position == 0 && gallery.path != null)
                holder.txtProfileImageCaption.setVisibility(View.VISIBLE);
            else
                holder.txtProfileImageCaption.setVisibility(View.GONE);

            // The loader is tinted white and shown until Picasso's callback hides it.
            if (gallery.path != null) {
                holder.imgProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                holder.imgProgressBar.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(gallery.path).into(holder.imgPet, holder.loadedCallback);
                holder.txtUploadImage.setVisibility(View.INVISIBLE);
                holder.rlUploadImageHolder.setBackgroundColor(Color.TRANSPARENT);

            } else {
                // Resource id 0 clears any image, so an empty slot shows only the upload prompt
                // and the tinted background.
                holder.imgPet.setImageResource(0);
                holder.txtUploadImage.setVisibility(View.VISIBLE);
                holder.txtUploadImage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_upload_pet_b, 0, 0);
                holder.rlUploadImageHolder.setBackgroundColor(Color.parseColor("#30FFFFFF"));
            }

            return rowView;
        }

        /**
         * Allows a tap only when every slot before it has a path. Example: with only slot one
         * filled, tapping position 1 is allowed, while tapping position 2 finds slot index 1
         * empty, shows the toast and returns false.
         */
        private boolean checkValidClickPosition(GridViewHolder holder, int position) {
            boolean result = true;
            int k = 0;
            for (int i = 0; i < mGalleryList.size(); i++) {
                // The first empty earlier slot is enough, so the loop stops there.
                if (i < position && mGalleryList.get(i).path == null) {
                    k++;
                    break;
                }
            }

            if (k != 0) {
                Toast.makeText(mContext, "Upload previous grid image first", Toast.LENGTH_SHORT).show();
                result = false;
            }

            return result;
        }
    }
}
