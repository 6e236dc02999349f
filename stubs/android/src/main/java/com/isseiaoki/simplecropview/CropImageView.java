// Stand-in for SimpleCropView's CropImageView (not served here): a small working replacement. It shows the image it is
// given like any ImageView and crops it to the largest centred frame of the crop mode (square, 4:3, a custom ratio,
// or the whole image when free); the frame is neither drawn nor moved by touch. The crop is saved to the given Uri
// through the ContentResolver (PNG for a ".png" path, else JPEG), and the callbacks run on the main thread.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.OutputStream;

public class CropImageView extends ImageView {

    private CropMode mCropMode = CropMode.FREE;
    private int mCustomRatioX = 1;
    private int mCustomRatioY = 1;
    /** Kept for the caller; the frame is not shown here, so it does not change the crop. */
    private float mInitialFrameScale = 1f;
    private int mOutputMaxWidth;
    private int mOutputMaxHeight;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        mCustomRatioX = ratioX;
        mCustomRatioY = ratioY;
    }

    public void setInitialFrameScale(float initialScale) {
        mInitialFrameScale = initialScale;
    }

    /**
     * The crop is scaled down, keeping its ratio, to fit within this size.
     */
    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        mOutputMaxWidth = maxWidth;
        mOutputMaxHeight = maxHeight;
    }

    /**
     * Crops the shown image and saves it to saveUri. cropCallback gets the crop, then saveCallback the Uri; on a
     * failure each callback not yet answered gets onError.
     */
    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap cropped = crop();
        boolean saved = false;
        if (cropped != null) {
            try {
                OutputStream out = getContext().getContentResolver().openOutputStream(saveUri);
                try {
                    Bitmap.CompressFormat format = saveUri.toString().toLowerCase().endsWith(".png")
                            ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    saved = cropped.compress(format, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final boolean success = saved;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cropped == null) {
                    cropCallback.onError();
                } else {
                    cropCallback.onSuccess(cropped);
                }
                if (success) {
                    saveCallback.onSuccess(saveUri);
                } else {
                    saveCallback.onError();
                }
            }
        });
    }

    /**
     * The largest centred frame of the crop mode's ratio, scaled to the output max size; null without an image.
     */
    private Bitmap crop() {
        Bitmap source = getSourceBitmap();
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int ratioX;
        int ratioY;
        switch (mCropMode) {
            case SQUARE:
                ratioX = 1;
                ratioY = 1;
                break;
            case RATIO_4_3:
                ratioX = 4;
                ratioY = 3;
                break;
            case CUSTOM:
                ratioX = mCustomRatioX;
                ratioY = mCustomRatioY;
                break;
            case FREE:
            default:
                ratioX = width;
                ratioY = height;
                break;
        }
        int frameWidth = width;
        int frameHeight = height;
        if ((long) width * ratioY > (long) height * ratioX) {
            frameWidth = Math.max(1, (int) ((long) height * ratioX / ratioY));
        } else {
            frameHeight = Math.max(1, (int) ((long) width * ratioY / ratioX));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (width - frameWidth) / 2, (height - frameHeight) / 2,
                frameWidth, frameHeight);
        if (mOutputMaxWidth > 0 && mOutputMaxHeight > 0
                && (frameWidth > mOutputMaxWidth || frameHeight > mOutputMaxHeight)) {
            float scale = Math.min((float) mOutputMaxWidth / frameWidth, (float) mOutputMaxHeight / frameHeight);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(frameWidth * scale)),
                    Math.max(1, Math.round(frameHeight * scale)), true);
        }
        return cropped;
    }

    private Bitmap getSourceBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public enum CropMode {
        SQUARE, RATIO_4_3, CUSTOM, FREE
    }
}
