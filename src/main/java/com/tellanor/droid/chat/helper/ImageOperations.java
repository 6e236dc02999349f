package com.tellanor.droid.chat.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tellanor.droid.R;
import com.tellanor.droid.utils.CommonUtils;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnail conversions for the chat database and the Universal Image Loader options of the chat
 * screens.
 */
public class ImageOperations {

    /**
     * @return the bitmap as PNG bytes, or null for a null bitmap (text messages have none)
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * @return the decoded bitmap, or null for null or empty bytes
     */
    public static Bitmap convertByteArrayToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Options for a friend's profile picture in the chat and blocked-user lists.
     */
    public static DisplayImageOptions getUserImageDisplayOption() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Options for an image attachment in a chat message.
     */
    public static DisplayImageOptions getChatImageDisplayOption() {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.gray_default_image_video)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Options for a full-screen attachment, loaded from a local file.
     */
    public static DisplayImageOptions getExpendImageDisplayOption() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * The chat screens' name for CommonUtils.AnimateFirstDisplayListener.
     */
    public static class AnimateFirstDisplayListener extends CommonUtils.AnimateFirstDisplayListener {

        public AnimateFirstDisplayListener(ProgressBar progressBar, Context context, ImageView imageView) {
            super(progressBar, context, imageView);
        }
    }
}
