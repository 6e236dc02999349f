/*
 * Chat message model that Gson fills from JSON and that can travel between Android components as a
 * Parcelable or through Java serialization. Fields without @SerializedName are serialized by Gson
 * under their own field names, such as "messageTime". Two messages count as the same message when
 * their message ids match, so lists and hash sets deduplicate by server id.
 */
package com.tellanor.droid.chat.model.chatroom;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatMessage implements Parcelable,
        Serializable {
    @SerializedName("message")
    public String message;

    @SerializedName("message_id")
    public String messageId;
    public String messageTime;
    public String messageDate;
    @SerializedName("type")
    public String type;
    @SerializedName("source")
    public String source;
    @SerializedName("is_seen")
    public String isSeen;
    public int isTyping;
    @SerializedName("sender_id")
    public String senderId;
    @SerializedName("created_date")
    public String createdDate;
    public String tempCreatedDate;
    @SerializedName("receiver_id")
    public String receiverId;
    public String localAttachmentPath;
    @SerializedName("attachment_url")
    public String attachmentUrl;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    @SerializedName("sender_name")
    public String senderName;
    public byte[] thumbnail;
    public int isUpload;
    public String tag;
    public int isResend;


    public ChatMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    protected ChatMessage(Parcel in) {
        message = in.readString();
        messageId = in.readString();
        messageTime = in.readString();
        messageDate = in.readString();
        type = in.readString();
        source = in.readString();
        isSeen = in.readString();
        isTyping = in.readInt();
        senderId = in.readString();
        createdDate = in.readString();
        tempCreatedDate = in.readString();
        receiverId = in.readString();
        localAttachmentPath = in.readString();
        attachmentUrl = in.readString();
        thumbnailUrl = in.readString();
        senderName = in.readString();
        // Returns null when writeByteArray was given null, so a missing thumbnail survives the
        // round trip.
        thumbnail = in.createByteArray();
        isUpload=in.readInt();
        tag = in.readString();
        isResend = in.readInt();
    }

    /**
     * Android uses this to rebuild messages and arrays of messages from a Parcel.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage otherObj = (ChatMessage) obj;
        return messageId != null && messageId.equals(otherObj.messageId);
    }

    @Override
    public int hashCode() {
        return messageId != null ? messageId.hashCode() : super.hashCode();
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(messageId);
        dest.writeString(messageTime);
        dest.writeString(messageDate);
        dest.writeString(type);
        dest.writeString(source);
        dest.writeString(isSeen);
        dest.writeInt(isTyping);
        dest.writeString(senderId);
        dest.writeString(createdDate);
        dest.writeString(tempCreatedDate);
        dest.writeString(receiverId);
        dest.writeString(localAttachmentPath);
        dest.writeString(attachmentUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(senderName);
        dest.writeByteArray(thumbnail);
        dest.writeInt(isUpload);
        dest.writeString(tag);
        dest.writeInt(isResend);
    }
}
