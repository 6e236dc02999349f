/*
 * Runs a one-to-one chat screen between the logged-in user's pet (the "sender" extra) and another
 * pet (the "recipient" extra), keeping messages in a local database and exchanging events through
 * the shared TellanorApplication.chatObj. The message list is shared by the activity and its inner
 * ChatAdapter, and it holds a blank ChatMessage at index 0 that the adapter draws as a profile
 * header for the other pet, so every message loop starts at index 1. Outgoing text is stored and
 * shown first, then emitted as a "message" event. Incoming, delivery and read events arrive
 * through public setters that parse JSON into the shared receive* fields and then patch both the
 * list and the database. Pull-to-refresh raises offsetValue so that an older page is prepended,
 * and a sync-complete path reloads page one and rebuilds the adapter.
 */
package com.tellanor.droid.controller.matemaking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.chatserveroperations.ApiError;
import com.tellanor.droid.chat.chatserveroperations.ApiResponse;
import com.tellanor.droid.chat.chatserveroperations.JsonParser;
import com.tellanor.droid.chat.chatserveroperations.ServerUtils;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.gcm.LocalNotification;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.helper.LinearLayoutManagerWithSmoothScroller;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;
import com.tellanor.droid.utils.helper.KeyboardUtil;
import com.tellanor.droid.utils.helper.SpeedyLinearLayoutManager;
import com.tellanor.droid.utils.helper.UTFHandler;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own click, keyboard-visibility and swipe-refresh listener, so onClick,
 * onKeyboardVisibilityChanged and onRefresh below are driven by the views wired up in
 * setListenerOnViews and by KeyboardUtil.
 */
