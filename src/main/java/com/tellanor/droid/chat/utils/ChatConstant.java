/*
 * Shared constants for the chat module: server base addresses, the local database name and
 * version, SharedPreferences key names, event name strings, message source and type tags, and
 * action tags. Every member is static and every member except NOTIFICATION_ID is final, so the
 * final values are fixed when the class is first loaded.
 */
package com.tellanor.droid.chat.utils;

public class ChatConstant {
    /**
     * Not final, so any code can reassign it at runtime; every reader sees the current value.
     */
    public static int NOTIFICATION_ID = 9876;
    public static final String IMAGE_BASE_URL = "http://api.sample-host.example/";

    public static final String CHAT_ATTACHMENT_URL = "http://chat.sample-host.example:5000/";
    public static final String DATABASE_NAME = "TellanorChat.sqlite";
    /**
     * Read from the system property tellanor.chat.url, falling back to the default when it is
     * unset, and then suffixed with "/apis/". If the property holds base B, this becomes B +
     * "/apis/".
     */
    public static final String CHAT_API_URL = System.getProperty("tellanor.chat.url", "http://203.0.113.10:3000") + "/apis/";
    /**
     * Reads the same property and default as CHAT_API_URL, so both always share one base. The
     * property is read only once, at class initialization; setting it afterwards changes neither
     * field.
     */
    public static final String CHAT_SERVER_URL = System.getProperty("tellanor.chat.url", "http://203.0.113.10:3000");

    public static final int DATABASE_VERSION = 2;
    public static final String CHAT_NOTIFICATION_TITLE = "Tellanor";

    /**
     * Key names for SharedPreferences storage. BaseActivity uses the socket id, app version, last
     * user id and new-message count keys through MySharedPreference.
     */
    public static final String SOCKET_ID_PREF_NAME = "SocketIdSharedPreference";
    public static final String LAST_MESSAGE_ID__PREF_NAME = "MessageIdSharedPreference";
    public static final String LAST_USER_ID_PREF_NAME = "UserIdSharedPreference";
    public static final String VERSION_VALUE_PREF_NAME = "VersionValueSharedPreference";
    public static final String MESSAGE_COUNT_PREF_NAME = "MessagesCountSharedPreference";

    public static final String CHAT_IMAGE_URL = "http://203.0.113.20:5001/";

    /**
     * Event names are compared as exact strings, so editing a value changes the name used
     * everywhere it is referenced.
     */
    public static final String SOCKET_REGISTRATION_EVENT_NAME = "register_user";
    public static final String UNREGISTER_USER_EVENT_NAME = "unregister_user";
    public static final String CHAT_USER_LIST_EVENT_NAME = "get_chatting_user_list";
    public static final String USER_ONLINE_STATUS_EVENT_NAME = "get_user_online_status";
    public static final String USER_INFO_EVENT_NAME = "get_user";
    public static final String MESSAGE_EVENT_NAME = "message";

    /**
     * Tags that record whether a message was received or sent.
     */
    public static final String SOURCE_TYPE_RECEIVED = "received";
    public static final String SOURCE_TYPE_SENT = "sent";

    /**
     * Tags for message content kinds, matched by exact string value.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_AUDIO = "audio";
    public static final String MESSAGE_TYPE_IMAGE = "image";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String MESSAGE_TYPE_LOCATION = "location";

    public static final String READ_MESSAGE_EVENT_NAME = "read_message";
    public static final String TYPING_EVENT_NAME = "typing";
    public static final String STOP_TYPING_EVENT_NAME = "stop_typing";
    public static final String FRIEND_ONLINE_STATUS_EVENT_NAME = "friend_online_status";
    public static final String FRIEND_UNFRIEND_EVENT_NAME = "friend_unfriend";

    // Appended Action Tags
    public static final String ACTION_SYN_MESSAGE_LIST = "sync-message";
    public static final String ACTION_SYN_MESSAGE_LIST_TELLANOR = "tellanor-message-synch";
    public static final String ACTION_RESTORE_MESSAGE_LIST = "restore-message";
    public static final String ACTION_CHAT_USER_LIST = "user-list";
    public static final String ACTION_UPLOAD_IMAGE = "upload-gallery";
    public static final String ACTION_UPLOAD_ATTACHMENT = "upload_attachment";
    /**
     * Use the value as it stands: it reads last_seen_message, although the constant's name says
     * unseen.
     */
    public static final String ACTION_LAST_UNSEEN_MESSAGE = "last_seen_message";
    public static final String NETWORK_CHANGE = "networkChange";
}
