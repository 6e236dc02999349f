/*
 * Holds the diagnosis attached to a prescription: pet, owner and vet ids, the diagnosis stages, a
 * client comment and a next-visit note, all as strings. Every field has @Expose, so a Gson built
 * to skip unexposed fields still reads and writes all of them.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiagnosisReport implements Serializable{
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("prescription_id")
    public String prescriptionId;
    @Expose
    @SerializedName("pet_id")
    public String petId;
    @Expose
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @Expose
    @SerializedName("created_on")
    public String createdOn;
    @Expose
    @SerializedName("time_stamp")
    public String timeStamp;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("vet_id")
    public String vetId;
    @Expose
    @SerializedName("primary_diagnosis")
    public String primaryDiagnosis;
    @Expose
    @SerializedName("diffrential")
    public String diffrential;
    @Expose
    @SerializedName("tentetive")
    public String tentetive;
    /**
     * The JSON key "final" is a Java keyword, so it maps onto the field _final.
     */
    @Expose
    @SerializedName("final")
    public String _final;
    @Expose
    @SerializedName("client_comment")
    public String clientComment;
    @Expose
    @SerializedName("is_deleted")
    public String isDeleted;
    @Expose
    @SerializedName("next_visit_note")
    public String nextVisitNote;
}
