/*
 * Turns one received chat message, given as JSON text, into a stored message and a system
 * notification. setNotification first calls parseMessageData, which fills this object's fields
 * from the JSON, and then reads those fields, so parsing must happen first on the same instance.
 * The message is stored and shown only when a user is logged in, the JSON's pet_owner_id equals
 * that user's id, and the message id is not yet in the database. A shared-preference counter grows
 * by one for each shown message and switches the text to a total once it passes one.
 */
package com.tellanor.droid.chat.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tellanor.droid.R;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.MySharedPreference;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.helper.UTFHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handled the local notification
 */
public class LocalNotification {

    private static final String TAG = "GcmListenerService";
    /**
     * Holds the count read back from shared preferences, not a running total kept by this object.
     */
    private int numMessages;
    private String receiveMessageId, receiveMessage, senderId, receiverId, receivePetOwnerId,
            senderName, message, receiverMessageType, receiverMessageTime, receiveThumbnail;
    /**
     * Null means no attachment; parseMessageData sets it only for image, video and audio messages.
     */
    private String receiveServerAttachPath = null;

    /**
     * This method set the notification
     *
     * @param context, data, notifionTitle
     */
    public void setNotification(Context context, String data, String notifionTitle) {
        try {

            // Parse errors are caught inside parseMessageData, so fields can remain unset; an
            // unset pet owner id makes the equality check below false and nothing is stored.
            parseMessageData(data);
            AppPrefManager appPrefs = AppPrefManager.getInstance(context);
            PetOwner loggedUser = (PetOwner) appPrefs.getLoggedUserInstance();
            if (loggedUser != null) {
                DatabaseOperations db = new DatabaseOperations(context);
                db.open();
                // A non-numeric sender_id or receiver_id makes Integer.parseInt throw here; the
                // finally block still closes the database and the outer catch logs it.
                try {

                // The duplicate check keeps a message_id already in the database from being
                // inserted or notified a second time.
                if (loggedUser.id.equals(receivePetOwnerId) && !db.checkIsMessageAlreadyInDBorNot(receiveMessageId)) {
                    // The stored time is the moment of receipt on this device, not a time taken
                    // from the JSON.
                    receiverMessageTime = DateOperations.getCurrentTime();
                    String messageTime = DateOperations.convertUTCToLocalTimeZone(receiverMessageTime);
                    String messageDate = DateOperations.convertFormat(receiverMessageTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
                    // A media message keeps its attachment as a full chat server URL, as synced messages do.
                    if (ChatHelper.checkEmptyString(receiveServerAttachPath)) {
                        // For example, an attachment path "media/a.jpg" is stored as
                        // CHAT_SERVER_URL + "/media/a.jpg".
                        receiveServerAttachPath = ChatConstant.CHAT_SERVER_URL + "/" + receiveServerAttachPath;
                    }
                    //insert message in database
                    db.insertMessage(receiveMessageId, receiveMessage, receiverMessageType, receiverMessageTime, senderName, Integer.parseInt(senderId), 0, Integer.parseInt(receiverId),
                            "received", messageTime, messageDate, null,receiveServerAttachPath,null,0,0);
                    //build the notification text from the message type
                    if (receiverMessageType.equals("text")) {
                        // Only text messages show their content, decoded through UTFHandler; other
                        // types show the sender and a label.
                        message = "Message from (" + senderName + "): \n" + UTFHandler.decodeData(receiveMessage);
                    } else if (receiverMessageType.equals("location")) {
                        message = senderName + "\n Location";
                    } else if (receiverMessageType.equals("image")) {
                        message = senderName + "\n Photo";
                    } else if (receiverMessageType.equals("video")) {
                        message = senderName + "\n Video";
                    } else if (receiverMessageType.equals("audio")) {
                        message = senderName + "\n Audio";
                    }

                    // Tells registered receivers that a new message was written to the database.
                    context.sendBroadcast(new Intent("new_message_receive"));

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(notifionTitle)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 1000, 1000)
                            .setVibrate(new long[]{0, 400, 250, 400})
                            .setSound(defaultSoundUri);


                    // Example: a stored count of 0 becomes 1 and the per-message text stays; a
                    // stored count of 2 becomes 3 and the text becomes "You have received 3
                    // messages."
                    numMessages = MySharedPreference.getNewMessagesCount(context, "MessagesCountSharedPreference");
                    numMessages += 1;
                    MySharedPreference.saveNewMessagesCount(context, numMessages, "MessagesCountSharedPreference");
                    if (numMessages > 1) {
                        message = "You have received " + numMessages + " messages.";
                        notificationBuilder.setContentText(message);
                    }


                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent homeIntent = new Intent(context, PetOwnerHomeActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra(BaseActivity.REQUESTED_KEY, BaseActivity.REQUEST_KEY_NOTIFICATION);
                    // The same NOTIFICATION_ID is used as request code and notification id, so
                    // each new message replaces the earlier notification, and FLAG_UPDATE_CURRENT
                    // refreshes the existing PendingIntent's extras.
                    PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, ChatConstant.NOTIFICATION_ID,
                            homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingNotificationIntent);

                    notificationManager.notify(ChatConstant.NOTIFICATION_ID, notificationBuilder.build());
                }
                } finally {
                    // Runs whether the insert and notification succeed or throw.
                    db.close();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged and never rethrown, so the caller gets no sign of
            // failure.
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception:" +e);
        }

    }


    /**
     * This method parse the message data
     *
     * @param message the received message json
     */
    private void parseMessageData(String message) {

        try {
            JSONObject jsonObj = new JSONObject(message);

            // getString throws when a key is missing, so fields after the missing one keep their
            // previous values.
            receiveMessageId = jsonObj.getString("message_id");
            receiveMessage = jsonObj.getString("message");
            receiverId = jsonObj.getString("receiver_id");
            senderId = jsonObj.getString("sender_id");
            receivePetOwnerId = jsonObj.getString("pet_owner_id");
            senderName = jsonObj.getString("sender_name");
            receiverMessageType = jsonObj.getString("message_type");

            if (receiverMessageType.equals("image") || receiverMessageType.equals("video")) {
                // optString yields an empty string, not null, when the key is absent.
                receiveServerAttachPath = jsonObj.optString("attachment_url");
                receiveThumbnail = jsonObj.optString("thumbnail_url");
            } else {
                if (receiverMessageType.equals("audio")) {
                    receiveServerAttachPath = jsonObj.optString("attachment_url");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
