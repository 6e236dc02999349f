/*
 * Holds one message id that Gson maps to and from JSON.
 */
package com.tellanor.droid.chat.model.chatroom;

import com.google.gson.annotations.SerializedName;

public class ReadMessage {
    /**
     * The JSON key differs from the field name, so this annotation links them.
     */
    @SerializedName("last_message_id")
    public String lastSeenMessageId;
}
