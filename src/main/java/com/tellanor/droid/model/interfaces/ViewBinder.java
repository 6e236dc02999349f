/*
 * Two hooks for view setup: fetching view references and attaching listeners to them.
 */
package com.tellanor.droid.model.interfaces;

public interface ViewBinder {

    void getViewReferences();

    void setListenerOnViews();
}
