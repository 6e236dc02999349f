/*
 * Callback that delivers the list of DewormingName results once a response completes.
 */
package com.tellanor.droid.model.interfaces;

import com.tellanor.droid.model.pojo.DewormingName;

import java.util.ArrayList;

public interface OnDewormingResponseListener {
    void onResponseComplete(ArrayList<DewormingName> dewormingNameList);
}
