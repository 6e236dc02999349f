package com.tellanor.droid.model.vet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A vet working under the logged vet's clinic. qualification holds the comma separated names and
 * qualificationId the ids in the same order.
 */
public class VetSubordinate implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("education")
    public String education;

    @SerializedName("qualification")
    public String qualification;

    @SerializedName("qualification_id")
    public String qualificationId;
}
