/*
 * Shows the logged-in vet's "other" billing items as a paged list, and lets the vet add a new item
 * or change an item's amount. getOtherBillingItem requests one page at a time through Retrofit,
 * using mCurrentPage and PAGE_LIMIT; a scroll listener asks for the next page until mTotalPages is
 * reached. Each response is merged into mItemList, and that list is copied into OtherItemAdapter,
 * which also shows a loader footer row while a page is loading. The lowest-id item is pinned to
 * the top and marked not deletable. Saving from the add/edit dialog goes through the host
 * activity, and the result is written back into the list and the adapter.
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
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.PaginationScrollListener;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtherBillingFragment extends Fragment implements ViewBinder,BillingItemActivity.OnPlusClickListener{

    /**
     * Log tag taken from the class name, passed to every AppLogger call in this fragment.
     */
    private final String TAG = OtherBillingFragment.class.getSimpleName();

    private TextView txtNoItemFound;
    private RecyclerView rcOtherItemList;
    private LinearLayoutManager mLinearLayoutManager;
    private RelativeLayout rlContent,rlConnectionContainer;
    private LinearLayout llLoader;
    private ProgressDialog mProgressDialog;

    private Context mContext;
    private View mInflatedView;

    public OtherItemAdapter mAdapter;
    /**
     * Page size read from resources in onCreateView; a value of -1 leaves the limit parameter out
     * of the request.
     */
    private int PAGE_LIMIT;
    /**
     * Next page number to request; it starts at 1 and goes up only after a response that carries a
     * payload.
     */
    private int mCurrentPage = 1;
    /**
     * Page count derived from the server's total on the first page, and derived again from the
     * local list size after an item is added.
     */
    private int mTotalPages;
    /**
     * Set in onAttach by casting the context, so this fragment can only be attached to a
     * BillingItemActivity; any other host throws ClassCastException.
     */
    private BillingItemActivity mHostActivity;
    /**
     * The fragment's own copy of the loaded items; the adapter keeps a separate, de-duplicated
     * list built from it.
     */
    private ArrayList<BillingItem> mItemList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host supplies the logged-in vet, the shared scroll listener, the action popup and
        // the save web-service call used below.
        mHostActivity = (BillingItemActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG,false,"Inside onCreate() method");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG,false,"Inside onCreateView() method");
        // Read on every onCreateView, before the cached view is reused, so PAGE_LIMIT is always
        // set before onActivityCreated starts the first fetch.
        PAGE_LIMIT = mHostActivity.getResources().getInteger(R.integer.billing_item_page_limit);
        // The inflated view is cached across view re-creation; only the first pass builds the
        // RecyclerView, its adapter and its listeners.
        if (mInflatedView == null) {
            mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.layout_other_billing_item, container, false);
            getViewReferences();
            rcOtherItemList.setHasFixedSize(true);
            mLinearLayoutManager = new LinearLayoutManager(mContext);
            rcOtherItemList.setLayoutManager(mLinearLayoutManager);
            rcOtherItemList.addItemDecoration(new VerticalSpaceItemDecoration((int) mContext.getResources().getDimension(R.dimen.pet_medicine_act_medical_history_divider_height)));
            rcOtherItemList.setNestedScrollingEnabled(true);
            setListenerOnViews();
            // The adapter is created once, together with the cached view, so the list state
            // survives when the view is re-created.
            mAdapter = new OtherItemAdapter(mHostActivity);
            rcOtherItemList.setAdapter(mAdapter);
        } else {
            // A cached view may still be attached to its old parent; it is detached here because
            // adding a view that already has a parent throws IllegalStateException.
            if((ViewGroup)mInflatedView.getParent() != null) {
                ((ViewGroup) mInflatedView.getParent()).removeView(mInflatedView);
            }
        }
        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG,false,"Inside onActivityCreated() method");
        // Runs after onCreateView, so txtNoItemFound and the other views are already bound when
        // the first fetch starts.
        txtNoItemFound.setVisibility(View.GONE);
        // Replaced with a new, empty list here; the page counter is not reset at this point.
        mItemList = new ArrayList<>();
        getOtherBillingItem();
    }

    /**
     * Requests the page given by mCurrentPage and merges the result into mItemList and the
     * adapter; the same method serves the first load, every "load more" and the retry button.
     */
    private void getOtherBillingItem(){

        // Removes any no-connection layout left by an earlier failure before the request goes out.
        if(rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0)rlConnectionContainer.removeAllViews();
        // The full-screen loader is shown only for the first page; later pages use the footer row
        // that the scroll listener adds.
        if(mCurrentPage == 1){
            llLoader.setVisibility(View.VISIBLE);
            rlContent.setVisibility(View.GONE);
            txtNoItemFound.setVisibility(View.GONE);
        }

        HashMap<String,String> map = new HashMap<>();
        map.put("vet_id",mHostActivity.mLoggedVet.userId);
        // The pageNumber and limit parameters are left out only when their value is -1.
        if(mCurrentPage != -1)map.put("pageNumber",String.valueOf(mCurrentPage));
        if(PAGE_LIMIT != -1)map.put("limit",String.valueOf(PAGE_LIMIT));
        map.put("search","");
        map.put("type", InvoiceItemType.other.getType());
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getBillingItemApi(map);
        // enqueue runs the request in the background; Retrofit on Android calls these callbacks on
        // the main thread, so the views can be changed directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                // Ignores responses that arrive after the fragment has been detached, since the
                // view and getString would no longer be usable.
                if(!isAdded() || getActivity() == null)return;

                llLoader.setVisibility(View.GONE);
                rlContent.setVisibility(View.VISIBLE);
                if(rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0)rlConnectionContainer.removeAllViews();
                // A null body, an id that is not a number in the sort below, or a zero PAGE_LIMIT
                // all throw inside this block, and each ends in the "server unreachable" alert.
                try {

                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        if (payload != null) {
                            // Page 1 replaces the list and sets the page count; any later page is
                            // appended instead.
                            if (mCurrentPage == 1) {
                                int totalCount = payload.matingSearchResultCount;
                                // Ceiling division: with totalCount 45 and PAGE_LIMIT 20 this
                                // gives 2 + 1 = 3 pages, and with totalCount 40 it gives exactly
                                // 2.
                                mTotalPages = (totalCount / PAGE_LIMIT) + (totalCount % PAGE_LIMIT != 0 ? 1 : 0);
                                mItemList.clear();
                                mItemList.addAll(payload.billingItems);

                                if(mItemList.size() != 0) {
                                    txtNoItemFound.setVisibility(View.GONE);
                                    rcOtherItemList.setVisibility(View.VISIBLE);

                                    // The item with the lowest id is the consultation fee: it is shown first and cannot be deleted.
                                    ArrayList<BillingItem> tempList = new ArrayList<>(mItemList);
                                    // Sorts a copy by numeric id, so the server's order in
                                    // mItemList is kept for every other item; ids "12", "3" and
                                    // "7" sort as 3, 7, 12.
                                    Collections.sort(tempList, new Comparator<BillingItem>() {
                                        @Override
                                        public int compare(BillingItem o1, BillingItem o2) {

                                            int o1Id = Integer.parseInt(o1.id);
                                            int o2Id = Integer.parseInt(o2.id);
                                            return o1Id == o2Id ? 0 : o1Id > o2Id ? 1 : -1;
                                        }
                                    });
                                    // The list is known to be non-empty here, so index 0 exists
                                    // and holds the lowest id.
                                    BillingItem consultationFee = tempList.get(0);
                                    consultationFee.isDeletable = false;
                                    // The item is looked up again in mItemList and then moved to
                                    // position 0, ahead of all the other items.
                                    int index = mItemList.indexOf(consultationFee);
                                    mItemList.remove(index);
                                    mItemList.add(0, consultationFee);
                                    mAdapter.setData(mItemList);
                                }else{
                                    // When the first page is empty, the server's message is shown
                                    // if it has text; otherwise the default no-data string is
                                    // used.
                                    ApiMessage apiMessage = response.body().message;
                                    txtNoItemFound.setVisibility(View.VISIBLE);
                                    if(apiMessage != null && apiMessage.msg != null && apiMessage.msg.trim().length() != 0) {
                                        txtNoItemFound.setText(apiMessage.msg);
                                    }else{
                                        txtNoItemFound.setText(getString(R.string.no_data_found));
                                    }
                                    rcOtherItemList.setVisibility(View.GONE);
                                }
                            } else {
                                // Later pages are appended without the pinned-item step, because
                                // the pinned item already sits at position 0 from page 1.
                                mItemList.addAll(payload.billingItems);
                                mAdapter.setData(mItemList);
                            }
                            // Incremented only here, so a failed request leaves mCurrentPage
                            // unchanged and a retry asks for the same page again.
                            mCurrentPage++;
                            AppLogger.error(TAG,false,"item list size => "+mItemList.size()+" total pages => "+mTotalPages);
                        } else {
                            // A successful response with no payload shows the no-data text only
                            // when nothing has been loaded yet.
                            if(mItemList == null || (mItemList != null && mItemList.size() == 0)) {
                                showNoDataFound();
                            }
                        }
                    }
                }catch (Exception ex){
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int eventType) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                if(!isAdded() || getActivity() == null)return;

                // Drops the footer row added by loadMoreItems, because no page is coming for it.
                mAdapter.removeLoader();
                llLoader.setVisibility(View.GONE);
                // Only connection-type errors on a call that was not cancelled show the inline
                // no-connection layout; any other failure just hides the loader.
                if(!call.isCanceled() && (t instanceof ConnectException ||
                        t instanceof SocketTimeoutException || t instanceof SocketException
                        || t instanceof UnknownHostException)){
                    mHostActivity.manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int viewId) {
                            rlContent.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onRetryClickListener(int viewId) {
                            // Retry calls the same method again; because mCurrentPage did not
                            // change, it asks for the page that failed.
                            getOtherBillingItem();
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Used when a successful response has no payload and the list is still empty.
     */
    private void showNoDataFound(){
        txtNoItemFound.setVisibility(View.VISIBLE);
        txtNoItemFound.setText(getString(R.string.no_data_found));
    }

    @Override
    public void onStart() {
        super.onStart();
        // These lifecycle hooks only log through AppLogger and keep the default behaviour.
        AppLogger.error(TAG,false,"Inside onStart() method.");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.error(TAG,false,"Inside onResume() method.");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.error(TAG,false,"Inside onPause() method.");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.error(TAG,false,"Inside onStop() method.");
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
        rcOtherItemList = (RecyclerView)mInflatedView.findViewById(R.id.rcOtherList);
        txtNoItemFound = (TextView)mInflatedView.findViewById(R.id.txtNoDataFound);
        rlContent = (RelativeLayout)mInflatedView.findViewById(R.id.rlOtherListParent);
        rlConnectionContainer = (RelativeLayout)mInflatedView.findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout)mInflatedView.findViewById(R.id.llLoader);
    }

    @Override
    public void setListenerOnViews() {
        // The host activity's shared scroll listener is attached next to the pagination listener
        // below, so both receive every scroll event.
        rcOtherItemList.addOnScrollListener(mHostActivity.mScrollListener);
        rcOtherItemList.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                getOtherBillingItem();
                mAdapter.addLoader();
            }

            @Override
            public int getTotalPageCount() {
                return mTotalPages;
            }

            @Override
            public int getThresholdValue() {
                // Fixed value of 20 handed to PaginationScrollListener through this override.
                return 20;
            }

            @Override
            public boolean isLastPage() {
                // mCurrentPage is always one ahead of the last loaded page: after page 3 of 3 it
                // is 4, so 4 - 1 == 3 reports the last page.
                return (mCurrentPage-1) == mTotalPages;
            }

            @Override
            public boolean isLoading() {
                return false;
            }
        });
    }

    @Override
    public void onPlusClick() {
        showAddItemPopup(null,null);
    }


    /**
     * Opens the add/edit dialog: a null billingItem means add, a non-null one means edit.
     * eventListener is called when the dialog closes without a successful save: on cancel, on the
     * close buttons, or on a failed call.
     */
    public void showAddItemPopup(BillingItem billingItem,final ActionSheetPopup.EventListener eventListener){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_other_billing_item, null);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();
        // Taps outside the dialog do not close it; the back key still cancels it, which runs the
        // cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        colorDrawable.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        dialog.setCanceledOnTouchOutside(false);
        // dismiss() does not fire this listener; only a cancel does, so code paths that call
        // dismiss() notify eventListener themselves where needed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(eventListener != null)eventListener.onClick();
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog is shown before its views are looked up and filled, and the listeners are
        // attached after that.
        dialog.show();


        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{-15024686,-15033670});
        gradientDrawable.setAlpha(200);

        ImageView imgDismiss = (ImageView)dialogView.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout)dialogView.findViewById(R.id.rlTopHeader);
        final EditText editDescription = (EditText) dialogView.findViewById(R.id.editDescName);
        final EditText editAmount = (EditText)dialogView.findViewById(R.id.editItemAmount);
        TextView txtPopupTitle = (TextView)dialogView.findViewById(R.id.txtPopupTitle);
        Button btnSubmit = (Button)dialogView.findViewById(R.id.btnAddItem);
        RelativeLayout rlDismiss = (RelativeLayout)dialogView.findViewById(R.id.rlDismiss);
        rlTopLayout.setBackground(gradientDrawable);

        // In edit mode the description is filled in and locked, and the cursor is put at the end
        // of the trimmed name, so only the amount can be changed.
        if(billingItem != null){
           txtPopupTitle.setText(getString(R.string.edit_others));
           btnSubmit.setText(getString(R.string.save));
           editDescription.setText(billingItem.name);
           editDescription.setSelection(billingItem.name.trim().length());
           editDescription.setEnabled(false);
           editAmount.setText(billingItem.amount);
        }else{
            txtPopupTitle.setText(R.string.add_others);
            btnSubmit.setText(getString(R.string.add));
        }

        // One listener serves the two close controls and the submit button, and tells them apart
        // by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()){

                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        if(eventListener != null)eventListener.onClick();
                        break;
                    case R.id.btnAddItem:

                        // Checks run in order and stop at the first failure: an empty description,
                        // an empty amount, a lone ".", and then a value equal to zero, so "0.00"
                        // is rejected as zero.
                        if(editDescription.getText().toString().trim().length() == 0){
                            CommonUtils.showAlertMessage(mContext,null,getString(R.string.pls_enter_description),"",0);
                        }else if(editAmount.getText().toString().trim().length() == 0){
                            CommonUtils.showAlertMessage(mContext,null,getString(R.string.pls_enter_amount),"",0);
                        }
                        else if(editAmount.getText().toString().trim().equalsIgnoreCase(".")){
                            CommonUtils.showAlertMessage(mContext,null,"Please enter valid amount","",0);
                        }
                        else if(Double.valueOf(editAmount.getText().toString().trim()) == 0){
                            CommonUtils.showAlertMessage(mContext,null,getString(R.string.amount_should_be_greater_than_zero),"",0);
                        }else{
                            BillingItem item = new BillingItem();
                            item.type = InvoiceItemType.other.getType();
                            item.name = editDescription.getText().toString().trim();
                            item.amount = editAmount.getText().toString().trim();

                            // An edit keeps the existing id on the new item; it is sent through
                            // the same host call as an add.
                            if(billingItem != null){
                                item.id = billingItem.id;
                                mHostActivity.addBillingItemWebServiceCall(item, new BillingItemActivity.BillingItemDetailCallback() {
                                    @Override
                                    public void onCompleted(BillingItem addBillingItem) {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // The adapter swaps in the returned item; mItemList is not
                                        // changed on this path.
                                        mAdapter.updateModifiedItem(addBillingItem);
                                    }

                                    @Override
                                    public void onFailure() {

                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if(eventListener != null)eventListener.onClick();
                                    }
                                });
                            }else {

                                mHostActivity.addBillingItemWebServiceCall(item, new BillingItemActivity.BillingItemDetailCallback() {
                                    @Override
                                    public void onCompleted(BillingItem addBillingItem) {

                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // A new item goes to index 1, just below the pinned item
                                        // at index 0; it goes to index 0 only when the list is
                                        // empty.
                                        if (mItemList.size() == 0) {
                                            mItemList.add(0, addBillingItem);
                                        } else {
                                            mItemList.add(1, addBillingItem);
                                        }
                                        int totalCount = mItemList.size();
                                        // The page count is derived again from the local size: 41
                                        // items with PAGE_LIMIT 20 gives 2 + 1 = 3.
                                        mTotalPages = (totalCount / PAGE_LIMIT) + (totalCount % PAGE_LIMIT == 0 ? 0 : 1);
                                        mAdapter.setData(mItemList);
                                        // Scrolls to the top so the new item, shown second, comes
                                        // into view.
                                        rcOtherItemList.smoothScrollToPosition(0);
                                    }

                                    @Override
                                    public void onFailure() {

                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if(eventListener != null)eventListener.onClick();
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
        // Host helper attached to the amount field, called with the arguments 9 and 2.
        mHostActivity.setDecimalPointListener(editAmount,9,2);
    }

    /**
     * Adapter for the list; it holds its own copy of the items, plus a footer placeholder while a
     * page is loading.
     */
    public class OtherItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private List<BillingItem> mItems;
        private Context context;
        private final int ITEM_FOOTER = 0;
        private final int ITEM_BILLING = 1;
        private boolean isLoaderVisible;
        public OtherItemAdapter(Context cnxt){
            mItems = new ArrayList<>();
            context = cnxt;

        }

        /**
         * Rebuilds the list through a LinkedHashSet, which drops duplicates under BillingItem
         * equality and keeps first-seen order; since mItemList never holds the placeholder, this
         * also removes any footer row.
         */
        public void setData(ArrayList<BillingItem>data){
            LinkedHashSet<BillingItem> hashSet = new LinkedHashSet<>(data);
            mItems = new ArrayList<>();
            mItems.addAll(hashSet);
            notifyDataSetChanged();
            isLoaderVisible = false;
        }

        /**
         * Appends a placeholder item whose id is "-1" as the footer row.
         */
        private void addLoader() {
            BillingItem loader = new BillingItem();
            loader.id = "-1";
            mItems.add(loader);
            // The insert notification is posted instead of sent directly, because RecyclerView
            // does not allow adapter changes while it is dispatching a scroll callback, and this
            // runs from one.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemInserted(mItems.size() - 1);
                }
            });
            isLoaderVisible = true;
        }

        /**
         * Looks for the placeholder using a new "-1" item; it is found only if BillingItem
         * equality matches two items by their content.
         */
        private void removeLoader() {
            BillingItem loader = new BillingItem();
            loader.id = "-1";
            int position = mItems.indexOf(loader);

            if (position != -1) {
                mItems.remove(position);
                notifyItemRemoved(position);
                isLoaderVisible = false;
            }
        }

        /**
         * Finds the old entry using BillingItem equality and replaces it; if nothing matches, the
         * edit is not shown.
         */
        public void updateModifiedItem(BillingItem modifiedBillingItem){

            int index = mItems.indexOf(modifiedBillingItem);
            if(index != -1) {
                BillingItem billingItem = mItems.get(index);
                // A non-deletable entry is the pinned item, so its new amount is also stored as
                // the vet's consultation fee and saved to preferences, and its flag is kept.
                if(!billingItem.isDeletable){
                    modifiedBillingItem.isDeletable = false;
                    mHostActivity.mLoggedVet.consultationFee = modifiedBillingItem.amount;
                    AppPrefManager.getInstance(mHostActivity).saveLoggedUserInstance(mHostActivity.mLoggedVet);
                }
                mItems.set(index, modifiedBillingItem);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the row and then copies the adapter's list back into mItemList, so a later
         * setData does not bring the deleted item back.
         */
        public void deleteItemFromList(BillingItem billingItem){

            int position = mItems.indexOf(billingItem);
            if(position != -1) {
                mItems.remove(position);
                notifyItemRemoved(position);
                // Refreshes the rows from the removed position down, so the items below it are
                // bound again at their new positions.
                notifyItemRangeChanged(position, getItemCount());
                mItemList.clear();
                mItemList.addAll(mItems);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View v;
            // Footer placeholders get the loader layout; every other row gets a billing row with
            // an action button.
            if(viewType == ITEM_FOOTER){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loader_view, parent, false);
                viewHolder = new LoaderViewHolder(v);
            }else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_billing_other_item, parent, false);
                final ViewHolder vh = new ViewHolder(v);
                viewHolder = vh;
                // The click listener is attached once per holder and reads the position when
                // clicked, so it still points to the right item after rows move.
                vh.imgChangeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final int index = vh.getAdapterPosition();
                        // NO_POSITION means the row is being removed or the data has not yet been
                        // laid out again, so the click is ignored.
                        if (index == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The row is highlighted while the action popup is open, and the popup's
                        // listener clears the highlight.
                        vh.rlCellParent.setBackgroundColor(OtherBillingFragment.this.getResources().getColor(R.color.colorAccent));
                        // The boolean passed to the popup is the item's deletable flag, so the
                        // pinned item gets the variant that receives false.
                        if (mItems.get(index).isDeletable) {
                            mHostActivity.showActionPopup(mItems.get(index), true, new ActionSheetPopup.EventListener() {
                                @Override
                                public void onClick() {
                                    vh.rlCellParent.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        }else{
                            mHostActivity.showActionPopup(mItems.get(index), false, new ActionSheetPopup.EventListener() {
                                @Override
                                public void onClick() {
                                    vh.rlCellParent.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        }
                    }
                });
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int type = getItemViewType(position);
            switch (type){
                case ITEM_FOOTER:
                    break;
                case ITEM_BILLING:

                    ViewHolder itemHolder = (ViewHolder)holder;
                    BillingItem billingItem = mItems.get(position);
                    // Clears any highlight left on a recycled holder.
                    itemHolder.rlCellParent.setBackgroundColor(Color.TRANSPARENT);
                    itemHolder.txtItemName.setText(CommonUtils.capitalizeWordFirstLetter(billingItem.name).trim()+" - ");
                    // Uses the US locale with one decimal place: an amount of "1200" shows as
                    // "1200.0", and an amount that is not a number throws NumberFormatException.
                    itemHolder.txtTotalAmount.setText(getString(R.string.rs)+" "+String.format(Locale.US,"%.1f",Double.valueOf(billingItem.amount)));

                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows whose id is the same "-1" literal that addLoader assigns are footers; all
            // others are billing rows.
            return mItems.get(position).id == "-1" ? ITEM_FOOTER : ITEM_BILLING;
        }

        /**
         * Holds the views of one billing row, including the row background that the action button
         * highlights.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtItemName;
            private TextView txtTotalAmount;
            private ImageView imgChangeAction;
            private RelativeLayout rlCellParent;
            public ViewHolder(View v) {
                super(v);
                txtItemName = (TextView)v.findViewById(R.id.txtItemName);
                txtTotalAmount = (TextView)v.findViewById(R.id.txtItemAmount);
                imgChangeAction = (ImageView)v.findViewById(R.id.imgAction);
                rlCellParent = (RelativeLayout)v.findViewById(R.id.rlOtherItemCellParent);
            }
        }

        /**
         * Holder for the footer row, which only contains a progress bar.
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
