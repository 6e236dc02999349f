/*
 * Downloads one chat message's media file from the URL passed as the first execute argument and
 * saves it under a folder in external storage. The absolute path, or null on failure, goes to a
 * DownloadedFileCallBack along with the message. Failure and cancellation set the message's resend
 * flag to 1 and its upload flag to 0 through DatabaseOperations. A successful download sets both
 * flags to 0.
 */
package com.tellanor.droid.chat.downloadoperations;

import android.os.AsyncTask;
import android.os.Environment;

import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.utils.TellanorApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class DownloadFileAsynTask extends AsyncTask<String, String, String> {
    private final String TAG = getClass().getSimpleName();
    private ChatMessage chatMessage;
    /**
     * Only onCancelled clears this flag. doInBackground checks it once before starting, so a
     * cancel during the copy loop is not seen there.
     */
    private boolean running = true;

    private DownloadedFileCallBack fileCallBack;


    public DownloadFileAsynTask(DownloadedFileCallBack fileCallBack, ChatMessage chatMessage) {
        this.fileCallBack = fileCallBack;
        this.chatMessage = chatMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside doInBackground()");
        String filePath = null;
        if (running) {
            File file = null;
            String filename = null;
            // The file name depends on the type. An image becomes e.g. "1700000000000.png" and
            // audio gets ".m4a". A video keeps the URL's last segment, so ".../media/clip.mp4"
            // becomes "clip.mp4". Any other type leaves the name null, and downloadFile then
            // returns null through its catch.
            if (chatMessage.type.equals("image")) {
                filename = Calendar.getInstance().getTimeInMillis() + ".png";
            }
            if (chatMessage.type.equals("audio")) {
                filename = Calendar.getInstance().getTimeInMillis() + ".m4a";
            } else if (chatMessage.type.equals("video")) {
                filename = params[0].substring(params[0].lastIndexOf("/") + 1);
            }
            file = downloadFile(params[0], filename);
            if (file != null) {
                ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "file path :" + file.getAbsolutePath());
                filePath = file.getAbsolutePath();
            } else {
                // A failed download is recorded here, and onPostExecute still passes null to the
                // callback.
                updateUploadResendInDatabase(1, 0);
            }
        } else {
            updateUploadResendInDatabase(1, 0);
            // This callback runs on the background thread, unlike the one in onPostExecute.
            fileCallBack.onFileDownloaded(null, chatMessage);
        }
        return filePath;
    }



    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside onPostExecute()");
        // The callback fires before the database update below.
        fileCallBack.onFileDownloaded(result, chatMessage);
        if (result != null) {
            // Only success is written here, because failures were already recorded in
            // doInBackground.
            updateUploadResendInDatabase(0, 0);
        }
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside onPostExecute()");
    }



    /**
     * Creates the target folder if it is missing. Returns the written File, or null when the
     * stream is null or any exception occurs; the exception is logged, not thrown.
     */
    public File downloadFile(String fileURL, String filename) {
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside downloadFile");

        try {
            String RootDir = Environment.getExternalStorageDirectory() + "/CitiPanda";
            File RootFile = new File(RootDir);
            if (!RootFile.exists()) {
                RootFile.mkdirs();
            }
            InputStream in = ChatHelper.downloadFileFromUrl(fileURL);
            if (in != null) {
                // 1048576 bytes is 1 MiB, the same size as the copy buffer below.
                BufferedInputStream inStream = new BufferedInputStream(in, 1048576);
                try {
                    File file = new File(RootFile, filename);
                    FileOutputStream outStream = new FileOutputStream(file);
                    try {
                        byte[] buff = new byte[1024 * 1024];

                        int len;
                        while ((len = inStream.read(buff)) != -1) {
                            outStream.write(buff, 0, len);
                        }

                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                    ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "file path:" + file.getAbsolutePath());
                    return file;
                } finally {
                    inStream.close();
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Error : " + e);
        }
        ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside downloadFile");
        return null;
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls this instead of onPostExecute, so this is where the
        // callback learns of a cancelled download.
        running = false;
        updateUploadResendInDatabase(1, 0);
        fileCallBack.onFileDownloaded(null, chatMessage);
    }

    /**
     * The argument order is resend flag, then upload flag. Rows are matched by message id and
     * created date, and each call opens and closes its own DatabaseOperations.
     */
    private void updateUploadResendInDatabase(int is_resend, int is_upload) {
        DatabaseOperations databaseOperations = new DatabaseOperations(TellanorApplication.getAppContext());
        databaseOperations.open();
        databaseOperations.updateChatResendStatus(chatMessage.messageId, is_resend, chatMessage.createdDate);
        databaseOperations.updateChatUploadDownloadStatus(chatMessage.messageId, is_upload, chatMessage.createdDate);
        databaseOperations.close();
    }

    private String downloadAudioFile(String fileURL, String filename) {
        try {
            URL url = new URL(fileURL);

            URLConnection conexion = url.openConnection();
            conexion.connect();

            int lenghtOfFile = conexion.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(filename);


            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is the percentage of the reported content length copied so far, e.g.
                // 512 of 2048 bytes gives 25.
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
        } catch (Exception e) {

        }
        return null;
    }

}
