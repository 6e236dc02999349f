package com.tellanor.droid.controller.fcm;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.tellanor.droid.controller.matemaking.PetSuggestionActivity;
import com.tellanor.droid.controller.notification.NotificationData;
import com.tellanor.droid.controller.notification.NotificationDialog;
import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;

import org.json.JSONArray;

import java.util.Map;

/**
 * Receives push messages. The data carries the fields of a notification-list entry
 * ("notify_type", "title", "message", "payload": a JSON array whose first element is the pet);
 * it is shown in-app by NotificationDialog on the main thread.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data == null || data.size() == 0) {
            return;
        }
        AppLogger.debug(TAG, false, "Push data => " + data);

        final NotificationData notificationData = new NotificationData(getNotificationType(data.get("notify_type")),
                data.get("title"), data.get("message"), getPet(data.get("payload")), getLoggedPetOwner());

        // An open suggestion screen refreshes its request count.
        if (notificationData.getNotifyType() == NotificationType.mateMakingRequestReceive) {
            sendBroadcast(new Intent(PetSuggestionActivity.NEW_MATE_MAKING_REQ_RECEIVE));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationDialog.getInstance().showNotificationData(notificationData);
            }
        });
    }

    /**
     * An unknown type becomes a common notification, so the dialog always has a type.
     */
    private NotificationType getNotificationType(String type) {
        for (NotificationType notificationType : NotificationType.values()) {
            if (notificationType.getType().equalsIgnoreCase(type)) {
                return notificationType;
            }
        }
        return NotificationType.commonNotify;
    }

    private Pet getPet(String payload) {
        try {
            JSONArray jsonArray = new JSONArray(payload);
            return new Gson().fromJson(jsonArray.getJSONObject(0).toString(), Pet.class);
        } catch (Exception e) {
            // No pet in the payload: only screens that need none can follow.
            return null;
        }
    }

    /**
     * Owner pushes are for the logged owner, as the notification list hands on.
     */
    private PetOwner getLoggedPetOwner() {
        AppPrefManager appPrefManager = AppPrefManager.getInstance(this);
        if (appPrefManager.getLoggedUserType() == UserType.petOwner) {
            return (PetOwner) appPrefManager.getLoggedUserInstance();
        }
        return null;
    }
}
