/*
 * Attachment-picker helper that so far only records the camera, storage and location permission
 * states passed in by its caller. It listens for view clicks, but its click handler does nothing
 * yet, and it sets none of the context, dialog, view or callback fields.
 */
package com.tellanor.droid.chat.helper.customchatattachmentdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyChatAttachmentDialog implements
        View.OnClickListener {
    private static final String TAG = MyChatAttachmentDialog.class.getSimpleName();
    /**
     * Request codes that keep gallery, photo-capture and video-capture results apart.
     */
    private final int REQUEST_CODE_IMAGE_VIDEO_GALLERY = 1, REQUEST_CODE_IMAGE_CAPTURE = 2, REQUEST_CODE_VIDEO_CAPTURE = 3;
    private Context mContext;
    private Dialog mDialog;
    private TextView txtViewTakePhoto, txtViewPhotoLibrary, txtViewShareLocation, txtViewTakeVideo;
    private Button btnCancel;
    private boolean isCameraPermission, isStoragePermission, isLocationPermission;
    private AttachmentOptionCallBack mAttachmentOptionCallBack;
    private double latitude, longitude;
    /**
     * Static fields, so their values are shared by every instance.
     */
    private static String address;
    public static String capturedImageUrl, capturedVideoUrl;


    /**
     * Stores the three permission flags and nothing else.
     */
    public MyChatAttachmentDialog(boolean isCameraPermission, boolean isStoragePermission, boolean isLocationPermission) {
        this.isCameraPermission = isCameraPermission;
        this.isStoragePermission = isStoragePermission;
        this.isLocationPermission = isLocationPermission;
    }

    @Override
    public void onClick(View view) {
    }
}
