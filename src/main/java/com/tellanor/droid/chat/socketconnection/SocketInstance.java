/*
 * Lazily builds a single Socket.IO client for the chat server URL and hands the same instance to
 * every caller. The method is synchronized, so concurrent first calls cannot create two sockets. A
 * malformed URL is rethrown as an unchecked exception.
 */
package com.tellanor.droid.chat.socketconnection;

import android.util.Log;

import com.tellanor.droid.chat.utils.ChatConstant;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketInstance {
    private static Socket mSocket ;
    private SocketInstance() {
    }
    public synchronized static Socket getSocketInstance() {

        if (mSocket == null) {
            try {
                mSocket = IO.socket(ChatConstant.CHAT_SERVER_URL);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            Log.e("SocketInstance","mSocket is not null");
        }
        return mSocket;
    }

}
