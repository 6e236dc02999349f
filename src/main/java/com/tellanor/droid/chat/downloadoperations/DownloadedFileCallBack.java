/*
 * Receives a downloaded file's absolute path, or null on failure or cancellation, with its
 * message.
 */
package com.tellanor.droid.chat.downloadoperations;

import com.tellanor.droid.chat.model.chatroom.ChatMessage;

public interface DownloadedFileCallBack {
    void onFileDownloaded(String file, ChatMessage chatMessage);
}
