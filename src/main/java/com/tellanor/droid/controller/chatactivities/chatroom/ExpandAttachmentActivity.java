package com.tellanor.droid.controller.chatactivities.chatroom;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.chat.utils.ChatUtils;
import com.tellanor.droid.controller.base.BaseActivity;

import java.io.IOException;

public class ExpandAttachmentActivity extends BaseActivity {

    private final String TAG = ExpandAttachmentActivity.class.getSimpleName();
    private ImageLoader imageDownloader;
    private ProgressBar pBar;
    private String filePath, mimeType;
    private DisplayImageOptions displayImageOptions;

    private ImageView imgViewPhoto;
    private VideoView videoView;
    /**
     * Playback offset in milliseconds, saved in onPause and sought back to in onResume; it starts
     * at 0.
     */
    private int stopPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand_attachment);

        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside onCreate() method");
        // Any exception other than the IOException from setWidgetValue is only logged, so the
        // activity still opens with whatever views were set up.
        try {
            imageDownloader = ImageLoader.getInstance();
            displayImageOptions = ImageOperations.getExpendImageDisplayOption();

            // This order matters: setWidgetValue reads filePath, mimeType and the view fields that
            // these two calls fill in first.
            getIntentValues();
            setReferences();
            try {
                setWidgetValue();
            } catch (IOException e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }

        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside onCreate() method");
    }

    private void getIntentValues() {
        // Either extra is null when the caller did not put it in the intent.
        filePath = getIntent().getStringExtra("filePath");
        mimeType = this.getIntent().getStringExtra("mimeType");
    }

    public void setReferences() {
        try {
            imgViewPhoto = (ImageView) this.findViewById(R.id.imgViewPhoto);
            videoView = (VideoView) findViewById(R.id.videoView);
            pBar = (ProgressBar) this.findViewById(R.id.pBar);
            assert pBar != null;
            // SRC_IN with the white text colour tints the indeterminate spinner, which keeps its
            // alpha.
            pBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.textWhiteColor), PorterDuff.Mode.SRC_IN);

        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    public void registerToListener() {
    }

    /**
     * Picks the viewer by matching mimeType exactly against "image" or "video". Any other value
     * leaves both views as the layout defines them.
     */
    private void setWidgetValue() throws IOException {
        try {

            // A null path skips both viewers and shows the same missing-file dialog that a failed
            // image load shows.
            if (filePath != null) {
                ChatLogUtils.printLog(Log.WARN, TAG, "local file path:" + filePath);

                // A null mimeType makes this equals call throw, and the catch at the end of this
                // method logs the exception.
                if (mimeType.equals("image")) {
                    videoView.setVisibility(View.GONE);
                    imgViewPhoto.setVisibility(View.VISIBLE);
                    String path = "file://" + filePath;

                    ChatLogUtils.printLog(Log.WARN, TAG, "expend file path:" + path);
                    imageDownloader.displayImage(path, imgViewPhoto, displayImageOptions, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (imageUri != null) {
                                ChatLogUtils.printLog(Log.WARN, TAG, "inside firstDisplay on start");
                                // Resets the bar to a determinate zero before showing it for this
                                // load.
                                pBar.setProgress(0);
                                pBar.setIndeterminate(false);
                                pBar.setVisibility(View.VISIBLE);
                            } else {
                                pBar.setVisibility(View.GONE);
                            }

                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            pBar.setVisibility(View.GONE);
                            ChatUtils.showMessageDialog(ExpandAttachmentActivity.this, "Message", "Sorry, this media file doesn't exist on your internal storage.");
                            super.onLoadingFailed(imageUri, view, failReason);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            ChatLogUtils.printLog(Log.WARN, TAG, "inside on complete");
                            // The bitmap is set on the view here rather than through super, and
                            // the spinner is hidden whether or not a bitmap arrived.
                            if (loadedImage != null) {
                                ChatLogUtils.printLog(Log.WARN, TAG, "inside loadedImage");
                                pBar.setVisibility(View.GONE);
                                ImageView imageView = (ImageView) view;
                                imageView.setImageBitmap(loadedImage);
                            } else {
                                pBar.setVisibility(View.GONE);
                            }

                            ChatLogUtils.printLog(Log.WARN, TAG, "outside on complete");
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            pBar.setVisibility(View.GONE);
                            super.onLoadingCancelled(imageUri, view);
                        }
                    });

                } else if (mimeType.equals("video")) {
                    videoView.setVisibility(View.VISIBLE);
                    imgViewPhoto.setVisibility(View.GONE);

                    try {
                        // Anchoring the controller to the video view places its play and seek
                        // controls over the video.
                        MediaController mediacontroller = new MediaController(this);
                        mediacontroller.setAnchorView(videoView);
                        videoView.setMediaController(mediacontroller);
                        videoView.setVideoPath(filePath);
                        videoView.start();
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                videoView.pause();
                            }
                        });
                    } catch (Exception e) {
                        ChatLogUtils.printLog(Log.WARN, "Error", e.getMessage());
                        e.printStackTrace();
                    }

                }
            } else {
                ChatLogUtils.printLog(Log.WARN, TAG, "filePath is null");
                ChatUtils.showMessageDialog(ExpandAttachmentActivity.this, "Message", "Sorry, this media file doesn't exist on your internal storage.");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }

    }

    @Override
    public void onPause() {
        Log.d("ExpandActivity", "onPause called");
        super.onPause();
        // The position is read before pausing so that onResume can seek back to it. On first start
        // onResume runs after onCreate with stopPosition 0, so seekTo(0) and start play from the
        // beginning.
        this.stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ExpandActivity", "onResume called");
        videoView.seekTo(this.stopPosition);
        videoView.start();
    }
}
