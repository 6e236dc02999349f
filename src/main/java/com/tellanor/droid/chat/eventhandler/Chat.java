package com.tellanor.droid.chat.eventhandler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tellanor.droid.chat.gcm.LocalNotification;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.MessageCallBack;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.chatactivities.chatlist.blockeduser.BlockedUserActivity;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.utils.TellanorApplication;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * This class handles all the chat event emittor and listeners
 */
public class Chat {

    /**
     * Every callback uses this context to reach the application and its current activity. While it
     * is null, acks fall back to the application context and listeners do nothing.
     */
    private Context context;
    private final String TAG = "Chat";

    /**
     * Receives the listener events on the UI thread. It is set once in the constructor and never
     * replaced.
     */
    private MessageCallBack messageCallBack;

    /* socket event emitter */
    private Socket socket;

    /**
     * @param socket set the socket connection
     */
    public Chat(Socket socket, MessageCallBack messageCallBack) {
        this.socket = socket;
        this.messageCallBack = messageCallBack;
    }

    /**
     * @param context set the context
     */
    public void setContext(Context context) {
        // Must be called before events arrive for the listeners to act. Acks replace a null
        // context with the application context themselves.
        this.context = context;
    }

    /**
     * @param event    send a message emit event
     * @param jsonData set the json data
     */
    public void sendMessageEvent(String event, JSONObject jsonData) {

        // The ack carries the server's delivery result and is called on the socket's own thread,
        // not the UI thread.
        socket.emit(event, jsonData, new Ack() {
            @Override
            public void call(Object... args) {
                // Only the first ack argument is read, so the server must send at least one. A
                // null argument becomes the text "null".
                final String data = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "message delivered data" + data);

                // With a context, the id reaches the screen only when ChatActivity is current.
                // Without one, it is stored through ChatHelper instead.
                if (context != null) {
                    if (context.getApplicationContext() != null) {
                        // The application object must be a TellanorApplication, or this cast throws
                        // inside the callback.
                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                        if (activity != null) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "activity name:" + activity.getLocalClassName());
                            if (activity instanceof ChatActivity) {
                                ((ChatActivity) activity).setMessageDeliveredId(data);
                            }
                        }
                    }
                } else {
                    // The application context is used only for this call and is not kept in the
                    // field, so listeners still wait for setContext.
                    ChatHelper.setServerMessageId(TellanorApplication.getAppContext(), data);
                }
            }
        });

    }

    /**
     * @param event    message type read handle
     * @param jsonData set the json data
     */
    public void messageTypeReadEvent(String event, JSONObject jsonData) {
        // No ack is requested, so any reply from the server to this event is not seen here.
        socket.emit(event, jsonData);
    }

    /**
     * @param event    send a handle register event
     * @param jsonData set the json data
     */
    public void socketRegisterEvent(String event, JSONObject jsonData) {
        socket.emit(event, jsonData);
    }

    /**
     * @param event    unregister the sending user
     * @param jsonData set the json data
     */
    public void unregisterUserEvent(String event, JSONObject jsonData) {
        socket.emit(event, jsonData);
    }

    /**
     * @param event    get the user info
     * @param jsonData set the json data
     */
    public void getUserInfoEvent(String event,JSONObject jsonData) {

        socket.emit(event, jsonData, new Ack() {
            @Override
            public void call(Object... args) {

                final String data = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "user info data" + data);

                if (context != null) {
                    if (context.getApplicationContext() != null) {
                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();

                        if (activity != null) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "activity name:" + activity.getLocalClassName());
                            // A current ChatRoomActivity gets the info directly. Any other screen
                            // leaves it to ChatHelper to store.
                            if (activity instanceof ChatRoomActivity) {
                                ((ChatRoomActivity) activity).setUserInfo(data);
                            } else {
                                ChatHelper.setChatUserInfo(context, data);
                            }

                        }
                    }
                } else {
                    ChatHelper.setChatUserInfo(TellanorApplication.getAppContext(), data);
                }

            }
        });

    }

    /**
     * @param event    get the user online status
     * @param jsonData set the json data
     */
    public void getUserOnlineStatusEvent(String event,JSONObject jsonData) {
        socket.emit(event, jsonData, new Ack() {
            @Override
            public void call(Object... args) {

                final String data = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "user online data" + data);

                // This ack has no fallback. Without a context or an open chat room, the status is
                // dropped.
                if (context != null) {
                    if (context.getApplicationContext() != null) {
                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                        if (activity != null) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "activity name:" + activity.getLocalClassName());

                            if (activity instanceof ChatRoomActivity) {
                                ((ChatRoomActivity) activity).setUserOnlineStatus(data);
                            }
                        }
                    }
                }

            }
        });

    }

    /**
     * @param event    get the chat user list
     * @param jsonData set the json data
     */
    public void chatUserListEvent(String event,JSONObject jsonData) {
        socket.emit(event, jsonData, new Ack() {
            @Override
            public void call(Object... args) {
                final String data = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "chat user list data" + data);

                // The list is stored through ChatHelper whether or not a context is set.
                if (context != null) {
                    if (context.getApplicationContext() != null) {
                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                        if (activity != null) {
                            ChatLogUtils.printLog(Log.WARN, TAG, "activity name:" + activity.getLocalClassName());
                        }
                    }
                    ChatHelper.insertChatUser(context, data);
                } else {
                    ChatHelper.insertChatUser(TellanorApplication.getAppContext(), data);
                }
            }
        });

    }

    /**
     * @param event    get the friend unfriend status
     * @param jsonData set the json data
     */
    public void friendUnfriendEvent(String event, JSONObject jsonData) {
        socket.emit(event, jsonData, new Ack() {
            @Override
            public void call(Object... args) {
                final String data = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "friendUnfriend data" + data);

                if (context != null) {


                    if (context.getApplicationContext() != null) {

                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                        if (activity != null) {

                            ChatLogUtils.printLog(Log.WARN, TAG, "activity name:" + activity.getLocalClassName());

                            // Chat room and blocked-user screens update themselves. On any other
                            // screen the friend status is saved through ChatHelper.
                            if (activity instanceof ChatRoomActivity)
                                ((ChatRoomActivity) activity).setFriendUnfriendData(data);
                            else if (activity instanceof BlockedUserActivity)
                                ((BlockedUserActivity) activity).setFriendUnfriendData(data);
                            else
                                ChatHelper.updateFriendStatus(context, data);
                        }
                    }
                } else {
                    ChatHelper.updateFriendStatus(TellanorApplication.getAppContext(), data);
                }

            }
        });

    }

    /**
     * @param event emitter event - receive chat message
     */
    public void receiveMessage(String event) {
        ChatLogUtils.printLog(Log.WARN, TAG, "inside receiveMessage event()");
        // socket.on appends to the listener list, so registering the same event twice delivers
        // each message twice.
        socket.on(event, onNewMessage);
    }

    /**
     * @param event emitter event - message typing
     */
    public void messageTyping(String event) {
        socket.on(event, onMessageTyping);
    }

    /**
     * @param event emitter event - stop message typing
     */
    public void stopMessageTyping(String event) {
        socket.on(event, onStopMessageTyping);
    }

    /**
     * @param event emiter event - on message read
     */
    public void onMessageRead(String event) {
        socket.on(event, onMessageRead);
    }

    /**
     * @param event emitter event - friendd online status
     */
    public void friendOnlineStatus(String event) {
        socket.on(event, onFriendOnlineStatus);
    }

    /**
     * @param event emiter event - friend unfriend status
     */
    public void friendStatus(String event) {
        socket.on(event, onFriendStatus);
    }

    /******************************* All Emitter listeners ***************************************************/

    /**
     * This listener emit event handle the new chat message
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Events that arrive before a context is set are ignored, not queued.
            if (context != null) {
                // Read before branching so the UI path and the notification path get the same
                // string.
                final String mes = "" + args[0];
                ChatLogUtils.printLog(Log.WARN, TAG, "inside onNewMessage:" + mes);

                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                // When a screen is in front, the context must be an Activity for the runOnUiThread
                // cast, and the message goes to the callback. Otherwise it becomes a local
                // notification.
                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // visible the chat message item
                            messageCallBack.setReceiveMessage(mes);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                    // The notification path parses and stores the message itself, under the title
                    // "Tellanor".
                    LocalNotification localNotification = new LocalNotification();
                    localNotification.setNotification(context, mes, "Tellanor");
                }
            }

        }
    };

    /**
     * This listener handle the message typing event
     */
    private Emitter.Listener onMessageTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (context != null) {
                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();

                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // args is captured from the listener call, so the first argument is
                            // read on the UI thread after the hop.
                            final String data = "" + args[0];
                            ChatLogUtils.printLog(Log.WARN, TAG, "message typing data:" + data);

                            // visible the message typing indicator
                            messageCallBack.setMessageTypingStatus(data);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                }
            }
        }
    };

    /**
     * This listener handle the stop message typing event
     */
    private Emitter.Listener onStopMessageTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (context != null) {
                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String data = "" + args[0];
                            ChatLogUtils.printLog(Log.WARN, TAG, "stop message data:" + data);

                            //stop the message typing indicator
                            messageCallBack.setStopMessageTypingStatus(data);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                }
            }
        }
    };

    /**
     * This listener handle the on message read event
     */
    private Emitter.Listener onMessageRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (context != null) {
                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String data = "" + args[0];
                            ChatLogUtils.printLog(Log.WARN, TAG, "message read data:" + data);

                            // visible the message read indicator
                            messageCallBack.setMessageReadStatus(data);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                }
            }
        }
    };

    /**
     * This listener handle the on friend - online status event
     */
    private Emitter.Listener onFriendOnlineStatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (context != null) {
                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String data = "" + args[0];
                            ChatLogUtils.printLog(Log.WARN, TAG, "friend online status data:" + data);

                            // set to friend online status
                            messageCallBack.setFriendOnlineStatus(data);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                }
            }
        }
    };

    /**
     * This listener handle the friend status event
     */
    private Emitter.Listener onFriendStatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (context != null) {
                Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                if (activity != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String data = "" + args[0];
                            ChatLogUtils.printLog(Log.WARN, TAG, "friend status data:" + data);

                            // set the friends status
                            messageCallBack.setFriendStatus(data);
                        }
                    });
                } else {
                    ChatLogUtils.printLog(Log.WARN, TAG, "activity is null");
                }
            }
        }
    };
}
