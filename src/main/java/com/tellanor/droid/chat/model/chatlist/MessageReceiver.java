/*
 * Holds one chat-list row as plain values filled one by one through setters, with no parsing or
 * checks. Only friendId takes part in equals and hashCode, so two rows for the same friend match
 * even when their messages, counts or names differ.
 */
package com.tellanor.droid.chat.model.chatlist;

/**
 * One row of the chat list: a friend and the last message exchanged with them. Two rows are equal
 * when they are for the same friend, so a row is found with indexOf on an object carrying only the
 * friend id.
 */
public class MessageReceiver {
    private String lastMessageTime;
    private String lastMessageDate;
    private String lastMessage;
    private String lastMessageType;
    private String source;
    private String lastMessageId;
    private String friendId;
    private String friendName;
    private String friendImageUrl;
    private int isFriend;
    private String createdDate;
    /**
     * Kept as the text that was set; nothing here turns it into a number.
     */
    private String unreadCount;

    /**
     * Every field starts null, and isFriend starts 0, until a setter fills it.
     */
    public MessageReceiver() {
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getFriendImageUrl() {
        return friendImageUrl;
    }

    public void setFriendImageUrl(String friendImageUrl) {
        this.friendImageUrl = friendImageUrl;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) is false.
        if (!(o instanceof MessageReceiver)) {
            return false;
        }
        String otherFriendId = ((MessageReceiver) o).friendId;
        // Two rows whose friend ids are both null count as equal. For example, rows with friendId
        // "7" are equal whatever their last message.
        return friendId != null ? friendId.equals(otherFriendId) : otherFriendId == null;
    }

    @Override
    public int hashCode() {
        // Hashes only friendId, matching equals, so equal rows land in the same hash bucket. A
        // null id hashes to 0.
        return friendId != null ? friendId.hashCode() : 0;
    }
}
