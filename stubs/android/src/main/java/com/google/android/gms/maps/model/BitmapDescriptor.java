// Stand-in for Google Maps' BitmapDescriptor (not served here): names a marker icon; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
