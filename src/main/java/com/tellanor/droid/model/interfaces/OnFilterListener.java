/*
 * Callback for a filter click, given the previously selected filter position.
 */
package com.tellanor.droid.model.interfaces;

public interface OnFilterListener {
    void onFilterClick(int previousFilterPos);
}
