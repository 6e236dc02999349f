/*
 * Holds a breed id and name. Equality ignores letter case, with a hash folded the same way, but
 * ordering is case-sensitive.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PetBreed implements Serializable, Comparable {

    @SerializedName("id")
    public String breedId;

    @SerializedName("type")
    public String breedName;

    @Override
    public int compareTo(Object another) {
        // Case-sensitive, unlike equals: "Pug" and "pug" are equal, yet compareTo does not return
        // 0 for them.
        return (breedName).compareTo(((PetBreed)another).breedName);
    }

    @Override
    public boolean equals(Object o) {
        return breedName.equalsIgnoreCase(((PetBreed)o).breedName);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < breedName.length(); i++) {
            // Upper-then-lower folding of each char gives case variants of a name the same hash,
            // matching equalsIgnoreCase.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(breedName.charAt(i)));
        }
        return h;
    }
}
