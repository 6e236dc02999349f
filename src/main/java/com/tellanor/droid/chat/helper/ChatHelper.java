/*
 * Turns chat server payloads (JSON strings from socket events and Retrofit responses) into rows in
 * the local chat database, and drives the downloads of media attachments. The private parse
 * methods write into the shared static fields, and each public caller reads those fields right
 * after, so a parse and its use must not be interleaved with another parse. Incoming messages
 * arrive through insertNewMessage (one message) or insertMessageDetails (a batch). Text and
 * location messages go straight to the database; image, video and audio messages go through
 * downloadAttachmentFile, which inserts the row and then starts a file download whose callback
 * records the local path and transfer status. The remaining methods keep the friend table in step
 * with server events, wipe data on logout, and send user-id payloads to the application's socket
 * client.
 */
package com.tellanor.droid.chat.helper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.tellanor.droid.chat.chatserveroperations.ApiError;
import com.tellanor.droid.chat.chatserveroperations.ApiResponse;
import com.tellanor.droid.chat.chatserveroperations.JsonParser;
import com.tellanor.droid.chat.chatserveroperations.RestClient;
import com.tellanor.droid.chat.chatserveroperations.ServerUtils;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.downloadoperations.DownloadFileAsynTask;
import com.tellanor.droid.chat.downloadoperations.DownloadThumbnailAsynTask;
import com.tellanor.droid.chat.downloadoperations.DownloadedFileCallBack;
import com.tellanor.droid.chat.downloadoperations.DownloadedThumbnailCallBack;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.model.chatroom.Friend;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.controller.chatactivities.chatlist.UnreadCountCallBack;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatHelper {
    private static final String TAG = "ChatHelper";
    /**
     * Scratch state filled by the parse methods and read by their callers straight afterwards; a
     * field a given parse does not touch keeps the previous message's value (an audio message, for
     * example, leaves receiveThumbnail as the last image or video set it).
     */
    private static String receiverMessageType;
    private static String receiverId;
    private static String senderId;
    private static String senderName;
    private static String receiverMessageTime;
    private static String receiveServerAttachPath;
    private static String receiveTimeInterval;
    private static String receiveMessageId;
    private static String receiveFriendId;
    private static String receiveMessage;
    private static String receiveFriendSenderId;
    private static String receiveThumbnail;
    /**
     * isFriend and blockedById are shared by the block, friend/unfriend and user-info parsers;
     * each overwrites both before its caller stores them.
     */
    private static int isFriend;
    private static String receiveFriendName;
    private static String receiveFriendImageUrl;
    private static int blockedById;

    /**
     * Returns true when the text has content, not when it is empty: null gives false, "" gives
     * false, and " " gives true because whitespace is not trimmed.
     */
    public static boolean checkEmptyString(String checkText) {
        boolean result = false;
        // The equals("") test is the one that decides for strings built at runtime.
        if (checkText != null && checkText != "" && !(checkText.equals(""))) {
            result = true;
        }
        return result;
    }

    /**
     * Cancels the notification, then resets the stored unread-message counter to 0; if cancel
     * throws, the counter is not reset, and the exception is only logged.
     */
    public static void closeNotification(Context context, int notificationId) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside closeNotification");
        try {
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            notifyManager.cancel(notificationId);
            MySharedPreference.saveNewMessagesCount(context, 0, "MessagesCountSharedPreference");
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside closeNotification");
    }

    /**
     * Opens a GET request and hands back its body stream; the connection is not disconnected here,
     * so the stream stays readable and closing it falls to the caller.
     */
    public static InputStream downloadFileFromUrl(String fileUrl) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside downloadFileFromUrl");
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(fileUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            ChatLogUtils.printLog(Log.WARN, TAG, "response code:" + responseCode);
            // Any status other than 200 (including redirects and 206) returns the error stream,
            // which can be null, so a non-null result does not by itself mean success.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }
        } catch (IOException e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Error : IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Error : Please check your internet connection " + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside downloadFileFromUrl");
        // Null when the URL is malformed or the connection fails, since both catch blocks only
        // log.
        return inputStream;
    }

    /**
     * Handles the server's acknowledgement of a sent message: the local row, keyed by its
     * time_interval, receives the server's message_id, and media messages also get their full
     * attachment URL.
     */
    public static void setServerMessageId(Context context, String data_result) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMessageDeliveredId");
        try {
            // Must run first, because the database updates below read the static fields it fills;
            // a missing key throws a RuntimeException that the catch below turns into a log line,
            // so nothing is updated.
            parseMessageDeliveredData(data_result);
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            databaseOperations.updateChatMessageId(receiveTimeInterval, receiveMessageId);
            if (receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")) {
                // The server sends a relative path, so the chat server base is put in front:
                // "files/a.jpg" becomes CHAT_SERVER_URL + "/files/a.jpg".
                receiveServerAttachPath = ChatConstant.CHAT_SERVER_URL + "/" + receiveServerAttachPath;
                databaseOperations.updateAttachmentMessageId(receiveServerAttachPath, receiveMessageId);
            }
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMessageDeliveredId");
    }

    /**
     * message_id, time_interval and message_type are required; attachment_url is required only for
     * image, video and audio. A missing key is rethrown unchecked so the caller stops before
     * touching the database.
     */
    private static void parseMessageDeliveredData(String data_result) {
        try {
            JSONObject jsonObject = new JSONObject(data_result);
            receiveMessageId = jsonObject.getString("message_id");
            receiveTimeInterval = jsonObject.getString("time_interval");
            receiverMessageType = jsonObject.getString("message_type");
            if (receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")) {
                receiveServerAttachPath = jsonObject.getString("attachment_url");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the socket server for the chat user list; the reply is handled elsewhere, and
     * insertChatUser stores a friend_list payload.
     */
    public static void fetchUserList(Context context) {
        JSONObject jsonData = getUserIdJsonObjString(context);
        TellanorApplication.chatObj.chatUserListEvent("get_chatting_user_list", jsonData);
    }

    /**
     * Builds {"user_id": id} from the logged-in user held in app preferences; if building fails
     * the result is null and the event is sent with a null payload.
     */
    private static JSONObject getUserIdJsonObjString(Context context) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUserIdJsonObjString");
        String userId;
        JSONObject jsonObj = null;
        AppPrefManager appPrefs = AppPrefManager.getInstance(context);
        PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
        userId = user.id;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("user_id", userId);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + jsonObj.toString());
        } catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUserIdJsonObjString");
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * Stores every entry of a friend_list payload as a friend row, with its image path made
     * absolute.
     */
    public static void insertChatUser(Context context, String data_result) {
        try {
            ArrayList<Friend> friends = parseChatUserListData(data_result);
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            // Java assertions are off unless enabled, so a null list from a parse failure reaches
            // friends.size(), and the NullPointerException lands in the catch below without any
            // row being inserted.
            assert friends != null;
            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                // image_url arrives relative and is prefixed with a fixed host URL, so
                // "avatars/7.png" becomes that host followed by "avatars/7.png".
                friend.imageUrl = "http://api.petchat.example/" + friend.imageUrl;
                // user_id must be numeric; a non-numeric id throws inside the loop and skips this
                // friend and all that follow, while those already inserted stay.
                databaseOperations.insertFriend(Integer.parseInt(friend.userId), friend.name, friend.imageUrl, friend.isFriend, friend.blockedById);
            }
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Every entry needs all five keys with the right types; one bad entry makes the whole result
     * null rather than a shorter list, while an empty array yields an empty list.
     */
    private static ArrayList<Friend> parseChatUserListData(String data_result) {
        ArrayList<Friend> friendList = null;
        try {
            friendList = new ArrayList<>();
            JSONArray informationArrayObject = new JSONObject(data_result).getJSONArray("friend_list");
            for (int i = 0; i < informationArrayObject.length(); i++) {
                JSONObject friendObject = informationArrayObject.getJSONObject(i);
                Friend friend = new Friend();
                friend.userId = friendObject.getString("user_id");
                friend.name = friendObject.getString("name");
                friend.imageUrl = friendObject.getString("image_url");
                friend.isFriend = friendObject.getInt("is_friend");
                friend.blockedById = friendObject.getInt("block_by");
                friendList.add(friend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            friendList = null;
        }
        return friendList;
    }

    /**
     * REST version of the friend-list sync: asks the chat service for the user's friends and, once
     * the response arrives, inserts them the same way insertChatUser does.
     */
    public static void fetchChatUserList(final Context context) {
        try {
            AppPrefManager appPrefs = AppPrefManager.getInstance(context);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            // No call is made when no user is logged in or the id is "0"; a non-numeric id throws
            // NumberFormatException, caught below.
            if (user != null && Integer.parseInt(user.id) != 0) {
                Call<ApiResponse> response = RestClient.getChatService().chatUserList(user.id);
                // enqueue returns at once, so the outer try covers only building and queuing the
                // call; exceptions inside these callbacks are not caught there.
                response.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        ApiResponse validation = response.body();
                        // A null body means the HTTP status was not successful; the error body's
                        // title is logged when non-empty, and any failure while reading it is
                        // ignored.
                        if (validation == null) {
                            try {
                                String res = JsonParser.getTitle(response.errorBody().string());
                                if (!res.isEmpty()) {
                                    ChatLogUtils.printLog(Log.WARN, TAG, "error message:" + res);
                                }
                            } catch (Exception e) {
                            }
                        } else if (validation.status_code == ServerUtils.SUCCESS) { // success
                            ChatLogUtils.printLog(Log.WARN, TAG, "success");
                            Friend friendLst[] = validation.payload.friendList;
                            List<Friend> friends = Arrays.asList(friendLst);
                            DatabaseOperations databaseOperations = new DatabaseOperations(context);
                            databaseOperations.open();
                            for (int i = 0; i < friends.size(); i++) {
                                Friend friend = friends.get(i);
                                // Same fixed host prefix as insertChatUser, so rows from either
                                // source hold the same URL form.
                                friend.imageUrl = "http://api.petchat.example/" + friend.imageUrl;
                                databaseOperations.insertFriend(Integer.parseInt(friend.userId), friend.name, friend.imageUrl, friend.isFriend, friend.blockedById);
                            }
                            databaseOperations.close();
                        } else {
                            ChatLogUtils.printLog(Log.WARN, TAG, "error message:" + validation.detail);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // Transport failures (no network, timeout, unreadable body) go to ApiError
                        // together with the context.
                        new ApiError(context, t);
                    }
                });
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Wipes the chat database on logout, but first keeps the newest server message id in
     * preferences so it outlives the wipe.
     */
    public static void clearDataOnLogout(Context context) {
        try {
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            String lastServerMessageId = databaseOperations.fetchLastServerMessageId();
            // When there is no stored id, nothing is saved and the wipe still runs; a non-numeric
            // id makes parseInt throw, and then deleteAllData is skipped as well.
            if (checkEmptyString(lastServerMessageId)) {
                MySharedPreference.saveLastMessageId(context, Integer.parseInt(lastServerMessageId), "MessageIdSharedPreference");
            }
            databaseOperations.deleteAllData();
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Handles one incoming message event: a message addressed to another user is dropped, text and
     * location are stored at once, and media go to downloadAttachmentFile; any other type is
     * silently ignored.
     */
    public static void insertNewMessage(Context context, String data_result, UnreadCountCallBack unreadCountCallBack) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside insertNewMessage");
        try {
            parseMessageData(data_result);
            AppPrefManager appPrefs = AppPrefManager.getInstance(context);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            if (user != null && user.id != null) {
                // receiver_id must equal the logged-in user's id as a string, so "07" does not
                // match "7".
                if (!(receiverId.equals(user.id))) {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id is not same");
                    return;
                }
                if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                    // The stored time is the device's current time, not a server timestamp;
                    // messageTime and messageDate are the local-time and dd/MM/yyyy forms of that
                    // same instant.
                    receiverMessageTime = DateOperations.getCurrentTime();
                    String messageTime = DateOperations.convertUTCToLocalTimeZone(receiverMessageTime);
                    String messageDate = DateOperations.convertFormat(receiverMessageTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                    DatabaseOperations databaseOperations = new DatabaseOperations(context);
                    databaseOperations.open();
                    // After the receiver id come source "received", the time fields, no attachment
                    // path, URL or thumbnail, then upload and resend flags of 0, since a text row
                    // has nothing left to transfer.
                    databaseOperations.insertMessage(receiveMessageId, receiveMessage, receiverMessageType,
                            receiverMessageTime, senderName, Integer.parseInt(senderId), 0, Integer.parseInt(receiverId),
                            "received", messageTime, messageDate, null, null, null, 0, 0);
                    databaseOperations.close();
                    // Called only once the row exists, so a listener that reloads unread counts
                    // sees the new message.
                    if (unreadCountCallBack != null) {
                        unreadCountCallBack.messageSaved(true);
                    }

                } else if (receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")) {
                    // Passes no local path and no thumbnail bitmap; the relative server paths are
                    // made absolute inside, and unreadCountCallBack fires later, from the download
                    // callbacks.
                    downloadAttachmentFile(context, receiveMessage, receiverMessageType, receiveMessageId, null,
                            receiveServerAttachPath, null, receiveThumbnail, senderId, senderName, receiverId, unreadCountCallBack);

                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside insertNewMessage");
    }

    /**
     * message_id, message, receiver_id, sender_id, sender_name and message_type are required and a
     * missing one is rethrown unchecked; the media URLs use optString, so a missing URL becomes ""
     * and checkEmptyString later leaves it unprefixed.
     */
    private static void parseMessageData(String data_result) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside parseMessageData");
        try {
            JSONObject jsonObject = new JSONObject(data_result);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            senderId = jsonObject.getString("sender_id");
            senderName = jsonObject.getString("sender_name");
            receiverMessageType = jsonObject.getString("message_type");
            if (receiverMessageType.equals("image") || receiverMessageType.equals("video")) {
                receiveServerAttachPath = jsonObject.optString("attachment_url");
                receiveThumbnail = jsonObject.optString("thumbnail_url");

            } else if (receiverMessageType.equals("audio")) {
                receiveServerAttachPath = jsonObject.optString("attachment_url");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside parseMessageData");
    }

    /**
     * Saves a received media message and fetches its file. Audio gets its rows at once; image and
     * video get them when the thumbnail task calls back. For every type the file download then
     * starts, and its callback records the local path, a thumbnail built from the file and the
     * transfer flags.
     */
    public static void downloadAttachmentFile(final Context context, String receiveMessage, String receiverMessageType, String receiveMessageId,
                                              String localAttachPath, String receiveServerAttachPath, Bitmap messageThumbnail, String receiveThumbnailUrl,
                                              String senderId, String senderName, String receiverId, final UnreadCountCallBack unreadCountCallBack) {
        try {
            // Only non-empty paths are prefixed, so "" stays "" and is not turned into the bare
            // server base plus "/".
            if (checkEmptyString(receiveServerAttachPath)) {
                receiveServerAttachPath = ChatConstant.CHAT_SERVER_URL + "/" + receiveServerAttachPath;
            }
            if (receiverMessageType.equals("image") || receiverMessageType.equals("video")) {
                // Audio has no thumbnail, so only image and video thumbnail paths are made
                // absolute.
                if (checkEmptyString(receiveThumbnailUrl)) {
                    receiveThumbnailUrl = ChatConstant.CHAT_SERVER_URL + "/" + receiveThumbnailUrl;
                }
            }
            // This object travels with both download tasks and is handed back to their callbacks,
            // which use it instead of this method's parameters.
            ChatMessage chatObj = new ChatMessage();
            chatObj.messageId = String.valueOf(receiveMessageId);
            chatObj.message = receiveMessage;
            chatObj.type = receiverMessageType;
            chatObj.isSeen = "0";
            // createdDate and messageTime are left empty here; the timestamps written to the
            // database are computed at insert time from the current clock.
            chatObj.createdDate = "";
            chatObj.messageTime = "";
            chatObj.source = "received";
            chatObj.localAttachmentPath = localAttachPath;
            chatObj.attachmentUrl = receiveServerAttachPath;
            // Both callers in this class pass a null bitmap.
            chatObj.thumbnail = ImageOperations.convertBitmapToByteArray(messageThumbnail);
            // Upload/download flag 1 marks the transfer as pending; the file callback sets it back
            // to 0 on success and on failure alike.
            chatObj.isUpload = 1;
            chatObj.senderId = senderId;
            chatObj.receiverId = receiverId;
            chatObj.senderName = senderName;
            chatObj.isResend = 0;
            // Audio needs no thumbnail, so its message and attachment rows are written now and the
            // unread callback fires before the file arrives.
            if (receiverMessageType.equals("audio")) {
                String createdDate = DateOperations.getCurrentTime();
                String messageTime = DateOperations.convertUTCToLocalTimeZone(createdDate);
                String messageDate = DateOperations.convertFormat(createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                DatabaseOperations databaseOperations = new DatabaseOperations(context);
                databaseOperations.open();
                databaseOperations.insertMessage(chatObj.messageId, chatObj.message, chatObj.type, createdDate,
                        chatObj.senderName, Integer.parseInt(chatObj.senderId), 0, Integer.parseInt(chatObj.receiverId),
                        "received", messageTime, messageDate, chatObj.localAttachmentPath, chatObj.attachmentUrl,
                        chatObj.thumbnail, 1, 0);
                // The attachment row starts with no local path and no thumbnail; the file callback
                // fills both in.
                databaseOperations.insertAttachmentMessage(chatObj.messageId, null, chatObj.attachmentUrl, null, createdDate);
                databaseOperations.close();
                if (unreadCountCallBack != null) {
                    unreadCountCallBack.messageSaved(true);
                }
            } else {
                // For image and video the message row is written only when the thumbnail task
                // reports back, so the stored thumbnail is the server's one.
                DownloadThumbnailAsynTask downloadThumbnailAsynTask = new DownloadThumbnailAsynTask(new DownloadedThumbnailCallBack() {
                    @Override
                    public void onThumbnailDownloaded(Bitmap result, ChatMessage object) {
                        ChatLogUtils.printLog(Log.WARN, TAG, "inside onThumbnailDownloaded:");
                        Bitmap thumbnailImage = null;
                        String createdDate = DateOperations.getCurrentTime();
                        String messageTime = DateOperations.convertUTCToLocalTimeZone(createdDate);
                        String messageDate = DateOperations.convertFormat(createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                        // Any other type that reaches this branch keeps a null bitmap.
                        if (object.type.equals("image") || object.type.equals("video")) {
                            thumbnailImage = result;
                        }
                        // With no bitmap (for example a failed thumbnail download) an empty byte
                        // array is stored rather than null.
                        byte[] byteArrImage = new byte[0];
                        if (thumbnailImage != null) {
                            byteArrImage = ImageOperations.convertBitmapToByteArray(thumbnailImage);
                        }
                        DatabaseOperations databaseOperations = new DatabaseOperations(context);
                        databaseOperations.open();
                        databaseOperations.insertMessage(object.messageId, object.message, object.type, createdDate,
                                object.senderName, Integer.parseInt(object.senderId), 0, Integer.parseInt(object.receiverId),
                                "received", messageTime, messageDate, object.localAttachmentPath, object.attachmentUrl,
                                byteArrImage, 1, 0);
                        databaseOperations.insertAttachmentMessage(object.messageId, null, object.attachmentUrl, byteArrImage, createdDate);
                        databaseOperations.close();
                        if (unreadCountCallBack != null) {
                            unreadCountCallBack.messageSaved(true);
                        }
                        ChatLogUtils.printLog(Log.WARN, TAG, "outside onThumbnailDownloaded:");

                    }
                }, chatObj);
                // The URL can be "" when the server sent no thumbnail_url.
                downloadThumbnailAsynTask.execute(receiveThumbnailUrl);
            }
            // Started for every media type right after the step above, so for image and video the
            // file task runs next to the thumbnail task and its callback does not wait for it.
            DownloadFileAsynTask downloadFileAsynTask = new DownloadFileAsynTask(new DownloadedFileCallBack() {
                @Override
                public void onFileDownloaded(String fileName, ChatMessage chatMessageData) {
                    byte[] byteArrImage;
                    DatabaseOperations databaseOperations = new DatabaseOperations(context);
                    databaseOperations.open();
                    // The foreground activity is looked up when the download finishes, so the list
                    // is refreshed only if the chat room screen is showing at that moment.
                    Activity activity = ((TellanorApplication) TellanorApplication.getAppContext()).getCurrentActivity();
                    // A null fileName is how the task reports a failed download.
                    if (fileName != null) {
                        ChatLogUtils.printLog(Log.WARN, TAG, "download file inside if");
                        Bitmap thumbAttachment;
                        byteArrImage = null;
                        if (chatMessageData.type.equals("video")) {
                            // Video thumbnails are a frame taken from the saved file at the
                            // platform's mini size.
                            thumbAttachment = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MINI_KIND);
                            byteArrImage = ImageOperations.convertBitmapToByteArray(thumbAttachment);
                        } else if (chatMessageData.type.equals("image")) {
                            // Images are decoded from the saved file and scaled and cropped to
                            // 220x200; audio reaches neither branch, so its thumbnail stays null.
                            Bitmap imageThumb = BitmapFactory.decodeFile(fileName);
                            // option flag 1 scales the source up when it is smaller than the target size
                            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(imageThumb, 220, 200, 1);
                            byteArrImage = ImageOperations.convertBitmapToByteArray(thumbImage);
                        }
                        // The path and the new thumbnail go through two separate update calls,
                        // both keyed by the message id.
                        databaseOperations.updateAttachLocalPath(chatMessageData.messageId, fileName, byteArrImage);
                        databaseOperations.updateAttachmentLocalPath(chatMessageData.messageId, fileName, byteArrImage);
                        ChatLogUtils.printLog(Log.WARN, TAG, "messageId:" + chatMessageData.messageId);
                        // Transfer flag 0 and resend flag 0 mark the attachment as complete.
                        databaseOperations.updateChatUploadDownloadStatus(chatMessageData.messageId, 0, chatMessageData.createdDate);
                        databaseOperations.updateChatResendStatus(chatMessageData.messageId, 0, chatMessageData.createdDate);
                        if (activity != null && activity instanceof ChatRoomActivity) {
                            ((ChatRoomActivity) activity).updateMessageListAfterDownload(chatMessageData.messageId, fileName, byteArrImage);
                        }
                    } else {
                        ChatLogUtils.printLog(Log.WARN, TAG, "download file inside else");
                        ChatLogUtils.printLog(Log.WARN, TAG, "messageId:" + chatMessageData.messageId);
                        // On failure the resend flag becomes 1 while the transfer flag still drops
                        // to 0, so the row stops counting as in progress but keeps no local file.
                        databaseOperations.updateChatResendStatus(chatMessageData.messageId, 1, chatMessageData.createdDate);
                        databaseOperations.updateChatUploadDownloadStatus(chatMessageData.messageId, 0, chatMessageData.createdDate);
                        if (activity != null && activity instanceof ChatRoomActivity) {
                            ((ChatRoomActivity) activity).updateMessageListOnFailure(chatMessageData.createdDate);
                        }
                    }
                    // Closed in both branches, since each one opens nothing further.
                    databaseOperations.close();

                }
            }, chatObj);

            downloadFileAsynTask.execute(receiveServerAttachPath);
            // Only the file download gets this timeout; the thumbnail task has none.
            cancelAsyncTask(downloadFileAsynTask);
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Stores a batch of messages from the server, turning each server timestamp into local time
     * and date; media items go through downloadAttachmentFile, and every other type is inserted
     * directly.
     */
    public static void insertMessageDetails(Context context, List<ChatMessage> chatData, UnreadCountCallBack unreadCountCallBack) {
        try {

            // An empty list does nothing; a null list throws, and the exception is caught below.
            if (chatData.size() > 0) {
                for (int i = 0; i < chatData.size(); i++) {
                    ChatMessage chatObj = chatData.get(i);
                    // A connection is opened and closed for every item, including media items
                    // whose rows are written by downloadAttachmentFile instead.
                    DatabaseOperations databaseOperations = new DatabaseOperations(context);
                    databaseOperations.open();
                    chatObj.messageTime = DateOperations.convertUTCToLocalTimeZone(chatObj.createdDate);
                    chatObj.messageDate = DateOperations.convertFormat(chatObj.createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                    int isUpload = 0, isResend = 0;
                    // Text and location need no transfer, so both flags are 0; media start with
                    // the upload flag 1, pending download.
                    if (chatObj.type.equals("text") || chatObj.type.equals("location")) {
                        isUpload = 0;
                        isResend = 0;
                    } else if (chatObj.type.equals("image") || chatObj.type.equals("video") || chatObj.type.equals("audio")) {
                        isUpload = 1;
                        isResend = 0;
                    }
                    if (chatObj.type.equals("image") || chatObj.type.equals("video") || chatObj.type.equals("audio")) {
                        downloadAttachmentFile(context, chatObj.message, chatObj.type, chatObj.messageId, null, chatObj.attachmentUrl, null,
                                chatObj.thumbnailUrl, chatObj.senderId, chatObj.senderName, chatObj.receiverId, unreadCountCallBack);
                    } else {
                        // Types outside the five known ones also land here with both flags 0.
                        // isSeen, senderId and receiverId must be numeric strings; one bad value
                        // aborts this item and the rest of the batch.
                        databaseOperations.insertMessage(chatObj.messageId, chatObj.message, chatObj.type, chatObj.createdDate, chatObj.senderName,
                                Integer.parseInt(chatObj.senderId), Integer.parseInt(chatObj.isSeen), Integer.parseInt(chatObj.receiverId), chatObj.source,
                                chatObj.messageTime, chatObj.messageDate, null, null, null, isUpload, isResend);
                        if (unreadCountCallBack != null) {
                            unreadCountCallBack.messageSaved(true);
                        }
                    }
                    databaseOperations.close();
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Applies a block or unblock event: the row of the friend named by user_id gets the new
     * is_friend value, and sender_id is stored as the blocker.
     */
    public static void updateFriendStatus(Context context, String data_result) {
        try {
            parseBlockUserData(data_result);
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            databaseOperations.updateFriendStatus(Integer.parseInt(receiveFriendId), isFriend, blockedById);
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * A JSONException is only printed, not rethrown, so fields read before the missing key take
     * the new values, the rest keep old ones, and the caller still writes them; a non-numeric
     * is_friend or sender_id throws NumberFormatException up to the caller instead.
     */
    private static void parseBlockUserData(String data_result) {
        try {
            JSONObject jsonObject = new JSONObject(data_result);
            receiveFriendId = jsonObject.getString("user_id");
            isFriend = Integer.parseInt(jsonObject.getString("is_friend"));
            blockedById = Integer.parseInt(jsonObject.getString("sender_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the socket server to drop this user's socket; nothing is sent unless a user is logged
     * in, a socket id is stored and the user id is not "0".
     */
    public static void setUnregisterUser(Context context) {
        try {
            AppPrefManager appPrefs = AppPrefManager.getInstance(context);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            if (user != null) {
                String userId = user.id;
                String socketId = MySharedPreference.getSocketId(context, "SocketIdSharedPreference");
                if (userId != null && socketId != null && Integer.parseInt(userId) != 0) {
                    JSONObject jsonData = getUnregisterUserJsonObjString(userId, socketId);
                    TellanorApplication.chatObj.unregisterUserEvent("unregister_user", jsonData);
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Builds {"user_id": ..., "socket_id": ...}; null if building fails.
     */
    private static JSONObject getUnregisterUserJsonObjString(String userId, String socketId) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getUnregisterUserJsonObjString");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("user_id", userId);
            jsonObj.put("socket_id", socketId);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + jsonObj.toString());
        } catch (Exception e) {
            Log.d(TAG, "exception" + e);
            ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getUnregisterUserJsonObjString");
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * Applies a friend or unfriend event to the row of the sender_id user, not the user_id one,
     * and records the same sender id as blocker.
     */
    public static void setFriendStatus(Context context, String data_result) {
        try {
            parseFriendUnfriendData(data_result);
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            databaseOperations.updateFriendStatus(Integer.parseInt(receiveFriendSenderId), isFriend, blockedById);
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Like parseBlockUserData, a JSONException only prints, so the caller goes on with whatever
     * the fields hold.
     */
    private static void parseFriendUnfriendData(String data_result) {
        try {
            JSONObject jsonObject = new JSONObject(data_result);
            receiveFriendId = jsonObject.getString("user_id");
            receiveFriendSenderId = jsonObject.getString("sender_id");
            isFriend = Integer.parseInt(jsonObject.getString("is_friend"));
            blockedById = Integer.parseInt(jsonObject.getString("sender_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a cancel 360000 ms (six minutes) later on a new Timer thread; cancel(true)
     * interrupts a task still running, and a finished task is not affected.
     */
    public static void cancelAsyncTask(final AsyncTask asyncTask) {
        try {
            Timer timer = new Timer();
            int delayTime = 360000;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "stop downloading");
                    asyncTask.cancel(true);
                }
            }, delayTime);
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * Inserts or refreshes one friend row from a user-info event, with the image path made
     * absolute using the same fixed host prefix as the friend list.
     */
    public static void setChatUserInfo(Context context, String data_result) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setUserInfo");
        try {
            parseUserInfoData(data_result);
            receiveFriendImageUrl = "http://api.petchat.example/" + receiveFriendImageUrl;
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            databaseOperations.insertFriend(Integer.parseInt(receiveFriendId), receiveFriendName, receiveFriendImageUrl, isFriend, blockedById);
            databaseOperations.close();
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setUserInfo");
    }

    /**
     * All five keys are read; a JSONException is only printed, so a partial parse still reaches
     * the insert, while a non-numeric is_friend or block_by throws up to the caller.
     */
    private static void parseUserInfoData(String data_result) {
        try {
            JSONObject jsonObject = new JSONObject(data_result);
            receiveFriendId = jsonObject.getString("user_id");
            receiveFriendName = jsonObject.getString("name");
            receiveFriendImageUrl = jsonObject.getString("image_url");
            isFriend = Integer.parseInt(jsonObject.getString("is_friend"));
            blockedById = Integer.parseInt(jsonObject.getString("block_by"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 1 to updateUploadResend; unlike the other methods here it catches nothing, so a
     * database exception reaches the caller.
     */
    public static void updateUploadResendInDatabase(Context context) {
        DatabaseOperations databaseOperations = new DatabaseOperations(context);
        databaseOperations.open();
        databaseOperations.updateUploadResend(1);
        databaseOperations.close();
    }


}
