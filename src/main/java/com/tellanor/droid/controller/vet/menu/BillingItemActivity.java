/*
 * Hosts a two-page billing-item screen for the logged-in vet: a radio group picks the goods page
 * or the other-items page of a non-swipeable pager, and a floating plus button forwards to
 * whichever page fragment is selected. Public methods let other code add or edit, delete and pick
 * actions for items. The activity sends those requests through Retrofit and shows a shared
 * progress dialog while they run. On success it hands the saved item to a callback or removes the
 * deleted item from the current page's adapter, and network failures offer a retry that reissues
 * the same call. A public scroll listener hides the plus button while a list is dragged and brings
 * it back once scrolling has settled.
 */
package com.tellanor.droid.controller.vet.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.fragment.GoodsBillingFragment;
import com.tellanor.droid.controller.vet.fragment.OtherBillingFragment;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.InvoiceItemType;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.SmartFragmentStatePagerAdapter;
import com.tellanor.droid.view.NonSwipeableViewPager;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class BillingItemActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = BillingItemActivity.class.getSimpleName();

    private NonSwipeableViewPager billingItemPager;
    private RelativeLayout rlBack;
    private ImageView imgAddNewItem;
    private RadioGroup rgItemTab;
    /**
     * One dialog is shared by the add and delete calls: each call replaces it after enqueueing,
     * and response handlers dismiss whichever dialog is current when they run.
     */
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private ViewPagerAdapter mPagerAdapter;
    /**
     * The handler and runnable are created in onCreate; the scroll listener uses both, so they
     * must exist before any list scrolls.
     */
    private Handler mFloatingButtonHandler;
    private Runnable mFloatBtnRunnable;
    /**
     * Read from preferences in onCreate; its userId is sent as vet_id with every add, edit and
     * delete request.
     */
    public Vet mLoggedVet;

    /**
     * Public so lists can attach it; it changes only the plus button and its delayed show task,
     * never the list it is attached to.
     */
    public RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Idle schedules the button to reappear 800 ms later; a drag inside that window
            // removes the pending task, so the button returns only after the list has rested for
            // 800 ms.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // The hide runs only when the button is visible, so repeated drags do not hide an
                // already hidden button again.
                if (imgAddNewItem.getVisibility() == View.VISIBLE)
                    FloatingButtonManager.hideFloatingButton(mContext, imgAddNewItem);
                mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_item);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mContext = this;
        // The stored user is cast to Vet, so this screen expects a vet to be logged in.
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        getViewReferences();
        setListenerOnViews();
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        billingItemPager.setAdapter(mPagerAdapter);
        // With only two pages this keeps both fragments alive, so lookups by tab index can find
        // either one.
        billingItemPager.setOffscreenPageLimit(2);
        ((RadioButton) rgItemTab.getChildAt(0)).setChecked(true);
        // Created on the UI thread in onCreate, so the posted show task runs on the UI thread and
        // may touch the button.
        mFloatingButtonHandler = new Handler();
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                FloatingButtonManager.showFloatingButton(mContext, imgAddNewItem);
            }
        };
    }

    @Override
    public void getViewReferences() {
        billingItemPager = (NonSwipeableViewPager) findViewById(R.id.billingItemPager);
        rlBack = (RelativeLayout) findViewById(R.id.rlItemBack);
        imgAddNewItem = (ImageView) findViewById(R.id.imgAddNewItem);
        rgItemTab = (RadioGroup) findViewById(R.id.rgBillingItemTab);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        imgAddNewItem.setOnClickListener(this);
        // Child order in the radio group matches page order; the switch is done without animation.
        // The listener is set before onCreate checks the first button, so that check also selects
        // page 0.
        rgItemTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rdGoodsItem) {
                    billingItemPager.setCurrentItem(0, false);
                } else if (checkedId == R.id.rdOtherItem) {
                    billingItemPager.setCurrentItem(1, false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlItemBack:
                onBackPressed();
                break;
            // Each page fragment must implement OnPlusClickListener, as the fragment found for the
            // selected tab index is cast to it.
            case R.id.imgAddNewItem: {
                int index = getSelectedTabIndex();
                Fragment fragment = mPagerAdapter.getRegisteredFragment(index);
                if (index == 0) {
                    ((OnPlusClickListener) fragment).onPlusClick();
                } else if (index == 1) {
                    ((OnPlusClickListener) fragment).onPlusClick();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the activity finishes, so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus, for example when a dialog takes focus, closes the soft keyboard.
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * Turns the checked button into its position in the group: 0 for the first tab, 1 for the
     * second. With nothing checked the id is -1, the lookup gives null and indexOfChild returns
     * -1.
     */
    private int getSelectedTabIndex() {
        int radioButtonID = rgItemTab.getCheckedRadioButtonId();
        View radioButton = rgItemTab.findViewById(radioButtonID);
        return rgItemTab.indexOfChild(radioButton);
    }

    /*
     * This is a pager adapter class for billing items
     * */
    private class ViewPagerAdapter extends SmartFragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 builds the goods page and 1 the other-items page; getCount limits requests to
         * these two positions.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new GoodsBillingFragment();
            } else if (position == 1) {
                fragment = new OtherBillingFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Implemented by the page fragments so the shared plus button can start an add on the visible
     * page.
     */
    public interface OnPlusClickListener {
        void onPlusClick();
    }

    public ViewPager getBillingItemPager() {
        return billingItemPager;
    }

    /*
    * Web service call for add new billing item
    * */
    public void addBillingItemWebServiceCall(final BillingItem billingItemToBeAdded, final BillingItemDetailCallback callback) {
        // Form fields for the request. Every item sends name, amount and type; type must be
        // non-null, as it is compared case-insensitively with the medicine type below.
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mLoggedVet.userId);
        map.put("name", billingItemToBeAdded.name);
        map.put("amount", billingItemToBeAdded.amount);
        map.put("type", billingItemToBeAdded.type);

        if (billingItemToBeAdded.id != null) {
            map.put("billing_medicine_id", billingItemToBeAdded.id);
        }
        // Only medicine items carry the tax fields sgst and cgst and a unit; other types send just
        // the base fields.
        if (billingItemToBeAdded.type.equalsIgnoreCase(InvoiceItemType.medicine.getType())) {
            map.put("sgst", String.valueOf(billingItemToBeAdded.sgst));
            map.put("cgst", String.valueOf(billingItemToBeAdded.cgst));
            map.put("unit", billingItemToBeAdded.unit);
        }
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call;
        // A non-null id marks an existing item: it is sent as billing_medicine_id and the edit
        // endpoint is used, otherwise the add endpoint.
        if (billingItemToBeAdded.id != null) {
            call = apiService.editBillingItemApi(map);
        } else {
            call = apiService.addBillingItemApi(map);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they can dismiss the
        // dialog, show toasts and call back into the caller's UI.
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // Success takes the first item of the payload list as the saved item. A
                    // missing body or empty list throws, and the catch shows the
                    // server-unreachable alert instead.
                    if (response.body().success) {
                        BillingItem billingItem = response.body().payload.billingItems.get(0);
                        callback.onCompleted(billingItem);
                    } else {
                        // A server-reported failure shows its error message as a short toast.
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // Only connection-type errors on calls that were not cancelled show the retry
                // popup; other errors and cancelled calls end after the dialog is dismissed.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                        t instanceof SocketException || t instanceof UnknownHostException)) {
                    NetworkPopupEventListener popupListener = new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry reruns the whole method with the same item and callback,
                            // building a new request and a new progress dialog.
                            addBillingItemWebServiceCall(billingItemToBeAdded, callback);
                        }
                    };
                    CommonUtils.showNoInternetPopup(mContext, popupListener, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }

        });
        // The dialog is created after enqueueing and receives the call. When this runs on the main
        // thread, the response callback cannot run before this method returns, so the field is set
        // first.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /*
    * Web service call for delete item
    * */
    public void deleteBillingItemWebServiceCall(final BillingItem billingItemToBeDeleted, final ActionSheetPopup.EventListener eventListener) {
        // Deletion sends only vet_id and the item's id, so the item must already have an id.
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mLoggedVet.userId);
        map.put("billing_medicine_id", billingItemToBeDeleted.id);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteBillingItemApi(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // The listener is notified on every outcome, before the result is handled.
                    eventListener.onClick();
                    if (response.body().success) {
                        // The deleted item is removed from the adapter of the page on the
                        // currently selected tab, matched by the fragment's type.
                        Fragment fragment = mPagerAdapter.getRegisteredFragment(getSelectedTabIndex());
                        if (fragment instanceof GoodsBillingFragment) {
                            ((GoodsBillingFragment) fragment).mAdapter.deleteItemFromList(billingItemToBeDeleted);
                        } else if (fragment instanceof OtherBillingFragment) {
                            ((OtherBillingFragment) fragment).mAdapter.deleteItemFromList(billingItemToBeDeleted);
                        }
                    } else {
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // As in the success path, the listener is notified before the failure is examined.
                eventListener.onClick();
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                        t instanceof SocketException || t instanceof UnknownHostException)) {
                    NetworkPopupEventListener callback = new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry repeats the delete with the same item and listener.
                            deleteBillingItemWebServiceCall(billingItemToBeDeleted, eventListener);
                        }
                    };
                    CommonUtils.showNoInternetPopup(mContext, callback, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }

        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    public void setDecimalPointListener(final EditText editText, final int maxLength, final int decimalLength) {
        // Replaces any filters on the field with a 9-character cap and a digit listener that
        // allows a decimal point but no sign.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9),
                new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
                    int beforeDecimal = 3, afterDecimal = decimalLength;
                    int totalLength = maxLength;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {

                        // The inserted text replaces the edited span of the current text, and
                        // everything after the first "." is measured. Example with decimalLength 2:
                        // "12.34" plus "5" gives fraction "345". That is 3 > 2, so an edit at
                        // dstart 5 (after index 2) is rejected.
                        String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                        int decimalIndex = temp.indexOf(".");
                        temp = temp.substring(decimalIndex + 1);
                        // Text stays unchanged when the edit starts after the point and the
                        // fraction would exceed afterDecimal, because the replaced span is
                        // returned. Edits at or before the point pass this check: with
                        // decimalLength 2, inserting "." at dstart 1 in "1234" gives "1.234", and
                        // dstart 1 is not greater than decimalIndex 1, so it is allowed.
                        if (decimalIndex != -1 && dstart > decimalIndex && temp.length() > afterDecimal) {
                            return dest.subSequence(dstart, dend);
                        }

                        // Otherwise the digit listener decides, dropping characters other than
                        // digits and the decimal point, and a second point.
                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                }
        });
    }

    /*
    * Show action popup for edit and delete
    * */
    public void showActionPopup(final BillingItem billingItem, boolean deleteOptionVisible, final ActionSheetPopup.EventListener eventListener) {
        // Edit opens the current page's add popup filled with the item, delete sends the delete
        // request, and cancel notifies the listener only when one is given.
        ActionSheetPopup.ActionSheetListener callback = new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                Fragment fragment = mPagerAdapter.getRegisteredFragment(
                        getSelectedTabIndex());
                if (fragment instanceof GoodsBillingFragment) {
                    ((GoodsBillingFragment) fragment).showAddGoodsPopup(billingItem, eventListener);
                } else if (fragment instanceof OtherBillingFragment) {
                    ((OtherBillingFragment) fragment).showAddItemPopup(billingItem, eventListener);
                }
            }

            @Override
            public void onDeleteClick() {
                deleteBillingItemWebServiceCall(billingItem, eventListener);
            }

            @Override
            public void onCancelClick() {
                if (eventListener != null)
                    eventListener.onClick();
            }
        };
        // The flag decides whether the sheet offers delete alongside edit.
        if (deleteOptionVisible) {
            ActionSheetPopup.buildDialog(mContext, callback, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
        } else {
            ActionSheetPopup.buildDialog(mContext, callback, ActionSheetPopup.Actions.EDIT);
        }
    }

    /**
     * Receives the item returned by the server after a successful add or edit.
     */
    public interface BillingItemDetailCallback {
        void onCompleted(BillingItem billingItem);

        void onFailure();
    }
}
