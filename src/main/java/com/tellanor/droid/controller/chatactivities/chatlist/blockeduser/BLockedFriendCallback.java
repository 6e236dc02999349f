/*
 * Single-method callback through which the blocked-list adapter hands back an unblocked friend's
 * id.
 */
package com.tellanor.droid.controller.chatactivities.chatlist.blockeduser;

public interface BLockedFriendCallback {
	void getBlockedFriendId(String friendId);
}
