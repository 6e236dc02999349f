package com.tellanor.droid.chat.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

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
     * Shows the progress bar while an image loads, hides it when loading ends, and fades an image
     * in the first time its URL is displayed.
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        private ProgressBar mProgressBar;
        private ImageView mImageView;

        public AnimateFirstDisplayListener(ProgressBar progressBar, Context context, ImageView imageView) {
            mProgressBar = progressBar;
            mImageView = imageView;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            hideProgressBar();
            if (loadedImage != null) {
                ImageView imageView = view instanceof ImageView ? (ImageView) view : mImageView;
                if (!displayedImages.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            hideProgressBar();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            hideProgressBar();
        }

        private void hideProgressBar() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
