/*
 * Shows the logged-in vet's pet owners, loaded from the server, in a RecyclerView that the vet can
 * narrow by a text search or by a last-visit date range chosen in a bottom sheet. onCreate wires
 * the views and an empty adapter. Each onStart closes the menu and calls getPetOwnerList, which
 * copies the server list into mPetOwnerList and pushes it to the adapter. The search filter and
 * the date filter both read that master list and replace only the adapter's rows. mAppliedFilter
 * marks an active date filter: Apply sets it, and typing or a successful reload clears it. Adding
 * an owner first requires a bank account, a Razorpay account id and an active subscription, and
 * the broadcast receiver and onActivityResult refresh the cached vet so these checks see current
 * data.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.Checkout;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.notification.NotificationDialog;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.menu.BankAccountActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DatePickerManager;
import com.tellanor.droid.utils.helper.KeyboardUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Vet home screen which contains Filter button, Search view and RecyclerView containing all the Pet Owners details...
 */

public class VetHomeActivity extends NavigationDrawerActivity
        implements ViewBinder,
        View.OnClickListener,
        KeyboardUtil.KeyboardVisibilityListener {

    /**
     * Log tag used by the search filter's AppLogger calls.
     */
    private final String TAG = VetHomeActivity.class.getSimpleName();

    /**
     * Declaration of Widget Instances
     */
    private ProgressDialog mProgressDialog;
    private RecyclerView rcPetOwnerList;
    private ImageView imgAddPetOwner;
    private EditText editSearch;
    private ImageView imgMenu;
    private ImageView imgSearch;
    private ImageView imgNotification;
    private ImageView imgOnFilter;
    private BottomSheetDialog mBottomSheetDialog;
    private TextView txtNoPetOwnerFound;

    /**
     * Miscellaneous variables...
     */
    private Context mContext;
    /**
     * Created in onCreate. Search and date filtering both go through this adapter, which holds its
     * own row list separate from mPetOwnerList.
     */
    private PetOwnerAdapter mOwnerAdapter;
    /**
     * Master copy of the owners from the last successful non-empty load. Both filters always start
     * from this list, never from the rows on screen.
     */
    private ArrayList<PetOwner> mPetOwnerList;
    /**
     * Null means no date range is active. Apply sets it. Typing in the search box, an invalid
     * range or a successful reload sets it back to null. When it is set, the sheet is pre-filled
     * with its dates on the next open.
     */
    private FilterData mAppliedFilter;            //applied Filter...

    /**
     * The popups are kept in fields so that onStop can dismiss any that are still showing.
     */
    private android.app.AlertDialog mPetOwnerApiMessagePopup;
    private AlertDialog mAddPetOwnerPopup;
    private android.app.AlertDialog mBankAccountDetailPopup;
    /**
     * True only during the 2000 ms after a first back press. A second press inside that window
     * exits.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Request code passed to startActivityForResult for BankAccountActivity and matched in
     * onActivityResult.
     */
    public static final int ADD_BANK_AC_DETAIL = 1;
    /**
     * Refreshed from mLoggedVet in every onStart. The add-owner check treats null as having no
     * active subscription, while a row click treats only an expired plan as blocking.
     */
    private SubscriptionPlan mVetSubscription;
    /**
     * Parsed bounds of the last Apply. They are written on the UI thread and read by the
     * background filtering task.
     */
    private Date fromDate, toDate;

    /**
     * This method retrieves the view references
     */
    @Override
    public void getViewReferences() {
        // Must run before setListenerOnViews, which dereferences every one of these fields.
        imgAddPetOwner = (ImageView) findViewById(R.id.imgAddPetOwner);
        rcPetOwnerList = (RecyclerView) findViewById(R.id.rcPetOwner);
        editSearch = (EditText) findViewById(R.id.editSearch);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgSearch = (ImageView) findViewById(R.id.imgSearch);
        imgNotification = (ImageView) findViewById(R.id.imgNotification);
        txtNoPetOwnerFound = (TextView) findViewById(R.id.txtNoPetOwnerFound);
        imgOnFilter = (ImageView) findViewById(R.id.imgOnFilter);
    }

    /**
     * This method sets the listeners on views
     */
    @Override
    public void setListenerOnViews() {

        imgAddPetOwner.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        imgNotification.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        imgOnFilter.setOnClickListener(this);

        setClickEffectOnImage(imgAddPetOwner);
        setClickEffectOnImage(imgMenu);
        setClickEffectOnImage(imgNotification);
        setClickEffectOnImage(imgOnFilter);

        /**
         * Action Listener for editSearch
         */
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is consumed. Other actions return false so the
                // editor's default handling still runs.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filters with the trimmed text and then hides the keyboard, so the results
                    // are not covered.
                    mOwnerAdapter.getFilter().filter(editSearch.getText().toString().trim());
                    hideSoftKeyboard(mContext);
                    handled = true;
                }

                return handled;
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Refilters on every keystroke using the untrimmed text. Clearing the date filter
                // means the rows now come from a text search over the full list, and the sheet
                // will not pre-fill old dates. setText("") calls elsewhere also pass through here:
                // an empty query makes filterServices return the whole master list.
                mOwnerAdapter.getFilter().filter(charSequence);
                mAppliedFilter = null;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        // Every image listener in this activity is this method, so the view id picks the action.
        switch (v.getId()) {

            case R.id.imgOnFilter:
                hideSoftKeyboard(mContext);
                openFilterSheet();          //Open Filter Sheet...
                break;

            case R.id.imgSearch:
                mOwnerAdapter.getFilter().filter(editSearch.getText().toString().trim());
                break;

            case R.id.imgMenu:
                hideSoftKeyboard(mContext);
                openMenu();
                break;

            case R.id.imgAddPetOwner:
                // The checks run in order: first no bank account at all, then a bank account
                // without a Razorpay account id, then the subscription. Only when all three pass
                // does the owner-type chooser open.
                if (mLoggedVet.bankAccount == null) {
                    showAddBankAccountDetailAlert();
                } else if (mLoggedVet.bankAccount != null && mLoggedVet.bankAccount.razorPayBankAccountId == null) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }
                    }, getString(R.string.razor_pay_account_id_alert), "", 0);
                } else {
                    // This needs a non-null plan whose expiry has not passed. A null plan, or one
                    // that has expired, shows the subscription alert instead.
                    if (mVetSubscription != null && (mVetSubscription == null || !CommonUtils.isSubscriptionExpired(mVetSubscription.expiryDate))) {
                        chooseTypeOfPetOwner();
                    } else {
                        //Display Alert Message in case there is no active subscription
                        BaseActivity.showSubscriptionAlertPopup(mContext, mVetSubscription);
                    }

                }
                // Runs after every branch. Through the TextWatcher it restores the unfiltered list
                // and drops any date filter.
                editSearch.setText("");
                break;
        }
    }

    /**
     * This method handles the onBackPressed operations...
     */
    @Override
    public void onBackPressed() {

        // rlMenuLayout comes from NavigationDrawerActivity. When the menu is open, back only
        // closes it and never counts toward exiting.
        if (rlMenuLayout.getVisibility() == View.VISIBLE) {

            closeMenu();
        } else {
            /**
             * Exit on Back Key Pressed...
             */
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                // First press: set the flag, show a hint, and post a reset 2000 ms later. For
                // example, presses at 0 s and 1.5 s exit, but a second press at 2.5 s only shows
                // the hint again.
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * OnCreate Method Of the activity.
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vet_home);

        /**
         * Sets the Tool bar
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /**
         * Preloading Checkout...
         */
        Checkout.preload(getApplicationContext());

        /**
         * set up views and variables...
         */
        mContext = VetHomeActivity.this;
        // The stored user is cast to Vet, so this screen assumes a vet is logged in. The instance
        // is needed before setUpNavigationDrawer and before any request that reads userId.
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();        //retrieve Logged in User from AppPreference

        /**
         * Register For Receiving Notification
         */
        registerReceiver(razorPayAccountUpdateReceiver, new IntentFilter(NotificationType.razorPayAccountIdUpdated.getType()));

        // Sets up the navigation drawer for the logged-in vet inside rlMenuLayout.
        setUpNavigationDrawer(mLoggedVet, (RelativeLayout) findViewById(R.id.rlMenuLayout));            //setup the Navigation Drawer

        // References first, then listeners, because the listeners are attached to the fields that
        // the first call fills.
        getViewReferences();            //View References
        setListenerOnViews();           //set listener

        // Routes keyboard show and hide events to onKeyboardVisibilityChanged for the content
        // layout.
        KeyboardUtil.setKeyboardVisibilityListener(this, R.id.rlContentVetHome, this);
        imgOnFilter.setTag(0);               //tag On FirstLaunch: 0


        /**
         * setting up the pet owner list
         */
        mPetOwnerList = new ArrayList<>();
        // The adapter starts empty. Rows appear only after getPetOwnerList succeeds in onStart.
        rcPetOwnerList.setHasFixedSize(true);
        rcPetOwnerList.setLayoutManager(new LinearLayoutManager(mContext));
        rcPetOwnerList.addItemDecoration(new VerticalSpaceItemDecoration
                ((int) mContext.getResources().getDimension(R.dimen.vet_home_act_listview_divider_height)));
        mOwnerAdapter = new PetOwnerAdapter();
        rcPetOwnerList.setAdapter(mOwnerAdapter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Closes the drawer menu every time the activity comes back to the foreground, so it never
        // reopens left open.
        closeMenu();

        // Reloads on every start, so owners added in the add or search screens appear on return.
        // The request uses whichever mLoggedVet is current at this point, which is the one re-read
        // just below as of the previous start.
        getPetOwnerList();              // retrieve the pet owner list from server.

        // Re-read from preferences so that bank, Razorpay and subscription changes made in other
        // screens are seen. mVetSubscription is derived from this fresh instance.
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        mVetSubscription = mLoggedVet.subscription;
    }


    @Override
    protected void onStop() {
        super.onStop();

        /**
         * Dismiss popups on onStop()
         */
        if (mPetOwnerApiMessagePopup != null) {
            // Each popup is dismissed only if it was ever created and is still showing, so none
            // stay on screen after the activity is no longer visible.
            if (mPetOwnerApiMessagePopup.isShowing()) {
                mPetOwnerApiMessagePopup.dismiss();
            }
        }

        if (mAddPetOwnerPopup != null) {
            if (mAddPetOwnerPopup.isShowing()) {
                mAddPetOwnerPopup.dismiss();
            }
        }

        if (mBankAccountDetailPopup != null) {

            if (mBankAccountDetailPopup.isShowing()) {
                mBankAccountDetailPopup.dismiss();
            }
        }

        // The notification dialog is a shared instance, so it is dismissed here as well.
        NotificationDialog.getInstance().dismissNotificationDialog();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. The receiver stays registered for the
        // whole life of the activity, including while it is stopped.
        super.onDestroy();
        /**
         * Unregister the receiver
         */
        unregisterReceiver(razorPayAccountUpdateReceiver);
    }


    //Receives the notification that the razor pay account id of the vet has been updated.
    private BroadcastReceiver razorPayAccountUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only re-reads the vet. The next tap on the add button then sees the updated
            // razorPayBankAccountId.
            mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();        //retrieve the updated instance of vet.
        }
    };

    /**
     * ====================================================================
     * Method to listen onActivityResult Result...
     * ====================================================================
     *
     * @param requestCode Integer value bearing the nature of the request.
     * @param resultCode  Integer value bearing the result from the
     *                       child activity.
     * @param data       Instance of {@link Intent}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ADD_BANK_AC_DETAIL is handled. Any other request code falls through untouched.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case ADD_BANK_AC_DETAIL:
                /**
                 * on Success
                 */
                if (resultCode == RESULT_OK) {
                    // On success the bank account was saved by the child screen, so the vet is
                    // reloaded for the add-owner check. Cancel or other results keep the old
                    // instance.
                    mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();        //retrieve the Logged Vet
                }
                break;
        }
    }

    /**
     * Builds a framework dialog with a single OK button. The dialog can be cancelled by back or by
     * an outside touch, and cancelling leaves the vet unchanged.
     */
    private void showAddBankAccountDetailAlert() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setMessage(getString(R.string.bank_account_detail_alert));
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            // Dismisses first, then opens BankAccountActivity for a result, so
                            // onActivityResult can refresh the vet afterwards.
                            dialog.dismiss();
                        }
                        startActivityForResult(new Intent(mContext, BankAccountActivity.class), ADD_BANK_AC_DETAIL);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });

        mBankAccountDetailPopup = builder.create();
        mBankAccountDetailPopup.setCanceledOnTouchOutside(true);
        mBankAccountDetailPopup.show();
    }

    /**
     * This method opens the filter sheet...
     */
    private void openFilterSheet() {

        /**
         * open Filter Sheet...
         */
        mBottomSheetDialog = new BottomSheetDialog(this);
        // A new sheet and view are built on every open and replace mBottomSheetDialog. Earlier
        // listeners are therefore never reused.
        View sheetView = getLayoutInflater().inflate(R.layout.layout_date_filter_bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);
        ((View) sheetView.getParent()).setBackgroundColor(Color.parseColor("#CCFFFFFF"));

        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // With no date filter active, clearing the search text restores the full list
                // through the TextWatcher. This way a leftover text search and a new date filter
                // never combine.
                if (mAppliedFilter == null) editSearch.setText("");       //if no Filter is applied then reset search box text
            }
        });
        mBottomSheetDialog.show();
        //init views
        final EditText editFromDate = (EditText) sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = (EditText) sheetView.findViewById(R.id.editToDate);
        Button btnApply = (Button) sheetView.findViewById(R.id.btnApply);
        TextView btnClear = (TextView) sheetView.findViewById(R.id.txtClearFilter);
        RelativeLayout rlDismiss = (RelativeLayout) sheetView.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = (ImageView) sheetView.findViewById(R.id.imgDismiss);
        TextView txtDate = (TextView) sheetView.findViewById(R.id.txtDateText);
        RelativeLayout rlTopLayout = (RelativeLayout) sheetView.findViewById(R.id.rlTopHeader);

        // Same two-colour left-to-right header gradient as the add-owner dialog. setAlpha takes
        // 0–255, so 200 leaves it slightly see-through.
        GradientDrawable topGradientBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#FF1ABDD2"), Color.parseColor("#FF1A9ABA")});
        topGradientBackground.setAlpha(200);
        rlTopLayout.setBackground(topGradientBackground);

        txtDate.setText(R.string.sort_by_last_visit_date);

        /**
         * Set Listeners..
         */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {

                    /**
                     * Filter Sheet Dismissal...
                     */
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        // Closes the sheet without touching mAppliedFilter or the rows.
                        mBottomSheetDialog.dismiss();
                        break;

                    /**
                     * For opening date and time picker dialog
                     */
                    case R.id.editFromDate:
                        //open the date Picker for "From date"
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editFromDate, null, null);
                        break;
                    case R.id.editToDate:
                        //open the date Picker for "To date"
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editToDate, null, null);
                        break;

                    /**
                     * For clearing the filter
                     */
                    case R.id.txtClearFilter:
                        // Clears only the fields. Nothing changes until Apply, and applying with
                        // both fields empty shows every owner.
                        editFromDate.setText("");      //Clear From Date...
                        editToDate.setText("");        //Clear To   Date...
                        break;

                    /**
                     * in-case apply button is clicked then the filter sheet dates will be
                     * persisted and the list filtered.
                     */
                    case R.id.btnApply:

                        // Both dates are required, or neither. For example, a From date with an
                        // empty To date alerts and returns, leaving the sheet open and
                        // mAppliedFilter as it was.
                        if (!(editFromDate.getText().toString().trim().length() == 0) && editToDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"To date\"", "", 0);
                            return;
                        } else if (!(editToDate.getText().toString().trim().length() == 0) && editFromDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"From date\"", "", 0);
                            return;
                        }
                        // The entered display dates are stored as yyyy-MM-dd strings, and an empty
                        // field stays "". openFilterSheet converts them back when it pre-fills the
                        // sheet.
                        mAppliedFilter = new FilterData();

                        //set updated filter data from Filter Sheet...
                        mAppliedFilter.fromDate = editFromDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                        mAppliedFilter.toDate = editToDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";

                        // The strings are parsed back into Date values for comparison. A
                        // ParseException is only logged.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            fromDate = mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0 ? sdf.parse(mAppliedFilter.fromDate) : null;  //from date
                            toDate = mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0 ? sdf.parse(mAppliedFilter.toDate) : null;         //to date
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // The range is inclusive because before() is strict: From and To on the
                        // same day pass. To on the 5th with From on the 10th alerts, drops the
                        // filter and shows the full master list.
                        if (fromDate != null && toDate != null && toDate.before(fromDate)) {              //"To date" must be greater than "From date"
                            CommonUtils.showAlertMessage(mContext, null, "\"To date\" must be greater than \"From date\"", "", 0);
                            mAppliedFilter = null;          //resetting filters.
                            mOwnerAdapter.setData(mPetOwnerList);
                            return;
                        }

                        /**
                         * Async task to filter list and update
                         */
                        new AsyncTask<Void, Void, ArrayList<PetOwner>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, null);
                                mProgressDialog.show();
                            }

                            @Override
                            protected ArrayList<PetOwner> doInBackground(Void... voids) {
                                ArrayList<PetOwner> filteredOwners = new ArrayList<>();
                                //data list
                                ArrayList<PetOwner> data = new ArrayList<>();
                                // Works on a snapshot of the master list, so the loop is not
                                // walking mPetOwnerList itself.
                                data.addAll(mPetOwnerList);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                for (int i = 0; i < data.size(); i++) {
                                    PetOwner petOwner = data.get(i);

                                    try {
                                        // Only the leading yyyy-MM-dd part is read, because
                                        // SimpleDateFormat.parse ignores trailing text such as a
                                        // time. An empty or null lastVisited gives null.
                                        Date dateFromServer = petOwner.lastVisited != null && petOwner.lastVisited.length() != 0 ? sdf.parse(petOwner.lastVisited) : null;
                                        //Matching Time interval...

                                        if (fromDate == null && toDate == null) {
                                            filteredOwners.add(petOwner);
                                        } else if (fromDate != null && toDate != null && dateFromServer == null) {
                                            filteredOwners.add(petOwner);
                                        } else if (fromDate != null && toDate != null && (fromDate.before(dateFromServer) || fromDate.equals(dateFromServer)) && (toDate.after(dateFromServer) || toDate.equals(dateFromServer))) {
                                            filteredOwners.add(petOwner);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // An empty result becomes a single dummy owner, which the adapter
                                // draws as the "no record found" row.
                                if (filteredOwners.size() == 0) {
                                    PetOwner petOwner = new PetOwner();
                                    petOwner.isDummy = true;
                                    filteredOwners.add(petOwner);
                                }

                                return filteredOwners;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<PetOwner> services) {
                                super.onPostExecute(services);

                                if (mProgressDialog != null) {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                }
                                //Updating adapter with the changed object...
                                mBottomSheetDialog.dismiss();
                                // setData copies the list, so the adapter does not share the
                                // task's result.
                                mOwnerAdapter.setData(services);
                            }
                        }.execute();
                        break;
                }
            }
        };


        editFromDate.setOnClickListener(listener);
        editToDate.setOnClickListener(listener);
        btnApply.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        btnClear.setOnClickListener(listener);

        // Re-opening with an active filter shows its dates again, converted from yyyy-MM-dd back
        // to the display format.
        if (mAppliedFilter != null) {

            //set dates...
            editFromDate.setText(mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0 ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate) : "");
            editToDate.setText(mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0 ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate) : "");
        }

    }


    /**
     * ====================================================================
     * Choose between existing or New Pet-Owner
     * ====================================================================
     */
    private void chooseTypeOfPetOwner() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View dialogLayout = inflater.inflate(R.layout.dialog_add_petowner, null);
        builder.setView(dialogLayout);

        // Clicks outside do not close this dialog. It closes only through the dismiss controls or
        // one of the two buttons.
        mAddPetOwnerPopup = builder.create();
        mAddPetOwnerPopup.setCanceledOnTouchOutside(false);

        final ColorDrawable backgroundColor = new ColorDrawable(Color.WHITE);
        backgroundColor.setBounds(5, 5, 5, 5);
        backgroundColor.setAlpha(210);
        // The window is only available after create(). Its background is white at alpha 210 out of
        // 255.
        mAddPetOwnerPopup.getWindow().setBackgroundDrawable(backgroundColor);
        mAddPetOwnerPopup.setCanceledOnTouchOutside(false);

        mAddPetOwnerPopup.show();

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#FF1ABDD2"), Color.parseColor("#FF1A9ABA")});
        gradientDrawable.setAlpha(200);

        final ImageView imgDismiss = (ImageView) dialogLayout.findViewById(R.id.imgDismiss);
        RelativeLayout rlDismiss = (RelativeLayout) dialogLayout.findViewById(R.id.rlDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) dialogLayout.findViewById(R.id.rlTopHeader);
        final Button btnNew = (Button) dialogLayout.findViewById(R.id.btnNewPetOwner);
        final Button btnExisting = (Button) dialogLayout.findViewById(R.id.btnExisingPetOwner);

        rlTopLayout.setBackground(gradientDrawable);

        View.OnClickListener viewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every action dismisses the popup first, so it is not left behind under the
                // screen being started.
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        mAddPetOwnerPopup.dismiss();
                        break;

                    case R.id.btnNewPetOwner:
                        mAddPetOwnerPopup.dismiss();
                        Intent intentAddPetOwner = new Intent(mContext, AddPetOwnerActivity.class);
                        // Opens a screen to add a new owner. The onStart reload shows the new
                        // owner when the user returns.
                        startActivity(intentAddPetOwner);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;

                    case R.id.btnExisingPetOwner:
                        mAddPetOwnerPopup.dismiss();
                        // Opens the screen that searches for an existing owner.
                        Intent intent = new Intent(mContext, SearchPetOwnerActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                }
            }
        };
        imgDismiss.setOnClickListener(viewListener);
        rlDismiss.setOnClickListener(viewListener);
        btnNew.setOnClickListener(viewListener);
        btnExisting.setOnClickListener(viewListener);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the keyboard whenever the window loses focus, for example when a dialog or sheet
        // takes over.
        if (!hasFocus) {
            hideSoftKeyboard(this);
        }
    }

    /**
     * ====================================================================
     * This method retrieve the Pet Owner List from {@link ApiEndPoint#petOwnerListApiCall}
     * ====================================================================
     */
    private void getPetOwnerList() {

        /**
         * ====================================================================
         * Dismiss any progress dialog showing
         * ====================================================================
         */
        if (mProgressDialog != null) {
            // Closes any earlier progress dialog first, so that repeated calls from retry or
            // onStart do not stack dialogs.
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        /**
         * ====================================================================
         * Dismiss filter sheet for any alive instance
         * ====================================================================
         */
        if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();

        /**
         * ====================================================================
         * building request params
         * ====================================================================
         */
        HashMap<String, String> params = new HashMap<>();
        // The list is requested per vet, keyed by the logged-in vet's userId.
        params.put("vet_id", mLoggedVet.userId);

        /**
         * ====================================================================
         * Service call
         * ====================================================================
         */
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // Retrofit delivers enqueue callbacks on the main thread, so they can touch views. They
        // also run only after this method returns, which means mProgressDialog at the bottom
        // already exists by then.
        Call<HttpResponse> call = apiService.petOwnerListApiCall(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {

                    // The progress dialog is dismissed before parsing, so any error alert below
                    // appears over the bare screen.
                    if (mProgressDialog != null) mProgressDialog.dismiss();

                    // A null body, payload or error object throws here and lands in the catch,
                    // which shows the server-unreachable alert.
                    if (response.body().success) {

                        ArrayList<PetOwner> serviceList = response.body().payload.petOwners;

                        // A missing or empty list switches to the "no pet owner" text. In
                        // that case mPetOwnerList and the adapter rows are left as they were.
                        if (serviceList == null || serviceList.size() == 0) {
                            txtNoPetOwnerFound.setVisibility(View.VISIBLE);
                            rcPetOwnerList.setVisibility(View.GONE);
                        } else {
                            //recycler View
                            txtNoPetOwnerFound.setVisibility(View.GONE);
                            rcPetOwnerList.setVisibility(View.VISIBLE);

                            // The master list is refilled in place, and the adapter gets its own
                            // copy through setData.
                            mPetOwnerList.clear();
                            mPetOwnerList.addAll(serviceList);
                            mOwnerAdapter.setData(mPetOwnerList);
                        }

                        // Cleared on every successful response, including an empty one, because
                        // the rows no longer reflect any date range.
                        mAppliedFilter = null;
                    } else {    // success : false

                        /**
                         * Show the error returned by the server
                         */
                        mPetOwnerApiMessagePopup = CommonUtils.showAlertMessage(mContext,
                                new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {}
                                },
                                response.body().error.errorMessage,
                                response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) { // exception
                    // Any exception while handling the response is logged and reported with the
                    // generic server-unreachable alert.
                    e.printStackTrace();
                    /**
                     * Error Occurred
                     */
                    mPetOwnerApiMessagePopup = CommonUtils.showAlertMessage(mContext,
                            null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                // Dismissed on every failure. A popup follows only for the network errors checked
                // below.
                if (mProgressDialog != null) mProgressDialog.dismiss();

                // Only connection, timeout, socket and unknown-host errors on a call that was not
                // cancelled show the retry popup. Any other failure, or a cancelled call, ends
                // silently.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                        t instanceof SocketException || t instanceof UnknownHostException)) {
                    mPetOwnerApiMessagePopup = CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry starts a fresh request through the same method, and that
                            // request also builds its own progress dialog.
                            getPetOwnerList();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });

        /**
         * ====================================================================
         * Showing the progress dialog with cancellable mode.
         * ====================================================================
         */
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {

        // The add button hides while the keyboard is up. It comes back 50 ms after the keyboard
        // closes.
        if (isKeyboardVisible) imgAddPetOwner.setVisibility(View.GONE);
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgAddPetOwner.setVisibility(View.VISIBLE);
                }
            }, 50);
        }
    }


    /**
     * ====================================================================
     * Adapter class for displaying the Pet Owner List...
     * ====================================================================
     */
    public class PetOwnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        /**
         * View type for dummy owners. Both filters add one dummy when nothing matches.
         */
        private final int ITEM_TYPE_NO_PET_OWNER = 0;
        private final int ITEM_TYPE_PET_OWNER = 1;

        /**
         * Replaced rather than edited. setData puts a copy here, while a search result may be
         * mPetOwnerList itself when the query is blank.
         */
        private List<PetOwner> mItems;
        private Resources resources;

        public PetOwnerAdapter() {
            mItems = new ArrayList<>();
            resources = VetHomeActivity.this.getResources();
        }

        /**
         * A new Filter is built on each call. performFiltering runs on the Filter's worker thread
         * and publishResults runs on the UI thread.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence mQuery) {
                    AppLogger.error(TAG, false, "Text to be searched => " + mQuery.toString());
                    FilterResults results = new FilterResults();
                    if (mQuery != null) {
                        // Always searches the full master list, so one query never narrows the
                        // results of the previous one.
                        List<PetOwner> filtered = filterServices(mPetOwnerList, mQuery.toString());
                        results.values = filtered;
                        results.count = filtered.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Both branches notify in the same way. A blank query therefore still redraws
                    // the whole master list.
                    mItems = (List<PetOwner>) results.values;

                    if (results != null && results.count > 0) {
                        mOwnerAdapter.notifyDataSetChanged();
                    } else {
                        mOwnerAdapter.notifyDataSetChanged();
                    }
                }
            };
            return filter;
        }

        /**
         * ====================================================================
         * Method to Update Data
         * ====================================================================
         *
         * @param data Container {@link ArrayList} of {@link PetOwner}.
         */
        public void setData(ArrayList<PetOwner> data) {
            // Copies the data into a new list, so a later clear and refill of mPetOwnerList does
            // not change the rows until the next setData.
            mItems = new ArrayList<>();
            mItems.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // Dummy rows get a layout with no click handling. Real rows get the owner layout with
            // a click listener.
            if (viewType == ITEM_TYPE_NO_PET_OWNER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
                viewHolder = new NoOwnerViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pet_owner_list, parent, false);
                viewHolder = new OwnerViewHolder(v);

                /**
                 * Row OnClick Listener
                 */
                final OwnerViewHolder ownerViewHolder = (OwnerViewHolder) viewHolder;
                // The listener is attached once per holder. The clicked owner is looked up at
                // click time from the holder's current adapter position, so recycled holders open
                // the right owner.
                ownerViewHolder.rlParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // The search text is cleared 150 ms after the tap, which resets the
                            // list through the TextWatcher once navigation has started.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    editSearch.setText("");
                                }
                            }, 150);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideSoftKeyboard(mContext);             //hide soft keyboard...
                        // An expired vet subscription opens the plan screen instead of the owner.
                        // A null subscription is not blocked here.
                        if (mVetSubscription != null && CommonUtils.isSubscriptionExpired(mVetSubscription.expiryDate)) {
                            //Open the current subscription plan in case the subscription has expired
                            startActivity(new Intent(mContext, CurrentSubsPlanActivity.class));
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } else {
                            try {

                                // getAdapterPosition can return -1 for a holder that is being
                                // removed. get() then throws, and the catch below shows a toast
                                // instead.
                                PetOwner clickedOwner = mItems.get(ownerViewHolder.getAdapterPosition());

                                Intent intent = new Intent(mContext, PetListActivity.class);
                                // PetListActivity receives the owner as the "pet_owner" extra, so
                                // PetOwner must be storable in an Intent.
                                intent.putExtra("pet_owner", clickedOwner);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int itemType = getItemViewType(position);
            // Fetched for every row, but read only in the owner branch.
            PetOwner owner = mItems.get(position);

            if (itemType == ITEM_TYPE_NO_PET_OWNER) {
                NoOwnerViewHolder noPetOwner = (NoOwnerViewHolder) holder;
                noPetOwner.txtNoPetOwner.setText(getString(R.string.no_record_found));
            } else if (itemType == ITEM_TYPE_PET_OWNER) {
                final OwnerViewHolder ownerViewHolder = (OwnerViewHolder) holder;

                ownerViewHolder.txtOwnerName.setText(owner.name);
                // The phone number is shown after the country-code prefix string and a space.
                ownerViewHolder.txtPhoneNo.setText(resources.getString(R.string.country_code) + " " + owner.phoneNumber);

                if (owner.lastVisited != null && !owner.lastVisited.isEmpty()) {
                    // Keeps only the text before the first space, which is the date part, and
                    // converts it to the display format. An empty or null value shows the "not
                    // applicable" text instead.
                    String lastVisitDate = CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(owner.lastVisited.split(" ")[0]);

                    ownerViewHolder.txtLastSeen.setText(String.format(getString(R.string.last_seen), lastVisitDate));
                } else {
                    ownerViewHolder.txtLastSeen.setText(String.format(getString(R.string.last_seen), getString(R.string.not_applicable)));
                }

                /*
                * Setting normal color for an active subscription else apply expiry color...
                * */
                SubscriptionPlan petOwnerSubscriptionPlan = owner.subscription;
                // The name uses the normal colour only when the owner has a plan that has not
                // expired. A missing or expired plan uses the expiry colour.
                if (petOwnerSubscriptionPlan != null && (petOwnerSubscriptionPlan == null || !CommonUtils.isSubscriptionExpired(petOwnerSubscriptionPlan.expiryDate))) {
                    ownerViewHolder.txtOwnerName.setTextColor(ContextCompat.getColor(mContext, R.color.label_text_color));
                } else {
                    ownerViewHolder.txtOwnerName.setTextColor(ContextCompat.getColor(mContext, R.color.expiry_date_color));
                }
            }

        }


        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes from isDummy, so the single placeholder row added by either
            // filter gets the "no record" layout.
            return mItems.get(position).isDummy ? ITEM_TYPE_NO_PET_OWNER : ITEM_TYPE_PET_OWNER;
        }

        /**
         * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
         * {@link RecyclerView.ViewHolder} for each row in {@link RecyclerView}
         * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
         */
        public class OwnerViewHolder extends RecyclerView.ViewHolder {

            private TextView txtOwnerName;
            private TextView txtPhoneNo;
            private RelativeLayout rlParent;
            private TextView txtLastSeen;


            public OwnerViewHolder(View v) {
                super(v);

                txtOwnerName = (TextView) v.findViewById(R.id.txtPetOwnerName);
                txtPhoneNo = (TextView) v.findViewById(R.id.txtPetOwnerPhoneNo);
                rlParent = (RelativeLayout) v.findViewById(R.id.rlOwnerParent);
                txtLastSeen = (TextView) v.findViewById(R.id.txtLastSeen);
            }
        }

        /**
         * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
         * View Holder for the "No Pet-Owner Found" row
         * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
         */
        public class NoOwnerViewHolder extends RecyclerView.ViewHolder {

            private TextView txtNoPetOwner;

            public NoOwnerViewHolder(View itemView) {
                super(itemView);

                txtNoPetOwner = (TextView) itemView.findViewById(R.id.txtNoPetOwner);
            }
        }
    }

    //Checking if text inside search bar matches the pet owner name or phone number...
    private ArrayList<PetOwner> filterServices(ArrayList<PetOwner> serviceList, String searchFor) {
        // Logs the size of the list being searched.
        AppLogger.error(TAG, false, "original list size => " + serviceList.size());
        // A blank or all-space query returns the input list itself, without a copy. Otherwise the
        // untrimmed query is matched.
        if (searchFor.trim().length() != 0) {

            //filtered list
            ArrayList<PetOwner> filteredList = new ArrayList<>();

            //filter list
            Iterator<PetOwner> itr = serviceList.iterator();

            //cache searchText...
            String newSearchText = searchFor.toLowerCase(Locale.getDefault());

            // Case-insensitive substring match on name or phone in the default locale. For
            // example, "98" matches phone 9876543210, and "ann" matches "Joanne". Both fields must
            // be non-null.
            while (itr.hasNext()) {
                PetOwner data = itr.next();

                //searching match from pet owner name & phone no...
                if (data.name.toLowerCase(Locale.getDefault()).contains(newSearchText) ||
                        data.phoneNumber.toLowerCase(Locale.getDefault()).contains(newSearchText)) {
                    filteredList.add(data);
                }
            }

            //If no matching pet owner found then...
            if (filteredList.size() == 0) {
                // No match yields one dummy owner rather than an empty list, so the adapter shows
                // the "no record found" row.
                PetOwner data = new PetOwner();
                data.isDummy = true;
                filteredList.add(data);
            }


            return filteredList;
        } else {
            return serviceList;
        }
    }

}
