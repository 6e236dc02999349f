/*
 * Receives the socket id and socket once a connection has an id.
 */
package com.tellanor.droid.chat.socketconnection;

import io.socket.client.Socket;

public interface SocketIdCallBack {
    void onSocketConnect(String socketId,Socket socket);
}
