/*
 * Gson model for chat API payloads whose fields map to snake_case JSON keys.
 */
package com.tellanor.droid.chat.model;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.chat.model.chatroom.AttachAdditionalFields;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.model.chatroom.Friend;
import com.tellanor.droid.chat.model.chatroom.ReadMessage;

public class ChatPayload {
    @SerializedName("friend_list")
    public Friend[] friendList;
    @SerializedName("image")
    public String imageUrl;
    @SerializedName("thumbnail")
    public String thumbnailUrl;
    @SerializedName("additional_parameter")
    public AttachAdditionalFields additionalFields;
    /**
     * Gson matches this key literally, so it must be spelled exactly as the JSON spells it.
     */
    @SerializedName("attchment_url")
    public String attachmentUrl;
    /**
     * The "message" key here holds an object carrying the last seen message id, not text.
     */
    @SerializedName("message")
    public ReadMessage readMessage;
    @SerializedName("message_list")
    public ChatMessage[] chatMessages;
    @SerializedName("last_message_id")
    public String lastMessageId;
    /**
     * Kept as the raw string the server sends.
     */
    @SerializedName("restore_media")
    public String restoreMediaValue;


}
