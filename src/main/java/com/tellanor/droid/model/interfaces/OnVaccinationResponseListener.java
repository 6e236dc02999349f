/*
 * Callback that delivers the nested VaccinationType list, such as the one getVaccinationTypes
 * builds.
 */
package com.tellanor.droid.model.interfaces;

import com.tellanor.droid.model.vaccination.VaccinationType;

import java.util.ArrayList;

public interface OnVaccinationResponseListener {
    void onResponseComplete(ArrayList<VaccinationType> vaccinationTypeList);
}
