/*
 * Downloads an image from the URL given as the first execute argument on a background thread and
 * decodes it into a Bitmap. The result and its chat message then go to a
 * DownloadedThumbnailCallBack on the main thread. No database state is touched. A cancelled task
 * gets no onPostExecute, so its callback never fires.
 */
package com.tellanor.droid.chat.downloadoperations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;

import java.io.IOException;
import java.io.InputStream;

public class DownloadThumbnailAsynTask extends AsyncTask<String, String, Bitmap> {
    private final String TAG = getClass().getSimpleName();
    private ChatMessage chatMessage;
    private DownloadedThumbnailCallBack downloadedThumbnailCallBack;


    public DownloadThumbnailAsynTask(DownloadedThumbnailCallBack downloadedThumbnailCallBack, ChatMessage chatMessage) {
        this.downloadedThumbnailCallBack = downloadedThumbnailCallBack;
        this.chatMessage = chatMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside doInBackground()");
        Bitmap bitmap = downloadBitmap(params[0]);
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside doInBackground()");
        return bitmap;
    }



    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside onPostExecute()");
        // The result is null when the download or the decoding failed.
        downloadedThumbnailCallBack.onThumbnailDownloaded(result, chatMessage);
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside onPostExecute()");
    }


    public Bitmap downloadBitmap(String url) {
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside downloadBitmap()");
        InputStream inputStream = ChatHelper.downloadFileFromUrl(url);
        Bitmap bitmap;
        try {
            // decodeStream returns null for a null stream or undecodable data, so a failed fetch
            // yields a null bitmap without throwing. The stream is closed in finally, and close
            // errors are ignored.
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside downloadBitmap()");
        return bitmap;
    }

}
