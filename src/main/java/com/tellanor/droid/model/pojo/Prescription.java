/*
 * Models one medical-history entry: prescribed medicines, a nested DiagnosisReport and Report, the
 * subordinate vets, the procedure performed and details of the prescribing vet. Equality, hashing
 * and ordering all use prescriptionDate alone, compared as a string.
 */
package com.tellanor.droid.model.pojo;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tellanor.droid.model.vet.VetSubordinate;

import java.io.Serializable;
import java.util.ArrayList;

public class Prescription implements Serializable, Comparable<Prescription>
{
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String historyType;
    @SerializedName("pet_id")
    public String petId;
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @SerializedName("created_by")
    public String createdBy;
    @SerializedName("vet_id")
    public String vetId;
    @SerializedName("clinic_name")
    public String clinicName;
    @SerializedName("prescription_date")
    public String prescriptionDate;
    /**
     * Nested JSON objects and arrays map straight onto these types.
     */
    @SerializedName("diagnosis")
    public DiagnosisReport diagnosisReport;
    @SerializedName("medicines")
    public ArrayList<RxMedicine> rxMedicines;
    @SerializedName("vet_subordinates_list")
    public ArrayList<VetSubordinate> vetSubordinates;
    @SerializedName("procedure_performed")
    public String operationPerformed;
    @SerializedName("reports")
    public Report medicalReport;

    @SerializedName("name")//vet name
    public String vetName;
    @SerializedName("email")//vet email
    public String vetEmail;
    @SerializedName("mobile")//vet phone number
    public String vetMobile;
    @SerializedName("profile_image")
    public String profileImage;
    @SerializedName("qualification")
    public String vetQualification;
    @SerializedName("education")
    public String vetEducation;

    @Override
    public boolean equals(Object o) {
        Prescription prescription=(Prescription)o;
        // Two prescriptions on the same date are equal even with different ids, so a HashSet keeps
        // one per date. Two null dates also count as equal.
        return this.prescriptionDate == null ? prescription.prescriptionDate == null : this.prescriptionDate.equals(prescription.prescriptionDate);
    }

    @Override
    public int hashCode() {
        return prescriptionDate == null ? 0 : prescriptionDate.hashCode();
    }

    @Override
    public int compareTo(@NonNull Prescription o) {
        // Unlike equals, this needs a non-null prescriptionDate on both objects. Dates order as
        // text, so "2020-01-05" sorts before "2020-01-10" only because the format is fixed-width.
        return this.prescriptionDate.compareTo(o.prescriptionDate);
    }

    /**
     * Declared after the methods but still mapped by Gson to "time_stamp".
     */
    @SerializedName("time_stamp")
    public String timeStamp;



}
