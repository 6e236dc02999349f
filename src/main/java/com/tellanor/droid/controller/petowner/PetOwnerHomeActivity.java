/*
 * Home screen for a logged-in pet owner: it loads the owner's pets from the server into a list,
 * shows an unread-notification badge, sends the device location to the server, and offers a
 * bottom-sheet filter on each pet's last visit date. onCreate builds the views, adapter and
 * location manager in a fixed order, and onStart fetches the pet list and the badge count again
 * each time the screen becomes visible. The pet details screen, adding a pet and the notification
 * log open only while mPetOwnerSubscription is non-null and not expired; otherwise the
 * subscription screen or an alert is shown. mPetList holds the fetched pets, the date filter reads
 * a copy of it on a background thread, and the adapter shows either that list or the filtered
 * result. Network calls go through Retrofit, and their callbacks update the views directly.
 */
package com.tellanor.droid.controller.petowner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.Checkout;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.MySharedPreference;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.notification.NotificationLogActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.adapter.PetListAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnItemClickCallbackListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.AppLocationManager;
import com.tellanor.droid.utils.helper.DatePickerManager;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own click listener for the toolbar icons and the add button, and as the listener for
 * location updates; getViewReferences and setListenerOnViews are the view-binding steps that
 * onCreate calls in that order.
 */
public class PetOwnerHomeActivity extends NavigationDrawerActivity implements ViewBinder, View.OnClickListener, AppLocationManager.AppLocationChangeListener {

    private final String TAG = PetOwnerHomeActivity.class.getSimpleName();

    private Context mContext;
    private ImageView imgAddPet, imgMenu, imgNotification, imgOnFilter;
    private RecyclerView rcPetList;

    private BottomSheetDialog mBottomSheetDialog;

    private TextView txtNoPetFound, txtPetOwnerName, txtNotificationCount;

    private ProgressDialog mProgressDialog;
    private AlertDialog mPetApiMessagePopup;

    /**
     * Holds the pets from the last successful fetch; the filter never writes into it, so clearing
     * a filter can always fall back to it.
     */
    private ArrayList<Pet> mPetList;
    private PetListAdapter mPetListAdapter;
    /**
     * True only when the rows plus a bottom margin would fill the list's height; while false,
     * scrolling never hides or shows the add button.
     */
    private boolean isScrollListenerActive;

    /**
     * Runs mFloatBtnRunnable on the main thread after a delay, so a pending show can be cancelled
     * when the user starts dragging again.
     */
    private Handler mFloatingButtonHandler;

    /**
     * Set on the first back press and reset two seconds later; a second press while it is true
     * closes the screen.
     */
    private boolean doubleBackToExitPressedOnce;

    /**
     * Copied from the logged owner in onResume; a null or expired plan blocks pet details, adding
     * pets and the notification log.
     */
    private SubscriptionPlan mPetOwnerSubscription;

    private AppLocationManager mAppLocationManager;
    /**
     * The last filter the user applied; it is cleared by every successful fetch and by an invalid
     * date range, and while set it fills in the sheet's fields when the sheet reopens.
     */
    private FilterData mAppliedFilter;
    /**
     * Parsed filter bounds, kept in fields so the background filter task reads the values set by
     * the Apply click; null means the bound was left empty.
     */
    private Date fromDate, toDate;
    private AlertDialog locPermissionDialog;
    /**
     * Reset to zero in onCreate and raised after the custom location dialog is shown, so that
     * dialog appears at most once per instance of this screen.
     */
    private int mLocationPermissionCount;

