package com.tellanor.droid.chat.chatserveroperations;

import android.content.Context;
import android.util.Log;

import com.tellanor.droid.chat.utils.ChatLogUtils;

/**
 * Reports a chat API call that failed before any answer came back (no network, timeout). The chat
 * calls that fail this way run in the background, so the failure is only logged.
 */
public class ApiError {

    private static final String TAG = "ApiError";

    public ApiError(Context context, Throwable throwable) {
        ChatLogUtils.printLog(Log.WARN, TAG, "chat api call failed: " + throwable);
    }
}
