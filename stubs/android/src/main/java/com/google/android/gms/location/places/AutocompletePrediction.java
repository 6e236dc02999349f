// Stand-in for Play services' Places AutocompletePrediction (not served here): one suggested place; the stand-in
// never makes any.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    /**
     * A copy that stays valid after its buffer is released.
     */
    AutocompletePrediction freeze();
}
