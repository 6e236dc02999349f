/*
 * Builds the side menu for a logged-in vet by inflating a layout into a host RelativeLayout, and
 * reports each close to the host through its DrawerCallback. One click listener handles every menu
 * view. It looks up the screen in front from the application and either just closes the drawer or
 * starts the chosen screen, then hides the host after 100 ms. manageVetDetailView and logout both
 * read mLoggedVet, which nothing in this class assigns. Logout runs a confirm dialog, then a
 * Retrofit call behind a progress dialog, and on success clears stored user and Razorpay data and
 * restarts at MainActivity in a fresh task.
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

import com.razorpay.Checkout;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.controller.vet.menu.AccountSettingActivity;
import com.tellanor.droid.controller.vet.menu.ManageInvoiceActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.vet.Vet;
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

/**
 * Class used as menu drawer to provide different thing like : show vet detail, menu item in it and action listeners of it
 *
 * @see com.tellanor.droid.controller.vet.VetHomeActivity
 * @see com.tellanor.droid.controller.vet.menu.AccountSettingActivity
 * @see com.tellanor.droid.controller.vet.menu.ManageInvoiceActivity
 */

public class VetMenuDrawer {

    /**
     * Used for inflating, dialogs and resources; on a successful logout it is cast to Activity, so
     * it must be an Activity then.
     */
    private Context mContext;
    /**
     * Created at the end of each logoutApiCall and dismissed in both callbacks; null until the
     * first logout.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Host container the menu is added to; it is set INVISIBLE after a navigation tap.
     */
    public RelativeLayout rlMenuLayout;
    /**
     * Read by manageVetDetailView and logout; it must be non-null before either runs.
     */
    protected Vet mLoggedVet;
    private TextView txtHomeMenu;
    private TextView txtManageInvoiceMenu;
    private TextView txtPaymentMenu;
    private TextView txtAccountSettingMenu;
    /**
     * Tapping this area outside the menu closes the drawer.
     */
    private TextView txtScrimLayout;
    private ImageView imgOpenedMenu;
    private ImageView imgLogout;
    public RelativeLayout llMenuHolder;
    private RelativeLayout rlVetNameHolder;
    private RelativeLayout rlToolBar;
    /**
     * Receives onDrawerClose when the drawer should close: once after construction, and on scrim,
     * close-icon, same-screen and logout-dialog taps.
     */
    private NavigationDrawerActivity.DrawerCallback drawerCallback;

    /**
     * Enable and show drawer in activity
     */
    public VetMenuDrawer(final Context context, RelativeLayout rlMenuLayout, NavigationDrawerActivity.DrawerCallback drawerCallback) {
        this.rlMenuLayout = rlMenuLayout;
        mContext = context;
        this.drawerCallback = drawerCallback;
        // With a null root, the layout's own root layout_ attributes are dropped; addView below
        // gives it the host's default params instead.
        View mMenuView = LayoutInflater.from(mContext).inflate(R.layout.layout_vet_menu, null);
        txtHomeMenu = (TextView) mMenuView.findViewById(R.id.txtHomeMenu);
        txtManageInvoiceMenu = (TextView) mMenuView.findViewById(R.id.txtManageInvoiceMenu);
        txtPaymentMenu = (TextView) mMenuView.findViewById(R.id.txtPaymentMenu);
        txtAccountSettingMenu = (TextView) mMenuView.findViewById(R.id.txtAccountSettingMenu);
        imgOpenedMenu = (ImageView) mMenuView.findViewById(R.id.imgOpenedMenu);
        rlVetNameHolder = (RelativeLayout) mMenuView.findViewById(R.id.rlVetNameHolder);
        imgLogout = (ImageView) mMenuView.findViewById(R.id.imgLogout);
        txtScrimLayout = (TextView) mMenuView.findViewById(R.id.rlMenuScrimLayout);
        llMenuHolder = (RelativeLayout) mMenuView.findViewById(R.id.llMenuHolder);
        rlToolBar = (RelativeLayout) mMenuView.findViewById(R.id.rlToolBar);
        rlMenuLayout.addView(mMenuView);
        // Runs after all views are looked up, since setListener dereferences each one.
        setListener();

        // post queues this on the view's message queue, so the host is told to close only after
        // the constructor returns; the drawer thus starts closed.
        rlMenuLayout.post(new Runnable() {
            @Override
            public void run() {
                VetMenuDrawer.this.drawerCallback.onDrawerClose();
            }
        });
    }

    /**
     * All eight views share one listener that dispatches on view id; rlToolBar has no case there,
     * so its taps are absorbed without action.
     */
    private void setListener() {
        txtHomeMenu.setOnClickListener(listener);
        txtPaymentMenu.setOnClickListener(listener);
        txtManageInvoiceMenu.setOnClickListener(listener);
        txtAccountSettingMenu.setOnClickListener(listener);
        txtScrimLayout.setOnClickListener(listener);
        imgOpenedMenu.setOnClickListener(listener);
        imgLogout.setOnClickListener(listener);
        rlToolBar.setOnClickListener(listener);
    }

