// Stand-in for Play services' Places GeoDataApi (not served here): no place server answers, so autocomplete gives
// no predictions and a place lookup finds nothing.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

public final class GeoDataApi {

    /** The status (any code but success) of a lookup that found no place. */
    private static final int PLACE_NOT_FOUND = 1;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds,
                                                                                  AutocompleteFilter filter) {
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS));
    }

    /**
     * Answers an empty buffer whose status is not a success, so callers that read the first place on success stop.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(new PlaceBuffer(new Status(PLACE_NOT_FOUND)));
    }
}
