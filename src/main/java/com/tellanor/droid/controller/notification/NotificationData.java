package com.tellanor.droid.controller.notification;

import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

/**
 * One push notification as NotificationDialog shows it: its type, title and message, and the pet
 * and pet owner the screen it leads to needs.
 */
public class NotificationData {

    private NotificationType mNotifyType;
    private String mNotificationTitle;
    private String mNotificationMessage;
    private Pet mPet;
    private PetOwner mPetOwner;

    /**
     * notifyType must not be null: NotificationDialog reads its type string unchecked.
     */
    public NotificationData(NotificationType notifyType, String title, String message, Pet pet, PetOwner petOwner) {
        mNotifyType = notifyType;
        mNotificationTitle = title;
        mNotificationMessage = message;
        mPet = pet;
        mPetOwner = petOwner;
    }

    public NotificationType getNotifyType() {
        return mNotifyType;
    }

    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    public String getNotificationMessage() {
        return mNotificationMessage;
    }

    public Pet getPet() {
        return mPet;
    }

    public PetOwner getPetOwner() {
        return mPetOwner;
    }

    /**
     * The reminder group RemindersActivity expands for a reminder type, the same as from the
     * notification list: medication 0, vaccination 1, follow-up 2, deworming 3; -1 for any other.
     */
    public int getReminderNotificationIndex() {
        int expandGroup = -1;
        if (mNotifyType == NotificationType.medicationReminder) {
            expandGroup = 0;
        } else if (mNotifyType == NotificationType.vaccinationReminder) {
            expandGroup = 1;
        } else if (mNotifyType == NotificationType.followUpReminder) {
            expandGroup = 2;
        } else if (mNotifyType == NotificationType.dewormingReminder) {
            expandGroup = 3;
        }
        return expandGroup;
    }
}
