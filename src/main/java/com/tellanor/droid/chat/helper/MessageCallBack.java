/*
 * Listener for chat events: each method receives the raw response string for one kind of event,
 * from presence and new messages to read receipts and typing.
 */
package com.tellanor.droid.chat.helper;

public interface MessageCallBack {
	public void setFriendOnlineStatus(String response);
	public void setReceiveMessage(String response);	
	public void setMessageReadStatus(String response);
	public void setFriendStatus(String response);
	public void setMessageTypingStatus(String response);
	public void setStopMessageTypingStatus(String response);
}
