/*
 * Holds a subscription plan: id, name, amount, duration, user type, and start and expiry dates,
 * all as strings read by Gson.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionPlan implements Serializable
{
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("amount")
    public String amount;

    @SerializedName("duration")
    public String duration;

    @SerializedName("user_type")
    public String userType;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("expiry_date")
    public String expiryDate;
}
