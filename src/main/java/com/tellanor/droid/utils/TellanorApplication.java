package com.tellanor.droid.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tellanor.droid.chat.eventhandler.Chat;
import com.tellanor.droid.chat.gcm.LocalNotification;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.MessageCallBack;
import com.tellanor.droid.chat.helper.SyncMessage;
import com.tellanor.droid.chat.networkoperations.NetworkStateReceiver;
import com.tellanor.droid.chat.socketconnection.SocketInstance;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.controller.chatactivities.chatlist.blockeduser.BlockedUserActivity;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;
import com.tellanor.droid.controller.matemaking.AcceptedPetReqListActivity;
import com.tellanor.droid.controller.matemaking.ChatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application object. It keeps the activity in front (set by BaseActivity), owns the chat
 * socket handler {@link #chatObj} and hands each chat event to the screen in front that can show
 * it, or else stores it through the chat helpers.
 */
public class TellanorApplication extends Application {

    private static final String TAG = "TellanorApplication";

    private static TellanorApplication mInstance;

    /**
     * The one chat handler of the app, made in onCreate before any activity starts.
     */
    public static Chat chatObj;

    private Activity mCurrentActivity;

    /**
     * Activities started and not yet stopped; 0 means the app is in the background.
     */
    private int mStartedActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Montserrat-Light.otf")
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());

        initImageLoader();

        chatObj = new Chat(SocketInstance.getSocketInstance(), mMessageCallBack);
        chatObj.receiveMessage(ChatConstant.MESSAGE_EVENT_NAME);
        chatObj.friendStatus(ChatConstant.FRIEND_UNFRIEND_EVENT_NAME);

        // Apps targeting API 24+ get no connectivity broadcast through the manifest.
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static synchronized TellanorApplication getInstance() {
        return mInstance;
    }

    /**
     * @return the application object itself (callers cast it to TellanorApplication)
     */
    public static Context getAppContext() {
        return mInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    /**
     * Called from every activity's onStart. When the app comes back to the foreground, an open
     * chat screen reloads the messages stored while it was in the background.
     */
    public void activityStart() {
        mStartedActivityCount++;
        if (mStartedActivityCount == 1) {
            SyncMessage.synMessageInForeground(this);
        }
    }

    /**
     * Called from every activity's onStop.
     */
    public void activityStop() {
        if (mStartedActivityCount > 0) {
            mStartedActivityCount--;
        }
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    private static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Hands each socket event to the screen in front that has the matching method. Without one, a
     * message is stored and notified (LocalNotification) and a friend status is stored
     * (ChatHelper); the other events only matter to an open chat screen.
     */
    private final MessageCallBack mMessageCallBack = new MessageCallBack() {

        @Override
        public void setReceiveMessage(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).setReceiveMessage(response);
                    } else if (activity instanceof AcceptedPetReqListActivity) {
                        ((AcceptedPetReqListActivity) activity).setNewMessage(response);
                    } else if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setReceiveMessage(response);
                    } else {
                        AppLogger.debug(TAG, false, "no chat screen in front, message stored and notified");
                        new LocalNotification().setNotification(TellanorApplication.this, response,
                                ChatConstant.CHAT_NOTIFICATION_TITLE);
                    }
                }
            });
        }

        @Override
        public void setFriendStatus(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setFriendStatus(response);
                    } else if (activity instanceof BlockedUserActivity) {
                        ((BlockedUserActivity) activity).setFriendUnfriendData(response);
                    } else {
                        ChatHelper.setFriendStatus(TellanorApplication.this, response);
                    }
                }
            });
        }

        @Override
        public void setMessageReadStatus(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).setMessageReadStatus(response);
                    } else if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setMessageReadStatus(response);
                    }
                }
            });
        }

        @Override
        public void setFriendOnlineStatus(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setUserOnlineStatus(response);
                    }
                }
            });
        }

        @Override
        public void setMessageTypingStatus(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setMessageTypingStatus(response);
                    }
                }
            });
        }

        @Override
        public void setStopMessageTypingStatus(final String response) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity instanceof ChatRoomActivity) {
                        ((ChatRoomActivity) activity).setStopMessageTypingStatus(response);
                    }
                }
            });
        }
    };
}
