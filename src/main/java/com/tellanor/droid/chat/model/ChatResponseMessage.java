/*
 * Gson model for a chat API reply holding a title and a message.
 */
package com.tellanor.droid.chat.model;

import com.google.gson.annotations.SerializedName;

public class ChatResponseMessage {
    @SerializedName("title")
    public String title;
    @SerializedName("message")
    public String message;

}
