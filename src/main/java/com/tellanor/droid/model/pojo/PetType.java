/*
 * Pairs a pet type with its list of breeds. Ordering, equality and hashing all use typeName,
 * case-sensitive, so the three agree.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PetType implements Comparable {

    @SerializedName("breed_types")
    public ArrayList<PetBreed> breeds;
    @SerializedName("id")
    public String typeId;
    @SerializedName("type")
    public String typeName;

    @Override
    public int compareTo(Object another) {
        // typeName must be non-null on both objects. The unchecked cast expects another PetType.
        return (typeName).compareTo(((PetType)another).typeName);
    }

    @Override
    public boolean equals(Object o) {
        return typeName.equals(((PetType)o).typeName);
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }
}