public class ChatActivity extends BaseActivity implements ViewBinder, View.OnClickListener, KeyboardUtil.KeyboardVisibilityListener,
        SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = ChatActivity.class.getSimpleName();

    public static final String REQUESTED_KEY = "requestedActivity";
    public static final int REQUEST_KEY_CHAT_LIST = 1,
            REQUEST_KEY_OTHER = 2;

    private RecyclerView rcChatList;
    private RelativeLayout rlChatBack, rlToolbarChild, rlRootLayout;
    private ChatAdapter mChatAdapter;
    private ArrayList<ChatMessage> mChatMessageList;
    private Toolbar mToolbar;
    private TextView txtPetOwnerName;
    private EditText edtTextMessage;
    private Context mContext;
    private RelativeLayout rLayoutSend;
    /**
     * The receive* fields and receiverId are scratch state written by the parse methods and read
     * immediately afterwards by the setter that called them. Because the read and delivery parsers
     * swallow JSONException, a malformed event leaves these fields holding whatever the previous
     * event wrote.
     */
    private String message, receiveMessage, receiveThumbnailUrl, receiveMessageId, receiverMessageType, receiverId,
            friendId, petOwnerId, receivePetOwnerId, receiveFriendId, friendName, friendImageUrl, receiveFriendSenderId,
            receiveReadMessageId, receiveSenderId, isFriendOnline, userId, userName, receiveTimeInterval, receiveServerAttachPath,
            receiveThumbnail;
    /**
     * offsetValue is the page number passed to fetchChatMessageList. It starts at 1, onRefresh
     * increments it before loading an older page, and fetchMessageListInForeground resets it to 1.
     */
    private int isFriend, offsetValue = 1;
    private Pet mReceiverPet, mPet;
    public SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imgBackToTop, imgSendMessage;
    /**
     * isKeyboardVisible remembers the last reported keyboard state so that only a hidden-to-shown
     * change triggers a scroll. isNetworkConnected is written by networkChangedReceiver.
     */
    private boolean isKeyboardVisible, isNetworkConnected;
    /**
     * Reused buffer that getUnseenMessageIdList clears and refills; messageReadEvent and
     * getUserMessageReadJsonObjString both read its last entry as the newest unseen id.
     */
    private ArrayList<String> unseenMessageList = new ArrayList<String>();
    private DatabaseOperations databaseOperations;
    private ProgressDialog mProgressDialog;
    /**
     * Set to true when the recipient arrives already reported or after a successful report call;
     * onCreateOptionsMenu reads it to grey out and disable the flag item.
     */
    private boolean isReportingFlagDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mContext = this;
        // Views must be bound before setListenerOnViews attaches listeners. getIntentValue must
        // run before anything that parses userId or friendId, or reads mReceiverPet.
        getViewReferences();
        setListenerOnViews();
        getIntentValue();
        // The blank ChatMessage added here is the header slot at position 0; isPositionHeader and
        // every index-1 loop depend on it being present before messages are appended.
        mChatMessageList = new ArrayList<ChatMessage>();
        mChatMessageList.add(new ChatMessage());
        // The database is opened before fetchMessageList and the read-status calls below, since
        // each of them queries or updates it.
        databaseOperations = new DatabaseOperations(this);
        databaseOperations.open();
        setChatEvent();

        // Setting up the recycler view and its adapter
        rcChatList.setHasFixedSize(true);
        // Later code casts rcChatList.getLayoutManager() to LinearLayoutManager for
        // scroll-position queries, so a replacement manager has to support that cast.
        LinearLayoutManagerWithSmoothScroller llm = new SpeedyLinearLayoutManager(this);
        rcChatList.setLayoutManager(llm);
        rcChatList.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the same list object as mChatMessageList, so later edits to the
        // list become visible once updateMessageList rebuilds the separator flags.
        rcChatList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));
        mChatAdapter = new ChatAdapter(mContext, mChatMessageList);
        rcChatList.setAdapter(mChatAdapter);
        // Reads mReceiverPet, which getIntentValue sets; if that method's try block failed before
        // the assignment, this line throws inside onCreate.
        txtPetOwnerName.setText(mReceiverPet.petOwnerName.toUpperCase(Locale.US));
        // Listens for the app's own "networkChange" broadcast to restyle the send button; the
        // matching unregisterReceiver call is in onDestroy.
        registerReceiver(networkChangedReceiver, new IntentFilter("networkChange"));
        // Local messages are loaded synchronously first, so the asynchronous read-status reply
        // handled in updateMessageReadStatus finds the list already populated.
        fetchMessageList();
        fetchReadUnreadStatus();
        KeyboardUtil.setKeyboardVisibilityListener(this, R.id.rlRootLayout, this);
    }

    /**
     * Reads the logged-in owner id from preferences and both pets from the intent. A reportedFlag
     * of "0" leaves reporting enabled, and any other value disables it. Any exception is only
     * logged, so fields set after the failing step stay null.
     */
    private void getIntentValue() {
        try {
            AppPrefManager appPrefs = AppPrefManager.getInstance(this);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            petOwnerId = user.id;
            Intent intent = getIntent();
            mReceiverPet = (Pet) intent.getSerializableExtra("recipient");
            mPet = (Pet) intent.getSerializableExtra("sender");
            userId = String.valueOf(mPet.petId);
            userName = mPet.name;
            friendId = String.valueOf(mReceiverPet.petId);
            friendName = mReceiverPet.name;
            if (mReceiverPet.reportedFlag.equals("0")) {
                isReportingFlagDisable = false;
            } else {
                isReportingFlagDisable = true;
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void getViewReferences() {
        rcChatList = (RecyclerView) findViewById(R.id.rcChatList);
        rlChatBack = (RelativeLayout) findViewById(R.id.rlChatBack);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
        txtPetOwnerName = (TextView) findViewById(R.id.txtPetOwnerName);
        edtTextMessage = (EditText) findViewById(R.id.edtTextMessage);
        rLayoutSend = (RelativeLayout) findViewById(R.id.rLayoutSend);
        rlRootLayout = (RelativeLayout) findViewById(R.id.rlRootLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        imgBackToTop = (ImageView) findViewById(R.id.imgBackToTop);
        // The send icon is kept separately so networkChangedReceiver can change its alpha along
        // with the send layout's background.
        imgSendMessage = (ImageView) findViewById(R.id.imgViewSend);
    }

    @Override
    public void setListenerOnViews() {
        rlChatBack.setOnClickListener(this);
        rLayoutSend.setOnClickListener(this);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        imgBackToTop.setOnClickListener(this);
        // Shows the back-to-top button whenever the first fully visible row is not position 0, the
        // header. The check runs only when scrolling becomes idle or starts dragging, not while a
        // fling is settling. findFirstCompletelyVisibleItemPosition returns -1 when no row is
        // fully visible, which also counts as "not 0" and shows the button.
        rcChatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    LinearLayoutManager llm = (LinearLayoutManager) rcChatList.getLayoutManager();
                    if (llm.findFirstCompletelyVisibleItemPosition() != 0) {
                        imgBackToTop.setVisibility(View.VISIBLE);
                    } else {
                        imgBackToTop.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlChatBack:
                onBackPressed();
                break;

            // Sending needs a connection at the moment of the click; offline, only a toast appears
            // and the typed text stays in the box.
            case R.id.rLayoutSend:
                if (CommonUtils.isConnectedToInternet(this)) {
                    message = edtTextMessage.getText().toString();
                    String trimmedMessage = message.trim();
                    // Whitespace-only input is dropped silently. For example, "  hi " is sent as
                    // "hi", while "   " does nothing.
                    if (!trimmedMessage.trim().isEmpty()) {
                        ChatLogUtils.printLog(Log.WARN, TAG, "message" + trimmedMessage);
                        String sendTimeInterval = DateOperations.getCurrentTime();
                        // Text is encoded with UTFHandler before it is stored and sent, and the
                        // adapter decodes it with UTFHandler.decodeData when binding.
                        String encodedMsg = UTFHandler.encodeData(trimmedMessage);
                        // The message is added with id "0" and createdDate set to
                        // sendTimeInterval. That timestamp is the key setMessageDeliveredId later
                        // uses to swap "0" for the server id. For example, a delivery event whose
                        // time_interval equals this sendTimeInterval and whose message_id is 57
                        // rewrites this entry's id to 57.
                        addMessage(encodedMsg, "text", "sent", "0", null, null, null, sendTimeInterval, false, 0, 0);
                        edtTextMessage.setText("");
                        // The same sendTimeInterval goes out as time_interval in the event
                        // payload, so the server's delivery echo can be matched back to the local
                        // row.
                        sentMessageEvent("text", encodedMsg, sendTimeInterval);
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_msg), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imgBackToTop:
                rcChatList.smoothScrollToPosition(0);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animations in the opposite direction to the ones used when opening
        // detail screens from here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkChangedReceiver);
    }

    /**
     * Reacts to the "networkConnected" boolean extra, treating a missing extra as disconnected. It
     * only restyles the send control: a fully opaque white background when online, and a parsed
     * colour with alpha 128 (about half of the 0–255 range) when offline. Sending itself is still
     * gated by the connectivity check in onClick.
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside onReceive");
            if (intent != null) {
                isNetworkConnected = intent.getBooleanExtra("networkConnected", false);
                if (isNetworkConnected) {
                    rLayoutSend.setBackgroundColor(Color.WHITE);
                    imgSendMessage.setAlpha(255);
                } else {
                    rLayoutSend.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    imgSendMessage.setAlpha(128);
                }
            }
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside onReceive");
        }
    };

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            // Consuming the hardware menu key stops the default handling in super.onKeyDown, so
            // the key does nothing on this screen.
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * Posts a misconduct report as a form map to the app's web service. The call is enqueued first
     * and the progress dialog is created afterwards. Retrofit delivers callbacks on the main
     * thread after this method returns, so mProgressDialog is already assigned when either
     * callback dismisses it.
     */
    private void reportFlagApiCall(final String reportedByPetId, final String reportedByPetOwnerId, final String reportedToPetId, final String reportedToPetOwnerId, final String lastMessageId) {
        AppLogger.debug(TAG, false, "Inside reportFlagApiCall() method");
        HashMap<String, String> map = new HashMap<>();
        map.put("reported_by_pet_id", reportedByPetId);
        map.put("reported_by_pet_owner_id", reportedByPetOwnerId);
        map.put("reported_to_pet_id", reportedToPetId);
        map.put("reported_to_pet_owner_id", reportedToPetOwnerId);
        map.put("last_message_id", lastMessageId);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.flagGenerateApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // On success the flag is disabled and invalidateOptionsMenu re-runs
                    // onCreateOptionsMenu, which greys out the report item so the same chat cannot
                    // be reported twice from this screen.
                    if (response.body().success) {
                        isReportingFlagDisable = true;
                        invalidateOptionsMenu();
                    } else {
                        // When the server answers with success false, its error title and message
                        // are shown, and the OK button does nothing further.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // A cancelled call shows nothing. Connection, timeout, socket and unknown-host
                // failures show a popup whose retry button re-runs this method with the same five
                // arguments. Any other failure is only printed.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                reportFlagApiCall(reportedByPetId, reportedByPetOwnerId, reportedToPetId, reportedToPetOwnerId, lastMessageId);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
        AppLogger.debug(TAG, false, "Outside reportFlagApiCall() method");
    }

    /**
     * Fetches the last seen message id from the chat server and updates the read status of sent messages
     */
    private void fetchReadUnreadStatus() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchReadUnreadStatus()");
        try {
            // Uses the chat server's own RestClient, which is a different class from the
            // web-service RestClient used for reporting. It asks for the last message the friend
            // has seen in this conversation.
            Call<ApiResponse> responseCall = com.tellanor.droid.chat.chatserveroperations.RestClient.getChatService().readUnreadStatus(userId, friendId);
            responseCall.enqueue(new retrofit2.Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    // A null body means an error status; the title extracted from the error body
                    // is only logged, and any exception while reading it is ignored.
                    if (apiResponse == null) {
                        try {
                            String res = JsonParser.getTitle(response.errorBody().string());
                            if (!res.isEmpty()) {
                                ChatLogUtils.printLog(Log.WARN, TAG, "error message:" + res);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // Only a SUCCESS status code carries a payload whose lastSeenMessageId is
                        // applied to the sent messages; any other code is logged.
                        if (apiResponse.status_code == ServerUtils.SUCCESS) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "success");
                            String lastSeenMessageId = apiResponse.payload.readMessage.lastSeenMessageId;
                            updateMessageReadStatus(lastSeenMessageId);
                        } else {
                            ChatLogUtils.printLog(Log.WARN, TAG, "error message:" + apiResponse.detail);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // Network failures are handed to ApiError with this activity as its context.
                    new ApiError(ChatActivity.this, t);
                }
            });
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchReadUnreadStatus()");
    }

    /**
     * Converts the server's last-seen id into a local row id and treats that id as a threshold.
     * The database marks sent messages up to it as seen, and the loop marks list entries with a
     * local id at or below it that the user sent. For example, if the threshold is 12, a sent
     * message with local id 10 gets isSeen "1", while one with local id 14 keeps its value.
     */
    private void updateMessageReadStatus(String lastSeenMessageId) {
        try {
            int localMessageId = databaseOperations.fetchLocalMessageId(lastSeenMessageId);
            databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "sent");
            for (int i = 1; i < mChatMessageList.size(); i++) {
                int messageId = databaseOperations.fetchLocalMessageId(mChatMessageList.get(i).messageId);
                if (messageId <= localMessageId) {
                    // Both the source and the sender id are checked, so received messages and
                    // messages from another sender are never marked by this pass.
                    if (mChatMessageList.get(i).source.equals("sent") && Integer.parseInt(mChatMessageList.get(i).senderId) == Integer.parseInt(userId)) {
                        mChatMessageList.get(i).isSeen = "1";
                    }
                }
            }
            // updateMessageList must run before notifyDataSetChanged so that the separator flags
            // are rebuilt for the current list size.
            mChatAdapter.updateMessageList(mChatMessageList);
            mChatAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Has two modes. When the list holds only the header, it loads page offsetValue, appends it,
     * scrolls to the bottom and reports unseen messages as read. Otherwise it prepends an older
     * page for pull-to-refresh. Both branches stop the refresh spinner.
     */
    public void fetchMessageList() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchMessageList");
        try {
            final ArrayList<ChatMessage> fullMessageList;
            if (mChatMessageList.size() == 1) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The initial load appends after the header, so the header stays at index 0.
                mChatMessageList.addAll(databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue));
                mChatAdapter.updateMessageList(mChatMessageList);
                mChatAdapter.notifyDataSetChanged();
                scrollToBottom();
                messageReadEvent(false);
            } else {
                // The refresh path rebuilds the list as header, then the new older page, then the
                // existing messages. An empty page leaves the list unchanged, and only the spinner
                // and adapter refresh still run.
                final ArrayList<ChatMessage> newMessageList = databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue);
                fullMessageList = new ArrayList<ChatMessage>();
                if (newMessageList.size() > 0) {
                    fullMessageList.addAll(newMessageList);
                    // subList(1, size) skips the old header so that it is not duplicated when a
                    // fresh header is re-added after clear().
                    fullMessageList.addAll(mChatMessageList.subList(1, mChatMessageList.size()));
                    mChatMessageList.clear();
                    mChatMessageList.add(new ChatMessage());
                    mChatMessageList.addAll(fullMessageList);
                }
                Handler handler = new Handler();
                // The spinner is stopped after 100 ms and the adapter is refreshed after 280 ms.
                // Both are posted to the main thread's Handler, so they run in that order after
                // this method returns.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 100);

                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        mChatAdapter.updateMessageList(mChatMessageList);
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rcChatList.getLayoutManager();
                        // Keeps the reader near the messages they were viewing. For example, with
                        // 20 older messages prepended, the list is header at 0, new messages at
                        // 1–20 and old ones from 21, so position 20 (the last of the new page) is
                        // placed 20 px from the top and the previously first message sits just
                        // below it.
                        linearLayoutManager.scrollToPositionWithOffset(newMessageList.size(), 20);
                        mChatAdapter.notifyDataSetChanged();
                        messageReadEvent(false);
                    }
                }, 280);
            }
        } catch (Exception e) {
            // On any failure the spinner is still stopped, so the refresh gesture never stays
            // stuck.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchMessageList");
    }

    /**
     * Passes four event names to the shared chat object at startup. What chatObj does with each
     * name is decided inside that object. Failures are only logged.
     */
    private void setChatEvent() {
        try {
            TellanorApplication.chatObj.messageTyping("typing");
            TellanorApplication.chatObj.stopMessageTyping("stop_typing");
            TellanorApplication.chatObj.onMessageRead("read_message");
            TellanorApplication.chatObj.friendOnlineStatus("friend_online_status");
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Builds a ChatMessage, appends it to the shared list, stores it in the database and refreshes
     * the adapter. Both the local send path and the incoming-message paths use it. createdDate
     * must be in the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" pattern, because messageDate and the day tag
     * are derived from it by format conversion. Any exception is logged, and the message may then
     * be missing from the list or the database.
     */
    private void addMessage(String message, String messageType, String source, String messageId, String localPath, String serverPath, Bitmap thumbImage, String createdDate, boolean isDownload, int isUpload, int isResend) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside addMessage()");
        try {
            this.message = message;
            this.message = this.message.trim();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.messageId = String.valueOf(messageId);
            chatMessage.message = this.message;
            chatMessage.type = messageType;
            // Every message added here starts unseen. Read events and the read-status fetch later
            // flip isSeen to "1".
            chatMessage.isSeen = "0";
            chatMessage.createdDate = createdDate;
            chatMessage.messageTime = DateOperations.convertUTCToLocalTimeZone(createdDate);
            chatMessage.source = source;
            chatMessage.localAttachmentPath = localPath;
            chatMessage.attachmentUrl = serverPath;
            chatMessage.thumbnail = ImageOperations.convertBitmapToByteArray(thumbImage);
            chatMessage.isUpload = isUpload;
            chatMessage.messageDate = DateOperations.convertFormat(createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
            // The tag groups messages into date sections. getDateForChat gets the UTC timestamp
            // and the date reformatted as "dd MMM yyyy".
            chatMessage.tag = DateOperations.getDateForChat(chatMessage.createdDate, DateOperations.convertFormat(chatMessage.messageDate, "dd/MM/yyyy", "dd MMM yyyy"));
            // Java assertions are off by default, so a null tag is not stopped here; it throws at
            // contains below and is caught and logged.
            assert chatMessage.tag != null;
            // A tag containing "Today" or "Yesterday" is cut down to that bare word so that
            // consecutive messages compare equal in addSeparator and share one date header.
            if (chatMessage.tag.contains("Today")) {
                chatMessage.tag = "Today";
            } else if (chatMessage.tag.contains("Yesterday")) {
                chatMessage.tag = "Yesterday";
            }
            chatMessage.isResend = isResend;
            // The message is added to the list before it is inserted into the database, so a
            // database failure still leaves it on screen.
            mChatMessageList.add(chatMessage);
            insertMessageDetails(chatMessage);
            if (mChatMessageList.size() > 1) {
                mChatAdapter.updateMessageList(mChatMessageList);
                mChatAdapter.notifyDataSetChanged();
                scrollToBottom();
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside addMessage()");
    }

    /**
     * Smooth-scrolls to the last adapter position, so a list holding just the header scrolls to
     * the header. Nothing happens when there are no items or no adapter.
     */
    private void scrollToBottom() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside scrollToBottom");
        try {
            if (rcChatList.getAdapter() != null) {
                if (rcChatList.getAdapter().getItemCount() > 0) {
                    rcChatList.smoothScrollToPosition(rcChatList.getAdapter().getItemCount() - 1);
                }
            } else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside else, 0 item");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside scrollToBottom");
    }

    /**
     * Maps a ChatMessage onto the columns of databaseOperations.insertMessage. A "received" source
     * means the friend sent to the user, and any other source means the user sent to the friend,
     * with the matching display name.
     */
    private void insertMessageDetails(ChatMessage chatMessage) {
        try {
            if (chatMessage != null) {
                String message = chatMessage.message;
                String messageType = chatMessage.type;
                String messageId = chatMessage.messageId;
                String createdDate = chatMessage.createdDate;
                // isSeen must be numeric text. Anything else throws NumberFormatException, which
                // is caught below, so the row is not stored even though addMessage already showed
                // it.
                int isSeen = Integer.parseInt(chatMessage.isSeen);
                String source = chatMessage.source;
                int senderId, receiverId;
                String senderName;
                if (source.equals("received")) {
                    senderId = Integer.parseInt(friendId);
                    receiverId = Integer.parseInt(userId);
                    senderName = friendName;
                } else {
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
                databaseOperations.insertMessage(messageId, message, messageType, createdDate, senderName, senderId, isSeen, receiverId,
                        source, time, date, localPath, serverPath, byteArrImage, isUpload, isResend);
            } else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "chat message is null");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Builds the outgoing payload and emits it as a "message" event on the shared chat object. The
     * text passed in is already UTFHandler-encoded by onClick.
     */
    private void sentMessageEvent(String messageType, String message, String sendTimeInterval) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside sentMessageEvent");
        JSONObject data = getUserSendInfoJsonObjString(messageType, message, sendTimeInterval);
        AppLogger.debug(TAG, false, "Message being sent => " + message);
        AppLogger.debug(TAG, false, "Sent message => " + data.toString());
        TellanorApplication.chatObj.sendMessageEvent("message", data);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside sentMessageEvent");
    }

    /**
     * The pet_owner_id sent is the recipient's owner id. On the receiving device,
     * setReceiveMessage compares this field with its own logged-in owner id before accepting the
     * message. Returns null if building the object fails.
     */
    private JSONObject getUserSendInfoJsonObjString(String messageType, String message, String sendTimeInterval) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserSendInfoJsonObjString");
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("pet_owner_id", mReceiverPet.petOwnerId);
            object.put("sender_id", userId);
            object.put("receiver_id", friendId);
            object.put("message_type", messageType);
            object.put("message", message);
            object.put("sender_name", userName);
            object.put("time_interval", sendTimeInterval);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        } catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserSendInfoJsonObjString");
            object = null;
        }
        return object;
    }

    /**
     * Handles a read receipt from the friend. It acts only when the receipt's sender_id is this
     * user, meaning the friend has read messages this user sent.
     */
    public void setMessageReadStatus(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageReadStatus");
        try {
            parseMessageReadData(data);
            if (receiveSenderId.equals(userId)) {
                int localMessageId = databaseOperations.fetchLocalMessageId(receiveReadMessageId);
                // In the list, every sent message with a server id (not "" and not "0") becomes
                // seen, and pending ones with id "0" become unseen; the list pass does not compare
                // against localMessageId. The database update below does use localMessageId as its
                // threshold.
                for (int i = 1; i < mChatMessageList.size(); i++) {
                    if (mChatMessageList.get(i).source.equals("sent")) {
                        if (!mChatMessageList.get(i).messageId.equals("") && !mChatMessageList.get(i).messageId.equals("0")) {
                            mChatMessageList.get(i).isSeen = "1";
                        } else {
                            mChatMessageList.get(i).isSeen = "0";
                        }
                    }
                }
                mChatAdapter.updateMessageList(mChatMessageList);
                mChatAdapter.notifyDataSetChanged();
                // receiverId comes from the parsed receipt, not from friendId, so the database
                // update uses the ids exactly as the event carried them.
                databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(receiveSenderId), Integer.parseInt(receiverId), localMessageId, "sent");
            } else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id not same");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageReadStatus");
    }

    /**
     * Fills receiverId, receiveSenderId and receiveReadMessageId. A JSONException is only printed,
     * so missing keys leave the earlier values in place.
     */
    private void parseMessageReadData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receiveReadMessageId = jsonObject.getString("message_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a delivery acknowledgement. The database row whose time interval matches receives
     * the server message id. Then, if the sender is this user, list entries whose createdDate
     * equals that interval get the same id.
     */
    public void setMessageDeliveredId(String data) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDeliveredId");
        try {
            parseMessageDeliveredData(data);
            databaseOperations.updateChatMessageId(receiveTimeInterval, receiveMessageId);
            if (receiveSenderId.equals(userId)) {
                for (int i = 1; i < mChatMessageList.size(); i++) {
                    String messageInterval = mChatMessageList.get(i).createdDate;
                    // createdDate is the correlation key, so two local messages with the same
                    // timestamp would both receive the id.
                    if (messageInterval.equals(receiveTimeInterval)) {
                        mChatMessageList.get(i).messageId = receiveMessageId;
                    } else {
                        ChatLogUtils.printLog(Log.WARN, TAG, "messageInterval not matched");
                    }
                }
            }
            // runOnUiThread runs the adapter refresh on the UI thread, posting it when the caller
            // is on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatAdapter.updateMessageList(mChatMessageList);
                    mChatAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDeliveredId");
    }

    /**
     * Also overwrites receiveMessage and receiverMessageType, which other handlers read. A
     * JSONException is only printed, leaving the earlier values in the fields.
     */
    private void parseMessageDeliveredData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receiverMessageType = jsonObject.getString("message_type");
            receiveTimeInterval = jsonObject.getString("time_interval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts an incoming chat event only when its pet_owner_id matches the logged-in owner.
     * Messages from this friend are shown. Messages from any other sender raise a local
     * notification with the raw event string as its text. Nothing happens when petOwnerId is null.
     */
    public void setReceiveMessage(String message) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setReceiveMessage");
        try {
            parseMessageData(message);
            if (petOwnerId != null) {
                if (receivePetOwnerId.equals(petOwnerId)) {
                    if (receiveSenderId.equals(friendId)) {
                        // The displayed time is the local arrival time from getCurrentTime, not a
                        // time carried in the event.
                        String createdDate = DateOperations.getCurrentTime();
                        // Only text and location types are added here; other message types pass
                        // this branch without being shown.
                        if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                            addMessage(receiveMessage, receiverMessageType, "received", receiveMessageId, null, null, null, createdDate, false, 0, 0);
                            // Reports this specific message as read at once, because the
                            // conversation is open on screen.
                            messageReadEvent(true);
                        }
                    } else {
                        ChatLogUtils.printLog(Log.VERBOSE, TAG, "friend id not same");
                        new LocalNotification().setNotification(this, message, "Tellanor");
                    }
                } else {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id is not same");
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setReceiveMessage");
    }

    /**
     * Unlike the read and delivery parsers, it rethrows bad JSON as IllegalArgumentException, so
     * setReceiveMessage aborts instead of acting on stale fields.
     */
    private void parseMessageData(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            receiveSenderId = jsonObject.getString("sender_id");
            receivePetOwnerId = jsonObject.getString("pet_owner_id");
            receiverMessageType = jsonObject.getString("message_type");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Binds the header row with the recipient pet's profile. Name, breed and gender are shown in
     * upper case.
     */
    private void setPetDetail(final ChatAdapter.VHHeader viewHolder) {
        viewHolder.txtPetName.setText(mReceiverPet.name.toUpperCase(Locale.US));
        viewHolder.txtBreedType.setText(mReceiverPet.breedName.toUpperCase(Locale.US));
        viewHolder.txtGender.setText(mReceiverPet.gender.toUpperCase(Locale.US));
        final Resources resources = getResources();
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(resources.getDimensionPixelOffset(R.dimen.pet_profile_dimension)))
                .build();
        // "0000-00-00" is treated as an unknown birth date and shown as dashes for years and
        // months; any other value goes through CommonUtils.calculateAge.
        if (mReceiverPet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
            viewHolder.txtDob.setText(resources.getString(R.string.double_dash) + " YEAR " +
                    resources.getString(R.string.double_dash) + " MONTH");
        } else {
            viewHolder.txtDob.setText(CommonUtils.calculateAge(mReceiverPet.dateOfBirth).toUpperCase(Locale.US));
        }
        // A weight of "0.00" shows dashes. Other values are parsed and printed with one decimal
        // place, so "12.345" becomes "12.3 KG". A non-numeric weight would throw
        // NumberFormatException here.
        if (mReceiverPet.weight.equalsIgnoreCase("0.00")) {
            viewHolder.txtWeight.setText(resources.getString(R.string.double_dash) + " KG");
        } else {
            viewHolder.txtWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(mReceiverPet.weight)) + " KG");
        }
        if (mReceiverPet.profileImage != null && !mReceiverPet.profileImage.trim().isEmpty()) {
            // The image is loaded with memory and disk caching and a rounded displayer. When
            // loading finishes, Blurry draws a blurred copy (radius 25) into imgBlur as the
            // backdrop. While it loads, the spinner shows over a grey background, and failure or
            // cancellation only hides the spinner.
            imageLoader.displayImage(mReceiverPet.profileImage, viewHolder.imgPet, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    viewHolder.pbLoader.setVisibility(View.GONE);
                    Blurry.with(mContext).radius(25).sampling(1).from(loadedImage).into(viewHolder.imgBlur);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    viewHolder.pbLoader.setVisibility(View.VISIBLE);
                    viewHolder.imgBlur.setBackgroundResource(R.drawable.grey_bg);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    viewHolder.pbLoader.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    viewHolder.pbLoader.setVisibility(View.GONE);
                }
            });
        } else {
            // Without a profile image both views are cleared and a placeholder is chosen from
            // petType: a type containing "cat" (case-insensitive) gets the cat icon, and every
            // other type gets the dog icon.
            viewHolder.imgBlur.setImageResource(0);
            viewHolder.imgPet.setImageResource(0);
            viewHolder.pbLoader.setVisibility(View.GONE);
            viewHolder.imgBlur.setBackgroundResource(R.drawable.grey_bg);
            if (mReceiverPet.petType.toLowerCase(Locale.US).contains("cat")) {
                viewHolder.imgPet.setBackgroundResource(R.drawable.cat_icon);
            } else {
                viewHolder.imgPet.setBackgroundResource(R.drawable.dogt_icon);
            }
        }
        // The arrow and last-seen text belong to the shared row layout and are hidden in this
        // header.
        viewHolder.imgWhiteArrow.setVisibility(View.INVISIBLE);
        viewHolder.txtLastSeen.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat_menu_option, menu);
        MenuItem menuItem = menu.findItem(R.id.actionFlag);
        // When reporting is disabled, the flag item is turned off and its icon tinted with an
        // SRC_IN colour filter. mutate() gives this icon its own drawable state so the tint does
        // not spread to other uses of the same resource.
        if (isReportingFlagDisable) {
            menuItem.setEnabled(false);
            Drawable resIcon = getResources().getDrawable(R.drawable.ic_report_flag);
            resIcon.mutate().setColorFilter(Color.parseColor("#55FFFFFF"), PorterDuff.Mode.SRC_IN);
            menuItem.setIcon(resIcon);
        } else {
            menuItem.setEnabled(true);
        }
        // Re-aligns the title each time the menu is built, since the menu items change how much
        // toolbar width is left.
        setToolbar(mToolbar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.actionFlag:
                    // Reporting needs the last server message id for the user's pet; when none
                    // exists, only a toast is shown and no dialog opens.
                    String lastMessageId = databaseOperations.fetchLastServerMessageIdForParticularUser(String.valueOf(mPet.petId));
                    if (lastMessageId != null) {
                        showAlertMessageForReportFlag(lastMessageId);
                    } else {
                        Toast.makeText(mContext, R.string.nothing_reported_empty_chat, Toast.LENGTH_SHORT).show();
                    }
                break;

            case R.id.actionViewReport:
                // Opens the recipient pet's report screen with the recipient passed as the "pet"
                // extra.
                Intent intent = new Intent(mContext, PetMedicineActivity.class);
                intent.putExtra("pet", mReceiverPet);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
        // Returns false whichever item was chosen, after super has also been given the event.
        return false;
    }

    /**
     * Asks for confirmation before reporting. "Yes" sends both pets' ids and owner ids together
     * with lastMessageId, and "No", a back press or an outside touch just closes the dialog.
     */
    public void showAlertMessageForReportFlag(final String lastMessageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.report_user_for_misconduct);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                reportFlagApiCall(String.valueOf(mPet.petId), mPet.petOwnerId, String.valueOf(mReceiverPet.petId), mReceiverPet.petOwnerId, lastMessageId);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Renders position 0 as the pet header and every other position as a message row. It shares
     * the activity's list object, but isSeparator is sized only when the constructor or
     * updateMessageList runs. Callers must therefore call updateMessageList after the list changes
     * size; otherwise onBindViewHolder can index past the array, hit the catch, and hide both
     * bubbles.
     */
    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private ArrayList<ChatMessage> chatMessages;
        private boolean[] isSeparator;
        private Resources resources;

        public ChatAdapter(Context context, ArrayList<ChatMessage> chatMessages) {
            this.chatMessages = chatMessages;
            // The separator array is sized to match the list before addSeparator fills it.
            this.isSeparator = new boolean[this.chatMessages.size()];
            this.resources = context.getResources();
            addSeparator();
        }

        public void updateMessageList(ArrayList<ChatMessage> newMessageList) {
            chatMessages = newMessageList;
            isSeparator = new boolean[this.chatMessages.size()];
            addSeparator();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AppLogger.error(TAG, false, "Inside onCreateViewHolder() method");
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_pet_detail, parent, false);
                VHHeader header = new VHHeader(v);
                holder = header;
                // Tapping the header opens the recipient pet's detail screen in view-only mode.
                header.rlParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, MMPetDetailActivity.class);
                        intent.putExtra("pet", mReceiverPet);
                        intent.putExtra("view_pet_detail_only", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
            } else if (viewType == TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_list, parent, false);
                holder = new VHItem(itemView);
            } else {
                // getItemViewType only returns the two known types, so this null branch is not
                // reached through the adapter's own typing.
                holder = null;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            AppLogger.error(TAG, false, "Inside onBindViewHolder() method");
            if (holder instanceof VHItem) {
                VHItem itemHolder = (VHItem) holder;
                itemHolder.selectedPosition = position;
                ChatMessage chatMessage = chatMessages.get(position);
                AppLogger.error(TAG, false, chatMessage.message + "=> " + chatMessage.tag);
                try {
                    // A date header row is shown above a message only where addSeparator marked
                    // the start of a new tag, and the tag text ("Today", "Yesterday" or a date) is
                    // used as its label.
                    if (isSeparator[holder.getAdapterPosition()]) {
                        itemHolder.rLayoutDateHeader.setVisibility(View.VISIBLE);
                        itemHolder.txtViewDate.setText(chatMessage.tag);
                    } else {
                        itemHolder.rLayoutDateHeader.setVisibility(View.GONE);
                    }
                    // Sent messages show the outgoing bubble and hide the incoming one, and
                    // received messages do the reverse. Holders are recycled, so each branch has
                    // to set every visibility it depends on.
                    if (chatMessage.source.equals("sent")) {
                        itemHolder.rLayoutSendMessage.setVisibility(View.VISIBLE);
                        if (chatMessage.type.equals("text")) {
                            itemHolder.rLayoutSenderAttachment.setVisibility(View.GONE);
                            itemHolder.txtViewSenderMessage.setVisibility(View.VISIBLE);
                            itemHolder.imgViewSenderLocation.setVisibility(View.GONE);
                            itemHolder.txtViewSenderMessage.setText(UTFHandler.decodeData(chatMessage.message));
                            itemHolder.txtViewMessageOutTime.setText(chatMessage.messageTime);
                            // The read icon uses the green icon when isSeen is "1" and the grey
                            // icon for any other value; it is hidden only when isSeen is null.
                            if (chatMessage.isSeen != null) {
                                itemHolder.imgViewReadBox.setVisibility(View.VISIBLE);
                                if (chatMessage.isSeen.equals("1")) {
                                    itemHolder.imgViewReadBox.setBackgroundResource(R.drawable.open_green_email_icon);
                                } else {
                                    itemHolder.imgViewReadBox.setBackgroundResource(R.drawable.grey_email_icon);
                                }
                            } else {
                                itemHolder.imgViewReadBox.setVisibility(View.GONE);
                            }
                        } else if (chatMessage.type.equals("location")) {
                            itemHolder.rLayoutSenderAttachment.setVisibility(View.GONE);
                            itemHolder.txtViewSenderMessage.setVisibility(View.GONE);
                            itemHolder.imgViewSenderLocation.setVisibility(View.VISIBLE);
                            itemHolder.txtViewMessageOutTime.setText(chatMessage.messageTime);
                            if (chatMessage.isSeen != null) {
                                itemHolder.imgViewReadBox.setVisibility(View.VISIBLE);
                                if (chatMessage.isSeen.equals("1")) {
                                    itemHolder.imgViewReadBox.setBackgroundResource(R.drawable.open_green_email_icon);
                                } else {
                                    itemHolder.imgViewReadBox.setBackgroundResource(R.drawable.grey_email_icon);
                                }
                            } else {
                                itemHolder.imgViewReadBox.setVisibility(View.GONE);
                            }
                        } else if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                            itemHolder.txtViewSenderMessage.setVisibility(View.GONE);
                            itemHolder.imgViewSenderLocation.setVisibility(View.GONE);
                            itemHolder.rLayoutSenderAttachment.setVisibility(View.VISIBLE);
                            itemHolder.imgViewSenderImage.setVisibility(View.VISIBLE);
                            itemHolder.txtViewMessageOutTime.setText(chatMessage.messageTime);
                            if (chatMessage.isSeen != null) {
                                itemHolder.imgViewReadBox.setVisibility(View.VISIBLE);
                                if (chatMessage.isSeen.equals("1")) {
                                    itemHolder.imgViewReadBox.setBackground(resources.getDrawable(R.drawable.open_green_email_icon));
                                } else {
                                    itemHolder.imgViewReadBox.setBackground(resources.getDrawable(R.drawable.grey_email_icon));
                                }
                            } else {
                                itemHolder.imgViewReadBox.setVisibility(View.GONE);
                            }
                            // Audio always shows a music placeholder. Image and video show the
                            // stored thumbnail bytes when present, or a generic placeholder when
                            // only an attachment URL exists.
                            if (chatMessage.type.equals("audio")) {
                                itemHolder.imgViewSenderImage.setImageDrawable(resources.getDrawable(R.drawable.gray_default_music));
                            } else {
                                if (chatMessage.thumbnail != null && chatMessage.thumbnail.length > 0) {
                                    Bitmap bitmap = ImageOperations.convertByteArrayToBitmap(chatMessage.thumbnail);
                                    itemHolder.imgViewSenderImage.setImageBitmap(bitmap);
                                } else if (chatMessage.attachmentUrl != null) {
                                    itemHolder.imgViewSenderImage.setImageDrawable(resources.getDrawable(R.drawable.gray_default_image_video));
                                }
                            }
                        }
                        itemHolder.rLayoutReceiveMessage.setVisibility(View.GONE);
                    } else if (chatMessage.source.equals("received")) {
                        itemHolder.rLayoutReceiveMessage.setVisibility(View.VISIBLE);
                        if (chatMessage.type.equals("text")) {
                            itemHolder.rLayoutReceiverAttachment.setVisibility(View.GONE);
                            itemHolder.txtViewReceiverMessage.setVisibility(View.VISIBLE);
                            itemHolder.imgViewReceiverLocation.setVisibility(View.GONE);
                            itemHolder.txtViewReceiverMessage.setText(UTFHandler.decodeData(chatMessage.message));
                            itemHolder.txtViewMessageInTime.setText(chatMessage.messageTime);
                        } else if (chatMessage.type.equals("location")) {
                            itemHolder.rLayoutReceiverAttachment.setVisibility(View.GONE);
                            itemHolder.txtViewReceiverMessage.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverLocation.setVisibility(View.VISIBLE);
                            itemHolder.txtViewMessageInTime.setText(chatMessage.messageTime);
                        } else if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                            itemHolder.rLayoutReceiverAttachment.setVisibility(View.VISIBLE);
                            itemHolder.txtViewReceiverMessage.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverLocation.setVisibility(View.GONE);
                            itemHolder.txtViewMessageInTime.setText(chatMessage.messageTime);
                            if (chatMessage.type.equals("audio")) {
                                itemHolder.imgViewReceiverImage.setImageDrawable(resources.getDrawable(R.drawable.gray_default_music));
                            } else {
                                if (chatMessage.thumbnail != null && chatMessage.thumbnail.length > 0) {
                                    Bitmap bitmap = ImageOperations.convertByteArrayToBitmap(chatMessage.thumbnail);
                                    itemHolder.imgViewReceiverImage.setImageBitmap(bitmap);
                                } else if (chatMessage.attachmentUrl != null) {
                                    itemHolder.imgViewReceiverImage.setImageDrawable(resources.getDrawable(R.drawable.gray_default_image_video));
                                }
                            }
                        }
                        itemHolder.rLayoutSendMessage.setVisibility(View.GONE);
                    }
                    ChatLogUtils.printLog(Log.WARN, TAG, "isUpload:" + chatMessage.isUpload + " isResend:" + chatMessage.isResend);
                    int isUpload = chatMessage.isUpload;
                    // An isUpload of 1 on a media message shows the progress bars on both sides,
                    // while the hidden side's bubble keeps them out of view. Otherwise video shows
                    // play icons and image or audio hide both.
                    if (isUpload == 1) {
                        if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                            itemHolder.pBarSenderImageUpload.setVisibility(View.VISIBLE);
                            itemHolder.pBarReceiverImageDownload.setVisibility(View.VISIBLE);
                            itemHolder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                        } else {
                            itemHolder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (chatMessage.type.equals("video")) {
                            itemHolder.pBarSenderImageUpload.setVisibility(View.GONE);
                            itemHolder.pBarReceiverImageDownload.setVisibility(View.GONE);
                            itemHolder.imgViewSenderPlayVideoIcon.setVisibility(View.VISIBLE);
                            itemHolder.imgViewReceiverPlayVideoIcon.setVisibility(View.VISIBLE);
                        } else if (chatMessage.type.equals("image") || chatMessage.type.equals("audio")) {
                            itemHolder.pBarSenderImageUpload.setVisibility(View.GONE);
                            itemHolder.pBarReceiverImageDownload.setVisibility(View.GONE);
                            itemHolder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                        }
                    }

                    // For a resend, the presence of a local attachment path decides the direction:
                    // with a local file it shows the upload retry icon, and without one it shows
                    // the download icon.
                    if (chatMessage.isResend == 1) {
                        ChatLogUtils.printLog(Log.WARN, TAG, "inside if, isresend is true, source:" + chatMessage.source);
                        if (chatMessage.localAttachmentPath != null) {
                            itemHolder.pBarSenderImageUpload.setVisibility(View.GONE);
                            itemHolder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                            itemHolder.imgViewUpload.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.pBarReceiverImageDownload.setVisibility(View.GONE);
                            itemHolder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                            itemHolder.imgViewDownload.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ChatLogUtils.printLog(Log.WARN, TAG, "inside else, isresend is false");
                        itemHolder.imgViewUpload.setVisibility(View.GONE);
                        itemHolder.imgViewDownload.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // If binding fails for any reason, both bubbles are hidden so that a recycled
                    // row cannot show stale content.
                    ex.printStackTrace();
                    itemHolder.rLayoutReceiveMessage.setVisibility(View.GONE);
                    itemHolder.rLayoutSendMessage.setVisibility(View.GONE);
                }
            } else if (holder instanceof VHHeader) {
                setPetDetail((VHHeader) holder);
            }
        }

        @Override
        public int getItemCount() {
            return chatMessages.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        /**
         * Marks each message that starts a new day section by comparing its tag with the last tag
         * seen. For example, tags [null, "Yesterday", "Yesterday", "Today"] give [false, true,
         * false, true]. A null tag, such as the header's, is never a separator and resets the
         * comparison to "", so the next tagged message starts a new section.
         */
        private void addSeparator() {
            AppLogger.debug(TAG, false, "Inside add separator() method");
            String tag = "";
            try {
                for (int i = 0; i < chatMessages.size(); i++) {
                    ChatMessage chatMessage = chatMessages.get(i);
                    if (chatMessage.tag != null) {
                        if (tag.equals(chatMessage.tag)) {
                            isSeparator[i] = false;
                        } else {
                            isSeparator[i] = true;
                        }
                        tag = chatMessage.tag;
                    } else {
                        isSeparator[i] = false;
                        // With only the header in the list there is no next entry, so the tag
                        // carried forward here is never compared.
                        if (chatMessages.size() == 1) {
                            tag = chatMessages.get(0).tag;
                        } else {
                            tag = "";
                        }
                    }
                }
            } catch (Exception e) {
                ChatLogUtils.printLog(Log.WARN, TAG, "Exception:" + e);
            }
            AppLogger.debug(TAG, false, "Outside add separator() method");
        }

        class VHHeader extends RecyclerView.ViewHolder {
            private TextView txtPetName, txtBreedType, txtDob, txtWeight, txtGender, txtLastSeen;
            private ImageView imgPet, imgBlur, imgWhiteArrow;
            private RelativeLayout rlParent;
            private ProgressBar pbLoader;

            public VHHeader(View itemView) {
                super(itemView);
                txtBreedType = (TextView) itemView.findViewById(R.id.txtBreedType);
                txtPetName = (TextView) itemView.findViewById(R.id.txtPetName);
                txtDob = (TextView) itemView.findViewById(R.id.txtDob);
                txtWeight = (TextView) itemView.findViewById(R.id.txtPetWeight);
                txtGender = (TextView) itemView.findViewById(R.id.txtGender);
                imgPet = (ImageView) itemView.findViewById(R.id.imgPetPic);
                imgBlur = (ImageView) itemView.findViewById(R.id.imgBlur);
                imgWhiteArrow = (ImageView) itemView.findViewById(R.id.imgWhiteArrow);
                pbLoader = (ProgressBar) itemView.findViewById(R.id.imgLoader);
                rlParent = (RelativeLayout) itemView.findViewById(R.id.rlCellContainer);
                // The last-seen view in the layout is an AutoResizeTextView, cast here and held as
                // a plain TextView.
                txtLastSeen = (AutoResizeTextView) itemView.findViewById(R.id.txtLastSeen);
            }
        }

        class VHItem extends RecyclerView.ViewHolder {
            private TextView txtViewMessageOutTime, txtViewMessageInTime, txtViewReceiverMessage, txtViewSenderMessage, txtViewDate;
            private ImageView imgViewSenderLocation, imgViewSenderImage, imgViewReceiverImage, imgViewSenderPlayVideoIcon,
                    imgViewReceiverPlayVideoIcon, imgViewReceiverLocation, imgViewReadBox, imgViewDownload, imgViewUpload;
            private RelativeLayout rLayoutSenderAttachment, rLayoutReceiverAttachment, rLayoutDateHeader;
            public int selectedPosition;
            private LinearLayout rLayoutSendMessage, rLayoutReceiveMessage;
            private ProgressBar pBarSenderImageUpload, pBarReceiverImageDownload;

            public VHItem(View itemView) {
                super(itemView);
                txtViewMessageOutTime = (TextView) itemView.findViewById(R.id.txtViewMessageOutTime);
                txtViewSenderMessage = (TextView) itemView.findViewById(R.id.txtViewSenderMessage);
                imgViewSenderLocation = (ImageView) itemView.findViewById(R.id.imgViewSenderLocation);
                imgViewReadBox = (ImageView) itemView.findViewById(R.id.imgViewReadBox);
                imgViewSenderImage = (ImageView) itemView.findViewById(R.id.imgViewSenderImage);
                imgViewSenderPlayVideoIcon = (ImageView) itemView.findViewById(R.id.imgViewSenderPlayVideoIcon);
                pBarSenderImageUpload = (ProgressBar) itemView.findViewById(R.id.pBarSenderImageUpload);
                rLayoutSenderAttachment = (RelativeLayout) itemView.findViewById(R.id.rLayoutSenderAttachment);
                rLayoutSendMessage = (LinearLayout) itemView.findViewById(R.id.rLayoutSendMessage);
                txtViewMessageInTime = (TextView) itemView.findViewById(R.id.txtViewMessageInTime);
                txtViewReceiverMessage = (TextView) itemView.findViewById(R.id.txtViewReceiverMessage);
                imgViewReceiverLocation = (ImageView) itemView.findViewById(R.id.imgViewReceiverLocation);
                rLayoutReceiverAttachment = (RelativeLayout) itemView.findViewById(R.id.rLayoutReceiverAttachment);
                imgViewReceiverImage = (ImageView) itemView.findViewById(R.id.imgViewReceiverImage);
                imgViewReceiverPlayVideoIcon = (ImageView) itemView.findViewById(R.id.imgViewReceiverPlayVideoIcon);
                pBarReceiverImageDownload = (ProgressBar) itemView.findViewById(R.id.pBarReceiverImageDownload);
                rLayoutReceiveMessage = (LinearLayout) itemView.findViewById(R.id.rLayoutReceiveMessage);
                rLayoutDateHeader = (RelativeLayout) itemView.findViewById(R.id.rLayoutDateHeader);
                txtViewDate = (TextView) itemView.findViewById(R.id.txtViewDate);
                imgViewDownload = (ImageView) itemView.findViewById(R.id.imgViewDownload);
                imgViewUpload = (ImageView) itemView.findViewById(R.id.imgViewUpload);
                // Both indeterminate progress spinners are tinted with the chat green using
                // MULTIPLY.
                pBarSenderImageUpload.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.color_green_chat), PorterDuff.Mode.MULTIPLY);
                pBarReceiverImageDownload.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.color_green_chat), PorterDuff.Mode.MULTIPLY);
                imgViewSenderImage.setDrawingCacheEnabled(false);
            }
        }

    }


    /**
     * Posting waits until the toolbar has been laid out so that both widths are measured. The
     * title's left margin becomes the toolbar width minus the child layout's width; a 1080 px
     * toolbar with a 200 px child gives an 880 px margin.
     */
    public void setToolbar(final Toolbar mToolbar) {
        mToolbar.post(new Runnable() {

            @Override
            public void run() {
                final int width = mToolbar.getWidth();
                final int toolbarChildWidth = rlToolbarChild.getWidth();
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) txtPetOwnerName.getLayoutParams();
                titleParam.leftMargin = width - toolbarChildWidth;
                txtPetOwnerName.setLayoutParams(titleParam);
            }
        });
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        AppLogger.error(TAG, false, "Inside onKeyboardVisibilityChanged() method"+keyboardVisible);
        // Only a hidden-to-shown change scrolls to the latest message, so repeated "visible"
        // callbacks do not keep scrolling.
        if (!isKeyboardVisible && keyboardVisible) {
            isKeyboardVisible = true;
            scrollToBottom();
        } else if (isKeyboardVisible && !keyboardVisible) {
            isKeyboardVisible = false;
        }
        // The back-to-top button is hidden while the keyboard is up, leaving space for the input
        // area.
        if (keyboardVisible) {
            imgBackToTop.setVisibility(View.GONE);
        }
        AppLogger.error(TAG, false, "Outside onKeyboardVisibilityChanged() method"+keyboardVisible);
    }

    @Override
    public void onRefresh() {
        // The page number is raised before fetching, so fetchMessageList's refresh branch prepends
        // the next older page.
        offsetValue++;
        fetchMessageList();
    }

    /**
     * Inserts a fresh header at index 0 of the given list and replaces the adapter and layout
     * manager. The new manager is pre-scrolled to the last position so that the reloaded chat
     * opens at its newest message. The caller passes mChatMessageList, so the header is inserted
     * into the activity's shared list.
     */
    private void setMessageListToRecyclerView(ArrayList<ChatMessage> messageList) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageListToRecyclerView");
        try {
            messageList.add(0, new ChatMessage());
            mChatAdapter = new ChatAdapter(this, messageList);
            RecyclerView.LayoutManager mLayoutManager = new SpeedyLinearLayoutManager(getApplicationContext());
            mLayoutManager.scrollToPosition(messageList.size() - 1);
            rcChatList.setLayoutManager(mLayoutManager);
            rcChatList.setItemAnimator(new DefaultItemAnimator());
            rcChatList.setAdapter(mChatAdapter);
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageListToRecyclerView");
    }

    /**
     * Applies messages delivered by a background sync. Each one addressed to userId is appended
     * when it is text or location and is then reported read. An empty sync result instead reloads
     * page one from the database.
     */
    public void setNewMessageListAfterSync(List<ChatMessage> messageList) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setNewMessageListAfterSync");
        try {
            if (messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    // The shared receive* fields are overwritten for each entry, because
                    // messageReadEvent(true) reads receiveMessageId to know which message to
                    // report.
                    receiveMessageId = messageList.get(i).messageId;
                    receiveMessage = messageList.get(i).message;
                    receiverId = messageList.get(i).receiverId;
                    receiverMessageType = messageList.get(i).type;
                    if (receiverId.equals(userId)) {
                        if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                            addMessage(receiveMessage, receiverMessageType, "received", receiveMessageId, null, null, null, messageList.get(i).createdDate, false, 0, 0);
                        }
                        // The read report is sent for every message addressed to this user,
                        // including types that were not added to the screen.
                        messageReadEvent(true);
                    } else {
                        ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id not same");
                    }
                }
            } else {
                ChatLogUtils.printLog(Log.VERBOSE, TAG, "syn message list size 0");
                fetchMessageListInForeground();
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setNewMessageListAfterSync");
    }

    //after sync complete
    public void fetchMessageListInForeground() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchMessageListInForeground");
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        offsetValue = 1;
        ArrayList<ChatMessage> newMessageList = databaseOperations.fetchChatMessageList(Integer.parseInt(userId), Integer.parseInt(friendId), offsetValue);
        mChatMessageList.clear();
        mChatMessageList.addAll(newMessageList);
        setMessageListToRecyclerView(mChatMessageList);
        messageReadEvent(false);
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside fetchMessageListInForeground");
    }

    /**
     * With isNewMessage true, it reports receiveMessageId as read and marks received rows up to
     * its local id as seen. Otherwise it collects the unseen received ids from the list and
     * reports only the last one; for example, unseen ids [81, 84, 90] produce one event for 90 and
     * a database update up to 90's local id.
     */
    private void messageReadEvent(boolean isNewMessage) {
        int localMessageId;
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside messageReadEvent");
        if (isNewMessage) {
            JSONObject data = getNewMessageReadJsonObjString();
            TellanorApplication.chatObj.messageTypeReadEvent("read_message", data);
            localMessageId = databaseOperations.fetchLocalMessageId(receiveMessageId);
            databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "received");
        } else {
            Log.e(TAG, "inside else, messageReadEvent");
            getUnseenMessageIdList();
            Log.e(TAG, "unseenMessageList size:" + unseenMessageList.size());
            if (unseenMessageList.size() > 0) {
                JSONObject data = getUserMessageReadJsonObjString();
                TellanorApplication.chatObj.messageTypeReadEvent("read_message", data);
                localMessageId = databaseOperations.fetchLocalMessageId(unseenMessageList.get(unseenMessageList.size() - 1));
                databaseOperations.updateChatMessageSeenStatus(Integer.parseInt(userId), Integer.parseInt(friendId), localMessageId, "received");
            }
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside messageReadEvent");
    }

    /**
     * sender_id is the friend and receiver_id the user, which keeps the direction of the message
     * being acknowledged.
     */
    private JSONObject getNewMessageReadJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getNewMessageReadJsonObjString");
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("sender_id", friendId);
            object.put("receiver_id", userId);
            object.put("message_id", receiveMessageId);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        } catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getNewMessageReadJsonObjString");
            object = null;
        }
        return object;
    }

    /**
     * Refills the unseenMessageList field rather than a fresh list. The last entry is taken as
     * the newest unseen id.
     */
    private ArrayList<String> getUnseenMessageIdList() {
        Log.e(TAG, "inside getUnseenMessageIdList");
        unseenMessageList.clear();
        for (int i = 1; i < mChatMessageList.size(); i++) {
            // Index 0 is skipped because it is the header. Only received messages whose isSeen is
            // exactly "0" are collected, in list order.
            if (mChatMessageList.get(i).source.equals("received") && mChatMessageList.get(i).isSeen.equals("0")) {
                unseenMessageList.add(mChatMessageList.get(i).messageId);
            }
        }
        Log.e(TAG, "outside getUnseenMessageIdList");
        return unseenMessageList;
    }

    private JSONObject getUserMessageReadJsonObjString() {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserMessageReadJsonObjString");
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("sender_id", friendId);
            object.put("receiver_id", userId);
            // message_id is left out when nothing is unseen; messageReadEvent only calls this
            // method after checking that the list is non-empty.
            if (unseenMessageList.size() > 0) {
                object.put("message_id", unseenMessageList.get(unseenMessageList.size() - 1));
            }
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
        } catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserMessageReadJsonObjString");
            object = null;
        }
        return object;
    }
}
