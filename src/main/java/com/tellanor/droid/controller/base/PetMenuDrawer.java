/*
 * Builds the pet owner's slide-in menu inside a host layout and routes its taps to closing the
 * drawer, opening the home, vet list, mate making or account settings screens, or logging out. The
 * constructor inflates the menu into the given layout, wires one shared click listener, and posts
 * a close request so the drawer starts closed. Navigation starts from whichever activity the
 * application reports as current, while mContext is cast to NavigationDrawerActivity or Activity
 * for the pet list and logout. Logout asks for confirmation, calls the logout API behind a
 * progress dialog, and on success clears local data and restarts at MainActivity in a fresh task.
 */
package com.tellanor.droid.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.Checkout;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.matemaking.MMPetListActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.petowner.PetOwnerVetListActivity;
import com.tellanor.droid.controller.petowner.menu.AccountSettingActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;
import com.tellanor.droid.utils.helper.Typefaces;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PetMenuDrawer {

    /**
     * Must be the hosting activity: the mate making branch casts it to NavigationDrawerActivity
     * and a successful logout casts it to Activity, so any other Context throws ClassCastException
     * there.
     */
    private Context mContext;
    /**
     * Stays null until the first logout call; it is created after the request is enqueued and
     * dismissed by either callback.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Receives every close request from this menu, except the delayed hide after navigation, which
     * sets rlMenuLayout's visibility directly.
     */
    private NavigationDrawerActivity.DrawerCallback drawerCallback;

    /**
     * Host layout supplied by the caller; the inflated menu is added to it as a child, and
     * closeMenuAfterSomeDelay hides this whole layout.
     */
    public RelativeLayout rlMenuLayout;
    public RelativeLayout llMenuHolder;
    private TextView txtScrimLayout;
    private ImageView imgOpenedMenu;

    private TextView txtHomeMenu, txtMyVetMenu, txtMateMakingMenu, txtAccountSettingMenu;
    private ImageView imgLogout;
    private RelativeLayout rlToolBar;
    /**
     * Read for the mate making flag, the subscription, the displayed name and the logout id, so it
     * must be non-null before any of those paths run.
     */
    public PetOwner mLoggedPetOwner;
    private RelativeLayout rlPetOwnerNameHolder;

    public PetMenuDrawer(Context context, PetOwner loggedPetOwner, RelativeLayout layout, NavigationDrawerActivity.DrawerCallback drawerCallback) {
        this.rlMenuLayout = layout;
        this.mLoggedPetOwner = loggedPetOwner;
        this.mContext = context;
        this.drawerCallback = drawerCallback;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with no parent means the XML root's layout_ attributes are dropped; addView
        // then gives the view the host's default layout params.
        View rootView = inflater.inflate(R.layout.layout_pet_owener_menu, null);

        llMenuHolder = (RelativeLayout) rootView.findViewById(R.id.llMenuHolder);
        txtScrimLayout = (TextView) rootView.findViewById(R.id.rlMenuScrimLayout);
        imgOpenedMenu = (ImageView) rootView.findViewById(R.id.imgOpenedMenu);
        txtHomeMenu = (TextView) rootView.findViewById(R.id.txtHomeMenu);
        txtMyVetMenu = (TextView) rootView.findViewById(R.id.txtMyVetMenu);
        txtMateMakingMenu = (TextView) rootView.findViewById(R.id.txtMateMakingMenu);
        txtAccountSettingMenu = (TextView) rootView.findViewById(R.id.txtAccountSettingMenu);
        imgLogout = (ImageView) rootView.findViewById(R.id.imgLogout);
        rlToolBar = (RelativeLayout) rootView.findViewById(R.id.rlToolBar);
        rlPetOwnerNameHolder = (RelativeLayout) rootView.findViewById(R.id.rlPetOwnerNameHolder);

        layout.addView(rootView);
        setListener();

        // The close request is posted to the layout's queue, so it runs on the UI thread after the
        // constructor returns rather than while the host is still building the drawer.
        layout.post(new Runnable() {
            @Override
            public void run() {
                PetMenuDrawer.this.drawerCallback.onDrawerClose();
            }
        });
    }

    /**
     * All eight views share one listener that dispatches on view id; rlToolBar gets a listener
     * with an empty case, which makes it clickable so taps on it are taken by the toolbar instead
     * of falling through.
     */
    private void setListener() {
        txtHomeMenu.setOnClickListener(listener);
        txtMateMakingMenu.setOnClickListener(listener);
        txtMyVetMenu.setOnClickListener(listener);
        txtAccountSettingMenu.setOnClickListener(listener);
        txtScrimLayout.setOnClickListener(listener);
        imgOpenedMenu.setOnClickListener(listener);
        imgLogout.setOnClickListener(listener);
        rlToolBar.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Navigation starts from this activity, not from mContext; every navigation branch
            // needs it non-null.
            Activity currActivity = TellanorApplication.getInstance().getCurrentActivity();
            Intent petOwnerIntent;

            switch (v.getId()) {
                // The scrim and the open-menu icon both only close the drawer.
                case R.id.rlMenuScrimLayout:
                    drawerCallback.onDrawerClose();
                    break;
                case R.id.imgOpenedMenu:
                    drawerCallback.onDrawerClose();
                    break;
                // Tapping the current screen's item just closes the drawer; otherwise CLEAR_TOP
                // reuses an existing home instance and drops the activities above it, and home
                // slides in from the left, unlike the other items.
                case R.id.txtHomeMenu:
                    if (currActivity instanceof PetOwnerHomeActivity) {
                        drawerCallback.onDrawerClose();
                    } else {
                        petOwnerIntent = new Intent(currActivity, PetOwnerHomeActivity.class);
                        petOwnerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        currActivity.startActivity(petOwnerIntent);
                        currActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        // Hides the menu 100 ms later instead of calling drawerCallback.
                        closeMenuAfterSomeDelay();
                    }
                    break;
                case R.id.txtMyVetMenu:
                    if (currActivity instanceof PetOwnerVetListActivity) {
                        drawerCallback.onDrawerClose();
                    } else {
                        currActivity.startActivity(new Intent(currActivity, PetOwnerVetListActivity.class));
                        currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        closeMenuAfterSomeDelay();
                    }
                    break;
                case R.id.txtMateMakingMenu:
                    if (currActivity instanceof MMPetListActivity) {
                        drawerCallback.onDrawerClose();
                    } else {
                        final NavigationDrawerActivity activity = (NavigationDrawerActivity) mContext;
                        // A flag of "0" shows a coming soon alert whose OK closes the drawer; the
                        // flag must be non-null or equals throws.
                        if (mLoggedPetOwner.isMakeMakingFeatureVisible.equals("0")) {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                        @Override
                                        public void onOkClickListener(int requestCode) {
                                            drawerCallback.onDrawerClose();
                                        }
                                    },
                                    activity.getString(R.string.mate_making_coming_soon_desc),
                                    activity.getString(R.string.coming_soon),
                                    0);
                        } else {
                            SubscriptionPlan subscription = mLoggedPetOwner.subscription;
                            // A missing subscription or one whose expiry date has passed shows the
                            // subscription popup; break leaves the whole switch, so the pet check
                            // and the PetMedicineActivity finish below are skipped.
                            if (subscription == null || (subscription != null && CommonUtils.isSubscriptionExpired(subscription.expiryDate)))                              {
                                BaseActivity.showSubscriptionAlertPopup(activity, subscription);
                                drawerCallback.onDrawerClose();
                                break;
                            }
                            // With no pets the drawer closes and a toast asks the user to add one;
                            // nothing is started.
                            if (activity.mOwnerPetList == null || activity.mOwnerPetList.size() == 0) {
                                drawerCallback.onDrawerClose();
                                Toast.makeText(currActivity, currActivity.getString(R.string.please_add_pet_first), Toast.LENGTH_SHORT).show();
                            } else {
                                // The pets are handed over through the TellanorDTO singleton, so
                                // MMPetListActivity reads them from there rather than from the
                                // Intent.
                                TellanorDTO tellanorDTO = TellanorDTO.getInstance();
                                tellanorDTO.setPets(activity.mOwnerPetList);
                                currActivity.startActivity(new Intent(currActivity, MMPetListActivity.class));
                                currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                closeMenuAfterSomeDelay();
                            }
                            // Runs after either the toast or the navigation, so a
                            // PetMedicineActivity host finishes itself in both cases.
                            if (activity instanceof PetMedicineActivity)
                                activity.finish();
                        }
                    }
                    break;
                case R.id.txtAccountSettingMenu:
                    if (currActivity instanceof AccountSettingActivity) {
                        drawerCallback.onDrawerClose();
                    } else {
                        currActivity.startActivity(new Intent(currActivity, AccountSettingActivity.class));
                        currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        closeMenuAfterSomeDelay();
                    }
                    break;
                // Only shows the confirmation dialog; the drawer is closed by the dialog's
                // buttons.
                case R.id.imgLogout:
                    showLogoutDialogAlert(mContext);
                    break;
                // Toolbar taps do nothing.
                case R.id.rlToolBar:
                    break;
            }
        }
    };


    /**
     * The Handler binds to the calling thread's looper, here the UI thread of the click; the menu
     * stays visible for 100 ms while the next activity starts.
     */
    private void closeMenuAfterSomeDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rlMenuLayout.setVisibility(View.INVISIBLE);
            }
        }, 100L);
    }

    /**
     * Rebuilds the owner's name label on each call; clearing the holder first keeps at most one
     * label, so repeated calls do not stack views.
     */
    public void managePetOwnerDetailView() {
        Resources res = mContext.getResources();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        AutoResizeTextView txtPetOwnerName = new AutoResizeTextView(mContext);
        // The same dimension is given as both the starting and the maximum text size.
        txtPetOwnerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.home_act_menu_item_text_size));
        txtPetOwnerName.setMaxTextSize(res.getDimension(R.dimen.home_act_menu_item_text_size));
        txtPetOwnerName.setTextColor(Color.WHITE);
        txtPetOwnerName.setMaxLines(1);
        txtPetOwnerName.setGravity(Gravity.CENTER);
        txtPetOwnerName.setTypeface(Typefaces.get(mContext, "fonts/Montserrat-Light.otf"));
        txtPetOwnerName.setLayoutParams(params);

        if (rlPetOwnerNameHolder.getChildCount() > 0) {
            rlPetOwnerNameHolder.removeAllViews();
        }
        rlPetOwnerNameHolder.addView(txtPetOwnerName);

        // The name must be non-null; it is capitalized word by word and then trimmed.
        txtPetOwnerName.setText(CommonUtils.capitalizeWordFirstLetter(mLoggedPetOwner.name).trim());
    }

    /**
     * The builder uses mContext while button labels come from the parameter; callers pass
     * mContext, so both are the same. With setCancelable(true) and no cancel listener, dismissing
     * by back or outside tap leaves the drawer open.
     */
    private void showLogoutDialogAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(R.string.logout_alert_msg);
        builder.setPositiveButton(context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The logout request is started before the drawer closes; the drawer
                        // closes whether or not the request later succeeds.
                        logoutApiCall(mLoggedPetOwner);
                        drawerCallback.onDrawerClose();
                    }
                });

        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                drawerCallback.onDrawerClose();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void logoutApiCall(final PetOwner loggedPetOwner) {
        HashMap<String, String> params = new HashMap<>();
        // Sends the user type, owner id and stored push notification device token as the logout
        // fields.
        params.put("user_type", "pet_owner");
        params.put("id", loggedPetOwner.id);
        params.put("device_token", AppPrefManager.getInstance(mContext).getDeviceTokenForPushNotification());

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.logout(params);
        // The call runs asynchronously; Retrofit on Android delivers both callbacks on the main
        // thread.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A response without a body, such as a non-2xx reply, throws here and lands in
                    // the catch, which shows the server unreachable alert.
                    if (response.body().success) {
                        // Local session, chat and payment data are cleared before MainActivity
                        // starts, so the new task never sees the old user. The chat unregisters
                        // the saved user, so the user is cleared after it.
                        ChatHelper.clearDataOnLogout(mContext);
                        ChatHelper.setUnregisterUser(mContext);
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(null);
                        Checkout.clearUserData(mContext);
                        Intent mainIntent = new Intent(mContext, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Starts MainActivity with NEW_TASK and CLEAR_TASK so the old back stack
                        // is removed, then finishes the host too.
                        Activity activity = (Activity) mContext;
                        activity.startActivity(mainIntent);
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        activity.finish();
                    } else {
                        // A body with success false shows the server's own error title and
                        // message; the OK handler does nothing, so the user stays logged in.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int requestCode) {
                                    }
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0
                        );
                    }
                } catch (Exception ex) {
                    // Any exception on the response path, including a null body or error field,
                    // ends in the same generic alert with no listener.
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null,
                            mContext.getString(R.string.server_unreachable),
                            mContext.getString(R.string.oops),
                            0
                    );
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Cancelled calls are ignored silently; only connect, timeout, socket and unknown
                // host failures show the no internet popup, and any other failure shows nothing
                // beyond dismissing the dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {

                                    @Override
                                    public void onOkClickListener(int requestCode) {
                                    }

                                    @Override
                                    public void onRetryClickListener(int requestCode) {
                                        // Retry reissues the whole request for the same owner,
                                        // which enqueues a new call and creates and shows a new
                                        // progress dialog.
                                        logoutApiCall(loggedPetOwner);
                                    }
                                },
                                mContext.getString(R.string.no_internet_msg),
                                mContext.getString(R.string.oops),
                                0
                        );
                    }
                }
            }
        });
        // Created after enqueue; because callbacks are posted to the main thread, they cannot run
        // before this line and the next finish, so the callbacks always find the dialog set. The
        // call is passed in along with the dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
