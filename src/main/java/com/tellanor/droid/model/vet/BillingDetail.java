package com.tellanor.droid.model.vet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The invoice header of a vet. The keys match the part names vet-update-billing-details is sent;
 * signaturePath is the URL of the uploaded signature image.
 */
public class BillingDetail implements Serializable {
    @SerializedName("billing_name")
    public String billingName;

    @SerializedName("billing_address")
    public String billingAddress;

    @SerializedName("tin")
    public String tin;

    @SerializedName("cin")
    public String cin;

    @SerializedName("signature_path")
    public String signaturePath;
}
