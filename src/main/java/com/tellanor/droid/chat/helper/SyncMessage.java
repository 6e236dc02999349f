/*
 * Pulls chat messages from the chat server through Retrofit and either writes them into the local
 * database or hands them to the chat screen that is open. restoreMessageRequest asks for the
 * message list starting from id "0" and passes the batch to getMessageDetails. getMessageDetails
 * rewrites each message's time, date and URLs and decides, per message, whether
 * insertMessageToLocalDatabase stores it. synMessageList picks a starting id and
 * syncMessageRequest fetches from it, routing the result by the current activity. The last-message
 * id saved in MySharedPreference under "MessageIdSharedPreference" is the state shared by the
 * restore and sync paths.
 */
package com.tellanor.droid.chat.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tellanor.droid.chat.chatserveroperations.ApiResponse;
import com.tellanor.droid.chat.chatserveroperations.JsonParser;
import com.tellanor.droid.chat.chatserveroperations.RestClient;
import com.tellanor.droid.chat.chatserveroperations.ServerUtils;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.downloadoperations.DownloadFileAsynTask;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.chat.utils.ChatUtils;
import com.tellanor.droid.controller.chatactivities.chatlist.UnreadCountCallBack;
import com.tellanor.droid.controller.matemaking.AcceptedPetReqListActivity;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncMessage {

    private static DownloadFileAsynTask downloadFileAsynTask;
    private final static String TAG = "SyncMessage";


    /**
     * Runs asynchronously, so the outer try only covers building and enqueuing the call; anything
     * thrown inside the callbacks escapes it. The restore mode used below is read from the
     * response payload, not from the restoreMediaValue argument.
     */
    public static void restoreMessageRequest(final Context context, String userId, final int restoreMediaValue, final UnreadCountCallBack unreadCountCallBack) {
        try {
            // A start id of "0" requests the list from the beginning, unlike synMessageList, which
            // resumes from the newest known id.
            final String lastMessageId = "0";
            Call<ApiResponse> call = RestClient.getChatService().syncMessageListApiCall(userId, lastMessageId);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    // A null body means Retrofit received a non-success HTTP response; the error
                    // body's title is only logged, and any failure while reading it is swallowed.
                    if (apiResponse == null) {
                        try {
                            String res = JsonParser.getTitle(response.errorBody().string());
                            if (!res.isEmpty()) {
                                ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "error message:" + res);
                            }
                        } catch (Exception e) {

                        }
                    } else if (apiResponse.status_code == ServerUtils.SUCCESS) {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "success");
                        ChatMessage[] messages = apiResponse.payload.chatMessages;
                        // Both payload values fall back to 0 when missing or empty, so a missing
                        // restoreMediaValue means a plain restore.
                        int restoreMedia = 0;
                        if (apiResponse.payload.restoreMediaValue != null && !apiResponse.payload.restoreMediaValue.equals("")) {
                            restoreMedia = Integer.parseInt(apiResponse.payload.restoreMediaValue);
                        }
                        int lastMessageId = 0;
                        if (apiResponse.payload.lastMessageId != null && !apiResponse.payload.lastMessageId.equals("")) {
                            lastMessageId = Integer.parseInt(apiResponse.payload.lastMessageId);
                        }
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "lastMessageId:" + lastMessageId);
                        // Only a plain restore saves the server's last id up front; in media
                        // restore (1) getMessageDetails compares each message id against the
                        // previously saved id, so saving first would change which branch every
                        // message takes.
                        if (restoreMedia == 0) {
                            MySharedPreference.saveLastMessageId(context, lastMessageId, "MessageIdSharedPreference");
                        }
                        List<ChatMessage> messageList = Arrays.asList(messages);
                        // The database stays open for the whole getMessageDetails pass, which
                        // reuses this single instance for every lookup and insert, and is closed
                        // afterwards.
                        DatabaseOperations databaseOperations = new DatabaseOperations(context);
                        databaseOperations.open();
                        getMessageDetails(context, messageList, databaseOperations, restoreMedia, lastMessageId, unreadCountCallBack);
                        databaseOperations.close();
                    } else {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "error message:" + apiResponse.detail);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                    ChatLogUtils.printLog(ChatLogUtils.ERROR, "ApiError", "error message");
                }
            });
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }


    /**
     * Applies a restore batch. Mode 0 inserts every message; mode 1 splits messages by the saved
     * last id; any other mode inserts nothing but still saves lastMessageIdInRestore. An empty
     * list skips both the loop and the save.
     */
    public static void getMessageDetails(Context context, List<ChatMessage> messageList, DatabaseOperations databaseOperations, int restoreMediaValue, int lastMessageIdInRestore, UnreadCountCallBack unreadCountCallBack) {
        try {
            if (messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    ChatMessage chatMessage = messageList.get(i);
                    ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "createdDate:" + chatMessage.createdDate);
                    // createdDate is expected in the UTC pattern passed on the next line;
                    // messageTime gets the local-time form and messageDate the dd/MM/yyyy form.
                    chatMessage.messageTime = DateOperations.convertUTCToLocalTimeZone(chatMessage.createdDate);
                    chatMessage.messageDate = DateOperations.convertFormat(chatMessage.createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                    // When ChatHelper.checkEmptyString accepts the path, the attachment and
                    // thumbnail paths become full URLs by prefixing CHAT_SERVER_URL and a slash.
                    if (ChatHelper.checkEmptyString(messageList.get(i).attachmentUrl)) {
                        chatMessage.attachmentUrl = ChatConstant.CHAT_SERVER_URL + "/" + chatMessage.attachmentUrl;
                    }
                    if (ChatHelper.checkEmptyString(chatMessage.thumbnailUrl)) {
                        chatMessage.thumbnailUrl = ChatConstant.CHAT_SERVER_URL + "/" + chatMessage.thumbnailUrl;
                    }
                    // isUpload and isResend are cleared on every inserted message, so server
                    // copies are never treated as pending uploads or resends.
                    if (restoreMediaValue == 0) {
                        chatMessage.isUpload = 0;
                        chatMessage.isResend = 0;
                        insertMessageToLocalDatabase(chatMessage, databaseOperations, unreadCountCallBack);
                    } else if (restoreMediaValue == 1) {
                        // Read inside the loop, but the id is saved only after the loop, so every
                        // message in the batch is compared against the same value.
                        int lastMessageId = MySharedPreference.getLastMessageId(context, "MessageIdSharedPreference");
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "lastMessageId:" + lastMessageId + " chatMessage.messageId:" + chatMessage.messageId);
                        // With a saved id of 50, message 48 takes this branch and message 60 takes
                        // the else branch. A non-numeric messageId throws, ending the whole loop
                        // through the outer catch and skipping the save after it.
                        if (Integer.parseInt(chatMessage.messageId) <= lastMessageId) {
                            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside if id less then last message id");
                            if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                                // Media messages are only re-inserted when already stored locally, keeping their local files
                                ChatMessage storedMessage = databaseOperations.fetchAttachmentMessageDetails(chatMessage.messageId);
                                // Any non-null stored field replaces the server-derived value; a
                                // null one leaves the rewritten server URL or empty value in
                                // place. With no stored row, the media message is not inserted at
                                // all.
                                if (storedMessage != null) {
                                    if (storedMessage.localAttachmentPath != null) {
                                        chatMessage.localAttachmentPath = storedMessage.localAttachmentPath;
                                    }
                                    if (storedMessage.thumbnail != null) {
                                        chatMessage.thumbnail = storedMessage.thumbnail;
                                    }
                                    if (storedMessage.attachmentUrl != null) {
                                        chatMessage.attachmentUrl = storedMessage.attachmentUrl;
                                    }
                                    chatMessage.isUpload = 0;
                                    chatMessage.isResend = 0;
                                    insertMessageToLocalDatabase(chatMessage, databaseOperations, unreadCountCallBack);
                                }
                            } else {
                                chatMessage.isUpload = 0;
                                chatMessage.isResend = 0;
                                insertMessageToLocalDatabase(chatMessage, databaseOperations, unreadCountCallBack);
                            }
                        } else {
                            // Messages above the saved id are inserted only when their type is
                            // text or location; image, video, audio and any other type are dropped
                            // here.
                            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside else id greater then equal to last message id");
                            if (chatMessage.type.equals("text") || chatMessage.type.equals("location")) {
                                chatMessage.isUpload = 0;
                                chatMessage.isResend = 0;
                                insertMessageToLocalDatabase(chatMessage, databaseOperations, unreadCountCallBack);
                            }
                        }
                    }
                }
                // Stores the id passed in from the payload; in mode 0 this rewrites the value
                // restoreMessageRequest already saved.
                MySharedPreference.saveLastMessageId(context, lastMessageIdInRestore, "MessageIdSharedPreference");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }

    /**
     * senderId, isSeen and receiverId must hold integer strings; a parse failure is logged, and
     * that message is neither inserted nor reported to the callback.
     */
    private static void insertMessageToLocalDatabase(ChatMessage chatMessage, DatabaseOperations databaseOperations, UnreadCountCallBack unreadCountCallBack) {
        try {
            databaseOperations.insertMessage(chatMessage.messageId,
                    chatMessage.message, chatMessage.type,
                    chatMessage.createdDate, chatMessage.senderName,
                    Integer.parseInt(chatMessage.senderId),
                    Integer.parseInt(chatMessage.isSeen),
                    Integer.parseInt(chatMessage.receiverId),
                    chatMessage.source, chatMessage.messageTime,
                    chatMessage.messageDate, chatMessage.localAttachmentPath,
                    chatMessage.attachmentUrl, chatMessage.thumbnail, chatMessage.isUpload, chatMessage.isResend);
            // The callback fires once for each message that reaches this point, so a batch can
            // trigger it many times; a null callback is allowed.
            if (unreadCountCallBack != null) {
                unreadCountCallBack.messageSaved(true);
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }


    /**
     * Builds the resume point for an incremental sync. It requires a logged-in user stored as a
     * PetOwner; otherwise the cast or the id read throws, and the error is only logged.
     */
    public static void synMessageList(final Context context) {
        try {
            AppPrefManager appPrefs = AppPrefManager.getInstance(context);
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();
            String userId = user.id;
            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            // Opened and closed just for this single read of the last server message id.
            String msgIdStr = databaseOperations.fetchLastServerMessageId();
            databaseOperations.close();
            int lastMessage = MySharedPreference.getLastMessageId(context, "MessageIdSharedPreference");
            String lastMessageId;
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "lastServerMessageId:" + msgIdStr + " saveLastMessageId:" + lastMessage);
            // A null result means no server message is stored locally, so the database side counts
            // as 0.
            if (msgIdStr == null) {
                msgIdStr = "0";
            }
            // The larger id wins. Database 120 and saved 100 give "120"; database 80 and saved 100
            // give "100"; on a tie the saved value is used.
            if (Integer.parseInt(msgIdStr) > lastMessage) {
                lastMessageId = msgIdStr;
            } else {
                lastMessageId = String.valueOf(lastMessage);
            }

            syncMessageRequest(context, userId, lastMessageId);
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }


    /**
     * Fetches messages newer than lastMessageId. The response's own last-message id is not saved
     * here.
     */
    private static void syncMessageRequest(final Context context, String userId, String lastMessageId) {
        try {
            Call<ApiResponse> call = RestClient.getChatService().syncMessageListApiCall(userId, lastMessageId);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    // Unlike the restore path, the server's error title is shown to the user in a
                    // dialog rather than only logged.
                    if (apiResponse == null) {
                        try {
                            String res = JsonParser.getTitle(response.errorBody().string());
                            if (!res.isEmpty()) {
                                ChatUtils.showMessageDialog(context, "Message", res);
                            }
                        } catch (Exception e) {

                        }
                    } else if (apiResponse.status_code == ServerUtils.SUCCESS) {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "success");
                        // A null chatMessages array makes Arrays.asList throw inside the callback.
                        ChatMessage[] messages = apiResponse.payload.chatMessages;
                        List<ChatMessage> messageList = Arrays.asList(messages);
                        DatabaseOperations databaseOperations = new DatabaseOperations(context);
                        databaseOperations.open();
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "syn message list size:" + messageList.size());
                        // Which activity is open decides the route. The pet request list and the
                        // chat screen receive the new list directly; any other screen leaves
                        // storage to ChatHelper.insertMessageDetails with no unread-count
                        // callback.
                        Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
                        if (activity instanceof AcceptedPetReqListActivity) {
                            ((AcceptedPetReqListActivity) activity).setNewMessageListAfterSync(messageList);
                        } else if (activity instanceof ChatActivity) {
                            ((ChatActivity) activity).setNewMessageListAfterSync(messageList);
                        } else {
                            ChatHelper.insertMessageDetails(context, messageList, null);
                        }
                        databaseOperations.close();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                    // Network failures are only logged; no retry is scheduled.
                    Log.e(TAG, "error");
                }
            });
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }


    /**
     * Makes no network call. When one of the two chat screens is open, it dismisses the chat
     * notification and asks that screen to reload its own message data; on any other screen it
     * only logs.
     */
    public static void synMessageInForeground(final Context context) {
        try {
            Activity activity = ((TellanorApplication) context.getApplicationContext()).getCurrentActivity();
            if (activity instanceof AcceptedPetReqListActivity) {
                ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside if, HostActivity");
                ChatHelper.closeNotification(context, ChatConstant.NOTIFICATION_ID);
                ((AcceptedPetReqListActivity) activity).getLastMessageOfPetFromDatabase();
            } else if (activity instanceof ChatActivity) {
                ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside if, Helper ChatRoomActivity");
                ChatHelper.closeNotification(context, ChatConstant.NOTIFICATION_ID);
                ((ChatActivity) activity).fetchMessageListInForeground();
            } else {
                ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "inside else, Helper");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
    }

}
