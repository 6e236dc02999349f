/*
 * Shows a vet's generated invoices in a paged RecyclerView, with a server-side text search and a
 * client-side date range filter. onCreate finds the views and fetches page one, and
 * getGenerateInvoiceList fetches each later page when the scroll listener asks for it. Each page
 * is added to mGeneratedInvoiceList, the master list of all pages loaded so far. The
 * InvoiceItemAdapter shows its own list, mItems, which is replaced by the master list, by search
 * results from a blocking API call in its Filter, or by the output of the date filter's AsyncTask.
 * Placeholder rows with invoice ids "-1" and "-2" stand for the paging loader and the no-result
 * message, and mAppliedFilter, mCurrentPage and the search text decide whether a newly loaded page
 * replaces what is shown.
 */
package com.tellanor.droid.controller.vet.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.InvoiceDetailActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.pojo.GeneratedInvoice;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DatePickerManager;
import com.tellanor.droid.utils.helper.PaginationScrollListener;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.DelayAutoCompleteTextView;

import java.io.IOException;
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
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder, whose getViewReferences and setListenerOnViews onCreate calls in that
 * order, so listeners attach only after every view has been found.
 */
public class ManageInvoiceActivity extends BaseActivity implements ViewBinder {
    private final String TAG = ManageInvoiceActivity.class.getSimpleName();
    private RelativeLayout rlBack, rlContent;
    private RecyclerView rcInvoiceList;
    /**
     * Only getGenerateInvoiceList writes this list: page one replaces its contents and later pages
     * append. The adapter always shows a copy, never this list itself.
     */
    private ArrayList<GeneratedInvoice> mGeneratedInvoiceList;
    /**
     * Page size read from a resource in onCreate; it is sent as the limit, divided into the record
     * count to get mTotalPages, and halved for the scroll threshold.
     */
    private int PAGE_LIMIT;
    /**
     * mCurrentPage is the next page to request. It starts at 1 and goes up only after a response
     * that has a payload. mTotalPages is set from the page-one response.
     */
    private int mCurrentPage = 1, mTotalPages;
    private RelativeLayout rlConnectionContainer;
    private LinearLayout llLoader;
    private InvoiceItemAdapter mAdapter;
    private TextView txtNoItemFound;
    private Vet mLoggedVet;
    private LinearLayoutManager mLinearLayoutManager;
    private EditText editSearch;
    private ImageView imgFilter;
    private ProgressBar pbInvoiceItem;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Bounds of the date filter, parsed when Apply is pressed and then read by the background
     * filtering task.
     */
    private Date fromDate, toDate;
    /**
     * Non-null while a date filter is applied. It holds the bounds in yyyy-MM-dd form so the sheet
     * can show them again when reopened, and any text search clears it.
     */
    private FilterData mAppliedFilter;

