package com.tellanor.droid.controller.chatactivities.chatlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.model.chatlist.MessageReceiver;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;

import java.util.ArrayList;

/**
 * Binds one chat row per MessageReceiver. Each inflated row keeps its ViewHolder in its tag, so
 * recycled rows skip the findViewById lookups.
 */
public class ChatListItemAdapter extends BaseAdapter {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * This holds the holder of the row being bound right now. getView must assign it before
	 * setWidgetReference or setWidgetValue runs, because both write through this field.
	 */
	private ViewHolder viewHolder = null;
	private ArrayList<MessageReceiver> receiverList;
	private Context context;
	private ImageLoader imageDownloader;
	private DisplayImageOptions displayImageOptions;
	private ImageOperations.AnimateFirstDisplayListener loadingListenerSlider;

	public ChatListItemAdapter(Context context, ArrayList<MessageReceiver> receiverList) {
		this.context = context;
		this.receiverList = receiverList;
		imageDownloader = ImageLoader.getInstance();
		displayImageOptions = ImageOperations.getUserImageDisplayOption();
	}

	@Override
	public int getCount() {

		return receiverList.size();
	}

	@Override
	public MessageReceiver getItem(int position) {
		return receiverList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void setWidgetReference(View view) {
		viewHolder.imgViewUserPicture = (ImageView) view.findViewById(R.id.imgViewUserPicture);
		viewHolder.pBarImage = (ProgressBar) view.findViewById(R.id.pBarImage);
		viewHolder.txtViewUserName = (TextView) view.findViewById(R.id.txtViewUserName);
		viewHolder.txtViewLastMessage = (TextView) view.findViewById(R.id.txtViewLastMessage);
		viewHolder.txtViewLastMessageTime = (TextView) view.findViewById(R.id.txtViewLastMessageTime);
		viewHolder.txtViewMessageCount = (TextView) view.findViewById(R.id.txtViewMessageCount);
		viewHolder.rLayoutMessageItemParent = (RelativeLayout) view.findViewById(R.id.rLayoutMessageItemParent);

	}

	private void setWidgetValue(MessageReceiver messageReceiver) {
		// Any exception while binding, such as a null message type, is logged. Binding then stops,
		// so the rest of this row keeps whatever the recycled view showed before.
		try {
			viewHolder.txtViewUserName.setText(messageReceiver.getFriendName());
			if (messageReceiver.getLastMessageType().equals("text")) {
				viewHolder.txtViewLastMessage.setText(messageReceiver.getLastMessage().trim());
				// A recycled row may still carry a media icon from its earlier use, so text rows
				// clear the drawable.
				viewHolder.txtViewLastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else if (messageReceiver.getLastMessageType().equals("location")) {
				Drawable img = context.getResources().getDrawable(R.drawable.grey_map_icon);
				viewHolder.txtViewLastMessage.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				viewHolder.txtViewLastMessage.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.chat_location_padding));
				viewHolder.txtViewLastMessage.setText("Location");
			} else if (messageReceiver.getLastMessageType().equals("image")) {
				Drawable img = context.getResources().getDrawable(R.drawable.gray_camera_icon);
				viewHolder.txtViewLastMessage.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				viewHolder.txtViewLastMessage.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.chat_location_padding));
				viewHolder.txtViewLastMessage.setText("Photo");
			} else if (messageReceiver.getLastMessageType().equals("video")) {
				Drawable img = context.getResources().getDrawable(R.drawable.gray_video_icon);
				viewHolder.txtViewLastMessage.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				viewHolder.txtViewLastMessage.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.chat_location_padding));
				viewHolder.txtViewLastMessage.setText("Video");
			} else if (messageReceiver.getLastMessageType().equals("audio")) {
				Drawable img = context.getResources().getDrawable(R.drawable.ic_gray_music_small);
				viewHolder.txtViewLastMessage.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				viewHolder.txtViewLastMessage.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.chat_location_padding));
				viewHolder.txtViewLastMessage.setText("Audio");
			}
			viewHolder.txtViewLastMessageTime.setText(DateOperations.getDateForChat(messageReceiver.getCreatedDate(), messageReceiver.getLastMessageDate()));
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "getUnreadCount-->" + messageReceiver.getUnreadCount());
			// The count arrives as a string. "0" hides the badge. Any other value is parsed, so a
			// non-numeric value throws and lands in the catch above. For example, "150" shows
			// "99+" and "42" shows "42".
			if (messageReceiver.getUnreadCount().equals("0")) {
				viewHolder.txtViewMessageCount.setVisibility(View.INVISIBLE);
			} else {
				int count = Integer.parseInt(messageReceiver.getUnreadCount());
				viewHolder.txtViewMessageCount.setVisibility(View.VISIBLE);
				if (count > 99) {
					viewHolder.txtViewMessageCount.setText("99+");
				} else {
					viewHolder.txtViewMessageCount.setText(messageReceiver.getUnreadCount());
				}
			}
			// download the friend profile image
			Log.e(TAG,"getFriendImageUrl:"+messageReceiver.getFriendImageUrl());
			// With no URL the loader is skipped. The placeholder picture stays visible and the
			// spinner is hidden, so a recycled row never keeps spinning.
			if (messageReceiver.getFriendImageUrl() != null) {
				// A new listener is made for each bind so that the progress bar and image of this
				// row are the ones updated.
				loadingListenerSlider = new ImageOperations.AnimateFirstDisplayListener(viewHolder.pBarImage,
						context, viewHolder.imgViewUserPicture);
				imageDownloader.displayImage(
						messageReceiver.getFriendImageUrl(), viewHolder.imgViewUserPicture,
						displayImageOptions, loadingListenerSlider);
			} else {
				imageDownloader.displayImage(null, viewHolder.imgViewUserPicture, displayImageOptions);
				viewHolder.imgViewUserPicture.setVisibility(View.VISIBLE);
				viewHolder.pBarImage.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_list_item, null);
			setWidgetReference(convertView);
			// The tag is the only link from a recycled view back to its holder.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MessageReceiver messageReceiver = getItem(position);
		setWidgetValue(messageReceiver);
		// The click listener is set again on every bind because it captures the position. A
		// recycled view must open the friend it now shows.
		setWidgetListener(viewHolder, position);
		return convertView;
	}

	private class ViewHolder {

		private ImageView imgViewUserPicture;
		private ProgressBar pBarImage;
		private TextView txtViewUserName;
		private TextView txtViewLastMessage;
		private TextView txtViewLastMessageTime;
		private TextView txtViewMessageCount;
		private RelativeLayout rLayoutMessageItemParent;
	}

	/**
	 * Opens the chat room with request code 1. The cast means the context must be an Activity; any
	 * other context throws ClassCastException when the row is clicked.
	 */
	private void setWidgetListener(ViewHolder viewHolder, final int position) {
		viewHolder.rLayoutMessageItemParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentChatRoom = new Intent(context, ChatRoomActivity.class);
				intentChatRoom.putExtra("friendId", receiverList.get(position)
						.getFriendId());
				intentChatRoom.putExtra(ChatRoomActivity.REQUESTED_KEY, ChatRoomActivity.REQUEST_KEY_CHAT_LIST);

				((Activity) context).startActivityForResult(intentChatRoom, 1);
			}
		});
	}
}
