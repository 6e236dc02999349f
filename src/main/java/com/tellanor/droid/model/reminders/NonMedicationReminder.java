/*
 * Holds one reminder other than a medication, read from JSON by Gson into String fields, plus an
 * enum slot for its kind.
 */
package com.tellanor.droid.model.reminders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NonMedicationReminder implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("created_by_id")
    public String createdById;
    @SerializedName("created_by")
    public String createdBy;
    @SerializedName("vet_id")
    public String vetId;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;

    @SerializedName("type")
    public String type;

    public ReminderType reminderType;

    /**
     * The three kinds of reminder the reminderType slot can name.
     */
    public enum ReminderType {
        VACCINATION,
        DEWORMING,
        FOLLOWUP
    }

    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("alert_before")
    public String alertBefore;
    @SerializedName("time")
    public String time;
    @SerializedName("is_active")
    public String isActive;

    @SerializedName("reminder_alert_time_id")
    public String reminderAlertTimeId;
}
