/*
 * Keeps one process-wide holder for a pet list and a billing item list, so screens can share them
 * without passing them along. Callers get the holder through getInstance and then read or replace
 * either list.
 */
package com.tellanor.droid.model.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class TellanorDTO implements Serializable {

    private static TellanorDTO mInstance;
    private ArrayList<Pet> pets;
    private ArrayList<BillingItem> billingItems;

    private TellanorDTO() {
    }


    /**
     * Synchronized, so two threads calling at once still create only one instance. Both lists
     * start as null until they are set.
     */
    public static synchronized TellanorDTO getInstance() {
        if (mInstance == null) {
            mInstance = new TellanorDTO();
        }
        return mInstance;
    }

    /**
     * Returns the stored list itself, so any caller that changes it changes what every other
     * caller sees.
     */
    public ArrayList<Pet> getPets() {
        return pets;
    }

    /**
     * Stores the caller's list reference, not a copy.
     */
    public void setPets(ArrayList<Pet> pets) {
        this.pets = pets;
    }

    public ArrayList<BillingItem> getBillingItems() {
        return billingItems;
    }

    public void setBillingItems(ArrayList<BillingItem> billingItems) {
        this.billingItems = billingItems;
    }
}
