// Stand-in for Play services' Places AutocompleteFilter (not served here): a filter for place predictions; the
// stand-in has no predictions to filter.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
