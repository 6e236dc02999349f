/*
 * Callback through which an attachment picker reports the chosen option or the current location.
 */
package com.tellanor.droid.chat.helper.customchatattachmentdialog;

public interface AttachmentOptionCallBack {
    void setSelectedOption(int option);

    void setCurrLocation(double latitude, double longitude, String address);
}
