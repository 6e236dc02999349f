/*
 * Holds the tax and fee values for a payment, as strings from the JSON keys: CGST, SGST, TDS, the
 * gateway fee and the vet commission.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxCharge implements Serializable
{
    @SerializedName("cgst")
    public String cgst;

    @SerializedName("sgst")
    public String sgst;

    @SerializedName("tds")
    public String tds;

    @SerializedName("payment_gateway_transaction_fee")
    public String paymentGatewayTransactionFee;

    @SerializedName("vet_commission")
    public String vetCommission;
}
