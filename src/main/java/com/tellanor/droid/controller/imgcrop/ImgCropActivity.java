/*
 * Lets the user crop a local image and returns the result to the calling activity. onCreate reads
 * the source path, save path, crop mode and optional ratio from the intent, configures the
 * CropImageView, and loads the source as a file URI through the universal image loader. Done shows
 * the progress bar and starts a crop that writes to the save path. The save callback then finishes
 * with RESULT_OK and "cropped_img_url", or with RESULT_CANCELED on error. Cancel finishes with
 * RESULT_CANCELED straight away.
 */
package com.tellanor.droid.controller.imgcrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;

import java.io.File;

public class ImgCropActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private Context mContext;

    private CropImageView mCropView;
    private Button btnCancel, btnDone;
    private LinearLayout mRootLayout;
    private ProgressBar progressBar;

    private String sourceImgUrl;
    private String saveImgUrl;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override public void onSuccess() {
            dismissProgress();
        }

        @Override public void onError() {
            dismissProgress();
        }
    };

    /**
     * The cropped bitmap is not used here. The caller learns the outcome only through
     * mSaveCallback once the file is written.
     */
    private final CropCallback mCropCallback = new CropCallback() {
        @Override public void onSuccess(Bitmap cropped) {
        }

        @Override public void onError() {
        }
    };

    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override public void onSuccess(Uri outputUri) {
            dismissProgress();
            Intent intent = new Intent();
            // The extra holds the save path the caller passed in, not outputUri, so the caller
            // reads the cropped file from its own path.
            intent.putExtra("cropped_img_url", saveImgUrl);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override public void onError() {
            dismissProgress();
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_crop);
        mContext = this;

        getViewReferences();
        setListenerOnViews();

        Intent intent = getIntent();
        if (intent != null) {
            sourceImgUrl = intent.getStringExtra("source_url");
            saveImgUrl = intent.getStringExtra("save_url");
            String customRatio = intent.getStringExtra("custom_ratio");
            // The mode arrives as a serialized CropMode under "crop_mode", and the switch maps it
            // to the view's crop mode and initial frame scale.
            CropMode mode = (CropMode) intent.getSerializableExtra("crop_mode");
            switch (mode) {
                case SQUARE:
                    mCropView.setCropMode(CropImageView.CropMode.SQUARE);
                    // The crop frame starts at half the image size, and the output is capped to
                    // the cropped_img_height_width dimension on both sides.
                    mCropView.setInitialFrameScale(0.5F);
                    mCropView.setOutputMaxSize(getResources().getDimensionPixelSize(R.dimen.cropped_img_height_width), getResources()
                            .getDimensionPixelSize(R.dimen.cropped_img_height_width));
                    break;
                case FIT_IMAGE:
                    mCropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    mCropView.setInitialFrameScale(0.75F);
                    break;
                case CUSTOM: {
                    mCropView.setCropMode(CropImageView.CropMode.CUSTOM);
                    mCropView.setInitialFrameScale(0.75F);
                    // custom_ratio is read only in CUSTOM mode and is expected as "width,height".
                    // For example, "16,9" gives setCustomRatio(16, 9).
                    String[] ratio = customRatio.split(",");
                    mCropView.setCustomRatio(Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]));
                    break;
                }
                // FREE_MOVE and any mode not listed above get free-form cropping at a 0.75
                // starting frame.
                case FREE_MOVE:
                default:
                    mCropView.setCropMode(CropImageView.CropMode.FREE);
                    mCropView.setInitialFrameScale(0.75F);
                    break;
            }
        }

        // Honours EXIF orientation, decodes as RGB_565 at 16 bits per pixel instead of 32, clears
        // the view before loading, and scales the image exactly to the view.
        options = new DisplayImageOptions.Builder().considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        // The image is shown only when both paths are present. Done also needs saveImgUrl before
        // it starts a crop.
        if (sourceImgUrl != null && saveImgUrl != null) {
            imageLoader.displayImage("file://" + sourceImgUrl, mCropView, options);
        }
    }

    @Override
    public void getViewReferences() {
        mCropView = (CropImageView) findViewById(R.id.cropImageView);
        btnDone = (Button) findViewById(R.id.buttonDone);
        btnCancel = (Button) findViewById(R.id.buttonCancel);
        mRootLayout = (LinearLayout) findViewById(R.id.layout_root);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

    }

    @Override
    public void setListenerOnViews() {
        btnCancel.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                dismissProgress();
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.buttonDone:
                if (saveImgUrl != null) {
                    showProgress();
                    // Crops the current frame and saves it to the file at saveImgUrl.
                    // mSaveCallback then hides the progress bar and finishes the activity.
                    mCropView.startCrop(Uri.fromFile(new File(saveImgUrl)), mCropCallback, mSaveCallback);
                }
                break;
        }
    }

    /**
     * Null-checked because progressBar comes from findViewById in getViewReferences.
     */
    public void dismissProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enum values are Serializable, which lets callers pass a CropMode as the "crop_mode" extra.
     */
    public enum CropMode {
        SQUARE, FIT_IMAGE, FREE_MOVE, CUSTOM,
    }

}
