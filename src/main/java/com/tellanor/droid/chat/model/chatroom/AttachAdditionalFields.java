/*
 * Gson model for extra attachment fields, currently only a creation date.
 */
package com.tellanor.droid.chat.model.chatroom;

import com.google.gson.annotations.SerializedName;

public class AttachAdditionalFields {
    @SerializedName("createdDate")
    public String createdDate;
}
