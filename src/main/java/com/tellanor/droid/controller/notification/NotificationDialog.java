/*
 * Shows an in-app alert for an incoming notification over whichever activity is currently in the
 * foreground, and moves the user to a related screen when they confirm. A lazily created single
 * instance keeps the last dialog and the activity it was built on, so each new
 * showNotificationData call first dismisses the previous dialog and only one is on screen at a
 * time. showNotificationData does its work on that activity's UI thread. It picks the buttons from
 * the notification type, then the positive button either broadcasts to an already open target
 * screen, starts that screen with the notification's pet data, or falls back to the pet owner home
 * screen when the subscription check fails. dismissNotificationDialog clears the stored dialog
 * even when dismissing throws.
 */
package com.tellanor.droid.controller.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.matemaking.AcceptedPetReqListActivity;
import com.tellanor.droid.controller.matemaking.PetRequestListActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.reminder.RemindersActivity;
import com.tellanor.droid.controller.signup.VerifyVetActivity;
import com.tellanor.droid.controller.splash.SplashActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.menu.BankAccountActivity;
import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;

/**
 * All state lives in the single instance, so callers reach it through getInstance rather than the
 * private constructor.
 */
public class NotificationDialog {

    /**
     * Static, so it is created on the first getInstance call and then kept for as long as the
     * class stays loaded.
     */
    private static NotificationDialog mInstance;
    /**
     * The last dialog built by showNotificationData; reset to null by every
     * dismissNotificationDialog call, whether or not the dismiss succeeded.
     */
    private AlertDialog mDialog;
    /**
     * The activity the current dialog was built on, checked before dismissing so a dialog of a
     * finishing or destroyed activity is not touched.
     */
    private Activity mDialogContext;
    private ProgressDialog mProgressDialog;

    private NotificationDialog() {
    }

