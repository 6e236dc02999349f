/*
 * Describes one prescribed medicine: dose, daily frequency, meal timing, number of days and who
 * created it, plus two app-side fields for a procedure performed. Equality and hashing use id,
 * null-safe, while sorting uses createdBy.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RxMedicine implements Serializable, Comparable<RxMedicine>
{
    @SerializedName("id")
    public String id;
    @SerializedName("medicine_id")
    public String medicineId;
    @SerializedName("medicines_name")
    public String medicinesName;
    @SerializedName("description")
    public String description;
    @SerializedName("dose_quantity")
    public String doseQuantity;
    /**
     * The key "per_day_dose" fills frequency, while the key "frequency" fills numberOfDays below.
     */
    @SerializedName("per_day_dose")
    public String frequency;
    @SerializedName("doses")
    public String doses;
    @SerializedName("meal")
    public String meal;
    @SerializedName("frequency")//number of days
    public String numberOfDays;
    @SerializedName("created_by")
    public String createdBy;

    /**
     * These have no JSON key and are set by the app.
     */
    public String operationPerformedComment;
    public boolean isOperationPerformed;

    @Override
    public boolean equals(Object o) {
        RxMedicine rxMedicine=(RxMedicine)o;
        // Two medicines with null ids are equal, and hashCode gives both 0.
        return this.id == null ? rxMedicine.id == null : this.id.equals(rxMedicine.id);
    }

    @Override
    public int hashCode() {
        return (id!=null ? id.hashCode() : 0);
    }

    @Override
    public int compareTo(RxMedicine o) {
        // Orders by createdBy as text, which must be non-null on both objects.
        return this.createdBy.compareTo(o.createdBy);
    }
}
