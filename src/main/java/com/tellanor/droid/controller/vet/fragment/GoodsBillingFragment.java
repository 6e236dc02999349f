/*
 * Shows a paginated list of billing items of one invoice item type, fetched from a web service,
 * and a dialog for adding or editing such items. onActivityCreated starts the first request
 * through getGoodsBillingItem. Each successful response adds items to mGoodsList, and a copy of
 * that list is pushed into GoodsItemAdapter. The scroll listener then asks for later pages while a
 * footer loader row is shown. The fragment, the adapter and the pagination listener share
 * mCurrentPage, mTotalPages, mGoodsList and the adapter's isLoaderVisible flag. The host activity
 * must be a BillingItemActivity: it calls onPlusClick and runs the add or edit web call for the
 * dialog.
 */
package com.tellanor.droid.controller.vet.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.menu.BillingItemActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.ApiMessage;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.InvoiceItemType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.PaginationScrollListener;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder through getViewReferences and setListenerOnViews. It implements the host's
 * plus-click callback so that the host's add action opens the add dialog.
 */
public class GoodsBillingFragment extends Fragment implements ViewBinder, BillingItemActivity.OnPlusClickListener {
    private Context mContext;
    private final String TAG = GoodsBillingFragment.class.getSimpleName();
    private View mInflatedView;
    private RecyclerView rcGoodsList;
    private TextView txtNoItemFound;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Holds every item loaded so far, in server order, with newly added items inserted at the top.
     * The adapter never shares this list; it receives copies through setData.
     */
    private ArrayList<BillingItem> mGoodsList;

    private ProgressDialog mProgressDialog;

    private RelativeLayout rlContent, rlConnectionContainer;
    private LinearLayout llLoader;
    private BillingItemActivity mHostActivity;
    /**
     * Read from an integer resource each time the view is created. It is the divisor in the
     * page-count formula, so a value of zero would throw ArithmeticException.
     */
    private int PAGE_LIMIT;
    /**
     * Set from the server's record count when page 1 arrives, and recomputed from the local list
     * size after an item is added.
     */
    private int mTotalPages;
    /**
     * The next page to request. Page 1 shows the full-screen loader and replaces the list; the
     * counter is incremented only after a response carries a payload.
     */
    private int mCurrentPage = 1;

    public GoodsItemAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast below throws ClassCastException if the host is not a BillingItemActivity.
        // Everything in this fragment relies on that host for the user id, the scroll listener,
        // popups and web calls.
        mContext = context;
        mHostActivity = (BillingItemActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AppLogger.debug(TAG, false, "Inside onCreateView() method");

        PAGE_LIMIT = mHostActivity.getResources().getInteger(R.integer.billing_item_page_limit);

        // The inflated view is cached, so a second onCreateView reuses it instead of rebuilding
        // the list and adapter.
        if (mInflatedView == null) {
            mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.layout_goods_billing_item, container, false);
            // Must run before the RecyclerView setup below, because it fills the view fields used
            // there.
            getViewReferences();
            rcGoodsList.setHasFixedSize(true);
            mLinearLayoutManager = new LinearLayoutManager(mContext);
            rcGoodsList.setLayoutManager(mLinearLayoutManager);
            rcGoodsList.addItemDecoration(new VerticalSpaceItemDecoration((int) mContext.getResources().
                    getDimension(R.dimen.pet_medicine_act_medical_history_divider_height)));
            rcGoodsList.setNestedScrollingEnabled(true);
            // Needs mLinearLayoutManager to be set first, because PaginationScrollListener is
            // built with it.
            setListenerOnViews();

            mAdapter = new GoodsItemAdapter(mHostActivity);
            rcGoodsList.setAdapter(mAdapter);
        } else {
            // A reused view may still be attached to its old container. A view can have only one
            // parent, so returning it without this removal would make the new attach fail with
            // IllegalStateException.
            if ((ViewGroup) mInflatedView.getParent() != null)
                ((ViewGroup) mInflatedView.getParent()).removeView(mInflatedView);
        }
        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");

