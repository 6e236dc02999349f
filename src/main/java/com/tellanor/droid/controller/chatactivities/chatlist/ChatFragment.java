/*
 * Keeps the chat list screen's list of conversations and saves incoming messages into the local
 * database. onCreateView binds the list view and reads the logged-in user's id, and fetchChatList
 * loads conversations from the database, sorts them newest first and attaches an adapter. New
 * messages arrive one at a time as JSON in setNewMessage or as a batch in
 * setNewMessageListAfterSync. Text and location messages are stored at once by
 * setNewMessageInReceiverList; image, video and audio go through downloadAttachmentFile, whose
 * async tasks call back into onThumbnailDownloaded and onFileDownloaded. The static chatList and
 * the parsed message fields are shared state, and fetchChatList must have run before any new
 * message is stored, since that path reads chatList and the adapter.
 */
package com.tellanor.droid.controller.chatactivities.chatlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellanor.droid.R;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.downloadoperations.DownloadFileAsynTask;
import com.tellanor.droid.chat.downloadoperations.DownloadThumbnailAsynTask;
import com.tellanor.droid.chat.downloadoperations.DownloadedFileCallBack;
import com.tellanor.droid.chat.downloadoperations.DownloadedThumbnailCallBack;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.model.chatlist.MessageReceiver;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements DownloadedFileCallBack, DownloadedThumbnailCallBack {

    /**
     * Log tag passed to every ChatLogUtils call in this class.
     */
    private final String TAG = "ChatFragment";
    private ListView lstViewChatList;
    /**
     * Static, so it is shared by every instance; fetchChatList replaces it, and
     * setNewMessageInReceiverList changes entries in place and re-sorts it.
     */
    public static ArrayList<MessageReceiver> chatList;
    private ChatListItemAdapter chatListItemAdapter;
    private BaseActivity mHostActivity;
    private UnreadCountCallBack unreadCountCallBack;
    private Context context;
    /**
     * Bundle key and the two request codes for it; requestedActivity starts at 0, which matches
     * neither code.
     */
    public static final String REQUESTED_KEY = "requestedActivity";
    public static final int REQUEST_KEY_NOTIFICATION = 1;
    public static final int REQUEST_KEY_BOTTOM_MENU = 2;
    private int requestedActivity = 0;

    /** message receive parameter */
    private String receiveMessageId;
    /**
     * These fields are overwritten by parseMessageData or by each loop pass in
     * setNewMessageListAfterSync, so they only ever describe the latest message handled.
     */
    private String receiveMessage;
    private String receiverId;
    private String receiverMessageType;
    private String receiverMessageTime;
    private String senderId;
    private String senderName;
    private String userId;
    private String receiveServerAttachPath;
    private String receiveThumbnail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contactsLayout = inflater.inflate(R.layout.fragment_chat, container, false);
        // Order matters: the list view must be bound before any adapter is set, and postEffort
        // must set userId before setNewMessage can accept anything.
        setReferences(contactsLayout);
        registerToListener();
        postEffort();

        return contactsLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void setReferences(View v) {
        lstViewChatList = (ListView)v.findViewById(R.id.lstViewChatList);
    }

    public void registerToListener() {
    }

    public void postEffort() {
        // Only messages addressed to the logged-in user are taken.
        PetOwner user = (PetOwner) AppPrefManager.getInstance(getActivity()).getLoggedUserInstance();
        // With no logged-in user userId stays null, and setNewMessage then ignores every incoming
        // message.
        userId = user != null ? user.id : null;
    }

    public void fetchChatList(Context context) {

        // Loads conversations with the given context rather than the host activity, so it can be
        // called before the fragment is attached.
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside fetchChatList");

        try{
            chatList = new ArrayList<MessageReceiver>();

            if(chatList.size() > 0) {
                chatList.clear();
            }

            DatabaseOperations databaseOperations = new DatabaseOperations(context);
            databaseOperations.open();
            // The freshly built list from the database becomes chatList, the same list object the
            // adapter is given below.
            chatList = databaseOperations.fetchChatList();
            databaseOperations.close();

            // Arguments are reversed to sort newest first: if a is older than b, compare(a, b) is
            // b.compareTo(a) > 0, so b comes before a.
            Collections.sort(chatList, new Comparator<MessageReceiver>() {
                @Override
                public int compare(MessageReceiver t1, MessageReceiver t2) {
                    return t2.getCreatedDate().compareTo(t1.getCreatedDate());
                }
            });

            setReceiverListToAdapter(context,chatList);
        }catch(Exception e) {
            // Any database or sort failure is logged here, and the list view keeps whatever
            // adapter it had before.
            ChatLogUtils.printLog(Log.WARN,TAG,"Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside fetchChatList");
    }

    private void setReceiverListToAdapter(Context context, ArrayList<MessageReceiver> chatList) {

        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside setReceiverListToAdapter");
        // A new adapter is made on every load; the later notifyDataSetChanged calls in
        // setNewMessageInReceiverList go to this instance.
        chatListItemAdapter = new ChatListItemAdapter(context,chatList);
        lstViewChatList.setAdapter(chatListItemAdapter);
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside setReceiverListToAdapter");
    }


    public void setNewMessage(String data,UnreadCountCallBack unreadCountCallBack) {
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside setNewMessage");

        try{
            // Kept in a field so setNewMessageInReceiverList can report each save, including saves
            // that happen later from download callbacks.
            this.unreadCountCallBack = unreadCountCallBack;
            parseMessageData(data);

            if(userId != null) {
                // parseMessageData uses getString for receiver_id, so a missing key throws before
                // this point and receiverId is never null here.
                if(receiverId.equals(userId)) {
                    // Text and location carry no attachment, so they are saved at once with the
                    // current time and with isUpload and isResend both 0.
                    if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                        String createdDate = DateOperations.getCurrentTime();
                        setNewMessageInReceiverList(receiveMessage, receiverMessageType, receiveMessageId,null, null,null,senderId,senderName,receiverId,createdDate,0,0);

                    }else{
                        // Any type other than the five handled here is dropped without a log
                        // entry.
                        if(receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")) {
                            downloadAttachmentFile(receiveMessage,receiverMessageType,receiveMessageId,null, receiveServerAttachPath,null,receiveThumbnail,senderId,senderName,receiverId);

                        }
                    }
                }else{
                    ChatLogUtils.printLog(Log.VERBOSE,TAG,"user id is not same");
                }
            }
        }
        catch (Exception e){
            // Malformed JSON also ends here, as the IllegalArgumentException thrown by
            // parseMessageData, so the message is logged and dropped.
            ChatLogUtils.printLog(Log.WARN,TAG,"Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside setNewMessage");
    }

    private void parseMessageData(String inputData) {

        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside parseMessageData");
        try{
            // getString throws JSONException when a required key is missing, while optString
            // returns an empty string for a missing optional URL.
            JSONObject objectMessage = new JSONObject(inputData);

            receiveMessageId = objectMessage.getString("message_id");
            receiveMessage = objectMessage.getString("message");
            receiverId = objectMessage.getString("receiver_id");
            senderId = objectMessage.getString("sender_id");
            senderName = objectMessage.getString("sender_name");
            receiverMessageType = objectMessage.getString("message_type");


            // Image and video bring both an attachment and a thumbnail URL; audio brings only the
            // attachment URL.
            if(receiverMessageType.equals("image") || receiverMessageType.equals("video")) {

                receiveServerAttachPath = objectMessage.optString("attachment_url");
                receiveThumbnail = objectMessage.optString("thumbnail_url");

            }else{

                if(receiverMessageType.equals("audio")){

                    receiveServerAttachPath = objectMessage.optString("attachment_url");
                }
            }
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so the catch in setNewMessage handles parse errors
            // and type errors alike.
            throw new IllegalArgumentException(e);
        }
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside parseMessageData");

    }

    /**
     * Saves one received message, reports the save, and moves the sender's conversation to the top
     * with a raised unread count, or refreshes the user list when the sender has no conversation
     * yet.
     */
    public void setNewMessageInReceiverList(String receiveMessage,String receiverMessageType,String receiveMessageId,String localAttachmentPath,String receiveServerAttachPath,Bitmap thumbnail,String senderId, String senderName, String receiverId,String createdDate,int isUpload,int isResend) {

        ChatLogUtils.printLog(Log.VERBOSE,TAG,"inside setNewMessageInReceiverList");
        try{
            // An empty array instead of null, so insertMessage always receives a byte array even
            // when there is no thumbnail.
            byte[] compressedImage =new byte[0];
            if(thumbnail != null){
                compressedImage = ImageOperations.convertBitmapToByteArray(thumbnail);
            }

            // createdDate is expected in the UTC pattern given on the next line; chatTime is its
            // local-time form and chatDate its day/month/year form.
            String chatTime = DateOperations.convertUTCToLocalTimeZone(createdDate);
            String chatDate = DateOperations.convertFormat(createdDate,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","dd/MM/yyyy");

            DatabaseOperations databaseOperations = new DatabaseOperations(getActivity());
            databaseOperations.open();
            // senderId and receiverId are parsed as integers, so a non-numeric id throws
            // NumberFormatException before the insert, and the catch below drops the message.
            databaseOperations.insertMessage(receiveMessageId, receiveMessage, receiverMessageType,createdDate, senderName, Integer.parseInt(senderId),0, Integer.parseInt(receiverId), "received",chatTime,chatDate,localAttachmentPath,receiveServerAttachPath,compressedImage,isUpload,isResend);

            // Runs right after the message row is written, before the attachment row and the list
            // update.
            if(unreadCountCallBack != null){
                unreadCountCallBack.messageSaved(true);
            }

            // Attachment messages also get a row in the attachment table; its local path stays
            // null until onFileDownloaded fills it in.
            if(receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")){

                databaseOperations.insertAttachmentMessage(receiveMessageId,null,receiveServerAttachPath,compressedImage,createdDate);
            }
            databaseOperations.close();

            // The probe holds only the sender id as friend id; indexOf finds the matching
            // conversation through MessageReceiver.equals.
            MessageReceiver newChatSend = new MessageReceiver();
            newChatSend.setFriendId(senderId);
            int index = chatList.indexOf(newChatSend);
            if (index!= -1 )
            {
                // The replacement entry takes its name, image and friend flag from the old entry
                // and its last-message fields from this message.
                newChatSend.setLastMessageTime(chatTime);
                newChatSend.setLastMessageDate(chatDate);
                newChatSend.setLastMessage(receiveMessage);
                newChatSend.setLastMessageId(receiveMessageId);

                newChatSend.setFriendId(senderId);
                newChatSend.setFriendName(chatList.get(index).getFriendName());
                newChatSend.setFriendImageUrl(chatList.get(index).getFriendImageUrl());
                newChatSend.setIsFriend(chatList.get(index).getIsFriend());
                newChatSend.setCreatedDate(createdDate);
                newChatSend.setLastMessageType(receiverMessageType);
                // The unread count is stored as a string: "3" becomes 4, then "4". A non-numeric
                // value throws here, after the database insert has already happened.
                int unreadCountValue = (Integer.parseInt(chatList.get(index).getUnreadCount())) + 1;
                newChatSend.setUnreadCount(String.valueOf(unreadCountValue));
                chatList.set(index, newChatSend);

                // Sorting again moves the updated conversation to the top, since it now has the
                // newest created date.
                Collections.sort(chatList, new Comparator<MessageReceiver>() {
                    @Override
                    public int compare(MessageReceiver t1, MessageReceiver t2) {
                        return t2.getCreatedDate().compareTo(t1.getCreatedDate());
                    }
                });
                // runOnUiThread runs the refresh on the main thread, where list views must be
                // changed, because this method can also be reached from download callbacks.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        chatListItemAdapter.notifyDataSetChanged();
                    }
                });

            }else{
                // The sender has no conversation in chatList yet, so the user list is fetched
                // again through ChatHelper instead of adding a row here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHelper.fetchUserList(getActivity());
                    }
                });
            }
        }catch(Exception e){
            ChatLogUtils.printLog(Log.WARN,TAG,"Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE,TAG,"outside setNewMessageInReceiverList");
    }

    /**
     * Builds a ChatMessage for an image, video or audio message and starts the downloads; the save
     * happens here for audio and in the thumbnail callback for image and video.
     */
    private void downloadAttachmentFile(String receiveMessage,String receiverMessageType,String receiveMessageId,String localAttachmentPath,String receiveServerAttachPath,Bitmap thumbnail,String receiveThumbnailUrl,String senderId, String senderName, String receiverId) {
        try {
            DownloadThumbnailAsynTask downloadThumbnailAsynTask;
            // When ChatHelper.checkEmptyString accepts the path, it is joined to the server URL,
            // so "files/a.jpg" becomes CHAT_SERVER_URL + "/files/a.jpg".
            if(ChatHelper.checkEmptyString(receiveServerAttachPath)){

                receiveServerAttachPath = ChatConstant.CHAT_SERVER_URL + "/" +  receiveServerAttachPath;
            }

            if(receiverMessageType.equals("image") || receiverMessageType.equals("video")) {

                // The thumbnail URL is joined to the server URL the same way, but only for image
                // and video, the two types that have one.
                if(ChatHelper.checkEmptyString(receiveThumbnailUrl)){

                    receiveThumbnailUrl = ChatConstant.CHAT_SERVER_URL + "/" +  receiveThumbnailUrl;
                }
            }
            // This object carries the message through the async tasks back to the callbacks;
            // isUpload 1 marks it as pending and createdDate starts empty.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.messageId = String.valueOf(receiveMessageId);
            chatMessage.message = receiveMessage;
            chatMessage.type = receiverMessageType;
            chatMessage.isSeen = "0";
            chatMessage.createdDate = "";
            chatMessage.messageTime = "";
            chatMessage.source = "received";
            chatMessage.localAttachmentPath = localAttachmentPath;
            chatMessage.attachmentUrl = receiveServerAttachPath;
            chatMessage.thumbnail = ImageOperations.convertBitmapToByteArray(thumbnail);
            chatMessage.isUpload = 1;
            chatMessage.senderId = senderId;
            chatMessage.receiverId = receiverId;
            chatMessage.senderName = senderName;
            chatMessage.isResend = 0;

            // Audio has no thumbnail to wait for, so it is saved now with the current time; image
            // and video are saved once onThumbnailDownloaded fires.
            if(receiverMessageType.equals("audio")) {
                String createdDate = DateOperations.getCurrentTime();
                this.setNewMessageInReceiverList(chatMessage.message,chatMessage.type,chatMessage.messageId,chatMessage.localAttachmentPath,chatMessage.attachmentUrl,thumbnail,chatMessage.senderId,chatMessage.senderName,chatMessage.receiverId,createdDate,chatMessage.isUpload,chatMessage.isResend);

            }else{

                downloadThumbnailAsynTask = new DownloadThumbnailAsynTask(this,chatMessage);
                downloadThumbnailAsynTask.execute(receiveThumbnailUrl);
            }

            // The file download is started for all three attachment types and reports back through
            // onFileDownloaded.
            DownloadFileAsynTask downloadFileAsynTask = new DownloadFileAsynTask(this,chatMessage);
            downloadFileAsynTask.execute(receiveServerAttachPath);
            ChatHelper.cancelAsyncTask(downloadFileAsynTask);

        }catch(Exception e){
            ChatLogUtils.printLog(Log.WARN,TAG,"Exception e:" + e);
        }
    }

    /**
     * Handles messages fetched by a sync; an empty list does nothing, and a null list throws into
     * the catch below.
     */
    public void setNewMessageListAfterSync(List<ChatMessage> messageList,UnreadCountCallBack unreadCountCallBack) {

        try{
            this.unreadCountCallBack = unreadCountCallBack;
            if(messageList.size() > 0) {

                ChatMessage chatMessage ;
                for(int i = 0; i< messageList.size();i++){

                    chatMessage = messageList.get(i);

                    receiveMessage = chatMessage.message;
                    receiverMessageType = chatMessage.type;
                    receiveMessageId = chatMessage.messageId;
                    senderId = chatMessage.senderId;
                    senderName = chatMessage.senderName;
                    receiverId = chatMessage.receiverId;
                    // The sync message's own created date is kept for text and location;
                    // attachments are later saved with the time their callback runs.
                    receiverMessageTime = chatMessage.createdDate;
                    receiveServerAttachPath = chatMessage.attachmentUrl;
                    receiveThumbnail = chatMessage.thumbnailUrl;

                    // The try wraps the whole loop, so an exception on any one message, such as a
                    // null receiverId, stops all the messages after it.
                    if(receiverId.equals(userId)) {

                        int isUpload = 0;
                        int isResend = 0;
                        // On the text and location path, the only one that passes these flags on,
                        // both stay 0.
                        if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                            isUpload = 0;
                            isResend = 0;
                        }else{
                            if(receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")) {

                                isUpload = 1;
                                isResend = 0;
                            }
                        }

                        if(receiverMessageType.equals("image") || receiverMessageType.equals("video") || receiverMessageType.equals("audio")){
                            // Attachments take the same download path as live messages, which
                            // stamps them with the current time instead of receiverMessageTime.
                            downloadAttachmentFile(receiveMessage,receiverMessageType,receiveMessageId,null, receiveServerAttachPath,null,receiveThumbnail,senderId,senderName,receiverId);
                        }else{
                            setNewMessageInReceiverList(receiveMessage,receiverMessageType,receiveMessageId,null, null,null,senderId,senderName,receiverId,receiverMessageTime,isUpload,isResend);
                        }
                    }else{
                        ChatLogUtils.printLog(Log.VERBOSE,TAG,"user id is not same");
                    }
                }
            }

        }catch (Exception e){
            ChatLogUtils.printLog(Log.WARN,TAG,"Exception e:" + e);
        }
    }

    @Override
    public void onThumbnailDownloaded(Bitmap thumbnail, ChatMessage chatMessage) {

        ChatLogUtils.printLog(Log.WARN, TAG, "inside onThumbnailDownloaded:");

        Bitmap thumbImagess =  null;
        try{

            String createdDate = DateOperations.getCurrentTime();
            // Only image and video keep the downloaded thumbnail; for any other type the message
            // is stored without one.
            if(chatMessage.type.equals("image") || chatMessage.type.equals("video")) {

                thumbImagess =  thumbnail;
            }

            // The created date is the time of this callback, not the time the message was sent.
            this.setNewMessageInReceiverList(chatMessage.message,chatMessage.type,chatMessage.messageId,chatMessage.localAttachmentPath,chatMessage.attachmentUrl,thumbImagess,chatMessage.senderId, chatMessage.senderName, chatMessage.receiverId,createdDate,chatMessage.isUpload,chatMessage.isResend);

        }catch(Exception e){
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.WARN,TAG,"outside onThumbnailDownloaded:");

    }

    @Override
    public void onFileDownloaded(String filePath, ChatMessage chatMessage) {

            // The application context is stored here so it can be cast to TellanorApplication to
            // look up the activity currently shown.
            context = TellanorApplication.getAppContext();
            try {
                DatabaseOperations databaseOperations = new DatabaseOperations(TellanorApplication.getAppContext());
                databaseOperations.open();

                if(filePath != null) {
                    byte[] thumbImage=null;
                    if(chatMessage.type.equals("video")) {
                        // Video thumbnails are read from the saved file at MINI_KIND size, and
                        // images are decoded and cut down to 220 by 200; audio gets a null
                        // thumbnail.
                        Bitmap thumbAttachment = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        thumbImage = ImageOperations.convertBitmapToByteArray(thumbAttachment);
                    }else if(chatMessage.type.equals("image")){
                        Bitmap thumbAttachment = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath), 220, 200,1);
                        thumbImage = ImageOperations.convertBitmapToByteArray(thumbAttachment);
                    }
                    // The local path and thumbnail are written to both the message table and the
                    // attachment table, then the upload/download and resend flags are cleared.
                    databaseOperations.updateAttachLocalPath(chatMessage.messageId, filePath,thumbImage);
                    databaseOperations.updateAttachmentLocalPath(chatMessage.messageId, filePath,thumbImage);
                    databaseOperations.updateChatUploadDownloadStatus(chatMessage.messageId, 0,chatMessage.createdDate);
                    databaseOperations.updateChatResendStatus(chatMessage.messageId, 0, chatMessage.createdDate);
                    // If a chat room screen is in front, its message list is updated in place so
                    // the downloaded file shows without a reload.
                    Activity activity = ((TellanorApplication) context).getCurrentActivity();
                    if (activity != null) {
                        if (activity instanceof ChatRoomActivity) {
                            ((ChatRoomActivity) activity).updateMessageListAfterDownload(chatMessage.messageId, filePath,thumbImage);
                        }
                    }
                }else{

                    // On failure the resend flag is set to 1 and the upload/download flag cleared,
                    // and an open chat room is told to mark the message as failed.
                    databaseOperations.updateChatResendStatus(chatMessage.messageId, 1, chatMessage.createdDate);
                    databaseOperations.updateChatUploadDownloadStatus(chatMessage.messageId, 0, chatMessage.createdDate);
                    Activity activity = ((TellanorApplication) context).getCurrentActivity();
                    if (activity != null) {
                        if (activity instanceof ChatRoomActivity) {

                            ((ChatRoomActivity) activity).updateMessageListOnFailure(chatMessage.createdDate);
                        }
                    }
                }
                databaseOperations.close();

            }catch(Exception e){
                ChatLogUtils.printLog(Log.WARN, TAG, "exception:" + e);
            }
    }
}
