/*
 * Reacts to connectivity broadcasts. When the device is online, it syncs the message list and
 * reconnects and re-registers the chat socket. When offline, it disconnects the stored socket and
 * updates the upload and resend state in the database. In both cases it then broadcasts a
 * "networkChange" intent whose boolean extra "networkConnected" tells chat screens the new state.
 */
package com.tellanor.droid.chat.networkoperations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.SyncMessage;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;

import io.socket.client.Socket;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver","inside onReceive()");
        try {
Intent intentChatRoom=new Intent("networkChange");
            if (CommonUtils.isConnectedToInternet(context)) {
                ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver","inside if");

                intentChatRoom.putExtra("networkConnected",true);
                // Swaps in the application context, so the sync, the registration and the final
                // broadcast all use it rather than the receiver's context.
                context =TellanorApplication.getAppContext();
                SyncMessage.synMessageList(context);
                // The socket was disconnected when the network went: connect it again and register.
                SocketRegistration.socketRegistration(context);
            }//Offline: disconnect the socket and update the upload/resend state in the database
            else {
                ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver","inside else");
                intentChatRoom.putExtra("networkConnected",false);
                // Null until a socket registration has completed, hence the check below.
                Socket socket = SocketRegistration.getSocketObj();
                if (socket != null) {
                ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver", "socket id:" + socket.id());
                ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver","socket state before:"+socket.connected());
                socket.disconnect();
                ChatLogUtils.printLog(ChatLogUtils.ERROR,"NetworkStateReceiver","socket state after:"+socket.connected());
                }
                ChatHelper.updateUploadResendInDatabase(context);

            }
            // Sent in both branches, after the socket work. An exception thrown earlier skips this
            // broadcast.
            context.sendBroadcast(intentChatRoom);
        } catch (Exception e) {
            // Any failure is only logged, so onReceive never throws.
            Log.d("NetworkStateReceiver","exception"+e);
        }

    }
}
