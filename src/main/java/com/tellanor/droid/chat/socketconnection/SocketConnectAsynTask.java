/*
 * Connects the shared chat socket off the main thread and reports its id. doInBackground starts
 * the connection on the single socket from SocketInstance, and onPostExecute then runs on the main
 * thread. If the socket already has an id, the callback receives the id and the socket. Otherwise
 * a new task retries.
 */
package com.tellanor.droid.chat.socketconnection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.utils.AppPrefManager;

import io.socket.client.Socket;

public class SocketConnectAsynTask extends AsyncTask<Void, Void, Socket> {
    private final String TAG=getClass().getSimpleName();
    private Context context;
    private SocketIdCallBack socketIdCallBack;
    private String mSocketId;

    public SocketConnectAsynTask(Context context, SocketIdCallBack socketIdCallBack) {
        this.socketIdCallBack = socketIdCallBack;
        this.context = context;
    }

    @Override
    protected Socket doInBackground(Void... params) {

        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside doInBackground()");
        Socket mSocket = SocketInstance.getSocketInstance();
        mSocket.connect();
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside doInBackground()");
        return mSocket;

    }

    @Override
    protected void onPostExecute(Socket mSocket) {
        super.onPostExecute(mSocket);
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside onPostExecute()");
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "socket connected" + mSocket.connected()+mSocket.id());
        // The id may still be null here if the connection has not finished.
        mSocketId = mSocket.id();

        if (mSocketId == null) {


            try {
                // Retries happen only for pet owners, with no delay or limit, until an id appears.
                // For other user types, or no logged-in user, the callback is never called. Any
                // exception from reading preferences is printed and also ends the attempt without
                // a callback.
                AppPrefManager appPrefs = AppPrefManager.getInstance(context);
                UserType userType = appPrefs.getLoggedUserType();

                if (userType != null) {


                    // Retry the connection for logged-in pet owners
                    if (userType == UserType.petOwner) {

                        new SocketConnectAsynTask(context, socketIdCallBack).execute();

                    }


                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            socketIdCallBack.onSocketConnect(mSocketId, mSocket);

        }
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside onPostExecute()");

    }
}