    private Runnable mFloatBtnRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every view reference would
        // be null.
        setContentView(R.layout.activity_pet_owner_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Preloads the Razorpay Checkout so that a later payment screen opens faster.
        Checkout.preload(getApplicationContext());

        mContext = this;
        // The logged owner is read before the drawer setup, the socket registration and the API
        // maps, all of which use the owner's data.
        mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        setUpNavigationDrawer(mLoggedPetOwner, (RelativeLayout) findViewById(R.id.rlMenuLayout));
        getSocketRegister();
        getViewReferences();
        setListenerOnViews();

        // The location manager is configured and given its listener before init and onStart, so
        // the first location update reaches onLocationChanged or onGpsConnected.
        mAppLocationManager = new AppLocationManager(mContext);
        mAppLocationManager.setLocationUpdateFrequency(100);
        mAppLocationManager.setLocFastestInterval(150);
        mAppLocationManager.setLocationChangeListener(PetOwnerHomeActivity.this);
        mAppLocationManager.init();
        mAppLocationManager.onStart();

        mLocationPermissionCount = 0;
        imgOnFilter.setTag(0);
        mPetList = new ArrayList<>();
        rcPetList.setHasFixedSize(true);
        rcPetList.setLayoutManager(new LinearLayoutManager(mContext));
        rcPetList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));
        // Clicking a row hands the tapped pet and its owner to the pet details screen, or sends
        // the user to the subscription screen when no active plan exists.
        mPetListAdapter = new PetListAdapter(mContext, imageLoader, new OnItemClickCallbackListener() {
            @Override
            public void onItemClick(Pet pet, PetOwner petOwner) {
                TellanorDTO tellanorDTO = TellanorDTO.getInstance();
                // The owner's full pet list is stored on the shared TellanorDTO before leaving this
                // screen.
                tellanorDTO.setPets(mOwnerPetList);

                // Passes only for a non-null plan whose expiryDate CommonUtils does not report as
                // expired.
                if (mPetOwnerSubscription != null && !(mPetOwnerSubscription == null || CommonUtils.isSubscriptionExpired(mPetOwnerSubscription.expiryDate))) {
                    Intent intent = new Intent(mContext, PetMedicineActivity.class);
                    intent.putExtra("pet", pet);
                    intent.putExtra("pet_owner", petOwner);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    startActivity(new Intent(mContext, CurrentSubsPlanActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            }
        });
        rcPetList.setAdapter(mPetListAdapter);

        // Floating button animation handler.
        mFloatingButtonHandler = new Handler();
        // Brings the add button back after scrolling stops; it is posted and cancelled from
        // mScrollListener.
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                AppLogger.error(TAG, false, "Show Plus button.");
                FloatingButtonManager.showFloatingButton(mContext, imgAddPet);
            }
        };

        // Close the navigation drawer once the menu layout has been laid out.
        rlMenuLayout.post(new Runnable() {
            @Override
            public void run() {
                closeMenu();
            }
        });

        // Let's get the current location of the pet owner.
        if (PermissionManager.checkAccessFineLocationPermission(this, 73))
            mAppLocationManager.checkLocationSettings();

        getIntentValue();
        getMessageList();
        setUnreadCount();
    }

    // Handles a chat request passed in the launching intent.
    private void getIntentValue() {
        // Any exception from the chat setup is logged and swallowed, so a malformed launch intent
        // still opens the home screen.
        try {
            // Only REQUEST_KEY_NOTIFICATION triggers chat setup; any other value, including the
            // default REQUEST_KEY_OTHER, does nothing here.
            requestedActivity = getIntent().getIntExtra(REQUESTED_KEY, REQUEST_KEY_OTHER);
            if (requestedActivity == REQUEST_KEY_NOTIFICATION) {
                SocketRegistration.socketRegistration(mContext);
                ChatHelper.fetchUserList(this);
                ChatHelper.closeNotification(this, ChatConstant.NOTIFICATION_ID);
                MySharedPreference.saveNewMessagesCount(this, 0, "MessagesCountSharedPreference");
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(ChatLogUtils.ERROR, "HostActivity", "Exception e:" + e);
        }
    }

    @Override
    protected void onStart() {
        // Runs on first launch and on every return to this screen, so the pet list and badge are
        // refetched; getPetList also dismisses an open filter sheet, and the list then shows all
        // pets again.
        super.onStart();
        closeMenu();
        getPetList();
        getNotificationCount();
        mAppLocationManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter gets the current owner object each time the screen resumes, before rows are
        // bound again.
        mPetListAdapter.setPetOwner(mLoggedPetOwner);
        mAppLocationManager.onResume();

        // The settings check starts only when both fine and coarse location are granted; otherwise
        // the permission flow started in onCreate decides what happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            AppLogger.error(TAG, false, "Inside onResume() method");
            // Location service permission is already granted.
            mAppLocationManager.checkLocationSettings();
        }
        // Refreshed on every resume, so the subscription gates below use the owner object's
        // current subscription value, not one captured at creation.
        mPetOwnerSubscription = mLoggedPetOwner.subscription;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both dialogs are dismissed here so that neither stays attached to the window after the
        // screen stops.
        mAppLocationManager.onStop();
        if (mPetApiMessagePopup != null && mPetApiMessagePopup.isShowing())
            mPetApiMessagePopup.dismiss();
        if (locPermissionDialog != null && locPermissionDialog.isShowing())
            locPermissionDialog.dismiss();
    }

    @Override
    public void getViewReferences() {
        imgAddPet = (ImageView) findViewById(R.id.imgAddPet);
        rcPetList = (RecyclerView) findViewById(R.id.rcPetList);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgNotification = (ImageView) findViewById(R.id.imgNotification);
        txtNoPetFound = (TextView) findViewById(R.id.txtNoPetFound);
        txtPetOwnerName = (TextView) findViewById(R.id.txtPetOwnerName);
        imgOnFilter = (ImageView) findViewById(R.id.imgOnFilter);
        txtNotificationCount = (TextView) findViewById(R.id.txtNotificationCount);
    }

    @Override
    public void setListenerOnViews() {
        imgAddPet.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        imgNotification.setOnClickListener(this);
        // The menu layout gets this activity as its listener too, but onClick has no case for its
        // id, so clicks on it fall to the default branch and do nothing.
        rlMenuLayout.setOnClickListener(this);
        imgOnFilter.setOnClickListener(this);

        setClickEffectOnImage(imgAddPet);
        setClickEffectOnImage(imgMenu);
        setClickEffectOnImage(imgNotification);
        setClickEffectOnImage(imgOnFilter);
        // Attaches the listener that hides and later re-shows the add button while the list is
        // scrolled.
        rcPetList.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgOnFilter:
                // The keyboard is hidden before the sheet or menu opens so it does not cover them.
                hideSoftKeyboard(mContext);
                openFilterSheet();
                break;

            case R.id.imgMenu:
                hideSoftKeyboard(mContext);
                openMenu();
                break;

            case R.id.imgAddPet:
                // With an active plan this opens the add-pet flow; otherwise the alert is shown
                // with the current plan, which may be null.
                if (mPetOwnerSubscription != null && !(mPetOwnerSubscription == null || CommonUtils.isSubscriptionExpired(mPetOwnerSubscription.expiryDate))) {
                    startActivity(new Intent(mContext, AddPetHostActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    showSubscriptionAlertPopup(mContext, mPetOwnerSubscription);
                }
                break;

            case R.id.imgNotification:
                if (mPetOwnerSubscription != null && !(mPetOwnerSubscription == null || CommonUtils.isSubscriptionExpired(mPetOwnerSubscription.expiryDate))) {
                    // The clear request is sent without waiting for its result, and then the log
                    // screen opens; a failed clear goes unnoticed.
                    clearAllUnreadNotification();
                    startActivity(new Intent(mContext, NotificationLogActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    showSubscriptionAlertPopup(mContext, mPetOwnerSubscription);
                }
                break;

            default:
                break;
        }
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // No implementation
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // With the flag false, for example when only a few pets fit on screen, scroll events
            // do not touch the button.
            if (isScrollListenerActive) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: the user drags, the button hides and any pending show is cancelled;
                    // when the list goes idle the show runs 800 ms later, unless a new drag within
                    // those 800 ms cancels it again.
                    mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (imgAddPet.getVisibility() == View.VISIBLE)
                        FloatingButtonManager.hideFloatingButton(mContext, imgAddPet);
                    mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
                }
            }
            // The base call runs for every state, whether the flag is set or not.
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onBackPressed() {
        // An open menu is closed first, and then the double-press exit check applies.
        if (rlMenuLayout.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else {
            // Example: a press at 0 s shows the toast and sets the flag; a press at 1.5 s exits;
            // with no press until 2.5 s, the flag has been reset and the next press only shows the
            // toast again.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Resources res = getResources();
            // Example: with a 100 px row height, a 50 px margin and an 800 px list, 7 pets give
            // 750 px and leave the flag false, while 8 pets give 850 px and set it true.
            float totalHeightCalculate = (res.getDimension(R.dimen.pet_list_act_row_height) * mPetList.size()) + res.getDimension(R.dimen.margin_50);
            if (totalHeightCalculate >= rcPetList.getHeight()) {
                isScrollListenerActive = true;
            } else {
                isScrollListenerActive = false;
            }

        }
    }

    private void getNotificationCount() {
        // Asks for one log entry on page 1 only to read notificationUnreadCount from the payload;
        // the entries themselves are not used.
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", mLoggedPetOwner.id);
        map.put("user_type", "pet_owner");
        map.put("pageNumber", "1");
        map.put("limit", "1");
        Call<HttpResponse> call = apiService.notificationLogApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // A response without a body throws here, and the catch then hides the badge,
                    // as a failed call does.
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        // A count of zero hides the badge; any other count is shown as its decimal
                        // text.
                        if (payload.notificationUnreadCount != 0) {
                            txtNotificationCount.setVisibility(View.VISIBLE);
                            txtNotificationCount.setText(String.valueOf(payload.notificationUnreadCount));
                        } else {
                            txtNotificationCount.setVisibility(View.GONE);
                        }
                    } else {
                        txtNotificationCount.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    txtNotificationCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                txtNotificationCount.setVisibility(View.GONE);
            }
        });
    }

    private void clearAllUnreadNotification() {
        // Sent without waiting for a result; both callbacks are empty, so the outcome is ignored
        // and the badge is refreshed only on a later fetch.
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", mLoggedPetOwner.id);
        map.put("user_type", "pet_owner");
        Call<HttpResponse> call = apiService.clearNotificationApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
            }
        });
    }

    private void getPetList() {
        // Closes any open progress dialog and filter sheet before the new request, so neither sits
        // over the list being reloaded.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mLoggedPetOwner.id);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.petListApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // The progress dialog is closed before the body is read, so it goes away on
                    // the error path too.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if (response.body().success) {
                        ArrayList<Pet> pets = response.body().payload.pets;

                        // On an empty result the stored list is cleared and the list view hidden;
                        // the adapter is not given the empty list.
                        if (pets == null || pets.size() == 0) {
                            mPetList.clear();
                            txtNoPetFound.setVisibility(View.VISIBLE);
                            rcPetList.setVisibility(View.GONE);
                        } else {
                            txtNoPetFound.setVisibility(View.GONE);
                            rcPetList.setVisibility(View.VISIBLE);

                            mPetList.clear();
                            mPetList.addAll(pets);
                            mPetListAdapter.setData(mPetList);
                        }
                        // A fresh list drops any applied filter, so the next sheet opens with
                        // empty date fields.
                        mAppliedFilter = null;
                        // This assigns the same list object, not a copy, so every later clear or
                        // addAll on mPetList also changes mOwnerPetList, which the row click hands
                        // to TellanorDTO.
                        mOwnerPetList = mPetList;
                    } else {
                        // The server's own title and message are shown; the popup is kept so
                        // onStop can dismiss it.
                        mPetApiMessagePopup = CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A missing body or error object ends here and shows the generic
                    // server-unreachable alert.
                    mPetApiMessagePopup = CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // A canceled call shows nothing. Only connection, timeout, socket and unknown-host
                // failures get the retry popup; other failures show that the server is unreachable.
                if (!call.isCanceled()) {
                    // These network exceptions are treated as no connectivity and offered a retry;
                    // any other failure shows the generic alert.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        mPetApiMessagePopup = CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry sends the whole request again, reopening the progress
                                // dialog.
                                getPetList();
                            }

                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The dialog is shown after enqueue, but Retrofit on Android delivers callbacks on the
        // main thread, so no callback can run before this show; the call is passed to the dialog
        // along with the cancelable flag.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location fix is sent to the server.
        updatePetOwnerLocation(location);
    }

    @Override
    public void onGpsConnected(Location location) {
        // The first fix after connecting goes through the same upload as later updates.
        updatePetOwnerLocation(location);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 73: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.error(TAG, false, "Inside onRequestPermissionsResult");
                    mAppLocationManager.checkLocationSettings();

                } else {
                    AppLogger.error(TAG, false, "Permission denied: Inside onRequestPermissionsResult() method");
                    // These calls return false once the user has chosen not to be asked again, so
                    // the custom dialog is shown only when at least one of the two cannot be
                    // requested again.
                    boolean showFineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean showCoarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showFineLocationRationale && showCoarseLocationRationale) {
                        // The system can still ask for these permissions; nothing to do here.
                    } else {
                        // Any earlier copy of the custom dialog is closed first, so two never
                        // stack.
                        if (locPermissionDialog != null && locPermissionDialog.isShowing())
                            locPermissionDialog.dismiss();

                        if(mLocationPermissionCount == 0) {
                            // Currently this permission type is denied. But in future, user can get this permission
                            locPermissionDialog = PermissionManager.showCustomPermissionDialog(PetOwnerHomeActivity.this, getString(R.string.location_alert_for_mate_making), new PermissionManager.CustomPermissionDialogCallback() {
                                @Override
                                public void onCancelClick() {

                                }

                                @Override
                                public void onOpenSettingClick() {

                                }
                            });
                            mLocationPermissionCount++;
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.error(TAG, false, "Location setting onActivityResult");
        switch (requestCode) {
            // Only REQUEST_CHECK_SETTINGS is handled. On OK, updates start only when the client is
            // connected and not already updating, so a second update request is not started.
            case AppLocationManager.REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The client must be connected before updates can start.
                        if (mAppLocationManager.getGoogleApiClient().isConnected() && !mAppLocationManager.isRequestingLocationUpdates())
                            mAppLocationManager.startLocationUpdates();
                        // All required changes were successfully made
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        AppLogger.error(TAG, false, "User decline to enable device location.");
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // Use update location api to update the latest location of the pet owner.
    private void updatePetOwnerLocation(final Location location) {
        HashMap<String, String> map = new HashMap<>();
        // The user type comes from the UserType enum, while the notification calls send the
        // literal text pet_owner.
        map.put("user_type", UserType.petOwner.getType());
        map.put("user_id", mLoggedPetOwner.id);
        // Coordinates are sent as Java's decimal text of the double, for example 12.9716 becomes
        // the text 12.9716.
        map.put("latitude", String.valueOf(location.getLatitude()));
        map.put("longitude", String.valueOf(location.getLongitude()));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.updateLocationApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Closes the shared progress dialog whenever the upload ends, whichever request
                // opened it.
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                try {
                    if (response.body().success) {
                        // After a successful upload the location manager's onStop is called; the
                        // next onStart of this screen calls its onStart again.
                        mAppLocationManager.onStop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                // A failed upload is only logged, and the next location callback sends a fresh
                // one.
                t.printStackTrace();
            }
        });
    }

    private void openFilterSheet() {
        // A new sheet is built on every open and kept in the field so getPetList and the filter
        // task can dismiss it.
        mBottomSheetDialog = new BottomSheetDialog(PetOwnerHomeActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_date_filter_bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);

        ((View) sheetView.getParent()).setBackgroundColor(Color.parseColor("#CCFFFFFF"));

        mBottomSheetDialog.show();
        final EditText editFromDate = (EditText) sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = (EditText) sheetView.findViewById(R.id.editToDate);
        final Button btnApply = (Button) sheetView.findViewById(R.id.btnApply);
        final TextView btnClear = (TextView) sheetView.findViewById(R.id.txtClearFilter);
        RelativeLayout rlDismiss = (RelativeLayout) sheetView.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = (ImageView) sheetView.findViewById(R.id.imgDismiss);


        RelativeLayout rlTopLayout = (RelativeLayout) sheetView.findViewById(R.id.rlTopHeader);
        TextView txtDate = (TextView) sheetView.findViewById(R.id.txtDateText);

        // Paints the sheet header with a left-to-right gradient and partial alpha.
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1ABDD2, 0xFF1A9ABA});
        topBar.setAlpha(200);
        rlTopLayout.setBackground(topBar);

        txtDate.setText(R.string.sort_by_last_visit_date);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        mBottomSheetDialog.dismiss();
                        break;

                    case R.id.editFromDate:
                        // The date picker writes the chosen date into the field as display text,
                        // and Apply later converts that text.
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editFromDate, null, null);
                        break;

                    case R.id.editToDate:
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editToDate, null, null);
                        break;

                    case R.id.txtClearFilter:
                        // Clearing only empties the fields; the applied filter and the list stay
                        // as they are until Apply is pressed.
                        editFromDate.setText("");
                        editToDate.setText("");
                        break;
                    case R.id.btnApply:
                        // Exactly one filled date is rejected and the sheet stays open; both empty
                        // or both filled go on to the filter.
                        if (editFromDate.getText().toString().trim().length() != 0 && editToDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_to_date), "", 0);
                            return;
                        } else if (editToDate.getText().toString().trim().length() != 0 && editFromDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_from_date), "", 0);
                            return;
                        } else {
                            mAppliedFilter = new FilterData();
                            // Preparing data at run time.
                            mAppliedFilter.fromDate = (editFromDate.getText().toString().trim().length() != 0) ? CommonUtils.convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                            mAppliedFilter.toDate = (editToDate.getText().toString().trim().length() != 0) ? CommonUtils.convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                // Parsing the converted text again gives Date objects that can be
                                // compared with before and after.
                                fromDate = (mAppliedFilter.fromDate == null || mAppliedFilter.fromDate.length() == 0) ? null : dateFormat.parse(mAppliedFilter.fromDate);
                                toDate = (mAppliedFilter.toDate == null || mAppliedFilter.toDate.length() == 0) ? null : dateFormat.parse(mAppliedFilter.toDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                             // A range whose end is before its start discards the filter and shows
                             // the full list again, while the sheet stays open.
                             if (fromDate != null && toDate != null && toDate.before(fromDate)) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.to_date_must_be_greater_than_from_date_msg), "", 0);
                                mAppliedFilter = null;
                                mPetListAdapter.setData(mPetList);
                                 return;
                            }

                            // The progress dialog opens on the main thread, the pets are filtered
                            // off it, and the result is shown back on the main thread.
                            new AsyncTask<Void, Void, ArrayList<Pet>>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, null);
                                    mProgressDialog.show();
                                }

                                @Override
                                protected ArrayList<Pet> doInBackground(Void... params) {
                                    ArrayList<Pet> list = new ArrayList<>();
                                    ArrayList<Pet> dataList = new ArrayList<>();
                                    // The loop runs over a copy of mPetList made when the
                                    // background work starts, not over the stored list itself.
                                    dataList.addAll(mPetList);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    for (int i = 0; i < dataList.size(); i++) {
                                        Date visitDate = null;
                                        Pet pet = dataList.get(i);
                                        try {
                                            visitDate = (pet.lastVisited == null || pet.lastVisited.length() == 0) ? null : dateFormat.parse(pet.lastVisited);
                                            // Both bounds empty keeps every pet; validation rules
                                            // out only one bound being set.
                                            if (fromDate == null && toDate == null) { // Both the fields are empty
                                                list.add(pet);

                                            } else if (fromDate != null && toDate != null && visitDate == null) { // Pet's last visit date is empty
                                                list.add(pet);
                                            } else {
                                                // Both ends are inclusive: a visit on the from or to
                                                // day is kept, since equals is checked as well as
                                                // before and after.
                                                if (fromDate != null && toDate != null && (fromDate.before(visitDate) || fromDate.equals(visitDate)) && (toDate.after(visitDate) || toDate.equals(visitDate))) {
                                                    list.add(pet);
                                                }
                                            }

                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // An empty result becomes one placeholder pet marked
                                    // no_record_found, so the adapter always gets at least one
                                    // item.
                                    if (list.size() == 0) {
                                        Pet noRecord = new Pet();
                                        noRecord.recordType = "no_record_found";
                                        list.add(noRecord);
                                    }
                                    return list;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Pet> pets) {
                                    super.onPostExecute(pets);
                                    if (mProgressDialog != null && mProgressDialog.isShowing())
                                        mProgressDialog.dismiss();

                                    mBottomSheetDialog.dismiss();
                                    // Only the adapter gets the filtered list; mPetList keeps
                                    // every pet for the next filter or reset.
                                    mPetListAdapter.setData(pets);
                                }
                            }.execute();
                        }
                        break;
                }

            }
        };
        editFromDate.setOnClickListener(listener);
        editToDate.setOnClickListener(listener);
        btnApply.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        btnClear.setOnClickListener(listener);
        // Reopening the sheet shows the last applied dates, converted back from yyyy-MM-dd to
        // display form.
        if(mAppliedFilter != null) {
            // Preparing data at run time.
            editFromDate.setText((mAppliedFilter.fromDate == null || mAppliedFilter.fromDate.length() == 0) ? "" : CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate));
            editToDate.setText((mAppliedFilter.toDate == null || mAppliedFilter.toDate.length() == 0) ? "" : CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate));
        }
    }
}
