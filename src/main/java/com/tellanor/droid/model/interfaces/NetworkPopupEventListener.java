/*
 * Callbacks for OK and retry actions, each given the triggering event type.
 */
package com.tellanor.droid.model.interfaces;

public interface NetworkPopupEventListener {
    void onOkClickListener(int eventType);

    void onRetryClickListener(int eventType);
}