    /**
     * The Handler binds to the calling thread's looper, the main thread for clicks; the host is
     * hidden directly after 100 ms without calling drawerCallback.
     */
    private void closeMenuAfterSomeDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rlMenuLayout.setVisibility(View.INVISIBLE);
            }
        }, 100);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Launches use the application's tracked foreground activity rather than mContext; it
            // must be non-null for the navigation cases.
            Activity activity = TellanorApplication.getInstance().getCurrentActivity();
            switch (view.getId()) {

                case R.id.rlMenuScrimLayout:
                    drawerCallback.onDrawerClose();
                    break;

                case R.id.imgOpenedMenu:
                    drawerCallback.onDrawerClose();
                    break;
                case R.id.imgLogout:
                    showLogoutDialogAlert(mContext);
                    break;

                // When already on the target screen the drawer just closes, and return skips the
                // launch.
                case R.id.txtHomeMenu:
                    if (activity instanceof VetHomeActivity) {
                        drawerCallback.onDrawerClose();
                        return;
                    }
                    Intent homeIntent = new Intent(activity, VetHomeActivity.class);
                    // CLEAR_TOP finishes any activities above an existing VetHomeActivity in the
                    // stack; the left-slide animation pairs with this backward move.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(homeIntent);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    VetMenuDrawer.this.closeMenuAfterSomeDelay();

                    break;
                case R.id.txtAccountSettingMenu:
                    if (activity instanceof AccountSettingActivity) {
                        drawerCallback.onDrawerClose();
                        return;
                    }
                    activity.startActivity(new Intent(activity, AccountSettingActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    VetMenuDrawer.this.closeMenuAfterSomeDelay();
                    break;

                case R.id.txtManageInvoiceMenu:
                    if (activity instanceof ManageInvoiceActivity) {
                        drawerCallback.onDrawerClose();
                        return;
                    }
                    activity.startActivity(new Intent(activity, ManageInvoiceActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    VetMenuDrawer.this.closeMenuAfterSomeDelay();
                    break;

                // Unlike the other items there is no current-screen check, so every tap starts
                // CurrentSubsPlanActivity.
                case R.id.txtPaymentMenu:
                    activity.startActivity(new Intent(activity, CurrentSubsPlanActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    VetMenuDrawer.this.closeMenuAfterSomeDelay();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Display vet detail i.e vet name, qualification in menu
     */
    public void manageVetDetailView() {
        // Rebuilds the name label on each call, sized from the same dimension used for menu item
        // text.
        Resources resources = mContext.getResources();
        RelativeLayout.LayoutParams params = new
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        AutoResizeTextView txtVetName = new AutoResizeTextView(mContext);
        txtVetName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.home_act_menu_item_text_size));
        // Max size equals the starting size, so auto-resizing can only shrink the text to fit two
        // lines.
        txtVetName.setMaxTextSize(resources.getDimension(R.dimen.home_act_menu_item_text_size));
        txtVetName.setTextColor(Color.WHITE);
        txtVetName.setMaxLines(2);
        txtVetName.setGravity(Gravity.CENTER);
        txtVetName.setTypeface(Typefaces.get(mContext, "fonts/Montserrat-Light.otf"));
        // Adds 2 dp, converted to pixels for this display, between lines with a multiplier of 1.
        txtVetName.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources
                .getDisplayMetrics()), 1);
        txtVetName.setLayoutParams(params);
        // Clears any label from an earlier call so the holder only ever has one child.
        if (rlVetNameHolder.getChildCount() > 0) {
            rlVetNameHolder.removeAllViews();
        }
        rlVetNameHolder.addView(txtVetName);

        // Two lines: the name after putDrKeywordBeforeVetName and trim, then the qualification
        // after capitalizeWordFirstLetter and getSpaceCommaSeparatedQualification.
        String name = CommonUtils.putDrKeywordBeforeVetName(mLoggedVet.name).trim() + "\n" +
                CommonUtils.getSpaceCommaSeparatedQualification(CommonUtils.capitalizeWordFirstLetter(mLoggedVet.qualification));
        txtVetName.setText(name);
    }

    /**
     * Logging out dialog
     */
    private void showLogoutDialogAlert(Context context) {
        // The builder uses mContext while button labels come from the context argument; the one
        // caller passes mContext for both.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Cancelling with back dismisses the dialog without calling onDrawerClose, since no cancel
        // listener is set.
        builder.setCancelable(true);
        builder.setMessage(R.string.logout_alert_msg);
        builder.setPositiveButton(context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The call is asynchronous, so the drawer closes at once while the request
                        // is still in flight.
                        logoutApiCall(mLoggedVet);
                        drawerCallback.onDrawerClose();
                    }
                });
        builder.setNegativeButton(context.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        drawerCallback.onDrawerClose();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Logging out vet from server
     */
    private void logoutApiCall(final Vet loggedVet) {
        // Form fields for the logout request: a fixed user type, the vet's user id and the stored
        // push-notification device token.
        final HashMap<String, String> params = new HashMap<>();
        params.put("user_type", "vet");
        params.put("id", loggedVet.userId);
        params.put("device_token", AppPrefManager.getInstance(mContext).getDeviceTokenForPushNotification());
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.logout(params);
        // Retrofit on Android delivers both callbacks on the main thread after this method
        // returns.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // For a non-2xx reply body() is null, so this dereference throws and reaches
                    // the catch, which shows the server-unreachable alert.
                    if (response.body().success) {
                        // Clears the saved user and Razorpay Checkout's stored user data before
                        // leaving the vet screens.
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(null);
                        Checkout.clearUserData(mContext);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return
                        // to vet screens after logout.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Activity activity = (Activity) mContext;
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        activity.finish();
                    } else {
                        // Shows the server's error title and message; OK does nothing further.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, mContext.getString(R.string.server_unreachable),
                            mContext.getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call shows nothing beyond dismissing the progress dialog.
                if (!call.isCanceled()) {
                    // Only connection, timeout, socket and unknown-host failures get the
                    // no-internet popup; other failures end silently.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int requestCode) {
                            }

                            @Override
                            public void onRetryClickListener(int requestCode) {
                                // Retry resends the same request with a new progress dialog.
                                logoutApiCall(loggedVet);
                            }
                        }, mContext.getString(R.string.no_internet_msg), mContext.getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Set after enqueue; because callbacks post to the main thread, the field holds this
        // dialog before either callback runs.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
