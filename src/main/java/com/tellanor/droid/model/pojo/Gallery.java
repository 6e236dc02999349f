/*
 * Describes one pet image with its owner ids, path, type and deleted flag. Sorting, equality and
 * hashing all use rank alone, with a null rank treated as "".
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Gallery implements Serializable, Comparable<Gallery> {
    @SerializedName("id")
    public String id;
    @SerializedName("pet_id")
    public String petId;
    @SerializedName("pet_owner_id")
    public String petOwnerId;
    @SerializedName("rank")
    public String rank;
    @SerializedName("image_path")
    public String path;
    @SerializedName("type")
    public String type;
    @SerializedName("is_deleted")
    public String isDeleted;
    @Override
    public int compareTo(Gallery another) {
        // Null ranks are replaced with "" on both objects, so sorting changes the items. Ranks
        // compare as strings, so "10" sorts before "9".
        if (another.rank ==null){
            another.rank="";
        }

        if (rank==null){
            rank ="";
        }
        return rank.compareTo(another.rank);
    }
    @Override
    public boolean equals(Object o) {
        String otherRank = ((Gallery)o).rank;
        // Two images with the same rank are equal even when their ids or paths differ, and
        // hashCode follows the same null-as-"" rule.
        return (rank == null ? "" : rank).equals(otherRank == null ? "" : otherRank);
    }

    @Override
    public int hashCode() {
        return (rank == null ? "" : rank).hashCode();
    }
}
