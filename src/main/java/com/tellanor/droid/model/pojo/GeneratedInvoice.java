/*
 * Represents an invoice as the server returns it: pet, owner and vet ids, date, payment mode,
 * cancel flag and totals as strings. It also holds a nested BillingDetail, the subordinate vets
 * and the list of BillingItem lines. Its fields are only data.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.model.vet.BillingDetail;
import com.tellanor.droid.model.vet.VetSubordinate;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneratedInvoice implements Serializable {

    @SerializedName("vet_subordinates")
    public ArrayList<VetSubordinate> subVetList;

    /**
     * On read, the value may come under "invoiceId", "id" or "invoice_id". If more than one of
     * these keys appears, Gson keeps the last one read. On write, only "invoiceId" is used.
     */
    @SerializedName(value = "invoiceId", alternate = {"id", "invoice_id"})
    public String invoiceId;

    @SerializedName("pet_id")
    public String petId;

    @SerializedName("is_cancel")
    public String invoiceCancelledStatus;

    @SerializedName("vet_id")
    public String vetId;

    @SerializedName("pet_owner_id")
    public String petOwnerId;

    @SerializedName("invoice_date")
    public String invoiceDate;

    @SerializedName("email")
    public String email;

    @SerializedName("name")
    public String name;

    /**
     * Goods and other totals arrive as separate strings and must be parsed before any sum is made.
     */
    @SerializedName("total_goods_amount")
    public String totalMedicineItemAmount;

    @SerializedName("total_others_amount")
    public String totalOtherItemAmount;

    @SerializedName("billing_details")
    public BillingDetail billingDetail;

    @SerializedName("payment_mode")
    public String paymentMode;

    @SerializedName("billing_list")
    public ArrayList<BillingItem> billingItems;

}
