/*
 * Holds one prescribed vaccination for a pet, read from JSON by Gson together with its
 * vaccination-name entries. It orders entries by due date and identifies them by id, for sorting
 * and for set or map use.
 */
package com.tellanor.droid.model.vaccination;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RxVaccination implements Serializable, Comparable<RxVaccination> {
    @SerializedName("id")
    public String id;
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @SerializedName("pet_id")
    public String petId;
    @SerializedName("vaccination_type_id")
    public String vaccinationTypeId;
    @SerializedName("vaccination_type")
    public String vaccinationType;
    @SerializedName("vaccination_names")
    public ArrayList<RxVaccinationName> vaccinationNames;
    /**
     * These three have no JSON key. nextDueDate and isDueDateExpired are filled by
     * VaccinationHandler.sortVaccinationAccordingToTheirDueDate, and compareTo sorts a missing
     * nextDueDate first.
     */
    public String nextDueDate;
    public String recordType;
    public boolean isDueDateExpired;

    /**
     * Compares the due-date Strings character by character; for zero-padded yyyy-MM-dd values,
     * that order is also calendar order.
     */
    @Override
    public int compareTo(RxVaccination another) {
        return (this.nextDueDate == null ? "" : this.nextDueDate).compareTo(another.nextDueDate == null ? "" : another.nextDueDate);
    }

    /**
     * Two entries are equal when their ids match, whatever their other fields hold, which keeps
     * equals consistent with hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        return this.id.equals(((RxVaccination) obj).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
