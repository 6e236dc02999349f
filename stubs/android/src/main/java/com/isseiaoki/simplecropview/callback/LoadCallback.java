// Stand-in for SimpleCropView's LoadCallback (not served here): hears whether an image was loaded.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError();
}
