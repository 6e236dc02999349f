/*
 * Pairs a deworming id with its name, and treats names that differ only in letter case as the same
 * entry.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DewormingName implements Serializable{
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;

    @Override
    public boolean equals(Object o) {
        return name.equalsIgnoreCase(((DewormingName)o).name);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            // Folding each char to upper case and then to lower case gives "Abc" and "aBC" the
            // same hash, matching equalsIgnoreCase in equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }
}
