// Stand-in for Play services' Places Place (not served here): a place's details; the stand-in never finds one.
package com.google.android.gms.location.places;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();
}
