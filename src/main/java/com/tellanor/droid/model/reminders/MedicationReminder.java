/*
 * Holds one medication reminder as Gson reads it from JSON, with every value kept as a String,
 * including dates, dose quantity and the is_active flag. Being Serializable, a whole reminder can
 * be written through Java serialization.
 */
package com.tellanor.droid.model.reminders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MedicationReminder implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("created_by_id")
    public String createdById;
    @SerializedName("created_by")
    public String createdBy;
    @SerializedName("medicine_id")
    public String medicineId;
    @SerializedName("medicine_name")
    public String medicineName;
    @SerializedName("description")
    public String description;
    @SerializedName("dose_quantity")
    public String doseQuantity;
    @SerializedName("type")
    public String type;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    /**
     * The JSON key frequency fills noOfDays, not the field named frequency below.
     */
    @SerializedName("frequency")
    public String noOfDays;

    /**
     * The JSON key per_day_dose fills this field.
     */
    @SerializedName("per_day_dose")
    public String frequency;

    @SerializedName("time")
    public String time;

    @SerializedName("doses")
    public String doses;

    @SerializedName("is_active")
    public String isActive;

    @SerializedName("reminder_alert_time_id")
    public String reminderAlertTimeId;

    @SerializedName("meal")
    public String meal;

}
