/*
 * Gson fills these public fields from the server's JSON reply, matched by the SerializedName keys:
 * a numeric status code, a chat payload, title and detail text, and extra attachment fields.
 */
package com.tellanor.droid.chat.chatserveroperations;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.chat.model.ChatPayload;
import com.tellanor.droid.chat.model.chatroom.AttachAdditionalFields;

public class ApiResponse {
    @SerializedName("status_code")
    public int status_code;
    @SerializedName("payload")
    public ChatPayload payload;
    @SerializedName("title")
    public String title;
    @SerializedName("detail")
    public String detail;
    @SerializedName("additional_parameter")
    public AttachAdditionalFields additionalFields;
}
