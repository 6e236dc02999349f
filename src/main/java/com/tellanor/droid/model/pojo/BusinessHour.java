/*
 * Carries one day's opening window as Gson maps it from JSON: start hour, end hour, day name and
 * an is_closed flag, all kept as strings.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BusinessHour implements Serializable{

    @SerializedName("start_hour")
    public String startHour;

    @SerializedName("end_hour")
    public String endHour;

    @SerializedName("day")
    public String day;

    @SerializedName("is_closed")
    public String isClosed;
}
