/*
 * Models a pet as different responses describe it, with profile, breed and type, mating-request
 * status, gallery images and last-visit time. Chat summary fields are filled in by the app and
 * have no JSON keys. Sorting orders pets by lastVisited, while equals and hashCode use petId.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Pet implements Serializable, Comparable<Pet>{
    @SerializedName("date_of_birth")
    public String dateOfBirth;

    /**
     * An Integer, read from whichever of "petId", "id" or "pet_id" the response uses. If several
     * are present, the last one read wins.
     */
    @SerializedName(value = "petId", alternate = {"id", "pet_id"})
    public Integer petId;

    @SerializedName("pet_owner_id")
    public String petOwnerId;

    @SerializedName("pet_owner_name")
    public String petOwnerName;

    @SerializedName("pet_type")
    public String petType;

    @SerializedName("profile_image")
    public String profileImage;

    @SerializedName("breed_type")
    public String breedName;

    @SerializedName("breed_type_id")
    public String breedTypeId;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("gender")
    public String gender;

    @SerializedName("neutered_spayed")
    public String neuteredSpayed;

    @SerializedName("created_on")
    public String createdOn;

    @SerializedName("pet_type_id")
    public String petTypeId;

    @SerializedName("weight")
    public String weight;

    @SerializedName("distance")
    public String distance;

    @SerializedName("status")
    public String matingRequestStatus;

    @SerializedName("request_id")
    public String petMatingRequestId;

    @SerializedName("last_visited")
    public String lastVisited;

    @SerializedName("flag")
    public String reportedFlag;

    /**
     * The JSON key is spelled "gallary". The list holds Gallery items, which sort by rank.
     */
    @SerializedName("gallary")
    public ArrayList<Gallery> galleries;

    public String messageCreatedDate,lastMessageId;
    public String recordType,lastMessage,lastMessageTime,unreadMessageCount,lastMessageDate,lastMsgFormattedDate;

    @Override
    public int compareTo(Pet another) {
        // A null lastVisited on either pet is replaced with "", so sorting changes the objects.
        // Values compare as strings, so they come out in time order only when the text format
        // sorts that way.
        if (lastVisited ==null){
            lastVisited="";
        }

        if (another.lastVisited ==null){
            another.lastVisited="";
        }

        return (lastVisited).compareTo(another.lastVisited);
    }

    @Override
    public boolean equals(Object o) {

        // Integer.equals on petId, which must be non-null. Two Pet objects from different
        // responses with the same id are equal.
        return petId.equals(((Pet) o).petId);
    }

    @Override
    public int hashCode() {
        return petId.hashCode();
    }
}
