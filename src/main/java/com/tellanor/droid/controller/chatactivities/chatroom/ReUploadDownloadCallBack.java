/*
 * Callback that asks for a message's upload or download to be retried, chosen by isDownload and
 * identified by message_id.
 */
package com.tellanor.droid.controller.chatactivities.chatroom;

public interface ReUploadDownloadCallBack {
    void reUploadDownload(boolean isDownload, int message_id);
}