        // Replaces mGoodsList with an empty list before each fetch, so a later first-page response
        // starts from nothing.
        txtNoItemFound.setVisibility(View.GONE);
        mGoodsList = new ArrayList<>();
        getGoodsBillingItem();
    }

    /**
     * Builds the list request for mCurrentPage and sends it asynchronously. It is called on start,
     * by the pagination listener, and by the retry button of the no-connection panel.
     */
    private void getGoodsBillingItem() {
        AppLogger.debug(TAG, false, "Inside getGoodsBillingItem() method");
        // Clears any no-connection panel left by a failed attempt, so a retry does not stack
        // panels.
        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }
        // Only the first page hides the content behind the full-screen loader. Later pages rely on
        // the footer loader row added by the scroll listener instead.
        if (mCurrentPage == 1) {
            llLoader.setVisibility(View.VISIBLE);
            rlContent.setVisibility(View.GONE);
            txtNoItemFound.setVisibility(View.GONE);
        }

        // Prepare api call parameters
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mHostActivity.mLoggedVet.userId);
        // A value of -1 in either field drops that parameter from the request.
        if (mCurrentPage != -1)
            map.put("pageNumber", String.valueOf(mCurrentPage));

        if (PAGE_LIMIT != -1)
            map.put("limit", String.valueOf(PAGE_LIMIT));

        // Always sends an empty search term together with the fixed item type from
        // InvoiceItemType.medicine.
        map.put("search", "");
        map.put("type", InvoiceItemType.medicine.getType());

        // Prepare to hit api to get list
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getBillingItemApi(map);
        // Retrofit delivers these callbacks on the main thread, after this method has already
        // returned.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // The fragment may have been detached before the reply arrives. Touching views or
                // getString then would fail, so the whole reply is ignored in that case.
                if (isAdded() && getActivity() != null) {
                    llLoader.setVisibility(View.GONE);
                    rlContent.setVisibility(View.VISIBLE);

                    if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                        rlConnectionContainer.removeAllViews();
                    }

                    try {
                        // A null body, as Retrofit gives for error status codes, throws here. The
                        // catch below turns that into the server-unreachable alert. When success
                        // is false, the only visible effect is the hidden loader.
                        if (response.body().success) {
                            Payload payload = response.body().payload;
                            if (payload != null) {
                                if (mCurrentPage == 1) {
                                    int totalRecord = payload.matingSearchResultCount;
                                    // This is ceiling division. For example, 25 records with a
                                    // limit of 10 give 2 + 1 = 3 pages, 20 records give exactly 2,
                                    // and 0 records give 0.
                                    mTotalPages = (totalRecord / PAGE_LIMIT) + (totalRecord % PAGE_LIMIT != 0 ? 1 : 0);
                                    // A first-page reply replaces whatever was loaded before
                                    // rather than appending to it.
                                    mGoodsList.clear();
                                    mGoodsList.addAll(payload.billingItems);
                                    if (mGoodsList.size() != 0) {
                                        txtNoItemFound.setVisibility(View.GONE);
                                        rcGoodsList.setVisibility(View.VISIBLE);
                                        // setData also resets the adapter's isLoaderVisible flag,
                                        // which lets pagination trigger again.
                                        mAdapter.setData(mGoodsList);
                                    } else {
                                        ApiMessage message = response.body().message;
                                        txtNoItemFound.setVisibility(View.VISIBLE);
                                        txtNoItemFound.setText(getString(R.string.no_item_added_nclick_on_plus_icon_to_add_new_item));
                                        rcGoodsList.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Later pages are appended. Rebuilding the adapter from
                                    // mGoodsList also drops the footer loader row, because that
                                    // row exists only in the adapter's own list.
                                    mGoodsList.addAll(payload.billingItems);
                                    mAdapter.setData(mGoodsList);
                                }
                                // After page 3 of 3 loads, the counter becomes 4, which makes
                                // isLastPage true because (4 - 1) == 3.
                                mCurrentPage++;
                                AppLogger.error(TAG, false, "item list size => " + mGoodsList.size() + " total pages => " + mTotalPages);
                            } else {
                                // When the payload is missing, the empty message is shown only if
                                // nothing has been loaded yet; an existing list stays visible.
                                if (mGoodsList == null || (mGoodsList != null && mGoodsList.size() == 0))
                                    showNoDataFound();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the reply shows a generic alert whose OK
                        // button does nothing further.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (isAdded() && getActivity() != null) {
                    llLoader.setVisibility(View.GONE);
                    // Removes the footer row so that isLoading turns false and scrolling can try
                    // the next page again.
                    mAdapter.removeLoader();
                    // Manage no internet connection layout if any response not come
                    if (!call.isCanceled() &&
                            (t instanceof ConnectException || t instanceof SocketTimeoutException
                                    || t instanceof SocketException || t instanceof UnknownHostException)) {
                        mHostActivity.manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                rlContent.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // mCurrentPage was not incremented on failure, so the retry
                                // requests the same page again.
                                getGoodsBillingItem();
                            }
                        }, 0);
                    }
                }
            }
        });
        AppLogger.debug(TAG, false, "Outside getGoodsBillingItem() method");
    }

    /**
     * Shows the empty message but leaves the list's own visibility unchanged.
     */
    private void showNoDataFound() {
        txtNoItemFound.setVisibility(View.VISIBLE);
        txtNoItemFound.setText(getString(R.string.no_item_added_nclick_on_plus_icon_to_add_new_item));
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.error(TAG, false, "Inside onResume() method.");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.error(TAG, false, "Inside onPause() method.");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.error(TAG, false, "Inside onStop() method.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void getViewReferences() {
        rcGoodsList = (RecyclerView) mInflatedView.findViewById(R.id.rcGoodsList);
        txtNoItemFound = (TextView) mInflatedView.findViewById(R.id.txtNoDataFound);
        rlContent = (RelativeLayout) mInflatedView.findViewById(R.id.rlGoodsListParent);
        rlConnectionContainer = (RelativeLayout) mInflatedView.findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout) mInflatedView.findViewById(R.id.llLoader);
    }

    @Override
    public void setListenerOnViews() {
        // Adds two listeners: the host's own scroll listener and the pagination listener below.
        rcGoodsList.addOnScrollListener(mHostActivity.mScrollListener);
        rcGoodsList.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                AppLogger.debug(TAG, false, "Load more items");
                // The request is only enqueued at this point, so addLoader always runs before its
                // reply. The flag that addLoader sets makes isLoading return true, which blocks
                // duplicate loads until setData or removeLoader clears it.
                getGoodsBillingItem();
                mAdapter.addLoader();
            }

            @Override
            public int getTotalPageCount() {
                return mTotalPages;
            }

            @Override
            public int getThresholdValue() {
                // Half a page: with a limit of 10, more items are requested when 5 or fewer remain
                // below the visible ones.
                return PAGE_LIMIT / 2;
            }

            @Override
            public boolean isLastPage() {
                // mCurrentPage already points one past the last page loaded, hence the
                // subtraction.
                return (mCurrentPage - 1) == mTotalPages;
            }

            @Override
            public boolean isLoading() {
                // Reads the adapter's private flag, which the outer class can access because the
                // adapter is an inner class.
                return mAdapter.isLoaderVisible;
            }
        });
    }

    @Override
    public void onPlusClick() {
        // Passing null for the item puts the dialog in add mode; passing no listener means nothing
        // is notified on close.
        showAddGoodsPopup(null, null);
    }

    /**
     * Opens the add dialog when billingItem is null, or an edit dialog pre-filled from billingItem
     * otherwise. eventListener is notified on cancel, on dismiss and on a failed web call, but not
     * on success.
     */
    public void showAddGoodsPopup(final BillingItem billingItem, final ActionSheetPopup.EventListener eventListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Create the inflater with popup layout
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_billing_good_items, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog. The back key still cancels it, which
        // triggers the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // Makes the white background partly translucent (alpha 210 of 255).
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        // Resizes the dialog when the keyboard opens, so the lower fields stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (eventListener != null)
                    eventListener.onClick();
            }
        });

        dialog.show();

        final GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1ABDD2, 0xFF1A9ABA});
        // The header gets a left-to-right gradient of two fixed colours, also partly translucent.
        topBar.setAlpha(200);

        final ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        final RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        final EditText editItemName = (EditText) view.findViewById(R.id.editItemName);
        final EditText editCGSTName = (EditText) view.findViewById(R.id.editCGSTName);
        final EditText editSGSTName = (EditText) view.findViewById(R.id.editSGSTName);
        final EditText editUnitName = (EditText) view.findViewById(R.id.editUnitName);
        final EditText editAmountName = (EditText) view.findViewById(R.id.editAmountName);
        final TextView txtPopupTitle = (TextView) view.findViewById(R.id.txtPopupTitle);
        final Button btnSubmit = (Button) view.findViewById(R.id.btnAddGood);
        final RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);

        rlTopLayout.setBackground(topBar);
        if (billingItem != null) {
            txtPopupTitle.setText(R.string.edit_item);
            btnSubmit.setText(getString(R.string.save));
            editItemName.setText(billingItem.name);
            // Puts the cursor at the end of the trimmed name. The trimmed length is never larger
            // than the full text length, so the index is always valid.
            editItemName.setSelection(billingItem.name.trim().length());
            // A zero tax value is shown as "0.0".
            editCGSTName.setText(billingItem.cgst != 0 ? String.valueOf(billingItem.cgst) : "0.0");
            editSGSTName.setText(billingItem.sgst != 0 ? String.valueOf(billingItem.sgst) : "0.0");
            editUnitName.setText(billingItem.unit);
            editAmountName.setText(billingItem.amount);

            AppLogger.debug(TAG, false, "Billing item id => " + billingItem.id);
        } else {
            txtPopupTitle.setText(getString(R.string.add_item));
            btnSubmit.setText(getString(R.string.add));
        }

        // One listener serves both dismiss views and the submit button, choosing the action by
        // view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imgDismiss:
                    case R.id.rlDismiss:
                        dialog.dismiss();
                        if (eventListener != null)
                            eventListener.onClick();
                        break;

                    case R.id.btnAddGood:
                        // Checks run in order, and only the first failing check shows its message.
                        // A lone "." is rejected because Double.valueOf(".") would throw
                        // NumberFormatException. An amount such as "0.00" passes the earlier
                        // checks but is rejected by the zero test.
                        if (editItemName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_item_name), "", 0);
                        } else if (editCGSTName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_cgst), "", 0);
                        } else if (editCGSTName.getText().toString().trim().equalsIgnoreCase(".")) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_value_of_cgst), "", 0);
                        } else if (editSGSTName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_sgst), "", 0);
                        } else if (editSGSTName.getText().toString().trim().equalsIgnoreCase(".")) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_value_of_sgst), "", 0);
                        } else if (editUnitName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_unit), "", 0);
                        } else if (editAmountName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_amount), "", 0);
                        } else if (editAmountName.getText().toString().trim().equalsIgnoreCase(".")) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_amount_of_mrp), "", 0);
                        } else if (Double.valueOf(editAmountName.getText().toString().trim()) == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.amount_should_be_greater_than_zero), "", 0);
                        } else {
                            // The new item always gets the fixed item type, and its tax and amount
                            // values come from the validated fields.
                            BillingItem item = new BillingItem();
                            item.type = InvoiceItemType.medicine.getType();
                            item.name = editItemName.getText().toString().trim();
                            item.cgst = Double.valueOf(editCGSTName.getText().toString().trim());
                            item.sgst = Double.valueOf(editSGSTName.getText().toString().trim());
                            item.unit = editUnitName.getText().toString().trim();
                            item.amount = editAmountName.getText().toString().trim();
                            if (billingItem != null) {
                                // Carrying over the id is the only difference between the edit
                                // request and the add request built here. Both go to the same host
                                // method.
                                item.id = billingItem.id;
                                // Add billing item web service call
                                mHostActivity.addBillingItemWebServiceCall(item, new BillingItemActivity.BillingItemDetailCallback() {
                                    @Override
                                    public void onCompleted(BillingItem billingItem) {
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();

                                        // Replaces the adapter entry that indexOf matches to the
                                        // returned item; nothing is replaced if no entry matches.
                                        mAdapter.updateModifiedItem(billingItem);
                                    }

                                    @Override
                                    public void onFailure() {
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();

                                        if (eventListener != null)
                                            eventListener.onClick();
                                    }
                                });
                            } else {
                                mHostActivity.addBillingItemWebServiceCall(item, new BillingItemActivity.BillingItemDetailCallback() {
                                    @Override
                                    public void onCompleted(BillingItem billingItem) {
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();

                                        // Now, Add item into list at top
                                        if (mGoodsList.size() == 0) {
                                            txtNoItemFound.setVisibility(View.GONE);
                                            rcGoodsList.setVisibility(View.VISIBLE);
                                            mGoodsList.add(0, billingItem);
                                            mAdapter.setData(mGoodsList);
                                        } else {
                                            mGoodsList.add(0, billingItem);
                                            mAdapter.setData(mGoodsList);
                                            // Scrolls up so the item just inserted at the top is
                                            // visible.
                                            rcGoodsList.smoothScrollToPosition(0);
                                        }

                                        int totalRecord = mGoodsList.size();
                                        // Recomputes pages from the local count. For example, 11
                                        // items with a limit of 10 give 2 pages.
                                        mTotalPages = (totalRecord / PAGE_LIMIT) + (totalRecord % PAGE_LIMIT != 0 ? 1 : 0);
                                    }

                                    @Override
                                    public void onFailure() {
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();

                                        if (eventListener != null)
                                            eventListener.onClick();
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);

        // The host applies its decimal input limits to the two tax fields and the amount field.
        // The amount field gets a larger first limit than the tax fields.
        mHostActivity.setDecimalPointListener(editCGSTName, 4, 2);
        mHostActivity.setDecimalPointListener(editSGSTName, 4, 2);
        mHostActivity.setDecimalPointListener(editAmountName, 9, 2);
    }

    /**
     * Keeps its own copy of the rows in mItems. A row whose id is "-1" is a footer loader
     * placeholder, not a real billing item.
     */
    public class GoodsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int ITEM_FOOTER = 0;
        private final int ITEM_BILLING = 1;
        private boolean isLoaderVisible;
        private Context context;
        private ArrayList<BillingItem> mItems = new ArrayList<>();

        public GoodsItemAdapter(Context cnxt) {
            context = cnxt;
        }

        /**
         * Copies the data into a fresh list, so later changes to mGoodsList do not reach the
         * adapter until the next setData. It also clears the loader flag, because the copy never
         * contains the placeholder.
         */
        public void setData(ArrayList<BillingItem> data) {
            mItems = new ArrayList<>();
            mItems.addAll(data);
            notifyDataSetChanged();
            isLoaderVisible = false;
        }

        /**
         * Appends the placeholder row and sets the flag right away. The insert notification is
         * posted through a Handler so it runs after the current scroll callback, because
         * RecyclerView rejects adapter changes made inside one.
         */
        private void addLoader() {
            BillingItem billingItem = new BillingItem();
            billingItem.id = "-1";
            mItems.add(billingItem);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemInserted(mItems.size() - 1);
                }
            });
            isLoaderVisible = true;
        }

        private void removeLoader() {
            BillingItem billingItem = new BillingItem();
            billingItem.id = "-1";
            // Finds the placeholder by indexOf with a fresh object, so the match depends on how
            // BillingItem defines equality. If no match is found, the flag stays set.
            int index = mItems.indexOf(billingItem);
            if (index != -1) {
                mItems.remove(index);
                notifyDataSetChanged();
                isLoaderVisible = false;
            }
        }

        public void updateModifiedItem(BillingItem billingItem) {
            int index = mItems.indexOf(billingItem);
            if (index != -1) {
                mItems.set(index, billingItem);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the matching row and re-syncs mGoodsList from the adapter's list, which keeps
         * both in step. It shows the empty message when the last row goes.
         */
        public void deleteItemFromList(BillingItem billingItem) {
            int index = mItems.indexOf(billingItem);
            if (index != -1) {
                mItems.remove(index);
                notifyItemRemoved(index);
                // Rebinds the rows after the removed one, because their positions have shifted
                // down by one.
                notifyItemRangeChanged(index, getItemCount());
                mGoodsList.clear();
                mGoodsList.addAll(mItems);
                if (mItems.size() == 0) {
                    txtNoItemFound.setVisibility(View.VISIBLE);
                    rcGoodsList.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Footer rows get the loader layout; every other row gets the billing item layout and
            // a click handler on its action icon.
            if (viewType == ITEM_FOOTER) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_loader_view, parent, false);
                holder = new LoaderViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_billing_goods_item, parent, false);
                final ViewHolder vh = new ViewHolder(v);
                vh.imgChangeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens, so it stays correct after
                        // inserts and removals. NO_POSITION means the row is leaving the list
                        // during a layout change.
                        final int position = vh.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Highlights the row while the host's action popup is open. The popup's
                        // listener clears the highlight again.
                        vh.rlCellParent.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        mHostActivity.showActionPopup(mItems.get(position), true, new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                vh.rlCellParent.setBackgroundColor(Color.TRANSPARENT);
                            }
                        });
                    }
                });
                holder = vh;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            // Footer rows have nothing to bind.
            if (itemType != ITEM_FOOTER) {
                ViewHolder itemHolder = (ViewHolder) holder;
                BillingItem billingItem = mItems.get(position);
                // A recycled holder may still carry the highlight from an earlier action, so each
                // bind resets it.
                itemHolder.rlCellParent.setBackgroundColor(Color.TRANSPARENT);
                itemHolder.txtItemName.setText(billingItem.name.toUpperCase(Locale.US));
                itemHolder.txtCGSTVal.setText(billingItem.cgst + "%");
                itemHolder.txtSGSTVal.setText(billingItem.sgst + "%");

                // Amount includes tax; derive the pre-tax price to get the tax part
                double list_price = (100 * Double.valueOf(billingItem.amount)) / (billingItem.cgst + billingItem.sgst + 100);
                double taxAmount = Double.valueOf(billingItem.amount) - list_price;
                itemHolder.txtTaxAmount.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.1f", taxAmount));
                itemHolder.txtTotalAmount.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.1f", Double.valueOf(billingItem.amount)));
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the footer type for the placeholder row that addLoader creates; all other
            // rows are billing rows.
            return (mItems.get(position).id == "-1") ? ITEM_FOOTER : ITEM_BILLING;
        }

        /**
         * Caches the text views, the action icon and the row container, so binding and
         * highlighting avoid repeated lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtItemName, txtCGSTVal, txtSGSTVal, txtTaxAmount, txtTotalAmount;
            private ImageView imgChangeAction;
            private RelativeLayout rlCellParent;

            public ViewHolder(View v) {
                super(v);
                txtItemName = (TextView) v.findViewById(R.id.txtItemName);
                txtCGSTVal = (TextView) v.findViewById(R.id.txtCGSTVal);
                txtSGSTVal = (TextView) v.findViewById(R.id.txtSGSTVal);
                txtTaxAmount = (TextView) v.findViewById(R.id.txtTaxAmountVal);
                txtTotalAmount = (TextView) v.findViewById(R.id.txtTotalAmountVal);
                imgChangeAction = (ImageView) v.findViewById(R.id.imgItemAction);
                rlCellParent = (RelativeLayout) v.findViewById(R.id.rlGoodsItemCellParent);
            }
        }

        /**
         * Holds the progress bar of the footer loader row, which has no data to bind.
         */
        public class LoaderViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            public LoaderViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.pbMore);
            }
        }
    }
}
