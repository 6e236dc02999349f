/*
 * Receives the polyline options built once route parsing has completed.
 */
package com.tellanor.droid.utils.helper.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface OnRouteParsingCallback {
    public void onRouteParsingCompleted(PolylineOptions polylineOptions);
}
