// Stand-in for Play services' Places PlaceBuffer (not served here): the places a lookup found; the stand-in's are
// always empty.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer implements Result {

    private final Status mStatus;
    private final List<Place> mPlaces = new ArrayList<>();

    PlaceBuffer(Status status) {
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Place get(int position) {
        return mPlaces.get(position);
    }

    public void release() {
    }
}
