/*
 * Runs a one-to-one chat screen between the logged-in owner's sender pet and a recipient pet,
 * backed by a local message database, a REST call and a shared socket object. onCreate opens the
 * database, reads both pets from the intent, loads the first page of stored messages, asks the
 * server for the last message the friend has seen, and wires the send button, the pull-to-refresh
 * gesture and a typing debounce. Server pushes (new message, typing, stop typing, read, delivered,
 * user info, online status, sync) are handled by the public set... methods. Those methods first
 * parse the JSON into the shared receive* fields and then act on those fields. messageList is the
 * one list shared with ChatMessageAdapter, and each change to it is followed by updateMessageList
 * and a notify call. Older pages are placed in front of the list as offsetValue grows.
 */
package com.tellanor.droid.controller.chatactivities.chatroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.chat.chatserveroperations.ApiError;
import com.tellanor.droid.chat.chatserveroperations.ApiResponse;
import com.tellanor.droid.chat.chatserveroperations.JsonParser;
import com.tellanor.droid.chat.chatserveroperations.RestClient;
import com.tellanor.droid.chat.chatserveroperations.ServerUtils;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.downloadoperations.DownloadedFileCallBack;
import com.tellanor.droid.chat.downloadoperations.DownloadedThumbnailCallBack;
import com.tellanor.droid.chat.gcm.LocalNotification;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.helper.LinearLayoutManagerWithSmoothScroller;
import com.tellanor.droid.chat.helper.PermissionDispatcher;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.networkoperations.InternetConnectivity;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity implements the click, refresh, seek bar, media and adapter callback interfaces
 * itself, so addMessage and setMessageListToRecyclerView can pass this as the listener and
 * callback arguments of ChatMessageAdapter.
 */
public class ChatRoomActivity extends PermissionDispatcher implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DownloadedFileCallBack, DownloadedThumbnailCallBack, AudioPlayCallBack, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, ReUploadDownloadCallBack {
    private final String TAG = this.getClass().getSimpleName();
    private RelativeLayout rlayoutBack, rLayoutPlus, rLayoutSend;
    private TextView txtViewUserName, txtViewStatus;

    private RecyclerView recyclerViewMessages;

    private EditText edtTextMessage;

    /**
     * Scratch fields written by the parse... methods and read by the handler that called them. A
     * parse that catches its JSONException leaves the values from the previous event in place, so
     * a handler can then act on older data.
     */
    private String receiveMessage, receiverId, receiveSenderId, receiveMessageId, receivePetOwnerId, receiverMessageType, receiveTimeInterval;

    /**
     * isFriendOnline holds the raw is_online string, and "1" means online. receiveFriendId is
     * written both by parseUserInfoData (from user_id) and by parseUserOnlineStatusData (from
     * friend_id).
     */
    private String isFriendOnline, receiveFriendId, friendName, friendImageUrl;
    /**
     * The block_by value from the user-info event, stored with the friend row in insertFriend.
     */
    private int blockedById;
    /**
     * 1 means the two are friends and turns the send and plus buttons green in setUserInfo. Any
     * other value turns them dark grey.
     */
    private int isFriend;
    private String userName;

    /**
     * userId is the sender pet's id and friendId the recipient pet's id, both kept as strings.
     * They are passed through Integer.parseInt for every database call, so they must hold decimal
     * integers. petOwnerId is the logged-in owner's id and filters incoming messages.
     */
    private String userId, receiveFriendSenderId, friendId, petOwnerId;
    private String receiveThumbnail, receiveThumbnailUrl, receiveServerAttachPath;

    private double latitude = 0.0;
    private double longitude = 0.0;

    private String message;

    /**
     * One-based page index for fetchChatMessageList. onRefresh raises it by one for each pull, and
     * fetchMessageListInForeground sets it back to 1.
     */
    private int offsetValue = 1;

    /**
     * Kept oldest first: addMessage appends at the end and scrolls to the bottom, while older
     * pages are placed in front. The adapter is handed this list, so the in-memory order must
     * match the adapter positions.
     */
    private ArrayList<ChatMessage> messageList = new ArrayList<>();
    /**
     * Ids of received messages still marked "0" for isSeen. It is refilled by each call to
     * getUnseenMessageIdList, and its last entry is the newest unseen id.
     */
    private ArrayList<String> unseenMessageList = new ArrayList<>();

    private DatabaseOperations databaseOperations;

    private boolean isNetworkConnected;

    private ChatMessageAdapter chatMessageAdapter;

    private LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;

    /**
     * Intent extra naming the screen that opened this one. REQUEST_KEY_CHAT_LIST makes the back
     * action finish with RESULT_OK, and a missing extra counts as REQUEST_KEY_OTHER.
     */
    public static final String REQUESTED_KEY = "requestedActivity";
    public static final int REQUEST_KEY_CHAT_LIST = 1, REQUEST_KEY_OTHER = 2;
    public SwipeRefreshLayout swipeRefreshLayout;
    private final int REQUEST_CODE_IMAGE_VIDEO_GALLERY = 1, REQUEST_CODE_IMAGE_CAPTURE = 2, REQUEST_CODE_VIDEO_CAPTURE = 3;

    private Uri uri = null;

    private int requestedActivity = 0;

    private String filePath;
    private String receiveReadMessageId;

    private MediaRecorder recorder;
    private boolean isAudio = true;
    private File audiofile = null;

    private MediaPlayer mediaPlayer;

    private Handler durationHandler = new Handler();

    private CountDownTimer count;

    /**
     * Seeking position
     */
    private int currentPosition = 0;

    /**
     * Only isCameraPermission starts as true. The other three keep Java's default of false.
     */
    private boolean isLocationPermission, isStoragePermission, isCameraPermission = true, isAudioPermission;

    private boolean isAudioPlay;

