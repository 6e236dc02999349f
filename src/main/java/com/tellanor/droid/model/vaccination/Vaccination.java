package com.tellanor.droid.model.vaccination;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A vaccination name of a VaccinationType. Equality uses the name ignoring case, so a typed name
 * finds its entry with indexOf on an object that holds only the name.
 */
public class Vaccination implements Parcelable {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;

    public Vaccination() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, then name.
     */
    protected Vaccination(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Vaccination && name != null && name.equalsIgnoreCase(((Vaccination) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.toLowerCase(Locale.US).hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<Vaccination> CREATOR = new Creator<Vaccination>() {
        @Override
        public Vaccination createFromParcel(Parcel in) {
            return new Vaccination(in);
        }

        @Override
        public Vaccination[] newArray(int size) {
            return new Vaccination[size];
        }
    };
}
