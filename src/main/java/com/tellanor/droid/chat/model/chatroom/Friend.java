package com.tellanor.droid.chat.model.chatroom;

import com.google.gson.annotations.SerializedName;

/**
 * A chat partner, as the server's friend_list entries and the friend table hold it.
 */
public class Friend {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("name")
    public String name;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("is_friend")
    public int isFriend;
    @SerializedName("block_by")
    public int blockedById;

    public Friend() {
    }
}
