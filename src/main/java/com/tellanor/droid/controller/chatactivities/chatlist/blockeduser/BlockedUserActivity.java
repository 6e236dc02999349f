package com.tellanor.droid.controller.chatactivities.chatlist.blockeduser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellanor.droid.R;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.model.chatroom.Friend;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows blocked friends read from the local database. An unblock only changes the local status
 * once matching friend/unfriend data arrives in setFriendUnfriendData.
 */
public class BlockedUserActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String REQUESTED_KEY = "requestedActivity";
	public static final int REQUEST_KEY_CHAT_LIST = 1;
	/**
	 * Default requested-activity value, used when not opened from the chat list
	 */
	public static final int REQUEST_KEY_OTHER = 2;

	private final String TAG = "BlockedUserActivity";
	private String receiveFriendId;
	private int isFriend;
	private int blockedById;
	private ArrayList<Friend> blockedFriendList;
	private String blockedFriendId;
	/**
	 * ListView for show the blocked user list
	 */
	private ListView lstViewBlockedUser;
	/**
	 * Blocked user list item adapter
	 */
	private BlockedListItemAdapter blockedListItemAdapter;
	/**
	 * This is for parent layout to go back to previous activity on tap
	 */
	private RelativeLayout rLayoutBack;
	/**
	 * Requested Key for request
	 */
	private int requestedActivity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_user);
		// Order matters here. The intent value decides back behaviour, and references must exist
		// before the fetch sets the adapter. The first exception skips all later steps.
		try {
			getIntentValue();
			setReferences();
			fetchBlockedUsersList();
			registerToListener();
		} catch (Exception e) {
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
		}
	}

	/**
	 * Returns a result when opened from the chat list, otherwise goes back normally
	 */
	@Override
	public void onBackPressed() {
		// Opened from the chat list, the screen returns RESULT_OK so the caller's onActivityResult
		// can react.
		if (requestedActivity == REQUEST_KEY_CHAT_LIST) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {

			// The menu key is consumed and does nothing on this screen.
			case KeyEvent.KEYCODE_MENU:
				return true;

			default:
				break;
		}
		return super.onKeyDown(keycode, e);
	}

	private void getIntentValue() {
		// If the extra is missing, the value defaults to REQUEST_KEY_OTHER, which means ordinary
		// back navigation.
		requestedActivity = getIntent().getIntExtra(
				REQUESTED_KEY, REQUEST_KEY_OTHER);

	}

	/**
	 * This is for set the reference of all the widgets which has used in this screen
	 */

	public void setReferences() {
		lstViewBlockedUser = (ListView) findViewById(R.id.lstViewBlockedUser);
		rLayoutBack = (RelativeLayout) findViewById(R.id.rLayoutBack);
	}

	/**
	 * This method is responsible for register all the widget to listener
	 */

	public void registerToListener() {
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside setWidgetListener");
		rLayoutBack.setOnClickListener(this);
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside setWidgetListener");
	}


	/**
	 * This method is responsible for fetch the blocked user list from local database
	 */
	private void fetchBlockedUsersList() {
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside fetchBlockedUsersList");
		try {
			AppPrefManager appPrefs = AppPrefManager.getInstance(BlockedUserActivity.this);
			PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
			DatabaseOperations databaseOperations = new DatabaseOperations(this);
			databaseOperations.open();
			blockedFriendList = databaseOperations.fetchBlockedFriendList(user.id);
			databaseOperations.close();
			// Each fetch builds a new adapter around the freshly loaded list, replacing the
			// previous one.
			setFriendListToAdapter();
		} catch (Exception e) {
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
		}
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside fetchBlockedUsersList");
	}

	/**
	 * This is for set the blocked user list for this ListView lstViewBlockedUser
	 */

	private void setFriendListToAdapter() {
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside setFriendListToAdapter");
		try {
			blockedListItemAdapter = new BlockedListItemAdapter(this, blockedFriendList, new BLockedFriendCallback() {
				@Override
				public void getBlockedFriendId(String friendId) {
					// Only the most recent unblock is tracked; a later tap overwrites this id.
					blockedFriendId = friendId;
				}
			});
			lstViewBlockedUser.setAdapter(blockedListItemAdapter);
		} catch (Exception e) {
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
		}
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside setFriendListToAdapter");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rLayoutBack:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	/**
	 * Handles friend/unfriend event data; updates the local status of the
	 * user that was just unblocked and reloads the list
	 */

	public void setFriendUnfriendData(String serializeData) {
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside setFriendUnfriendData");
		try {
			parseBlockUserData(serializeData);
			// This only reacts to data about the friend last unblocked here. Until a tap happens,
			// blockedFriendId is null and nothing matches. If parsing left receiveFriendId null,
			// the NullPointerException is caught below.
			if (receiveFriendId.equals(blockedFriendId)) {
				// The reload replaces the ListView adapter, so it runs on the UI thread whichever
				// thread delivered the data.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DatabaseOperations databasePersister = new DatabaseOperations(BlockedUserActivity.this);
						databasePersister.open();
						databasePersister.updateFriendStatus(
								Integer.parseInt(receiveFriendId), isFriend,
								blockedById);
						databasePersister.close();

						/**
						 * reload the blocked user list
						 */
						fetchBlockedUsersList();
					}
				});
			}
		} catch (Exception e) {
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
		}
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "outside setFriendUnfriendData");
	}

	/**
	 * This is for parse the block user data and store into respective objects
	 */
	private void parseBlockUserData(String serializeData) {
		// A JSONException is swallowed here, so a malformed payload leaves the fields holding
		// values from the previous call.
		try {

			JSONObject jsonObject = new JSONObject(serializeData);
			receiveFriendId = jsonObject.getString("user_id");
			// The numbers arrive as strings. A NumberFormatException is not a JSONException, so it
			// reaches the catch in setFriendUnfriendData.
			isFriend = Integer.parseInt(jsonObject
					.getString("is_friend"));
			blockedById = Integer.parseInt(jsonObject
					.getString("sender_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
