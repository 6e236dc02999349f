/*
 * Models one invoice line, with tax rates and the total as doubles and quantity, amount and
 * discount as strings. Identity rests on id alone: equals and hashCode both use it, so list
 * lookups and hash sets treat items with the same id as one item.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BillingItem implements Serializable
{
    @SerializedName("id")
    public String id;

    @SerializedName("vet_id")
    public String vetId;

    @SerializedName("billing_medicine_mapping_id")
    public String billingMedicineMappingId;

    public int posOfItemToBeEdited=-1;
    public boolean isDeletable=true;
    public boolean showItem;

    @SerializedName("name")
    public String name;

    @SerializedName("unit")
    public String unit;

    @SerializedName("cgst")
    public double cgst;

    @SerializedName("sgst")
    public double sgst;

    @SerializedName("quantity")
    public String quantity;

    @SerializedName("amount")
    public String amount;

    @SerializedName("discount")
    public String discount;

    @SerializedName("total")
    public double totalCalculatedAmount;

    @SerializedName("type")
    public String type;
    public String priceList;

    @SerializedName("time_stamp")
    public String timeStamp;


    @Override
    public boolean equals(Object o) {
        // Only id is compared, so id must be non-null here. Two items with the same id and
        // different amounts still count as equal.
        return id.equals(((BillingItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
