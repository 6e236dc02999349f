/*
 * Maps each notification kind to the type string carried by incoming notifications. getType
 * returns that string, and it can differ from the constant name: vetVerified gives
 * vet_account_verify. Finding a constant from a received string means comparing it with getType of
 * each value, so the strings must stay exactly as written, character for character.
 */
package com.tellanor.droid.model.enums;

public enum NotificationType {

    endConsultation("pet_owner_end_consultation"),
    vetVerified("vet_account_verify"),
    medicationReminder("pet_owner_reminder_medication"),
    vaccinationReminder("pet_owner_reminder_vaccination"),
    dewormingReminder("pet_owner_reminder_deworming"),
    followUpReminder("pet_owner_reminder_follow_up"),
    mateMakingRequestReceive("pet_owner_mate_making_recieve_request"),
    mateMakingRequestAccepted("pet_owner_mate_making_accept_request"),
    mateMakingMessage("pet_owner_mate_making_message"),
    vaccinationOverDueReminder("pet_owner_reminder_vaccination_overdue"),
    dewormingOverDueReminder("pet_owner_reminder_deworming_overdue"),
    petOwnerSubscriptionExpired("pet_owner_subscription_expired"),
    razorPayAccountIdUpdated("vet_razorpay_id_updated"),
    bankAccountDeleted("vet_bank_account_deleted"),
    vetSubscriptionExpired("vet_subscription_expired"),
    vetAccountDeactivated("vet_account_deactivated"),
    petOwnerAccountDeactivated("pet_owner_account_deactivated"),
    commonNotify("common_notification");

    private String mType;

    NotificationType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
