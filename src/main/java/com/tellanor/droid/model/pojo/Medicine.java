/*
 * Pairs a medicine's id and name, read by Gson from the keys id and name.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Medicine implements Serializable{
    @SerializedName("id")
    public String medicineId;

    @SerializedName("name")
    public String medicineName;

}
