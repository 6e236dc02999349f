/*
 * Receives a decoded thumbnail, null when the download or decoding failed, together with its chat
 * message.
 */
package com.tellanor.droid.chat.downloadoperations;

import android.graphics.Bitmap;

import com.tellanor.droid.chat.model.chatroom.ChatMessage;

public interface DownloadedThumbnailCallBack {
    void onThumbnailDownloaded(Bitmap bitmap, ChatMessage chatMessage);
}
