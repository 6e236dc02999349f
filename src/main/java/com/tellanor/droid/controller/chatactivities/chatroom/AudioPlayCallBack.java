/*
 * Callback contract whose single method hands an implementer a URL string for audio playback.
 */
package com.tellanor.droid.controller.chatactivities.chatroom;

public interface AudioPlayCallBack {
    void playAudio(String url);
}