    /**
     * Order matters here: view references first, then the logged vet, the master list, the layout
     * manager and the adapter, then PAGE_LIMIT and the listeners, and only then the first fetch,
     * which uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_invoice);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = ManageInvoiceActivity.this;
        getViewReferences();
        // The logged-in user is cast to Vet, and its userId is sent as vet_id with every invoice
        // request.
        mLoggedVet = (Vet) AppPrefManager.
                getInstance(mContext).getLoggedUserInstance();
        // Created before the first fetch because the response callback clears and appends to it.
        mGeneratedInvoiceList = new ArrayList<>();
        rcInvoiceList.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        rcInvoiceList.setLayoutManager(mLinearLayoutManager);
        rcInvoiceList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().
                getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));
        mAdapter = new InvoiceItemAdapter(mContext);
        rcInvoiceList.setAdapter(mAdapter);
        // Read before the first request, since getGenerateInvoiceList sends it as the limit and
        // divides the record count by it.
        PAGE_LIMIT = getResources().getInteger(R.integer.billing_item_page_limit);
        setListenerOnViews();
        // Loads page one; mCurrentPage is still 1, so the full-screen loader is shown instead of a
        // loader row.
        getGenerateInvoiceList();
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlMngInvoiceBack);
        rcInvoiceList = (RecyclerView) findViewById(R.id.rcInvoiceList);
        txtNoItemFound = (TextView) findViewById(R.id.txtNoInvoiceFound);
        // The search box is a DelayAutoCompleteTextView, but this activity uses it only through
        // the EditText API.
        editSearch = (DelayAutoCompleteTextView) findViewById(R.id.editSearch);
        rlConnectionContainer = (RelativeLayout) findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout) findViewById(R.id.llLoader);
        rlContent = (RelativeLayout) findViewById(R.id.rlContent);
        pbInvoiceItem = (ProgressBar) findViewById(R.id.pbInvoiceItem);
        imgFilter = (ImageView) findViewById(R.id.imgOnFilter);
    }

    /**
     * Attaches the back, filter, paging and search listeners. This must run after
     * mLinearLayoutManager and mAdapter exist, since the scroll listener is built with the layout
     * manager and reads the adapter's loader flag.
     */
    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard, then leaves through onBackPressed, which adds the reverse
                // slide animation.
                hideSoftKeyboard(mContext);
                onBackPressed();
            }
        });
        imgFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilterSheet();
            }
        });
        setClickEffectOnImage(imgFilter);
        // Paging: when the listener decides more rows are needed, it requests the next page and
        // appends a loader row. The callbacks below give it the page count, the trigger distance
        // and whether a load is already running.
        rcInvoiceList.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                AppLogger.debug(TAG, false, "Load more items");
                // The request is only enqueued here, so addLoader runs before any response
                // arrives. onResponse and onFailure both call removeLoader.
                getGenerateInvoiceList();
                mAdapter.addLoader();
            }

            @Override
            public int getTotalPageCount() {
                return mTotalPages;
            }

            @Override
            public int getThresholdValue() {
                // Half a page, for example 5 for a limit of 10; integer division makes it 0 for a
                // limit of 1.
                return PAGE_LIMIT / 2;
            }

            @Override
            public boolean isLastPage() {
                // mCurrentPage is one past the last page loaded, so after page 3 of 3 it is 4, and
                // 4 - 1 == 3 ends paging.
                return mCurrentPage - 1 == mTotalPages;
            }

            @Override
            public boolean isLoading() {
                // A load counts as running while the loader flag is set; both setData and
                // removeLoader clear it, which lets the next page be requested.
                return mAdapter.isLoaderVisible;
            }
        });
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean isHandled = false;
                // Only the keyboard search action with non-blank text runs the search; for any
                // other action this returns false, so the editor handles it itself.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && editSearch.getText().toString().trim().length() != 0) {
                    // A text search and a date filter are never combined: searching drops any
                    // applied date filter.
                    clearAppliedFilter();
                    mAdapter.getFilter().filter(editSearch.getText().toString().trim());
                    isHandled = true;
                    hideSoftKeyboard(mContext);
                }
                return isHandled;
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit that leaves non-blank text starts a new server search through the
                // adapter's Filter. Clearing the box shows the full loaded list again without a
                // request.
                if (editable.toString().trim().length() != 0) {
                    clearAppliedFilter();
                    mAdapter.getFilter().filter(editable);
                } else {
                    mAdapter.setData(mGeneratedInvoiceList);
                }
            }
        });
    }


    /**
     * Plays the slide-in-left, slide-out-right transition when leaving.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Called before a text search, so the date filter is no longer restored in the sheet and no
     * longer stops new pages from being shown.
     */
    private void clearAppliedFilter() {
        mAppliedFilter = null;
    }

    /**
     * A new bottom sheet is built on each open, and its listeners capture that sheet and its two
     * date fields. The only state carried from one open to the next is mAppliedFilter, together
     * with the fromDate and toDate fields.
     */
    private void openFilterSheet() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_date_filter_bottom_sheet, null);
        bottomSheetDialog.setContentView(sheetView);
        // The container around the sheet content gets a translucent white background.
        View view = (View) sheetView.getParent();
        view.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // With no date filter active, opening the sheet clears the search box and shows
                // the full loaded list, so the date filter starts from unsearched rows. Clearing
                // the text also fires afterTextChanged, which calls setData again.
                if (mAppliedFilter == null) {
                    editSearch.setText("");
                    mAdapter.setData(mGeneratedInvoiceList);
                }
            }
        });
        bottomSheetDialog.show();

        final EditText editFromDate = (EditText) sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = (EditText) sheetView.findViewById(R.id.editToDate);
        Button btnApply = (Button) sheetView.findViewById(R.id.btnApply);
        TextView btnClear = (TextView) sheetView.findViewById(R.id.txtClearFilter);
        RelativeLayout rlDismiss = (RelativeLayout) sheetView.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = (ImageView) sheetView.findViewById(R.id.imgDismiss);
        TextView txtDateText = (TextView) sheetView.findViewById(R.id.txtDateText);
        RelativeLayout rlTopLayout = (RelativeLayout) sheetView.findViewById(R.id.rlTopHeader);
        // The header gets a left-to-right two-colour gradient drawn at alpha 200 out of 255.
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff1abdd2, 0xff1a9aba});
        topBar.setAlpha(200);
        rlTopLayout.setBackground(topBar);

        View.OnClickListener viewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all six sheet controls and picks the action by view id.
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        bottomSheetDialog.dismiss();
                        break;
                    case R.id.editFromDate:
                        // Tapping a date field passes that field to DatePickerManager; Apply later
                        // reads whatever text the field holds at that time.
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editFromDate,
                                null, null);

                        break;
                    case R.id.editToDate:
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editToDate,
                                null, null);

                        break;
                    case R.id.txtClearFilter:
                        // Only empties the two fields. The applied filter and the shown list stay
                        // as they are until Apply is pressed.
                        editFromDate.setText("");
                        editToDate.setText("");
                        break;
                    case R.id.btnApply:
                        // Either both dates or neither must be given. With only one filled, an
                        // alert is shown and the sheet stays open. With neither filled, the filter
                        // is applied with empty bounds, which keeps every loaded invoice.
                        if (editFromDate.getText().toString().trim().length() != 0 &&
                                editToDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"To date\"",
                                    "", 0);
                            return;
                        } else if (editToDate.getText().toString().trim().length() != 0 &&
                                editFromDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"From date\"",
                                    "", 0);
                            return;
                        }
                        // Field text is converted to yyyy-MM-dd, the same pattern the invoice
                        // dates are parsed with below, so both sides are compared as Dates from
                        // one format.
                        mAppliedFilter = new FilterData();
                        mAppliedFilter.fromDate = editFromDate.getText().toString().trim().length() != 0 ?
                                CommonUtils.convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                        mAppliedFilter.toDate = editToDate.getText().toString().trim().length() != 0 ?
                                CommonUtils.convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // An empty bound becomes null here, which the filtering rules below
                            // treat as no bound.
                            fromDate = (mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0) ?
                                    simpleDateFormat.parse(mAppliedFilter.fromDate) : null;
                            toDate = (mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0) ?
                                    simpleDateFormat.parse(mAppliedFilter.toDate) : null;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A range that ends before it starts is rejected: the filter is dropped
                        // and the full loaded list is shown again. Equal dates pass and give a
                        // one-day range.
                        if (fromDate != null &&
                                toDate != null && toDate.before(fromDate)) {
                            CommonUtils.showAlertMessage(mContext, null, "\"To date\" must be greater than \"From date\"",
                                    "", 0);
                            mAppliedFilter = null;
                            mAdapter.setData(mGeneratedInvoiceList);
                            return;
                        }
                        // Filtering runs off the UI thread behind a progress dialog, and the sheet
                        // is dismissed only once the result is ready.
                        AsyncTask<Void, Void, ArrayList<GeneratedInvoice>> asyncTask = new AsyncTask<Void, Void, ArrayList<GeneratedInvoice>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                                        getString(R.string.please_wait), true, null);
                                mProgressDialog.show();
                            }

                            @Override
                            protected ArrayList<GeneratedInvoice> doInBackground(Void... voids) {
                                ArrayList<GeneratedInvoice> filterList = new ArrayList<>();
                                // Iterates over a copy of the master list rather than the list
                                // that later page loads append to.
                                ArrayList<GeneratedInvoice> currentViewList = new ArrayList<>();
                                currentViewList.addAll(mGeneratedInvoiceList);
                                // A separate formatter is used on this worker thread because
                                // SimpleDateFormat instances are not thread-safe.
                                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
                                for (int i = 0; i < currentViewList.size(); i++) {
                                    GeneratedInvoice invoice = currentViewList.get(i);
                                    try {
                                        // parse reads only the leading date, so any time written
                                        // after it in invoiceDate is ignored.
                                        Date invoiceDate = (invoice.invoiceDate != null && invoice.invoiceDate.length() != 0) ?
                                                simpleDateFormat1.parse(invoice.invoiceDate) : null;
                                        // With no bounds, every invoice is kept. With both bounds,
                                        // undated invoices are kept, and dated ones are kept when
                                        // they fall on or between the bounds, inclusive at both
                                        // ends through the equals checks.
                                        if (fromDate == null && toDate == null) {
                                            filterList.add(invoice);
                                        } else if (fromDate != null && toDate != null && invoiceDate == null) {
                                            filterList.add(invoice);
                                        } else if (fromDate != null && toDate != null && ((fromDate.before(invoiceDate)
                                                || fromDate.equals(invoiceDate)) && (toDate.after(invoiceDate) ||
                                                toDate.equals(invoiceDate)))) {
                                            filterList.add(invoice);
                                        }
                                    } catch (ParseException e) {
                                        // An invoice whose date cannot be parsed is left out of
                                        // the result.
                                        e.printStackTrace();
                                    }
                                }
                                // An empty result becomes a single "-2" row, so the adapter shows
                                // the no-result view instead of a blank list.
                                if (filterList.size() == 0) {
                                    GeneratedInvoice invoice = new GeneratedInvoice();
                                    invoice.invoiceId = "-2";
                                    filterList.add(invoice);
                                }
                                return filterList;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<GeneratedInvoice> indexes) {
                                super.onPostExecute(indexes);
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                bottomSheetDialog.dismiss();
                                // The filtered rows replace only what the adapter shows.
                                // mGeneratedInvoiceList is unchanged, so calling setData with it
                                // restores every loaded row.
                                mAdapter.setData(indexes);
                            }
                        };
                        asyncTask.execute();
                        break;
                }
            }
        };
        // Wiring happens after show(), which is harmless because the user cannot tap before this
        // method returns to the UI loop.
        editFromDate.setOnClickListener(viewListener);
        editToDate.setOnClickListener(viewListener);
        btnApply.setOnClickListener(viewListener);
        rlDismiss.setOnClickListener(viewListener);
        imgDismiss.setOnClickListener(viewListener);
        btnClear.setOnClickListener(viewListener);
        // Reopening the sheet refills the fields from the applied filter, converting its
        // yyyy-MM-dd bounds back to the display format.
        if (mAppliedFilter != null) {
            editFromDate.setText(mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0 ?
                    CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate) : "");
            editToDate.setText(mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0 ?
                    CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate) : "");
        }
    }

    /**
     * Fetches page mCurrentPage of the vet's invoices asynchronously. Page one replaces the master
     * list and shows it. Later pages append to it and are shown only while no search or date
     * filter is active, so a filtered view is not overwritten.
     */
    private void getGenerateInvoiceList() {
        AppLogger.debug(TAG, false, "Inside getGenerateInvoiceList() method");
        // Removes any offline banner left by an earlier failure before requesting again.
        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }
        // Only page one hides the content behind the full-screen loader; later pages show a loader
        // row in the list instead.
        if (mCurrentPage == 1) {
            llLoader.setVisibility(View.VISIBLE);
            rlContent.setVisibility(View.GONE);
            txtNoItemFound.setVisibility(View.GONE);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("vet_id", mLoggedVet.userId);
        // pageNumber and limit are left out when they are -1. search is always empty here because
        // text searches go through the adapter's Filter.
        if (mCurrentPage != -1) {
            params.put("pageNumber", String.valueOf(mCurrentPage));
        }
        if (PAGE_LIMIT != -1) {
            params.put("limit", String.valueOf(PAGE_LIMIT));
        }
        params.put("search", "");
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getGeneratedInvoicesApi(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Both loaders are cleared on every response, whether or not it succeeded.
                llLoader.setVisibility(View.GONE);
                mAdapter.removeLoader();
                rlContent.setVisibility(View.VISIBLE);
                if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                    rlConnectionContainer.removeAllViews();
                }
                try {
                    // A null body, which Retrofit gives for error statuses, or a null
                    // generatedInvoices list throws into the catch below, and the
                    // server-unreachable alert is shown. A body with success false changes nothing
                    // more.
                    if (response.body().success) {
                        Payload mPayload = response.body().payload;
                        if (mPayload != null) {
                            if (mCurrentPage == 1) {
                                int records = mPayload.matingSearchResultCount;
                                // Ceiling division of the record count: 25 records at a limit of
                                // 10 give 2 + 1 = 3 pages, while 20 records give exactly 2.
                                mTotalPages = (records / PAGE_LIMIT) +
                                        ((records % PAGE_LIMIT != 0) ? 1 : 0);
                                // Clearing first makes a repeated page-one load replace the rows
                                // rather than duplicate them.
                                mGeneratedInvoiceList.clear();
                                mGeneratedInvoiceList.addAll(mPayload.generatedInvoices);
                                if (mGeneratedInvoiceList.size() != 0) {
                                    txtNoItemFound.setVisibility(View.GONE);
                                    rcInvoiceList.setVisibility(View.VISIBLE);
                                    mAdapter.setData(mGeneratedInvoiceList);
                                } else {
                                    txtNoItemFound.setVisibility(View.VISIBLE);
                                    txtNoItemFound.setText(getString(R.string.no_invoice_found));
                                    rcInvoiceList.setVisibility(View.GONE);
                                }
                            } else {
                                mGeneratedInvoiceList.addAll(mPayload.generatedInvoices);
                                // Appended rows are shown only when the user is not viewing a
                                // search or date-filter result; otherwise they wait in the master
                                // list until it is shown again.
                                if (mAppliedFilter == null && editSearch.getText().toString().trim().length() == 0) {
                                    mAdapter.setData(mGeneratedInvoiceList);
                                }
                            }
                            // Advanced only after a payload arrives, so a failed request is
                            // retried for the same page.
                            mCurrentPage++;
                            AppLogger.error(TAG, false,
                                    "item list size => " + mGeneratedInvoiceList.size() +
                                            " total pages => " + mTotalPages);
                        } else if (mGeneratedInvoiceList == null ||
                                (mGeneratedInvoiceList != null && mGeneratedInvoiceList.size() == 0)) {
                            // Shown only when there is no payload and nothing has been loaded yet.
                            showNoDataFound();
                        }
                    }
                } catch (Exception e) {
                    // The OK callback is empty, so the list is left as it was.
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                llLoader.setVisibility(View.GONE);
                mAdapter.removeLoader();
                // Cancelled calls are ignored. Connection, timeout, socket and unknown-host errors
                // show the offline layout, and any other failure only clears the loaders.
                if (!call.isCanceled()) {
                    if ((t instanceof ConnectException) ||
                            (t instanceof SocketTimeoutException) ||
                            (t instanceof SocketException) ||
                            (t instanceof UnknownHostException)) {
                        manageNoInternetConnectionSmallLayout(mContext,
                                rlConnectionContainer,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int requestCode) {
                                        // OK reveals the content area, which a page-one load had
                                        // hidden behind the loader.
                                        rlContent.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onRetryClickListener(int requestCode) {
                                        // Retry requests the same page again, since mCurrentPage
                                        // was not advanced on failure.
                                        getGenerateInvoiceList();
                                    }
                                }, 0);
                    }
                }
            }
        });
        AppLogger.debug(TAG, false, "Outside getGenerateInvoiceList() method");
    }

    /**
     * Unlike the empty page-one case, this leaves the list's visibility as it is.
     */
    private void showNoDataFound() {
        txtNoItemFound.setVisibility(View.VISIBLE);
        txtNoItemFound.setText(getString(R.string.no_invoice_found));
    }

    /**
     * Adapter over mItems, a list it keeps apart from the master list. As a Filterable, it also
     * runs the text search and puts the results into mItems.
     */
    public class InvoiceItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements Filterable {
        private Context context;
        private ArrayList<GeneratedInvoice> mItems;
        /**
         * Set from addLoader until setData or removeLoader runs; the scroll listener reads it so
         * it does not start a second page request.
         */
        private boolean isLoaderVisible;
        /**
         * View type codes that getItemViewType returns and onCreateViewHolder switches on.
         */
        private final int ITEM_FOOTER = 0;
        private final int ITEM_INVOICE = 1;
        private final int NO_ITEM_FOUND = 2;

        public InvoiceItemAdapter(Context cnxt) {
            mItems = new ArrayList<>();
            context = cnxt;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Filter runs performFiltering on a worker thread
            // and publishResults on the UI thread, so the blocking request in getAutocomplete
            // stays off the UI thread.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    AppLogger.error(TAG, false, "Text to be searched => " + charSequence.toString());
                    FilterResults filterResults = new FilterResults();
                    ArrayList<GeneratedInvoice> tempList = new ArrayList<>();
                    // A null query leaves the results empty. A failed request returns null, which
                    // is recorded as count 0.
                    if (charSequence != null) {
                        ArrayList<GeneratedInvoice> list = getAutocomplete(charSequence);
                        filterResults.values = list;
                        if (list != null) {
                            filterResults.count = list.size();
                        } else {
                            filterResults.count = 0;
                        }

                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Any search result drops the date filter.
                    mItems.clear();
                    mAppliedFilter = null;
                    // Empty results with text still in the box show one "-2" row; if the box has
                    // since been emptied, the full loaded list comes back.
                    if (filterResults != null && filterResults.count > 0) {
                        AppLogger.error(TAG, false, "data set size => " + filterResults.count);
                        mItems = (ArrayList<GeneratedInvoice>) filterResults.values;
                        notifyDataSetChanged();
                    } else {
                        if (editSearch.getText().toString().trim().length() != 0) {
                            GeneratedInvoice invoice = new GeneratedInvoice();
                            invoice.invoiceId = "-2";
                            mItems.add(invoice);
                            notifyDataSetChanged();
                        } else {
                            setData(mGeneratedInvoiceList);
                        }
                    }
                }

                // Called from the worker thread, so the spinner change is posted to the UI thread.
                private void showHideLoader(final boolean isVisible) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible) {
                                pbInvoiceItem.setVisibility(View.VISIBLE);
                            } else {
                                pbInvoiceItem.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Runs the request synchronously on the filter's worker thread with empty paging
                // values, so no page number or limit is sent. On an I/O failure, it hides the
                // spinner and returns null.
                private ArrayList<GeneratedInvoice> getAutocomplete(CharSequence charSequence) {
                    AppLogger.error(TAG, false, "Inside getAutocomplete() method");
                    Call<HttpResponse> mRequestCall;
                    HttpResponse mResponse;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("vet_id", mLoggedVet.userId);
                    params.put("pageNumber", "");
                    params.put("limit", "");
                    params.put("search", charSequence.toString());
                    showHideLoader(true);
                    ApiEndPoint mService = RestClient.getInstance().create(ApiEndPoint.class);
                    mRequestCall = mService.getGeneratedInvoicesApi(params);

                    try {
                        mResponse = mRequestCall.execute().body();
                        showHideLoader(false);
                        return mResponse.payload.generatedInvoices;
                    } catch (IOException e) {
                        e.printStackTrace();
                        showHideLoader(false);
                    }
                    return null;
                }
            };

            return filter;
        }

        /**
         * Copies data into a new list, so later appends to the caller's list stay hidden until
         * setData runs again. It also clears the loader flag, since the new rows hold no loader
         * row.
         */
        public void setData(ArrayList<GeneratedInvoice> data) {
            mItems = new ArrayList<>();
            mItems.addAll(data);
            notifyDataSetChanged();
            isLoaderVisible = false;
        }

        /**
         * Appends a "-1" placeholder that is drawn as the loader row. The insertion notice is
         * posted through a Handler, so it reaches RecyclerView after the scroll callback that
         * called this has returned.
         */
        private void addLoader() {
            GeneratedInvoice invoice = new GeneratedInvoice();
            invoice.invoiceId = "-1";
            mItems.add(invoice);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemInserted(mItems.size() - 1);
                }
            });
            isLoaderVisible = true;
        }

        /**
         * Removes the loader row, the "-1" invoice that addLoader appends last, if it is there.
         * The flag is cleared either way, as a search may have replaced the rows meanwhile.
         */
        private void removeLoader() {
            // On an empty list, size - 1 is -1, which the check below guards against.
            int position = mItems.size() - 1;
            if (position != -1 && "-1".equals(mItems.get(position).invoiceId)) {
                mItems.remove(position);
                notifyDataSetChanged();
            }
            isLoaderVisible = false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == ITEM_FOOTER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loader_view, parent, false);
                holder = new LoaderViewHolder(v);
            } else if (viewType == NO_ITEM_FOUND) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
                holder = new NoInvoiceViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generated_invoice_list, parent, false);
                final ViewHolder vh = new ViewHolder(v);
                holder = vh;
                vh.rlCellParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, so a row that later list changes
                        // have moved still opens its own invoice.
                        int position = vh.getAdapterPosition();
                        Intent intent = new Intent(mContext, InvoiceDetailActivity.class);
                        // The invoice id is passed as invoice_num, with is_show_detail set to
                        // true.
                        intent.putExtra("invoice_num", InvoiceItemAdapter.this.mItems.get(position).invoiceId);
                        intent.putExtra("is_show_detail",true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });

            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Placeholder rows have no invoice data to bind.
            if (type != ITEM_FOOTER && type != NO_ITEM_FOUND) {
                GeneratedInvoice mGeneratedInvoice = mItems.get(position);
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.txtPetOwnerName.setText(CommonUtils.capitalizeWordFirstLetter(mGeneratedInvoice.name));
                viewHolder.txtInvoiceNo.setText("Invoice Number - " + mGeneratedInvoice.invoiceId);
                // Only the part before the first space is converted, dropping any time that
                // follows the date; a null or empty date shows as blank.
                viewHolder.txtInvoiceDate.setText(mGeneratedInvoice.invoiceDate != null && mGeneratedInvoice.invoiceDate.length() != 0 ?
                        CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(mGeneratedInvoice.invoiceDate.split(
                        " ")[0]) : "");
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        // Invoice id "-1" marks the loader row, "-2" the no-result row
        @Override
        public int getItemViewType(int position) {
            return (mItems.get(position).invoiceId == "-1" ? ITEM_FOOTER :
                    mItems.get(position).invoiceId == "-2" ? NO_ITEM_FOUND : ITEM_INVOICE);
        }


        /**
         * Holder for the "-1" loader row.
         */
        public class LoaderViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            public LoaderViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.pbMore);
            }
        }

        /**
         * Holder for a real invoice row; rlCellParent takes the click that opens the detail
         * screen.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtPetOwnerName, txtInvoiceNo, txtInvoiceDate;
            private RelativeLayout rlCellParent;

            public ViewHolder(View v) {
                super(v);
                txtInvoiceDate = (TextView) v.findViewById(R.id.txtInvoiceDate);
                txtPetOwnerName = (TextView) v.findViewById(R.id.txtPetOwnerName);
                txtInvoiceNo = (TextView) v.findViewById(R.id.txtInvoiceNo);
                rlCellParent = (RelativeLayout) v.findViewById(R.id.rlInvoiceCellParent);
            }
        }

        /**
         * Holder for the "-2" row shown when a search or date filter finds nothing.
         */
        public class NoInvoiceViewHolder extends RecyclerView.ViewHolder {
            private TextView txtNoPetOwner;

            public NoInvoiceViewHolder(View v) {
                super(v);
                txtNoPetOwner = (TextView) v.findViewById(R.id.txtNoPetOwner);
            }
        }
    }
}
