/*
 * Single callback that hands back an int event type for an OK action.
 */
package com.tellanor.droid.model.interfaces;

public interface MessageEventListener {
    void onOkClickListener(int eventType);
}
