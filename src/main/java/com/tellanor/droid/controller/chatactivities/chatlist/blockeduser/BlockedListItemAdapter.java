/*
 * Backs a list of blocked friends, where each row shows the friend's name, profile image and an
 * unblock button. getView inflates a new row or reuses a recycled one. It caches the row's widgets
 * in a ViewHolder stored as the view tag, then fills in the values and wires the button. The
 * shared viewHolder field is set by getView before setWidgetValue reads it, so those helpers only
 * work in that order. Tapping unblock builds a JSON payload with the friend's id, the logged-in
 * user's id and is_friend 1. It sends that payload as a friend_unfriend event, then passes the
 * friend id to the callback.
 */
package com.tellanor.droid.controller.chatactivities.chatlist.blockeduser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.model.chatroom.Friend;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class BlockedListItemAdapter extends BaseAdapter {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Refers to the holder of the row currently being bound; getView reassigns it on every call,
	 * so it is only meaningful during that call.
	 */
	private ViewHolder viewHolder = null;
	private ArrayList<Friend> blockedFriendList;
	private Context context;
	private ImageLoader imageDownloader;
	private DisplayImageOptions displayImageOptions;
	private ImageOperations.AnimateFirstDisplayListener loadingListenerSlider;
	private BLockedFriendCallback bLockedFriendCallback;

	public BlockedListItemAdapter(Context context, ArrayList<Friend> receiverList , BLockedFriendCallback bLockedFriendCallback) {
		this.context = context;
		this.blockedFriendList = receiverList;
		this.bLockedFriendCallback = bLockedFriendCallback;
		imageDownloader = ImageLoader.getInstance();
		displayImageOptions = ImageOperations.getUserImageDisplayOption();
	}

	@Override
	public int getCount() {
		return blockedFriendList.size();
	}

	@Override
	public Friend getItem(int position) {
		return blockedFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows expose no stable ids to the list view.
		return 0;
	}

	private void setWidgetReference(View view) {
		viewHolder.imgViewUserPicture = (ImageView) view.findViewById(R.id.imgViewUserPicture);
		viewHolder.pBarImage = (ProgressBar) view.findViewById(R.id.pBarImage);
		viewHolder.txtViewUserName = (TextView) view.findViewById(R.id.txtViewUserName);
		viewHolder.btnUnblock = (Button) view.findViewById(R.id.btnUnblock);

	}

	private void setWidgetValue(Friend friend) {
		viewHolder.txtViewUserName.setText(friend.name);
		// download the friend profile image
		if (friend.imageUrl != null) {
			// A new listener per bind ties this row's spinner and image view to its own download.
			loadingListenerSlider = new ImageOperations.AnimateFirstDisplayListener(viewHolder.pBarImage,
					context, viewHolder.imgViewUserPicture);
			imageDownloader.displayImage(
					friend.imageUrl, viewHolder.imgViewUserPicture,
					displayImageOptions, loadingListenerSlider);
		} else {
			// The null URL still goes through the loader with the same options instead of leaving
			// the view untouched, and the spinner is hidden because no download is tracked.
			imageDownloader.displayImage(null, viewHolder.imgViewUserPicture, displayImageOptions);
			viewHolder.imgViewUserPicture.setVisibility(View.VISIBLE);
			viewHolder.pBarImage.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.blocked_user_list_item, null);
			setWidgetReference(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Friend friend = getItem(position);
		setWidgetValue(friend);
		// Rebound on every call because a recycled row would otherwise keep the click handler for
		// its previous position.
		setWidgetListener(viewHolder, position);
		return convertView;
	}

	private class ViewHolder {

		private ImageView imgViewUserPicture;
		private ProgressBar pBarImage;
		private TextView txtViewUserName;
		private Button btnUnblock;
	}

	private void setWidgetListener(ViewHolder viewHolder, final int position) {
		viewHolder.btnUnblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position captured at bind time indexes the list when the click happens, so
				// it relies on the list still holding that entry.
				JSONObject data = getFriendStatusJsonObjString(blockedFriendList.get(position).userId);
				TellanorApplication.chatObj.friendUnfriendEvent("friend_unfriend",data);
				// The callback runs only after the event has been handed to the chat object.
				bLockedFriendCallback.getBlockedFriendId(blockedFriendList.get(position).userId);
			}
		});
	}
	private JSONObject getFriendStatusJsonObjString(String memberId) {
		ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "inside getFriendStatusJsonObjString");
		JSONObject object = null;
		AppPrefManager appPrefs = AppPrefManager.getInstance(context);
		// The cast sits outside the try, so a logged-in user that is not a PetOwner throws to the
		// click handler.
		PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
		try {
			object = new JSONObject();
			object.put("user_id", memberId);
			object.put("sender_id", user.id);
			object.put("is_friend", 1);
			ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG, "json obj: " + object.toString());
		} catch (Exception exception) {
			Log.d(TAG, "exception" + exception);
			ChatLogUtils.printLog(ChatLogUtils.DEBUG, TAG,
					"outside getFriendStatusJsonObjString");
			// On any failure the method returns null, and the click handler passes that null
			// straight to the event call.
			object = null;
		}
		return object;
	}
}
