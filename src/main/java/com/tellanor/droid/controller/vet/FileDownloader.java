package com.tellanor.droid.controller.vet;

import android.os.AsyncTask;

import com.tellanor.droid.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams the URL into the File passed to execute(). The listener receives that file and the URL
 * on the UI thread.
 */
class FileDownloader extends AsyncTask<File, Integer, File> {
    private final String TAG = FileDownloader.class.getSimpleName();
    private File file;
    private DownloaderListener callback;
    private String url;

    public FileDownloader(final String url, final DownloaderListener callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(File... params) {

        AppLogger.debug(TAG, false, "Inside doInBackground() method");
        try {
            // One file per task. params[0] must be present, or the task is cancelled.
            file = params[0];
            FileOutputStream outputStream = new FileOutputStream(file);
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            //this will be used in reading the data from the internet
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength;
            // Copies in 1 KB chunks until read() returns -1 at end of stream.
            while ((bufferLength = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferLength);
            }

            //close the output stream when complete //
            outputStream.close();
        } catch (Exception e) {
            // A failure cancels the task, so onCancelled runs instead of onComplete.
            e.printStackTrace();
            cancel(false);
        }
        AppLogger.debug(TAG, false, "Outside doInBackground() method");
        return file;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancellation onPostExecute is not called, so the partial file is deleted here, the
        // listener gets onCancel and onComplete never fires.
        if (file != null && file.exists())
            file.delete();
        if (callback != null)
            callback.onCancel();
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        AppLogger.debug(TAG, false, "Inside onPostExecute() method");
        if (callback != null) {
            callback.onComplete(file, url);
        }
        AppLogger.debug(TAG, false, "Outside onPostExecute() method");
    }

    public interface DownloaderListener {
        void onComplete(File file, String url);

        void onCancel();
    }
}
