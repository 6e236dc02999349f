package com.tellanor.droid.model.vet;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.model.pojo.BankAccount;
import com.tellanor.droid.model.pojo.BusinessHour;
import com.tellanor.droid.model.pojo.SubscriptionPlan;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every nested object is Serializable, so a vet can go through an Intent extra and Java
 * serialization together with its plan, billing detail, bank account and sub-vets.
 */
public class Vet implements Serializable {
    @SerializedName("id")
    public String userId;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("mobile")
    public String mobileNo;

    @SerializedName("password")
    public String password;

    /**
     * "1" once an operator has approved the account, "0" while it waits.
     */
    @SerializedName("is_approved")
    public String isApproved;

    @SerializedName("is_active")
    public String isActive;

    @SerializedName("clinic_name")
    public String clinicName;

    @SerializedName("user_address")
    public UserAddress userAddress;

    /**
     * Comma separated names; qualificationId holds the ids in the same order.
     */
    @SerializedName("qualification")
    public String qualification;

    @SerializedName("qualification_id")
    public String qualificationId;

    @SerializedName("education")
    public String education;

    /**
     * Years of experience as a number in text, e.g. "4" or "4.0".
     */
    @SerializedName("work_experience")
    public String experience;

    @SerializedName("consultation_fee")
    public String consultationFee;

    /**
     * Index into R.array.close_day; 0 means open on all days.
     */
    @SerializedName("close_day")
    public int closeDay;

    @SerializedName("working_hours")
    public ArrayList<BusinessHour> businessHours;

    @SerializedName("subscription")
    public SubscriptionPlan subscription;

    @SerializedName("billing_details")
    public BillingDetail billingDetail;

    @SerializedName("vet_subordinates_list")
    public ArrayList<VetSubordinate> vetSubordinates;

    @SerializedName("bank_account")
    public BankAccount bankAccount;

    /**
     * Vets are equal when their ids match, so a Vet holding only userId finds its entry with
     * indexOf.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Vet && userId != null && userId.equals(((Vet) o).userId);
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    /**
     * The clinic address as the vet entered it.
     */
    public static class UserAddress implements Serializable {
        @SerializedName("address")
        public String address;
    }
}
