/*
 * Single-method callback reporting, as a boolean, whether a saved message was inserted.
 */
package com.tellanor.droid.controller.chatactivities.chatlist;

public interface UnreadCountCallBack {
	void messageSaved(boolean isInserted);
}
