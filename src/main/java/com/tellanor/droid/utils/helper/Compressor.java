/*
 * GZIP-compresses the contents of an input stream on an AsyncTask while a cancelable progress
 * dialog is shown, then hands the result to an OnCompressorCallback as an in-memory stream. One
 * shared instance keeps the running task and dialog in fields, so the dialog's cancel listener can
 * cancel the task and onPostExecute can dismiss the dialog. Each call to compressInputStreamData
 * replaces both fields with those of the newest run.
 */
package com.tellanor.droid.utils.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.tellanor.droid.R;
import com.tellanor.droid.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is responsible to handle the GZIP compression of data
 */
public class Compressor {
    private final String TAG = Compressor.class.getSimpleName();
    /**
     * Kept in a field so the dialog's cancel listener, created before the task starts running, can
     * reach it.
     */
    private AsyncTask task;
    private ProgressDialog progressDialog;
    private static Compressor mInstance;

    private Compressor(){}

    public static synchronized Compressor getInstance(){
        if(mInstance == null){
            mInstance = new Compressor();
        }

        return mInstance;
    }


    /**
     * This interface defines call back methods that are called on completion or cancellation of the compressing
     * process of data
     */
    public interface OnCompressorCallback{
        /**
         * Receives null when compression stopped on an IOException.
         */
        void onComplete(InputStream inputStream);
        void onCancel();
    }


    /**
     * This method creates task to compress data that is being received from file
     * @param context Api context
     * @param onCompressorCallback callback that delegates call back methods
     * @param inputStream file whose data is to be compressed
     * @return Asynctask that represents task
     */
    public AsyncTask compressInputStreamData(final Context context, final OnCompressorCallback onCompressorCallback, final InputStream inputStream){

        // The task takes no parameters; doInBackground reads the stream captured from the
        // enclosing call.
        task = new AsyncTask<Object, Void, InputStream>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppLogger.error(TAG, false, "Inside onPreExecute() method");

                //show cancelable progress; cancelling it cancels the task
                progressDialog = ProgressDialog.show(context, "", context.getString(R.string.compressing), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(task != null){
                            task.cancel(true);
                        }
                    }
                });

                progressDialog.show();

            }

            @Override
            protected InputStream doInBackground(Object... objects) {
                InputStream compressedInputStream = null;
                try{
                    AppLogger.error(TAG, false, "File size before compression => "+inputStream.available());


                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    try {
                        // Data is copied in chunks of up to 10240 bytes: a 25000-byte stream may
                        // be read as 10240, 10240 and 4520 bytes before read returns -1.
                        byte[] buffer = new byte[10240];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            gzipOutputStream.write(buffer, 0, len);
                        }
                    } finally {
                        // Both streams are closed even when a read fails; errors while closing are
                        // ignored.
                        try {
                            inputStream.close();
                        }catch (IOException ex){}

                        try {
                            gzipOutputStream.close();
                        }catch (IOException e){}

                    }

                    // This runs after the finally block has closed the GZIP stream, which writes
                    // its trailer, so the byte array holds complete GZIP data.
                    compressedInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                }catch(IOException e){
                    // A read or write failure ends here and leaves the result null.
                    e.printStackTrace();
                }

                return compressedInputStream;
            }

            @Override
            protected void onPostExecute(InputStream compressedData) {
                super.onPostExecute(compressedData);

                // The callback runs before the dialog is dismissed and receives the stream even
                // when it is null.
                onCompressorCallback.onComplete(compressedData);

                if(progressDialog != null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                // compression failed if no data was produced
                if(compressedData == null){
                    return;
                }

                try {
                    // available() on the in-memory stream reports the bytes not yet read, which is
                    // the compressed size unless the callback has already consumed some.
                    AppLogger.error(TAG, false, "File size after compression => " + compressedData.available());
                }catch (IOException e){
                    e.printStackTrace();
                }

            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Once the task is cancelled, AsyncTask calls this instead of onPostExecute, so a
                // cancelled run reports only onCancel.
                onCompressorCallback.onCancel();
            }
        };

        task.execute();

        // Returned so the caller can cancel the run.
        return task;
    }
}
