/*
 * Pairs a qualification id with its name, and uses the id alone for equality and hashing.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Qualification implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;

    /**
     * Gson uses a no-argument constructor when one exists. The two-argument constructor lets the
     * app build entries directly.
     */
    public Qualification() {
    }

    public Qualification(String id, String qualification) {
        this.id=id;
        this.name=qualification;
    }

    @Override
    public boolean equals(Object o) {
        // id must be non-null. Two entries with the same id and different names are equal.
        return  id.equals(((Qualification) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
