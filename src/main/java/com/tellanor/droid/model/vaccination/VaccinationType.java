/*
 * Holds one vaccination type with its list of vaccinations, read from JSON by Gson and passed
 * between Android components as a Parcelable. Equality and hash code depend only on typeId.
 */
package com.tellanor.droid.model.vaccination;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VaccinationType implements Parcelable {
    @SerializedName("id")
    public String typeId;
    @SerializedName("type")
    public String typeName;
    @SerializedName("vaccination_names")
    public ArrayList<Vaccination> vaccinationList;

    public VaccinationType() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: id, name, then the typed list.
     * Changing one order without the other would mix up the fields.
     */
    protected VaccinationType(Parcel in) {
        typeId = in.readString();
        typeName = in.readString();
        vaccinationList = in.createTypedArrayList(Vaccination.CREATOR);
    }

    @Override
    public boolean equals(Object obj) {
        return this.typeId.equals(((VaccinationType) obj).typeId);
    }

    @Override
    public int hashCode() {
        return this.typeId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeId);
        dest.writeString(typeName);
        dest.writeTypedList(vaccinationList);
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<VaccinationType> CREATOR = new Creator<VaccinationType>() {
        @Override
        public VaccinationType createFromParcel(Parcel in) {
            return new VaccinationType(in);
        }

        @Override
        public VaccinationType[] newArray(int size) {
            return new VaccinationType[size];
        }
    };
}
