// Stand-in for Google Maps' CameraUpdate (not served here): a camera move (target, zoom or bounds) for a GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Null when the move keeps the current target. */
    final LatLng mTarget;
    /** NaN when the move keeps the current zoom. */
    final float mZoom;
    /** Set only by newLatLngBounds. */
    final LatLngBounds mBounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
    }
}