    /**
     * The first call creates the instance and later calls return that same object, so the stored
     * dialog is shared across callers.
     */
    public static NotificationDialog getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationDialog();
        }
        return mInstance;
    }

    /**
     * Does nothing when the data is null or no activity is in the foreground. Otherwise all dialog
     * work is posted to that activity's UI thread, since the calling thread is not known here.
     */
    public void showNotificationData(NotificationData notificationData) {
        // The foreground activity serves as the dialog's context and as the starting point for
        // every intent started from the buttons.
        final Activity activity = TellanorApplication.getInstance().getCurrentActivity();

        if (notificationData != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread just before the new dialog is built, so the old dialog
                    // is gone before the new one is built.
                    dismissNotificationDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Not cancelable, so back presses and outside touches leave it open and only
                    // the buttons close it.
                    builder.setCancelable(false);

                    builder.setTitle(notificationData.getNotificationTitle());
                    builder.setMessage(notificationData.getNotificationMessage());

                    boolean showPositiveButton;
                    boolean showNegativeButton;
                    String positiveBtnText = "";
                    String negativeBtnText = "";

                    // Each branch below compares this string case-insensitively with an enum
                    // constant's getType value.
                    String type = notificationData.getNotifyType().getType();

                    // Eight types get a Show and a Close button: mate-making request received or
                    // accepted, the four reminder types and the two overdue reminders. For
                    // example, a vaccinationOverDueReminder shows Show and Close.
                    if (type.equalsIgnoreCase(NotificationType.mateMakingRequestReceive.getType()) || type.equalsIgnoreCase(NotificationType.mateMakingRequestAccepted.getType()) || type.equalsIgnoreCase(NotificationType.medicationReminder.getType()) || type.equalsIgnoreCase(NotificationType.vaccinationReminder.getType()) || type.equalsIgnoreCase(NotificationType.dewormingReminder.getType()) || type.equalsIgnoreCase(NotificationType.followUpReminder.getType()) || type.equalsIgnoreCase(NotificationType.vaccinationOverDueReminder.getType()) || type.equalsIgnoreCase(NotificationType.dewormingOverDueReminder.getType())) {
                        showPositiveButton = true;
                        showNegativeButton = true;
                        positiveBtnText = activity.getString(R.string.show);
                        negativeBtnText = activity.getString(R.string.close);
                    } else if (type.equalsIgnoreCase(NotificationType.endConsultation.getType()) || type.equalsIgnoreCase(NotificationType.vetVerified.getType()) || type.equalsIgnoreCase(NotificationType.medicationReminder.getType()) || type.equalsIgnoreCase(NotificationType.vaccinationReminder.getType()) || type.equalsIgnoreCase(NotificationType.dewormingReminder.getType()) || type.equalsIgnoreCase(NotificationType.followUpReminder.getType())) {
                        // endConsultation and vetVerified get a single OK button; the positive
                        // listener below still decides by type what OK does.
                        showPositiveButton = true;
                        showNegativeButton = false;
                        positiveBtnText = activity.getString(R.string.ok);
                    } else {
                        // Every other type, such as bankAccountDeleted or an account deactivation,
                        // also gets only OK.
                        showPositiveButton = true;
                        showNegativeButton = false;
                        positiveBtnText = activity.getString(R.string.ok);
                    }

                    // Every branch above sets showPositiveButton to true, so the positive button
                    // is always added.
                    if (showPositiveButton) {
                        builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog is closed first so it does not stay over the screen
                                // that is opened or refreshed next.
                                dialogInterface.dismiss();
                                if (type.equalsIgnoreCase(NotificationType.mateMakingRequestReceive.getType())) {
                                    // The logged-in user is cast to PetOwner because mate-making
                                    // notifications are handled for pet owners.
                                    PetOwner petOwner =(PetOwner)AppPrefManager.getInstance(activity).getLoggedUserInstance();
                                    SubscriptionPlan subscription = petOwner.subscription;
                                    // True only when a subscription exists and CommonUtils reports
                                    // that its expiry date has not passed. A null subscription
                                    // gives false and sends the user to the home screen instead.
                                    boolean requireSubscription = (subscription != null && (subscription==null || !CommonUtils.isSubscriptionExpired(subscription.expiryDate)));

                                    if (requireSubscription) {
                                        // When the request list is already open, a broadcast
                                        // carrying the pet lets that screen update itself instead
                                        // of stacking a second copy. setPackage limits delivery to
                                        // this app.
                                        if (activity instanceof PetRequestListActivity) {
                                            // send broadcast instaed of starting new activity
                                            Intent intent = new Intent("mate_making_req_received");
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.setPackage(activity.getPackageName());
                                            activity.sendBroadcast(intent);
                                        } else {
                                            // From any other screen the request list is started
                                            // with the pet and a slide-in transition.
                                            Intent intent = new Intent(activity, PetRequestListActivity.class);
                                            intent.putExtra("pet", notificationData.getPet());
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        }
                                    } else {
                                        // Without a valid subscription the user goes home.
                                        // CLEAR_TOP finishes any activities above an existing home
                                        // screen in the back stack.
                                        Intent intent = new Intent(activity, PetOwnerHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.mateMakingRequestAccepted.getType())) {
                                    // Same flow as a received request, but it targets the
                                    // accepted-requests list and the "mate_making_req_accepted"
                                    // broadcast.
                                    PetOwner petOwner =(PetOwner)AppPrefManager.getInstance(activity).getLoggedUserInstance();
                                    SubscriptionPlan subscription = petOwner.subscription;
                                    boolean requireSubscription = (subscription != null && (subscription==null || !CommonUtils.isSubscriptionExpired(subscription.expiryDate)));

                                    if (requireSubscription) {
                                        if (activity instanceof AcceptedPetReqListActivity) {
                                            // send broadcast instaed of starting new activity
                                            Intent intent = new Intent("mate_making_req_accepted");
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.setPackage(activity.getPackageName());
                                            activity.sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(activity, AcceptedPetReqListActivity.class);
                                            intent.putExtra("pet", notificationData.getPet());
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        }
                                    } else {
                                        Intent intent = new Intent(activity, PetOwnerHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.vetVerified.getType())) {
                                    // On the vet verification screen a "vet_verified" broadcast
                                    // tells it to continue. Elsewhere the app restarts from the
                                    // splash screen with CLEAR_TASK and NEW_TASK, so the whole
                                    // back stack is dropped.
                                    if (activity instanceof VerifyVetActivity) {
                                        Intent intent = new Intent("vet_verified");
                                        activity.sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent(activity, SplashActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.medicationReminder.getType()) || type.equalsIgnoreCase(NotificationType.vaccinationReminder.getType()) || type.equalsIgnoreCase(NotificationType.dewormingReminder.getType()) || type.equalsIgnoreCase(NotificationType.followUpReminder.getType())) {
                                    // Unlike the mate-making branches, the subscription is read
                                    // from the pet owner carried in the notification rather than
                                    // from the logged-in user.
                                    SubscriptionPlan subscription = notificationData.getPetOwner().subscription;
                                    boolean requireSubscription = (subscription != null && (subscription==null || !CommonUtils.isSubscriptionExpired(subscription.expiryDate)));
                                    if (requireSubscription) {
                                        if (activity instanceof RemindersActivity) {
                                            // send broadcast instead of starting new activity
                                            Intent intent = new Intent("reminder_notification");
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.putExtra("pet_owner", notificationData.getPetOwner());
                                            // The open reminders screen receives the same three
                                            // extras as a freshly started one, including the
                                            // notification's reminder index.
                                            intent.putExtra("reminder_group_index", notificationData.getReminderNotificationIndex());
                                            intent.setPackage(activity.getPackageName());
                                            activity.sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(activity, RemindersActivity.class);
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.putExtra("pet_owner", notificationData.getPetOwner());
                                            intent.putExtra("reminder_group_index", notificationData.getReminderNotificationIndex());
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        }
                                    } else {
                                        Intent intent = new Intent(activity, PetOwnerHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.vaccinationOverDueReminder.getType())) {
                                    SubscriptionPlan subscription = notificationData.getPetOwner().subscription;
                                    boolean requireSubscription = (subscription != null && (subscription==null || !CommonUtils.isSubscriptionExpired(subscription.expiryDate)));

                                    if (requireSubscription) {
                                        // When PetMedicineActivity is already showing, nothing
                                        // more happens: no broadcast is sent and the dialog just
                                        // closes.
                                        if (!(activity instanceof PetMedicineActivity)) {
                                            Intent intent = new Intent(activity, PetMedicineActivity.class);
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.putExtra("pet_owner", notificationData.getPetOwner());
                                            // The tab is passed as an int. Vaccination overdue
                                            // selects 1 and deworming overdue selects 2.
                                            intent.putExtra("selected_history_tab", 1);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        }
                                    } else {
                                        Intent intent = new Intent(activity, PetOwnerHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.dewormingOverDueReminder.getType())) {
                                    SubscriptionPlan subscription = notificationData.getPetOwner().subscription;
                                    boolean requireSubscription = (subscription != null && (subscription==null || !CommonUtils.isSubscriptionExpired(subscription.expiryDate)));

                                    if (requireSubscription) {
                                        if (!(activity instanceof PetMedicineActivity)) {
                                            Intent intent = new Intent(activity, PetMedicineActivity.class);
                                            intent.putExtra("pet", notificationData.getPet());
                                            intent.putExtra("pet_owner", notificationData.getPetOwner());
                                            // Same as the vaccination overdue branch except for
                                            // the history tab value.
                                            intent.putExtra("selected_history_tab", 2);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        }
                                    } else {
                                        Intent intent = new Intent(activity, PetOwnerHomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.bankAccountDeleted.getType())) {
                                    // The broadcast action is the bankAccountDeleted type string
                                    // itself. Outside the bank account screen, that screen is
                                    // started instead.
                                    if (activity instanceof BankAccountActivity) {
                                        Intent intent = new Intent(NotificationType.bankAccountDeleted.getType());
                                        activity.sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent(activity, BankAccountActivity.class);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                } else if (type.equalsIgnoreCase(NotificationType.vetAccountDeactivated.getType()) || type.equalsIgnoreCase(NotificationType.petOwnerAccountDeactivated.getType())) {
                                    // Saving null clears the stored logged-in user before the
                                    // splash screen starts in a fresh task, so the user lands at
                                    // the start with no session. Types not matched by any branch
                                    // above only close the dialog.
                                    AppPrefManager.getInstance(activity).saveLoggedUserInstance(null);
                                    Intent intentNew = new Intent(activity, SplashActivity.class);
                                    intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intentNew);
                                }
                            }
                        });
                    }

                    if (showNegativeButton) {
                        // Only the Show/Close types reach this, and Close just dismisses without
                        // navigating.
                        builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    }

                    // Both are stored before show so that the next showNotificationData call, or
                    // any outside call to dismissNotificationDialog, can close this dialog.
                    mDialogContext = activity;
                    mDialog = builder.create();
                    mDialog.show();
                }
            });
        }
    }

    /**
     * Can be called when nothing is shown: a null or hidden dialog is skipped, and the stored
     * reference is cleared in every case.
     */
    public void dismissNotificationDialog() {
        try {

            // A finishing or destroyed activity may no longer have a window to detach the dialog
            // from, so dismissing is skipped in that case and the reference is simply dropped.
            if (mDialogContext != null && !mDialogContext.isFinishing() && !mDialogContext.isDestroyed()) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        } catch (IllegalArgumentException e) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached. It is logged and not rethrown, so showNotificationData still goes on to
            // build the new dialog.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so a failed or skipped dismiss never leaves a stale dialog
            // stored. mDialogContext stays as it is until the next dialog overwrites it.
            mDialog = null;
        }
    }
}