    /**
     * Task removed from the duration handler while the seek bar is being dragged; it does nothing
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside onCreate()");
        // The order of the calls below matters. getIntentValue sets userId and friendId, which the
        // later calls parse. setReferences must find the views before the receiver, setWidgetValue
        // and fetchMessageList touch them. The adapter is built in fetchMessageList, before any
        // listener can feed it a new message. One try block wraps every step, so an exception
        // skips all the steps after it and the screen stays partly set up.
        try {
            databaseOperations = new DatabaseOperations(this);

            databaseOperations.open();
            linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(this);
            setChatEvent();

            getIntentValue();
            setUpToolbar();
            setReferences();
            // Listens for the custom "networkChange" broadcast action. onDestroy unregisters it.
            registerReceiver(networkChangedReceiver, new IntentFilter("networkChange"));
            setWidgetValue();

            // Asynchronous: the response is handled later on the main thread. By then
            // fetchMessageList has created chatMessageAdapter, which updateMessageReadStatus
            // needs.
            fetchReadUnreadStatus();

            fetchMessageList();

            registerToListener();
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside onCreate()");
    }

    @Override
    public void onBackPressed() {
        // A screen opened from the chat list finishes with RESULT_OK and an empty intent, so the
        // caller learns through onActivityResult that the user came back. Any other caller gets
        // the default back behaviour.
        if (requestedActivity == REQUEST_KEY_CHAT_LIST) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkChangedReceiver);
    }


    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Consumes the hardware menu key so that it opens no options menu. Every other key goes to
        // the default handling.
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    private void setChatEvent() {
        // Passes chatObj the event names for typing, stop typing, read receipts and friend online
        // status. A failure is only logged, and onCreate goes on.
        try {
            TellanorApplication.chatObj.messageTyping("typing");
            TellanorApplication.chatObj.stopMessageTyping("stop_typing");
            TellanorApplication.chatObj.onMessageRead("read_message");
            TellanorApplication.chatObj.friendOnlineStatus("friend_online_status");
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }


    private void getIntentValue() {
        try {
            // Falls back to REQUEST_KEY_OTHER when the caller sent no REQUESTED_KEY extra.
            requestedActivity = getIntent().getIntExtra(REQUESTED_KEY, REQUEST_KEY_OTHER);

            AppPrefManager appPrefs = AppPrefManager.getInstance(this);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            petOwnerId = user.id;
            Intent intent = getIntent();
            // Both pets arrive as Serializable extras. If either one is missing, the
            // NullPointerException that follows is caught below, userId or friendId stay null, and
            // each later parseInt on them throws inside its own caller's try block.
            Pet recipientPet = (Pet) intent.getSerializableExtra("recipient");
            Pet senderPet = (Pet) intent.getSerializableExtra("sender");

            // The conversation is between pets, not owners: the sender pet stands for the local
            // user and the recipient pet for the friend.
            userId = String.valueOf(senderPet.petId);
            userName = senderPet.name;

            friendId = String.valueOf(recipientPet.petId);
            friendName = recipientPet.name;
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }

    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The friend's name is shown in txtViewUserName instead, so the toolbar title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }


    private void fetchReadUnreadStatus() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchReadUnreadStatus()");
        try {
            // Asks the REST service for the read state between this user and the friend. The reply
            // carries the id of the last message the friend has seen.
            Call<ApiResponse> responseCall = RestClient.getChatService().readUnreadStatus(userId, friendId);

            responseCall.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    final ApiResponse apiResponse=response.body();
                    // Retrofit leaves the body null for non-success HTTP codes. The error body's
                    // title is then only logged, and any failure while reading it is ignored.
                    if (apiResponse==null) {
                        try {
                            String res = JsonParser.getTitle(response.errorBody().string());
                            if (!res.isEmpty()) {
                                ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "error message:" + res);
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                    else {
                        // A successful HTTP reply can still carry a failing status_code. Only
                        // ServerUtils.SUCCESS goes on to update the read marks.
                        if (apiResponse.status_code== ServerUtils.SUCCESS) {
                            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "success");
                            String lastSeenMessageId = apiResponse.payload.readMessage.lastSeenMessageId;

                            updateMessageReadStatus(lastSeenMessageId);
                        }
                        else {
                            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "error message:" + apiResponse.detail);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // Network or conversion failures are handed to ApiError together with this
                    // activity.
                    new ApiError(ChatRoomActivity.this, t);
                }
            });

        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchReadUnreadStatus()");
    }

    /**
     * Turns the server's last-seen id into a local row id, sends that id with source "sent" to the
     * database, and then marks the matching in-memory messages. For example, if the last-seen id
     * maps to local id 42, sent messages from userId whose local ids are 40 and 42 get isSeen "1",
     * and one with local id 43 keeps its value.
     */
    private void updateMessageReadStatus(String lastSeenMessageId) {
        try {
            int localMessageId = databaseOperations.fetchLocalMessageId(lastSeenMessageId);
            databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "sent");

            // Each pass looks up the local id of one message in the database, so the cost grows
            // with the size of the list.
            for (int i = 0; i < messageList.size(); i++) {
                int messageId = databaseOperations.fetchLocalMessageId(messageList.get(i).messageId);
                if (messageId <= localMessageId) {
                    if (messageList.get(i).source.equals("sent")) {
                        // Compares the ids as integers, so ids that differ only in leading zeros
                        // still match. A non-numeric senderId throws and stops the loop, and the
                        // catch below logs it.
                        if (Integer.parseInt(messageList.get(i).senderId) == Integer.parseInt(userId)) {
                            messageList.get(i).isSeen = "1";
                        }
                    }
                }
            }
            chatMessageAdapter.updateMessageList(messageList);
            chatMessageAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    public void fetchMessageList() {

        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchMessageList");
        try {
            // An empty list means the first load. The field is then replaced by the database
            // result, and a new adapter is built around that new list object.
            if (messageList.size() == 0) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                messageList = databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue);

                setMessageListToRecyclerView(messageList);
                messageReadEvent(false);
            }
            else {
                // On later loads, newMessageList holds the next older page. It is put in front of
                // the current messages in the same list object the adapter already holds.
                final ArrayList<ChatMessage> newMessageList = databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue);


                ArrayList<ChatMessage> fullMessageList = new ArrayList<>();
                // An empty page leaves messageList as it was. The delayed task below still runs,
                // scrolling to position 0 and inserting a range of 0 items.
                if (newMessageList.size() > 0) {
                    fullMessageList.addAll(newMessageList);
                    fullMessageList.addAll(messageList);
                    messageList.clear();
                    messageList.addAll(fullMessageList);
                }

                // Stops the refresh spinner after 100 ms, which is before the list update that is
                // posted for 280 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 100);
                Handler handler2 = new Handler();
                // After 280 ms, hands the merged list to the adapter and keeps the view anchored.
                // With 20 older messages prepended, the message that was first on screen moves to
                // index 20, so the view scrolls to index 20 with a 20 pixel offset and announces
                // 20 insertions at position 0.
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        chatMessageAdapter.updateMessageList(messageList);
                        ((LinearLayoutManager) recyclerViewMessages.getLayoutManager()).scrollToPositionWithOffset(newMessageList.size(), 20);

                        chatMessageAdapter.notifyItemRangeInserted(0, newMessageList.size());
                        // Scans the whole merged list again, so unseen received messages from the
                        // older page are also reported as read.
                        messageReadEvent(false);
                    }
                }, 280);

            }
        }
        catch (Exception e) {
            // Stops the spinner on failure as well, so the refresh gesture does not stay stuck.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchMessageList");
    }

    /**
     * Reloads from the first page and rebuilds the adapter, dropping any older pages that were
     * loaded before. It clears and refills the existing list object instead of swapping the field.
     */
    public void fetchMessageListInForeground() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchMessageListInForeground");
        try {

            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);

            offsetValue = 1;
            ArrayList<ChatMessage> newMessageList = databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue);
            messageList.clear();

            messageList.addAll(newMessageList);

            // Builds a new adapter and layout manager, so the view lands on the newest message
            // instead of keeping its scroll position.
            setMessageListToRecyclerView(messageList);
            messageReadEvent(false);
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchMessageListInForeground");
    }

    /**
     * Method to set all ui references
     */
    public void setReferences() {
        try {
            txtViewUserName = (TextView) findViewById(R.id.txtViewUserName);
            txtViewStatus = (TextView) findViewById(R.id.txtViewStatus);
            rlayoutBack = (RelativeLayout) findViewById(R.id.rLayoutBack);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            recyclerViewMessages = (RecyclerView) findViewById(R.id.recyclerViewMessages);
            edtTextMessage = (EditText) findViewById(R.id.edtTextMessage);
            rLayoutPlus = (RelativeLayout) findViewById(R.id.rLayoutPlus);
            rLayoutSend = (RelativeLayout) findViewById(R.id.rLayoutSend);
            // setMessageListToRecyclerView and addMessage later replace this layout manager with a
            // plain LinearLayoutManager.
            recyclerViewMessages.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }


    private void setWidgetValue() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setWidgetValue");
        try {
            // Shows the name taken from the intent. setUserInfo can later overwrite it with the
            // name the server sends.
            txtViewUserName.setText(friendName);

            JSONObject data = getUserIdJsonObjString();
            // Requests the friend's online status over the chat socket, sending a payload that
            // carries friendId as user_id.
            TellanorApplication.chatObj.getUserOnlineStatusEvent("get_user_online_status", data);

            // The send button's colour shows whether the device is online: green when connected
            // and dark grey when not. onClick checks connectivity again at the moment of sending.
            if (InternetConnectivity.isConnectedToInternet(this)) {
                rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_green_chat));
            }
            else {
                rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_dark_grey_chat));
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setWidgetValue");
    }

    /**
     * Builds {"user_id": friendId}. On any failure it returns null, and callers pass that null on
     * unchanged.
     */
    private JSONObject getUserIdJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserIdJsonObjString");
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("user_id", friendId);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        }
        catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserIdJsonObjString");
            object = null;
        }

        return object;
    }

    /**
     * Method to set listeners on layouts, refresh layout, message list and message input
     */
    public void registerToListener() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setWidgetListener");
        try {
            rLayoutSend.setOnClickListener(this);
            rlayoutBack.setOnClickListener(this);

            // Pulling down calls onRefresh, which loads the next older page.
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
            swipeRefreshLayout.setOnRefreshListener(this);
            // When the list's bottom edge moves up, for example from 1800 to 1000 pixels as the
            // keyboard opens, the list scrolls to its last item after 100 ms so the newest message
            // stays in view. A taller layout causes no scroll.
            recyclerViewMessages.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, final int bottom, int oldLeft, int oldTop, int oldRight, final int oldBottom) {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside addOnLayoutChangeListener");
                    if (bottom < oldBottom) {
                        recyclerViewMessages.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollToBottom();
                            }
                        }, 100);
                    }
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside addOnLayoutChangeListener");
                }
            });

            // Debounces typing notices. The first change after a pause sends "typing", each
            // further change restarts a 5000 ms countdown, and 5 seconds without changes sends
            // "stop_typing". The countdown runs on the Timer's own thread, so
            // stopMessageTypingEvent is called off the UI thread, and isTyping is volatile because
            // both threads write it.
            edtTextMessage.addTextChangedListener(new TextWatcher() {
                volatile boolean isTyping = false;

                private Timer timer = new Timer();
                private final long DELAY = 5000; // milliseconds

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Only the first change of a burst sends the typing event. Later changes
                    // within the same burst only reset the countdown.
                    if (!isTyping) {
                        ChatLogUtils.printLog(Log.VERBOSE, TAG, "started typing");
                        // Send notification for user typing event
                        messageTypingEvent();
                        isTyping = true;
                    }
                    // A cancelled java.util.Timer cannot schedule again, so a new Timer is made
                    // after each cancel.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Clearing the flag lets the next keystroke send a fresh
                                    // typing event.
                                    isTyping = false;
                                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "stopped typing");
                                    //Send notification for stopped typing event to user

                                    stopMessageTypingEvent();
                                }
                            },
                            DELAY
                    );
                }
            });

        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setWidgetListener");
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the back and send layouts are registered with this listener.
            switch (v.getId()) {
                case R.id.rLayoutBack:
                    onBackPressed();
                    break;

                case R.id.rLayoutSend:
                    // Offline taps do nothing, and the typed text stays in the box.
                    if (InternetConnectivity.isConnectedToInternet(this)) {
                        message = edtTextMessage.getText().toString();
                        String trimmedMessage = message.trim();
                        // Blank or whitespace-only input is ignored, and no message or event is
                        // sent.
                        if (!trimmedMessage.trim().isEmpty()) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "message" + trimmedMessage);
                            // The same timestamp becomes the local createdDate and the
                            // time_interval sent to the server. setMessageDeliveredId later uses
                            // it to find this message and store its server id.
                            String sendTimeInterval = DateOperations.getCurrentTime();
                            // Stored with message id "0" and isSeen "0" until the server confirms
                            // delivery.
                            addMessage(trimmedMessage, "text", "sent", "0", null, null, null, sendTimeInterval, false, 0, 0);
                            // Clearing the box counts as a text change, so it restarts the typing
                            // countdown.
                            edtTextMessage.setText("");
                            // The socket receives the text as typed, with surrounding whitespace,
                            // while the list and the database hold the trimmed text.
                            sentMessageEvent("text", message, sendTimeInterval);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Broadcast receiver to receive network change event action intent
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside onReceive");

            if (null != intent) {
                // A broadcast without the networkConnected extra counts as offline.
                isNetworkConnected = intent.getBooleanExtra("networkConnected", false);
                if (isNetworkConnected) {

                    rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_green_chat));
                    // After reconnecting, asks for the friend's status again. Going offline hides
                    // the status line, since it can no longer be kept current.
                    JSONObject data = getUserIdJsonObjString();
                    TellanorApplication.chatObj.getUserOnlineStatusEvent("get_user_online_status", data);
                }
                else {
                    rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_dark_grey_chat));
                    txtViewStatus.setVisibility(View.GONE);
                }
            }
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside onReceive");
        }
    };

    /**
     * Method to add messages to recycler view
     *
     * @param message     text message
     * @param messageType type of message (text/image/video/document)
     * @param source      message source (sent/received)
     * @param messageId   message id
     * @param localPath   local attachment path
     * @param serverPath  server attachment url path
     * @param thumbImage  thumbnail image
     * @param createdDate message created time
     * @param isDownload  need to download or not from server
     * @param isUpload    need to upload or not
     * @param isResend    message send failure status
     */
    private void addMessage(String message, String messageType, String source, String messageId, String localPath, String serverPath, Bitmap thumbImage, String createdDate, boolean isDownload, int isUpload, int isResend) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside addMessage()");
        try {
            // Also overwrites the message field, which onClick reads when it sends.
            this.message = message.trim();
            ChatMessage chatMessage = new ChatMessage();

            // messageId arrives as a String, so valueOf keeps it as is. "0" marks a message the
            // server has not yet confirmed.
            chatMessage.messageId = String.valueOf(messageId);
            chatMessage.message = this.message;
            chatMessage.type = messageType;
            // Every new entry starts unseen. Read receipts and updateMessageReadStatus later set
            // "1" on sent messages.
            chatMessage.isSeen = "0";
            chatMessage.createdDate = createdDate;
            // createdDate is treated as UTC, and messageTime holds its local-time form for
            // display.
            chatMessage.messageTime = DateOperations.convertUTCToLocalTimeZone(createdDate);
            chatMessage.source = source;
            chatMessage.localAttachmentPath = localPath;
            chatMessage.attachmentUrl = serverPath;
            chatMessage.thumbnail = ImageOperations.convertBitmapToByteArray(thumbImage);
            chatMessage.isUpload = isUpload;
            // createdDate must use the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. messageDate keeps the
            // day part as dd/MM/yyyy for the database and the day grouping below.
            chatMessage.messageDate = DateOperations.convertFormat(createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
            // The day label comes from createdDate together with the date written as MMM dd, yyyy.
            // Any label that contains Today or Yesterday is reduced to that single word, and other
            // labels are kept as returned.
            chatMessage.tag = DateOperations.getDateForChat(chatMessage.createdDate, DateOperations.convertFormat(chatMessage.messageDate, "dd/MM/yyyy", "MMM dd, yyyy"));

            // If tag is null, the contains call below throws, and the catch logs it before the
            // message has been added to the list or stored.
            assert chatMessage.tag != null;
            if (chatMessage.tag.contains("Today")) {
                chatMessage.tag = "Today";
            }
            else if (chatMessage.tag.contains("Yesterday")) {
                chatMessage.tag = "Yesterday";
            }

            chatMessage.isResend = isResend;
            // Added to memory first and then written to the database. If the insert fails, only
            // the log records it, and the message still shows.
            messageList.add(chatMessage);
            insertMessageDetails(chatMessage);

            // From the second message on, the existing adapter is refreshed and the list scrolls
            // to the end. A first message creates the adapter, a plain layout manager and the item
            // animator.
            if (messageList.size() > 1) {
                chatMessageAdapter.updateMessageList(messageList);
                chatMessageAdapter.notifyDataSetChanged();
                scrollToBottom();
            }
            else {
                chatMessageAdapter = new ChatMessageAdapter(this, messageList, this, this);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                recyclerViewMessages.setLayoutManager(mLayoutManager);
                recyclerViewMessages.setItemAnimator(new DefaultItemAnimator());
                recyclerViewMessages.setAdapter(chatMessageAdapter);
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside addMessage()");
    }

    /**
     * Method to insert message details to local database
     *
     * @param chatMessage ChatMessage object having message records
     */
    private void insertMessageDetails(ChatMessage chatMessage) {
        // Works out the sender and receiver from the message's source, so callers only pass the
        // ChatMessage.
        int senderId, receiverId;
        String senderName;
        try {
            if (chatMessage != null) {

                String message = chatMessage.message;
                String messageType = chatMessage.type;
                String messageId = chatMessage.messageId;
                String createdDate = chatMessage.createdDate;
                // isSeen is stored as an integer, so it must hold a numeric string such as "0" or
                // "1".
                int isSeen = Integer.parseInt(chatMessage.isSeen);
                String source = chatMessage.source;
                // "received" means the friend sent it to this user. Any other source value is
                // stored as sent by this user to the friend.
                if (source.equals("received")) {
                    senderId = Integer.parseInt(friendId);
                    receiverId = Integer.parseInt(userId);
                    senderName = friendName;
                }
                else {
                    senderId = Integer.parseInt(userId);
                    receiverId = Integer.parseInt(friendId);
                    senderName = userName;
                }
                String time = chatMessage.messageTime;
                String date = chatMessage.messageDate;
                String localPath = chatMessage.localAttachmentPath;
                String serverPath = chatMessage.attachmentUrl;
                byte[] byteArrImage = chatMessage.thumbnail;
                int isUpload = chatMessage.isUpload;
                int isResend = chatMessage.isResend;

                // Writes a single row with the text, attachment paths, thumbnail bytes and the
                // upload and resend flags.
                databaseOperations.insertMessage(messageId, message, messageType, createdDate, senderName, senderId, isSeen, receiverId, source, time, date, localPath, serverPath, byteArrImage, isUpload, isResend);

            }
            else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "chat message is null");
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Method to scroll recyclerview to bottom (last item)
     */
    private void scrollToBottom() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside scrollToBottom");
        try {
            // A null adapter or an empty one is never scrolled, so index -1 is never requested.
            if (recyclerViewMessages.getAdapter() != null) {
                if (recyclerViewMessages.getAdapter().getItemCount() > 0) {
                    // Scrolls to the last index, so with 12 items the target is position 11.
                    recyclerViewMessages.smoothScrollToPosition(recyclerViewMessages.getAdapter().getItemCount() - 1);
                }
            }
            else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside else, 0 item");
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside scrollToBottom");
    }

    /**
     * Method to handle on activity result
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadChatAttachment(File attachmentFile, String createdTime, String type) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside uploadChatAttachment()");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside uploadChatAttachment()");
    }


    public void updateMessageListOnFailure(String createdDate) {


    }

    private void setMessageDetailsOnAttachFailure(ChatMessage chatMsg, int position) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDetailsOnAttachFailure");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDetailsOnAttachFailure");
    }

    private void setMessageDetailsOfAttachImage(ChatMessage chatMsg, String serverFileUrl, int position, String uploadedPath, String createdTime, String thumbnailUrl) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDetailsOfAttachImage");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDetailsOfAttachImage");
    }

    /**
     * Method to set chat message list (last inserted) to recycler  view
     *
     * @param messageList message list
     */
    private void setMessageListToRecyclerView(ArrayList<ChatMessage> messageList) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageListToRecyclerView");
        try {

            chatMessageAdapter = new ChatMessageAdapter(this, messageList, this, this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            // The position is set before the layout manager is attached, so the first layout opens
            // on the newest message. With 30 messages that is index 29.
            mLayoutManager.scrollToPosition(messageList.size() - 1);
            recyclerViewMessages.setLayoutManager(mLayoutManager);

            recyclerViewMessages.setItemAnimator(new DefaultItemAnimator());
            recyclerViewMessages.setAdapter(chatMessageAdapter);
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageListToRecyclerView");
    }

    /**
     * Method to update recycler view after data set changed
     *
     * @param messageList message list
     */
    private void setNextMessageListToRecyclerView(ArrayList<ChatMessage> messageList) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setNextMessageListToRecyclerView");
        try {

            // Needs chatMessageAdapter to exist already, or the exception is only logged.
            chatMessageAdapter.updateMessageList(messageList);
            chatMessageAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setNextMessageListToRecyclerView");
    }

    /**
     * Method to send event for message typing (send notification and json obj related to message typing event)
     */
    private void messageTypingEvent() {
        // Typing and stop typing share one payload, with sender_id set to userId and receiver_id
        // set to friendId.
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside messageTypingEvent");
        JSONObject data = getUserTypingJsonObjString();
        TellanorApplication.chatObj.messageTypeReadEvent("typing", data);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside messageTypingEvent");
    }

    /**
     * Method to send event for stopped message typing (send notification and json obj related to message typing event)
     */
    private void stopMessageTypingEvent() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside stopMessageTypingEvent");
        JSONObject data = getUserTypingJsonObjString();
        TellanorApplication.chatObj.messageTypeReadEvent("stop_typing", data);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside stopMessageTypingEvent");
    }

    /**
     * method to get JSONObject
     *
     * @return JSONObject object
     */
    private JSONObject getUserTypingJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserTypingJsonObjString");
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("sender_id", userId);
            object.put("receiver_id", friendId);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        }
        catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserTypingJsonObjString");
            object = null;
        }

        return object;
    }

    /**
     * Method to send event for message read (send notification and json obj related to message read event)
     */
    private void messageReadEvent(boolean isNewMessage) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside messageReadEvent");
        try {
            if (isNewMessage) {
                // receiveMessageId must already hold the id of the message just handled.
                // setReceiveMessage and setNewMessageListAfterSync set it before calling this.
                JSONObject data = getNewMessageReadJsonObjString();
                TellanorApplication.chatObj.messageTypeReadEvent("read_message", data);
                int localMessageId = databaseOperations.fetchLocalMessageId(receiveMessageId);
                databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "received");
            }
            else {
                // Refills unseenMessageList from messageList. Nothing is sent or stored when it
                // comes back empty.
                getUnseenMessageIdList();
                if (unseenMessageList.size() > 0) {
                    JSONObject data = getUserMessageReadJsonObjString();
                    TellanorApplication.chatObj.messageTypeReadEvent("read_message", data);
                    // The list is oldest first, so the last unseen id is the newest one. With
                    // unseen ids 101, 102 and 103, only 103 is sent, and it is the one looked up
                    // in the database.
                    int localMessageId = databaseOperations.fetchLocalMessageId(unseenMessageList.get(unseenMessageList.size() - 1));
                    databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "received");
                }
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside messageReadEvent");
    }

    /**
     * method to get JSONObject
     *
     * @return JSONObject object
     */
    private JSONObject getUserMessageReadJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserMessageReadJsonObjString");
        JSONObject object = null;
        try {
            object = new JSONObject();
            // The ids are the other way round from the typing payload: the friend wrote the
            // messages and this user is the one reading them.
            object.put("sender_id", friendId);
            object.put("receiver_id", userId);
            // message_id is left out when no message is unseen. messageReadEvent only builds this
            // payload when at least one is.
            if (unseenMessageList.size() > 0) {
                object.put("message_id", unseenMessageList.get(unseenMessageList.size() - 1));
            }

            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        }
        catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserMessageReadJsonObjString");
            object = null;
        }

        return object;
    }

    /**
     * method to get JSONObject
     *
     * @return JSONObject object
     */
    private JSONObject getNewMessageReadJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getNewMessageReadJsonObjString");
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("sender_id", friendId);
            object.put("receiver_id", userId);
            // Carries the id of the message just received rather than scanning the list.
            object.put("message_id", receiveMessageId);

            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        }
        catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getNewMessageReadJsonObjString");
            object = null;
        }

        return object;
    }

    /**
     * Method to get only unseen messages from message list
     */
    private ArrayList<String> getUnseenMessageIdList() {
        // Clears and refills the unseenMessageList field, and returns that same list.
        unseenMessageList.clear();
        for (int i = 0; i < messageList.size(); i++) {
            // Keeps only received messages whose isSeen is exactly "0". Sent messages and seen
            // ones are skipped, and list order is kept.
            if (messageList.get(i).source.equals("received")) {
                if (messageList.get(i).isSeen.equals("0"))
                    unseenMessageList.add(messageList.get(i).messageId);
            }
        }
        return unseenMessageList;
    }

    /**
     * Method to send event for user message sending (send notification and json obj related to message sending event)
     *
     * @param messageType      message type
     * @param message          message text
     * @param sendTimeInterval message created time
     */
    private void sentMessageEvent(String messageType, String message, String sendTimeInterval) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside sentMessageEvent");
        // A null payload from the builder below is still passed to sendMessageEvent.
        JSONObject data = getUserSendInfoJsonObjString(messageType, message, sendTimeInterval);
        TellanorApplication.chatObj.sendMessageEvent("message", data);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside sentMessageEvent");
    }

    /**
     * method to get JSONObject
     *
     * @param messageType      message type
     * @param message          message text
     * @param sendTimeInterval message created time
     * @return JSONObject object
     */
    private JSONObject getUserSendInfoJsonObjString(String messageType, String message, String sendTimeInterval) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserSendInfoJsonObjString");
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("pet_owner_id", petOwnerId);
            object.put("sender_id", userId);
            object.put("receiver_id", friendId);
            object.put("message_type", messageType);
            object.put("message", message);
            object.put("sender_name", userName);
            // time_interval carries the local creation timestamp. The delivery event echoes it
            // back, and setMessageDeliveredId matches on it.
            object.put("time_interval", sendTimeInterval);

            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        }
        catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserSendInfoJsonObjString");
            object = null;
        }

        return object;
    }


    private void sentAttachmentMessageEvent(String messageType, String uploadedPath, byte[] thumbnail, String createdTime, String localAttachmentPath, String thumbnailUrl) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside sentAttachmentMessageEvent");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside sentAttachmentMessageEvent");
    }

    private JSONObject getAttachSendInfoJsonObjString(String messageType, String uploadedPath, byte[] thumbnail, String createdTime, String localAttachmentPath, String thumbnailUrl) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getAttachSendInfoJsonObjString");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getAttachSendInfoJsonObjString");
        return null;
    }


    /**
     * Method to show receive message from server
     *
     * @param message receive message after parse
     */
    public void setReceiveMessage(String message) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setReceiveMessage");

        try {
            // A payload that fails to parse throws here, and the catch below skips the rest of the
            // method.
            parseMessageData(message);
            // Messages are handled only once an owner is known, and only those addressed to this
            // owner. A mismatched owner is only logged.
            if (petOwnerId != null) {
                if (receivePetOwnerId.equals(petOwnerId)) {
                    // A message from this chat's friend is shown. A message from any other sender
                    // becomes a local notification built from the raw payload string.
                    if (receiveSenderId.equals(friendId)) {

                        // The received message is stamped with the local current time, not with a
                        // time from the payload.
                        String createdDate = DateOperations.getCurrentTime();

                        // Only text and location messages are added and marked read. Other types
                        // are ignored here.
                        if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                            addMessage(receiveMessage, receiverMessageType, "received", receiveMessageId, null, null, null, createdDate, false, 0, 0);
                            messageReadEvent(true);
                        }


                    }
                    else {
                        ChatLogUtils.printLog(Log.VERBOSE, TAG, "friend id not same");

                        new LocalNotification().setNotification(this, message, "PetChat");

                    }

                }
                else {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id is not same");
                }
            }

        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setReceiveMessage");
    }

    /**
     * Method to parse message details
     *
     * @param message received message
     */
    private void parseMessageData(String message) {
        try {
            // Unlike the other parse methods, a JSONException here is rethrown as
            // IllegalArgumentException, so setReceiveMessage never acts on half-parsed fields.
            JSONObject jsonObject = new JSONObject(message);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receivePetOwnerId = jsonObject.getString("pet_owner_id");
            receiverMessageType = jsonObject.getString("message_type");

        }
        catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Method to set typing status on UI (for receiving message)
     *
     * @param data json obj
     */
    public void setMessageTypingStatus(String data) {
        // There is no try block here. If receiverId was never set, or a field the comparison reads
        // is null, the NullPointerException reaches the caller.
        parseMessageTypingData(data);
        // The typing indicator is shown only when the event is addressed to this user by this friend.
        if (receiverId.equals(userId) && friendId.equals(receiveSenderId)) {
            setTypingStatus();
        }
        else {
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "channel id not same");
        }

    }

    /**
     * Method to PARSE data
     *
     * @param message message
     */
    private void parseMessageTypingData(String message) {
        try {
            // A JSONException is only printed, which leaves receiverId and receiveSenderId from
            // the previous event.
            JSONObject jsonObject = new JSONObject(message);

            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that set status text view to typing
     */
    private void setTypingStatus() {
        // Shows the indicator even if the line had been hidden because the friend was offline.
        txtViewStatus.setVisibility(View.VISIBLE);
        txtViewStatus.setText("typing");
    }

    /**
     * Method to set for stop message typing status on UI (for receiving message)
     *
     * @param data json obj
     */
    public void setStopMessageTypingStatus(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setStopMessageTypingStatus");
        // Uses the same parser and the same check as setMessageTypingStatus.
        parseMessageTypingData(data);

        // Stop typing from this friend puts the status line back to "Online".
        if (receiverId.equals(userId) && friendId.equals(receiveSenderId)) {
            txtViewStatus.setVisibility(View.VISIBLE);
            txtViewStatus.setText("Online");
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setStopMessageTypingStatus");
    }

    /**
     * Method to receive event for message read and call method to update message status on UI
     *
     * @param data json obj
     */
    public void setMessageReadStatus(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageReadStatus");
        try {
            parseMessageReadData(data);
            // A receipt whose sender_id equals userId answers messages this user sent. Other
            // receipts are only logged.
            if (receiveSenderId.equals(userId)) {
                // The local id is used only for the database update below. The in-memory loop
                // marks every sent message, whatever its id.
                int localMessageId = databaseOperations.fetchLocalMessageId(receiveReadMessageId);
                for (int i = 0; i < messageList.size(); i++) {
                    if (messageList.get(i).source.equals("sent")) {
                        // Sent messages with a server id get "1", and those still holding "" or
                        // "0" get "0". For example, ids "555", "0" and "556" end up seen, unseen
                        // and seen.
                        if (!messageList.get(i).messageId.equals("") && !messageList.get(i).messageId.equals("0")) {
                            messageList.get(i).isSeen = "1";
                        }
                        else {
                            messageList.get(i).isSeen = "0";
                        }

                    }

                }

                chatMessageAdapter.updateMessageList(messageList);
                chatMessageAdapter.notifyDataSetChanged();


                // Updates the database using the sender and receiver ids taken from the receipt
                // itself.
                databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(receiveSenderId), Integer.parseInt(receiverId), localMessageId, "sent");

            }
            else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id not same");
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }

        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageReadStatus");
    }

    /**
     * Method to parse message details
     *
     * @param message received message
     */
    private void parseMessageReadData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            // A JSONException is only printed, so the fields keep the previous event's values.
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receiveReadMessageId = jsonObject.getString("message_id");

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Method to update message id in array list and local database once server send message delivered data
     *
     * @param data data received from server
     */
    public void setMessageDeliveredId(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDeliveredId");
        try {
            parseMessageDeliveredData(data);


            // The database row is updated for every delivery event, before the sender check below.
            // The row is found by its creation timestamp and given the server id.
            databaseOperations.updateChatMessageId(receiveTimeInterval, receiveMessageId);

            if (receiveSenderId.equals(userId)) {
                for (int i = 0; i < messageList.size(); i++) {
                    String messageInterval = messageList.get(i).createdDate;
                    // A sent message created at time T holds id "0" until a delivery event with
                    // time_interval T and message_id 555 arrives, and then it holds "555". Read
                    // receipts can then mark it seen. Messages whose timestamps differ are only
                    // logged.
                    if (messageInterval.equals(receiveTimeInterval)) {
                        messageList.get(i).messageId = receiveMessageId;
                    }
                    else {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "messageInterval not matched");
                    }
                }
            }
            // The refresh is posted to the UI thread, so this handler can be called from another
            // thread.
            ChatRoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessageAdapter.updateMessageList(messageList);
                    chatMessageAdapter.notifyDataSetChanged();
                }
            });
        }

        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }

        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDeliveredId");
    }

    /**
     * Method to parse message details
     *
     * @param message received message
     */
    private void parseMessageDeliveredData(String message) {
        try {
            // A JSONException is only printed, so fields that were not reached keep their previous
            // values.
            JSONObject jsonObject = new JSONObject(message);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receiverMessageType = jsonObject.getString("message_type");
            receiveTimeInterval = jsonObject.getString("time_interval");

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to set friend/user details on UI
     *
     * @param data json obj containing friend details
     */
    public void setUserInfo(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setUserInfo");
        try {

            parseUserInfoData(data);

            // Only info for this chat's friend is used. receiveFriendId comes from the user_id
            // key.
            if (friendId != null) {
                if (receiveFriendId.equals(friendId)) {
                    // The view changes are posted to the UI thread. The database write below runs
                    // on the calling thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtViewUserName.setText(friendName);

                            // Friends get green send and plus buttons. Anyone else gets dark grey
                            // ones.
                            if (isFriend == 1) {
                                rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_green_chat));
                                rLayoutPlus.setBackgroundColor(getResources().getColor(R.color.color_green_chat));
                            }
                            else {
                                rLayoutSend.setBackgroundColor(getResources().getColor(R.color.color_dark_grey_chat));
                                rLayoutPlus.setBackgroundColor(getResources().getColor(R.color.color_dark_grey_chat));
                            }

                        }
                    });
                    // Turns the relative image path from the payload into a full address by
                    // prefixing a fixed server base, and then stores it with the other friend
                    // details.
                    friendImageUrl = "http://api.chatserver.example/" + friendImageUrl;
                    databaseOperations.insertFriend(Integer.parseInt(friendId), friendName, friendImageUrl, isFriend, blockedById);
                }

            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setUserInfo");
    }

    /**
     * Method to parse user/friend details received from server
     *
     * @param message received message
     */
    private void parseUserInfoData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            receiveFriendId = jsonObject.getString("user_id");
            friendName = jsonObject.getString("name");
            friendImageUrl = jsonObject.getString("image_url");
            // is_friend and block_by arrive as strings and are parsed as integers. A
            // NumberFormatException is not caught here, and setUserInfo's catch logs it.
            isFriend = Integer.parseInt(jsonObject.getString("is_friend"));
            blockedById = Integer.parseInt(jsonObject.getString("block_by"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to set online status text view based in received JSON obj
     *
     * @param data json obj
     */
    public void setUserOnlineStatus(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setUserOnlineStatus");
        try {
            parseUserOnlineStatusData(data);

            if (friendId != null) {
                // Here the friend's id comes from the friend_id key, not from user_id as in
                // parseUserInfoData.
                if (receiveFriendId.equals(friendId)) {
                    ChatRoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // "1" shows Online. Any other value hides the status line.
                            if (isFriendOnline.equals("1")) {
                                txtViewStatus.setVisibility(View.VISIBLE);
                                txtViewStatus.setText("Online");
                            }
                            else {
                                txtViewStatus.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            }
        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setUserOnlineStatus");
    }

    /**
     * Method to parse online friend/user status(server side)
     *
     * @param message received message
     */
    private void parseUserOnlineStatusData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A JSONException is only printed, so the fields keep their previous values.
            isFriendOnline = jsonObject.getString("is_online");
            receiveFriendId = jsonObject.getString("friend_id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFriendUnfriendData(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setBlockUserData");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setBlockUserData");
    }

    private void parseBlockUserData(String message) {
    }

    public void setFriendStatus(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setFriendStatus");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setFriendStatus");
    }

    private JSONObject getFriendStatusJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getFriendStatusJsonObjString");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getFriendStatusJsonObjString");
        return null;
    }


    /**
     * Method to update message list view after sync the message content
     */
    public void setNewMessageListAfterSync(List<ChatMessage> messageList) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setNewMessageListAfterSync");
        try {
            // The messageList parameter hides the field of the same name. The loop reads the
            // synced messages, and addMessage appends to the field.
            if (messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    receiveMessageId = messageList.get(i).messageId;
                    receiveMessage = messageList.get(i).message;
                    receiverId = messageList.get(i).receiverId;
                    receiverMessageType = messageList.get(i).type;

                    // Only synced messages addressed to this user are shown, and the sender is not
                    // checked here.
                    if (receiverId.equals(userId)) {
                        if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                            // Synced messages keep their own createdDate, unlike live messages,
                            // which are stamped with the current time.
                            addMessage(receiveMessage, receiverMessageType, "received", receiveMessageId, null, null, null, messageList.get(i).createdDate, false, 0, 0);
                        }
                        // Runs for every message addressed to this user, including types that were
                        // not added. Each call reports that message's own id, left in
                        // receiveMessageId.
                        messageReadEvent(true);
                    }
                    else {
                        ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id not same");
                    }
                }
            }
            else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "syn message list size 0");
                // An empty sync reloads the first page from the database instead.
                fetchMessageListInForeground();
            }

        }
        catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setNewMessageListAfterSync");
    }

    @Override
    public void onRefresh() {
        // The offset rises before each fetch, even when the previous pull found no older messages.
        // After three pulls it is 4.
        offsetValue++;
        fetchMessageList();


    }


    private void downloadAttachmentFile(String message, String messageType, String source, String messageId, String localPath, String serverPath, Bitmap thumbImage, String createdDate, String receiveThumbnailUrl) {
    }

    @Override
    public void onThumbnailDownloaded(Bitmap bitmap, ChatMessage chatMessage) {
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside onThumbnailDownloaded:");
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "outside onThumbnailDownloaded:");

    }

    @Override
    public void onFileDownloaded(final String filePath, final ChatMessage chatMessage) {
    }


    public void updateMessageListAfterDownload(String messageId, String appLocalPath, byte[] byteThumbnail) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside updateMessageListAfterDownload");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside updateMessageListAfterDownload");
    }

    /**
     * Create menu layout
     *
     * @param menu menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the toolbar shows no option items.
        return true;
    }

    /**
     * Check menu item selected
     *
     * @param item item
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item selection as handled.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    private void hideAudioBottomLayout() {
    }

    private void showAudioBottomLayout() {
    }

    public void startRecording() throws IOException {
    }

    private void showAudioTimer() {
    }

    public void stopRecording(boolean isStop) {
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside stopRecording");
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "outside stopRecording");

    }


    @Override
    public void playAudio(String audioFilePath) {
    }

    private void showAudioPlayLayout(String filePath) {
    }


    private void startPlayAudio(String filePath) {
        Log.e(TAG, "filePath:" + filePath);
    }

    public void updateProgressBar() {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * When user starts moving the progress handler
     */

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        durationHandler.removeCallbacks(mUpdateTimeTask);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The local currentPosition hides the field of the same name.
        durationHandler.removeCallbacks(mUpdateTimeTask);

        // Without a player nothing is done. With one, the progress is converted against the total
        // duration into a position, passed to seekTo, and the progress display is restarted.
        if (mediaPlayer != null) {
            int totalDuration = mediaPlayer.getDuration();
            int currentPosition = DateOperations.progressToTimer(seekBar.getProgress(), totalDuration);

            // forward or backward to certain seconds
            mediaPlayer.seekTo(currentPosition);

            // update timer progress again
            updateProgressBar();
        }
    }

    public void stopMediaPlayer() {
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside stopMediaPlayer");
        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "outside stopMediaPlayer");
    }


    @Override
    public void reUploadDownload(boolean reUpload, final int position) {
        ChatLogUtils.printLog(ChatLogUtils.INFO, TAG, "inside reUploadDownload");
    }


    private void setMessageDetailsOnReUpload(final ChatMessage chatMsg, final int position, final boolean isReDownload) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDetailsOnReUpload");
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDetailsOnReUpload");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

}
