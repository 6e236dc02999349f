/*
 * Abstract base for the app's AppCompat screens. It wraps the context for Calligraphy fonts and
 * records the running screen in TellanorApplication across the lifecycle, and it resets the stored
 * new-message count when a screen is destroyed. It also provides navigation helpers that clear the
 * task, a no-internet overlay with retry, a subscription prompt, and chat start-up.
 * getSocketRegister copies the REQUESTED_KEY intent extra into requestedActivity, and
 * getMessageList branches on that field, so getSocketRegister must run first. Otherwise the field
 * stays 0 and getMessageList takes its non-login path.
 */
package com.tellanor.droid.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.MySharedPreference;
import com.tellanor.droid.chat.helper.SyncMessage;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.chatactivities.chatlist.UnreadCountCallBack;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.signup.VerifyVetActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.subscription.SubscriptionPlanListActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity implements UnreadCountCallBack {
	/**
	 * Request keys are carried under REQUESTED_KEY. goToPetOwnerHomeScreen writes SPLASH or LOGIN,
	 * and getSocketRegister reads the extra with OTHER as the default.
	 */
	public static final int REQUEST_KEY_LOGIN = 1;
	public static final int REQUEST_KEY_SPLASH = 2;
	public static final int REQUEST_KEY_NOTIFICATION = 3;
    public static final int REQUEST_KEY_OTHER = 4;
	public static final String REQUESTED_KEY = "requestedActivity";

	public ImageLoader imageLoader = ImageLoader.getInstance();

	private final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Stays 0 until getSocketRegister runs. 0 matches none of the request keys.
     */
    public int requestedActivity = 0;

	public BaseActivity() {

	}

	/**
	 * Casts the context to Activity, so any other context throws ClassCastException, which is
	 * caught and printed. The keyboard is hidden only when some view has focus and that view has a
	 * window token.
	 */
	public void hideSoftKeyboard(Context context) {
		if (context != null) {
			try {
				InputMethodManager inputManager = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = ((Activity) context).getCurrentFocus();
				if (view != null) {
					IBinder binder = view.getWindowToken();
					if (binder != null){
						inputManager.hideSoftInputFromWindow(binder, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Installs the toolbar as the action bar and shows the title. The back arrow hides the
	 * keyboard before calling onBackPressed.
	 */
	protected void toolBarSetup(Toolbar toolbar, String title) {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(BaseActivity.this);
				onBackPressed();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to views inflated in this
		// activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * While pressed, the drawable gets a black tint with alpha 0x55 in SRC_ATOP mode, so only the
	 * drawable's own pixels darken. The tint is cleared on release or cancel.
	 */
	protected void setClickEffectOnImage(ImageView imageView){
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						ImageView view = (ImageView) v;
						view.getDrawable().setColorFilter(0x55000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						ImageView view = (ImageView) v;
						view.getDrawable().clearColorFilter();
						view.invalidate();
						break;
					}
				}

				// Returning false leaves the touch unconsumed, so click listeners on the image
				// still fire.
				return false;
			}
		});
	}

	/**
	 * Does nothing here; a subclass must override this to navigate.
	 */
	protected void goToLandingScreen(Context context) {

	}

	/**
	 * Does nothing here; a subclass must override this to navigate.
	 */
	public void goToLoginScreen(Context context) {

	}

	public void goToVetReviewScreen(Context context) {
		Intent intent = new Intent(context, VerifyVetActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so the new screen becomes the
		// task root. finish() then closes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

	public void goToVetHomeScreen(Context context) {
		Intent intent = new Intent(context, VetHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

	public void goToPetOwnerHomeScreen(Context context, boolean fromSplash) {
		Intent intent = new Intent(context, PetOwnerHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// This extra is what getSocketRegister later reads from the started screen's intent.
		// SPLASH makes it only fetch the chat user list, while LOGIN also registers the socket.
		if (fromSplash) {
			intent.putExtra(REQUESTED_KEY, REQUEST_KEY_SPLASH);
		} else {
			intent.putExtra(REQUESTED_KEY, REQUEST_KEY_LOGIN);
		}

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

	public void manageNoInternetConnectionLayout(final Context context, final RelativeLayout parent, final NetworkPopupEventListener networkPopupEventListener, final int requestType) {
		// Inflating with a null root means the layout-parameter attributes on the layout's root
		// element are not applied.
		final View errorView = LayoutInflater.from(context).inflate(R.layout.layout_no_internet_connection, null);
		if (parent != null && parent.getChildCount() > 0) {
			// Removes whatever the container already shows, so the error view replaces it rather
			// than stacking on top.
			parent.removeAllViews();
		}
		parent.addView(errorView);
		LinearLayout llRetry = (LinearLayout) errorView.findViewById(R.id.llRetry);
		llRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (parent != null && parent.getChildCount() > 0) {
					// Clears the error view first, then tells the listener which request type to
					// retry.
					parent.removeAllViews();
				}
				networkPopupEventListener.onRetryClickListener(requestType);
			}
		});
	}

    /**
     * Same flow as manageNoInternetConnectionLayout, but it inflates the small error layout.
     */
    public void manageNoInternetConnectionSmallLayout(final Context context, final RelativeLayout parent, final NetworkPopupEventListener networkPopupEventListener, final int requestType) {
        final View errorView = LayoutInflater.from(context).inflate(R.layout.layout_no_internet_connection_small, null);
        if (parent != null && parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
        parent.addView(errorView);
        LinearLayout llRetry = (LinearLayout) errorView.findViewById(R.id.llRetry);
        llRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parent != null && parent.getChildCount() > 0) {
                    parent.removeAllViews();
                }
                networkPopupEventListener.onRetryClickListener(requestType);
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this as the current screen and points the shared chat object at this context.
		TellanorApplication.getInstance().setCurrentActivity(this);
		TellanorApplication.chatObj.setContext(this);
	}

	@Override
	protected void onPause() {
		// Clears the current-activity reference before the superclass pause runs.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearReferences();
		// Every destroyed screen resets the stored new-message count to 0.
		MySharedPreference.saveNewMessagesCount(this, 0, ChatConstant.MESSAGE_COUNT_PREF_NAME);
		super.onDestroy();
	}

	/**
	 * Nulls the reference only if it still points to this screen. For example, when screen A opens
	 * screen B, B's onStart and onResume run before A is destroyed; this check keeps A's destroy
	 * from wiping B.
	 */
	private void clearReferences() {
		Activity currActivity = TellanorApplication.getInstance().getCurrentActivity();
		if (this.equals(currActivity)) {
			TellanorApplication.getInstance().setCurrentActivity(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with activityStart in onStart, so the application sees each start matched by a
		// stop.
		TellanorApplication.getInstance().activityStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sets the current screen here as well, because onResume has not yet run when onStart
		// fires.
		TellanorApplication.getInstance().setCurrentActivity(this);
		TellanorApplication.getInstance().activityStart();
	}

	/**
	 * Asks the user to pick a subscription plan when there is none,
	 * or opens the current plan screen when the plan has expired.
	 */
	public static void showSubscriptionAlertPopup(Context context, SubscriptionPlan subscriptionPlan) {
		// The context must be an Activity, or this cast throws.
		final Activity activity = (Activity) context;
		if (subscriptionPlan == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.pls_select_subscription_plan_to_unlock_feature));
			builder.setCancelable(true);
			// OK dismisses the dialog and then opens the plan list.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
					activity.startActivity(new Intent(context, SubscriptionPlanListActivity.class));
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			AlertDialog alert = builder.create();
			// Back and outside taps also close the dialog, but neither of them opens the plan
			// list.
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else if (subscriptionPlan != null && CommonUtils.isSubscriptionExpired(subscriptionPlan.expiryDate)) {
			// An expired plan opens the current-plan screen directly, with no dialog. A present,
			// unexpired plan does nothing.
			activity.startActivity(new Intent(context, CurrentSubsPlanActivity.class));
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Logs at ERROR level with a fixed tag on entry and exit whenever logging is on. Any exception
	 * inside is logged and not rethrown.
	 */
	public void getSocketRegister(){
        ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "inside getSocketRegister()");
        try{
            requestedActivity = getIntent().getIntExtra(REQUESTED_KEY, REQUEST_KEY_OTHER);
            if (requestedActivity == REQUEST_KEY_LOGIN) {
                // On login, the chat user list is fetched before any socket registration.
                ChatHelper.fetchChatUserList(BaseActivity.this);
                // Branches on ChatHelper.checkEmptyString applied to the stored socket id to
                // choose which SocketRegistration call to make.
                if (ChatHelper.checkEmptyString(MySharedPreference.getSocketId(BaseActivity.this, ChatConstant.SOCKET_ID_PREF_NAME))) {
                    SocketRegistration.getSocketRegistration(BaseActivity.this);
                } else {
                    // Splash connected before anyone was logged in: connect and register the owner now.
                    SocketRegistration.socketRegistration(BaseActivity.this);
                }
            } else if (requestedActivity == REQUEST_KEY_SPLASH) {
                // After the splash only the user list is fetched. OTHER, or any other value,
                // fetches nothing.
                ChatHelper.fetchChatUserList(BaseActivity.this);
            }
        } catch (Exception e){
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "outside getSocketRegister()");
    }

	/**
	 * Syncs or restores messages for the logged-in pet owner. A user stored as another type fails
	 * the cast, and a non-numeric id fails parseInt; both are caught and logged.
	 */
	public void getMessageList(){
        try {
            AppPrefManager appPrefs = AppPrefManager.getInstance(this);
            final PetOwner mPerson = (PetOwner) appPrefs.getLoggedUserInstance();
            ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "inside getMessageList, mPerson id:" + (mPerson != null ? mPerson.id : null));
            // Does nothing when there is no logged user or the id parses to 0.
            if (mPerson != null && Integer.parseInt(mPerson.id) != 0 ) {
                // Compared with the version saved in preferences. A mismatch forces a restore with
                // flag 0, whether or not this is a login.
                String versionName = "1.1.2";
                String versionInSharedPref = MySharedPreference.getAppVersionValue(BaseActivity.this, ChatConstant.VERSION_VALUE_PREF_NAME);
                if (!versionName.equals(versionInSharedPref)) {
                    ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "version not same");
                    MySharedPreference.saveAppVersionValue(BaseActivity.this, versionName, ChatConstant.VERSION_VALUE_PREF_NAME);
                    // The version and the user id are saved before the restore is requested.
                    MySharedPreference.saveLastUserId(BaseActivity.this, Integer.parseInt(mPerson.id), ChatConstant.LAST_USER_ID_PREF_NAME);
                    SyncMessage.restoreMessageRequest(BaseActivity.this, mPerson.id, 0, this);
                } else {
                    if (requestedActivity == REQUEST_KEY_LOGIN) {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "inside login registration");
                        int lastUserId = MySharedPreference.getLastUserId(BaseActivity.this, ChatConstant.LAST_USER_ID_PREF_NAME);
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "lastUserId:" + lastUserId + " user id:" + mPerson.id);
                        // Example: if the stored last user id is 42 and the logged user's id is
                        // "42", restore runs with flag 1. A different user gets flag 0, and then
                        // its id is saved as the new last user.
                        if (lastUserId == Integer.parseInt(mPerson.id)) {
                            SyncMessage.restoreMessageRequest(BaseActivity.this, mPerson.id, 1, this);
                        } else {
                            SyncMessage.restoreMessageRequest(BaseActivity.this, mPerson.id, 0, this);
                            MySharedPreference.saveLastUserId(BaseActivity.this, Integer.parseInt(mPerson.id), ChatConstant.LAST_USER_ID_PREF_NAME);
                        }
                    } else {
                        ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "inside else, sync other condition");
                        // With no login or version change, runs a plain sync and then the
                        // setUnreadCount hook.
                        SyncMessage.synMessageList(BaseActivity.this);
                        setUnreadCount();
                    }
                }
            }
        } catch (Exception e){
            ChatLogUtils.printLog(ChatLogUtils.ERROR, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(ChatLogUtils.ERROR, "UserHostActivity", "outside getMessageList");
    }

	@Override
	public void messageSaved(boolean value) {

	}

	/**
	 * Empty hook that getMessageList calls after a sync; subclasses override it to refresh their
	 * unread display.
	 */
	public void setUnreadCount() {

	}
}
