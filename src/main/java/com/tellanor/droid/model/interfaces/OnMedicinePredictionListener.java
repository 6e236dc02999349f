/*
 * Callback that delivers a list of Medicine predictions to the listener.
 */
package com.tellanor.droid.model.interfaces;

import com.tellanor.droid.model.pojo.Medicine;

import java.util.ArrayList;

public interface OnMedicinePredictionListener {

    void predictionList(ArrayList<Medicine> medicineArrayList);

}
