/*
 * Holds one received notification with its title, message, type, payload, status and timestamp.
 * Equality and hashing use notifyLogId only.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotificationLog implements Serializable
{
    @SerializedName("id")
    public String notifyLogId;

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    @SerializedName("notify_type")
    public String notificationType;

    @SerializedName("payload")
    public String payload;

    @SerializedName("status")
    public String status;

    @SerializedName("timestamp")
    public String timeStamp;

    @Override
    public boolean equals(Object o)
    {
        NotificationLog log=(NotificationLog)o;
        // Null-safe: two logs that both have a null id are equal, and hashCode returns 0 for them,
        // which keeps the two methods consistent.
        return (this.notifyLogId==null ? log.notifyLogId==null : this.notifyLogId.equals(log.notifyLogId));
    }

    @Override
    public int hashCode()
    {
        return notifyLogId==null ? 0 : notifyLogId.hashCode();
    }
}
