// Stand-in for Google Maps' BitmapDescriptorFactory (not served here): hands out the default marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private static final BitmapDescriptor DEFAULT_MARKER = new BitmapDescriptor();

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return DEFAULT_MARKER;
    }
}
