/*
 * Holds one bank account record as Gson reads and writes it, with each field bound to its JSON key
 * by @SerializedName, so a field name can differ from its key. Every value, account number and
 * timestamps included, is kept as a string, and the class is Serializable so the whole record can
 * go through Java serialization.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BankAccount implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("razor_pay_account_id")
    public String razorPayBankAccountId;
    @SerializedName("vet_id")
    public String vetId;
    @SerializedName("account_name")
    public String accountName;
    @SerializedName("account_email")
    public String accountEmail;
    @SerializedName("organization_type")
    public String organizationType;
    @SerializedName("beneficiary_name")
    public String beneficiaryName;
    @SerializedName("full_bussiness_name")
    public String fullBussinessName;
    @SerializedName("bank_account_number")
    public String bankAccountNumber;
    @SerializedName("bank_account_type")
    public String bankAccountType;
    @SerializedName("bank_ifsc_code")
    public String bankIfscCode;
    @SerializedName("created_on")
    public String createdOn;
    @SerializedName("time_stamp")
    public String timeStamp;
}
