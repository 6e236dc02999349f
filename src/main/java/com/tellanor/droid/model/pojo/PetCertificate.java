/*
 * Describes one certificate image stored for a pet: its id, pet and owner ids, file path and
 * deleted flag, all as strings.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PetCertificate implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("pet_id")
    public String petId;
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @SerializedName("image_path")
    public String path;
    @SerializedName("is_deleted")
    public String isDeleted;
}
