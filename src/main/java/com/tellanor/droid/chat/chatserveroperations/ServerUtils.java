/*
 * Holds numeric result codes: 200 for success and 600 for failure.
 */
package com.tellanor.droid.chat.chatserveroperations;

public class ServerUtils {
    public static int SUCCESS = 200;
    public static int FAILURE = 600;
}
