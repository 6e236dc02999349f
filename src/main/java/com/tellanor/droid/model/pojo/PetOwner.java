/*
 * Models a pet owner account with contact details, verification and status flags, the mate-making
 * radius and a nested SubscriptionPlan. Sorting uses lastVisited, and equals and hashCode use id.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PetOwner implements Serializable, Comparable<PetOwner>{
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("mobile")
    public String phoneNumber;

    @SerializedName("password")
    public String password;

    /**
     * The OTP flag and code are kept as strings, as the server sends them.
     */
    @SerializedName("is_otp_verified")
    public String isCodeVerified;

    @SerializedName("otp")
    public String verificationCode;

    @SerializedName("created_by")
    public String createdByVet;

    @SerializedName("is_blocked")
    public String isBlocked;

    @SerializedName("show_all_breeds")
    public String showAllBreedFlag;

    @SerializedName("last_visited")
    public String lastVisited;

    @SerializedName("is_active")
    public String isActive;

    @SerializedName("is_mate_making_show")
    public String isMakeMakingFeatureVisible;

    @SerializedName("is_expired")
    public String isExpired;

    @SerializedName("distance")
    public String mateMakingRadius;

    @SerializedName("subscription")
    public SubscriptionPlan subscription;

    /**
     * Has no JSON key and defaults to false.
     */
    public boolean isDummy;

    @Override
    public int compareTo(PetOwner another) {
        // Null lastVisited values become "" on both owners before the string comparison, so
        // sorting changes the objects.
        if (lastVisited ==null){
            lastVisited="";
        }

        if (another.lastVisited ==null){
            another.lastVisited="";
        }

        return (lastVisited).compareTo(another.lastVisited);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is id alone, which must be non-null. hashCode uses the same field.
        return id.equals(((PetOwner)o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
