/*
 * Loads one pet's medical history from the server, shows it as a list inside the
 * PetMedicineActivity host, and lets the user narrow the list with a bottom-sheet filter.
 * getHistoryApiCall sends the pet id through Retrofit. The response is reduced to the records this
 * user may see, stored in mHistoryList and handed to HistoryAdapter, which picks a row layout from
 * each record's historyType. The filter sheet never calls the server. It records its choices in
 * mAppliedFilter and the shared fromDate and toDate fields, then an AsyncTask builds a filtered
 * copy of mHistoryList for the adapter. The view tree is inflated once and reused, the first
 * request starts in onActivityCreated, onStop cancels an unfinished request, and onStart repeats
 * it.
 */
package com.tellanor.droid.controller.vet.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.PrescriptionDetailActivity;
import com.tellanor.droid.controller.vet.PreviewReportActivity;
import com.tellanor.droid.controller.vet.report.AddDiagnosisReportActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnFilterListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.DiagnosisReport;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.pojo.Report;
import com.tellanor.droid.model.pojo.RxMedicine;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DatePickerManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Through ViewBinder, onCreateView calls getViewReferences and then setListenerOnViews on the
 * first inflation. Through OnFilterListener, the host's filter action reaches onFilterClick, which
 * opens the filter sheet.
 */
public class MedicalHistoryFragment extends Fragment implements ViewBinder, OnFilterListener {

    //region Declare Variables

    private final String TAG = MedicalHistoryFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for inflating, resources, dialogs and intents, so it must not be
     * read before the fragment is attached.
     */
    private Context mContext;
    /**
     * Kept for the fragment's whole life, so a later onCreateView returns this same tree, with its
     * adapter, decoration and references, instead of inflating again.
     */
    private View inflatedView;
    private LinearLayout llLoader; //Progress loader
    private RelativeLayout rlConnectionContainer; //Connection container
    private RelativeLayout rlContent; //Form content
    private TextView txtNoDataFound;
    private RecyclerView rcMedicalHistory;
    /**
     * The same object as mContext, cast in onAttach. It supplies the pet, the owner, the logged
     * vet and the no-connection layout.
     */
    private PetMedicineActivity mHostActivity;
    /**
     * Only the most recently opened filter sheet. getHistoryApiCall and the filter task's
     * onPostExecute dismiss it.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Null means the adapter shows the unfiltered mHistoryList. Apply sets it. A reload,
     * clearFilteredList or a rejected date range sets it back to null. openMedicineFilterSheet
     * reads it to refill the sheet.
     */
    public FilterData mAppliedFilter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Shown only while the filter AsyncTask runs, from onPreExecute to onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created once with an empty list. Every later change of the visible rows goes through
     * setData.
     */
    private HistoryAdapter mAdapter;

    //Retrofit call
    private Call<HttpResponse> mReqCall;
    /**
     * Set in onStop when the loader is visible at cancel time, which means the request had not
     * finished yet. Cleared and acted on in onStart.
     */
    private boolean mReloadOnStart;
    /**
     * Fields rather than locals so the background filter task can read the parsed bounds. Both are
     * null when the sheet's date fields are empty.
     */
    private Date fromDate, toDate;

    @SuppressWarnings("FieldCanBeLocal")
    private int pageNumber = 1;
    /**
     * The full history after the vet check. It is the source for every filter run and for
     * clearFilteredList, and it is never replaced by a filtered result.
     */
    private ArrayList<Prescription> mHistoryList;

    //endregion

    //region Fragment life cycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored first so onCreateView can inflate with it even before any Activity-level setup.
        mContext = context;
        // Throws ClassCastException if the host is any other activity, so this fragment can only
        // live in PetMedicineActivity.
        mHostActivity = (PetMedicineActivity) context;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");
        // The first call inflates and wires everything. Later calls, after the view was destroyed
        // and is needed again, reuse the same tree, so listeners, layout manager and item
        // decoration are not added twice.
        if (inflatedView == null) {
            inflatedView = LayoutInflater.from(mContext).inflate(R.layout.fragment_medicine_history, container, false);
            getViewReferences();
            setListenerOnViews();
            rcMedicalHistory.setHasFixedSize(true);
            linearLayoutManager = new LinearLayoutManager(mContext);
            rcMedicalHistory.setLayoutManager(linearLayoutManager);
            // Adds vertical spacing between rows, using a height read from a dimension resource
            // and cast to whole pixels.
            rcMedicalHistory.addItemDecoration(
                    new VerticalSpaceItemDecoration((int) mContext.getResources().
                            getDimension(R.dimen.pet_medicine_act_medical_history_divider_height))
            );

            //Enable nested scrolling
            rcMedicalHistory.setNestedScrollingEnabled(true);

            //Initialized the adapter
            mAdapter = new HistoryAdapter(new ArrayList<Prescription>());
            // The adapter starts empty and is filled by setData once the history response arrives.
            rcMedicalHistory.setAdapter(mAdapter);
        } else {
            // A View can have only one parent. The reused tree is removed from its old container
            // so the framework can attach it again without an IllegalStateException.
            if ((ViewGroup) inflatedView.getParent() != null) {
                ((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
            }
        }
        return inflatedView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");

        // Starts each activity creation with an empty history, so onResponse always has a list to
        // clear or fill.
        mHistoryList = new ArrayList<>();

        //Set no data found to gone
        txtNoDataFound.setVisibility(View.GONE);

        //Request API call to get pet medicine history
        getHistoryApiCall();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
        // Reloads the history when onStop dropped a request before it finished.
        if (mReloadOnStart) {
            // Cleared before the request is sent, so a second onStart without a new onStop does
            // not send a second request.
            mReloadOnStart = false;
            getHistoryApiCall();
        }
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
        // Cancelling makes Retrofit deliver onFailure with call.isCanceled() true, which that
        // callback ignores. This keeps a late result from touching a stopped fragment.
        if (mReqCall != null && !mReqCall.isCanceled()) {
            // llLoader is visible only between showProgressLoader and the arrival of a response or
            // failure, so this is true exactly when the request is still pending.
            mReloadOnStart = llLoader.getVisibility() == View.VISIBLE;
            mReqCall.cancel();
        }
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

    //endregion

    //region Custom method(s)

    @Override
    public void getViewReferences() {
        // Every view field is taken from the one inflated tree. These must be set before any show
        // or hide helper runs, because those helpers dereference them without null checks.
        txtNoDataFound = (TextView) inflatedView.findViewById(R.id.txtNoDataFound);
        rcMedicalHistory = (RecyclerView) inflatedView.findViewById(R.id.rcMedicalHistory);
        rlContent = (RelativeLayout) inflatedView.findViewById(R.id.rlHistoryParent);
        rlConnectionContainer = (RelativeLayout) inflatedView.findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout) inflatedView.findViewById(R.id.llLoader);
    }

    @Override
    public void setListenerOnViews() {

    }

    /**
     * Requests the medical history of the current pet from the server and shows it in the list.
     */
    private void getHistoryApiCall() {

        //Remove previous connection container view if there is any
        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            // Clears a retry layout left by an earlier failed request before the loader is shown
            // again.
            rlConnectionContainer.removeAllViews();
        }

        //Show progress loader
        showProgressLoader();

        //Dismiss sheet dialog
        if (mBottomSheetDialog != null) {
            // Closes any open filter sheet, because the reload below replaces the list that the
            // sheet's filter applied to.
            mBottomSheetDialog.dismiss();
        }

        //Put request params in HashMap
        HashMap<String, String> map = new HashMap<>();
        // The only request parameter is the pet id, read from the host each time, so a reload
        // always asks for the host's current pet.
        map.put("pet_id", String.valueOf(mHostActivity.getPet().petId));

        //Retrofit call
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // Kept in a field so onStop can cancel it. Each new request overwrites the reference to
        // the previous one.
        mReqCall = apiService.prescriptionHistoryApiCall(map);
        // Retrofit on Android delivers both callbacks on the main thread, so they may touch views
        // directly.
        mReqCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                //Fragment should be attached and getActivity() should not be null
                if (isAdded() && getActivity() != null) {
                    //Hide progress loader
                    hideProgressLoader();

                    //Make sure no connection view from a previous request is still on screen
                    if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                        rlConnectionContainer.removeAllViews();
                    }
                    try {
                        // A non-2xx response has a null body(). Reading success then throws, and
                        // the catch below turns that into the server-unreachable alert.
                        if (response.body().success) {
                            Payload payload = response.body().payload;
                            if (payload != null) {
                                // This list is the server's unfiltered history. A record enters
                                // mHistoryList only after the vet check below.
                                ArrayList<Prescription> tempList = payload.medicalHistory;

                                //Reset main list if server sent no records
                                if (tempList == null) {
                                    // A null list from the server becomes a fresh empty history,
                                    // so the size check below shows the no-data text.
                                    mHistoryList = new ArrayList<>();
                                }

                                if (tempList != null && tempList.size() != 0) {
                                    //Remove all previous record from list
                                    mHistoryList.clear();

                                    for (Prescription report : tempList) {

                                        //Diagnosis reports are only shown to the vet who created them
                                        boolean shouldAdd = false;
                                        // A diagnosis record is kept only when a vet is logged in
                                        // and the record's vetId equals that vet's userId. For
                                        // example, with a logged vet whose userId is "7", a record
                                        // with vetId "7" is kept and one with "9" is dropped.
                                        // Without a logged vet, every diagnosis record is dropped.
                                        // All other history types are always kept.
                                        if (report.historyType.equalsIgnoreCase("diagnosis")) {
                                            if (mHostActivity.mLoggedVet != null) {
                                                if (report.vetId != null) {
                                                    if (report.vetId.equals(mHostActivity.mLoggedVet.userId)) {
                                                        shouldAdd = true;
                                                    } else {
                                                        shouldAdd = false;
                                                    }
                                                } else {
                                                    shouldAdd = false;
                                                }
                                            } else {
                                                shouldAdd = false;
                                            }
                                        } else {
                                            shouldAdd = true;
                                        }

                                        if (shouldAdd) {
                                            mHistoryList.add(report);
                                        }
                                    }
                                }

                                AppLogger.error(TAG, false, "History list size => " + mHistoryList.size());

                                //Notify adapter to reload data
                                mAdapter.setData(mHistoryList);

                                //Set applied filter null
                                mAppliedFilter = null;

                                if (mHistoryList != null && mHistoryList.size() == 0) {
                                    showNoDataFound();
                                } else {
                                    txtNoDataFound.setVisibility(View.GONE);
                                }
                            } else {
                                // With no payload the list stays as it was, and the no-data text
                                // appears only if that list is empty.
                                if (mHistoryList == null || (mHistoryList != null && mHistoryList.size() == 0)) {
                                    showNoDataFound();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the response, such as a null body or a
                        // record whose fields are null, ends in this alert. Its OK listener does
                        // nothing.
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
                t.printStackTrace();

                //Fragment should be attached and getActivity() should not be null
                if (isAdded() && getActivity() != null) {
                    // The loader is hidden here. On a connection failure rlContent, hidden by
                    // showProgressLoader, stays hidden until the OK button of the connection layout
                    // shows it again.
                    llLoader.setVisibility(View.GONE);
                    // Calls cancelled by onStop leave the UI untouched here, because onStart sends
                    // the request again.
                    if (!call.isCanceled()) {
                        // Only these network-level exceptions get the inline retry layout. Any
                        // other failure shows the content and says the server is unreachable.
                        if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                                t instanceof SocketException || t instanceof UnknownHostException) {
                            // The host fills rlConnectionContainer with an inline no-connection
                            // view. OK reveals the content, and Retry runs the whole request
                            // again, which first removes this view.
                            mHostActivity.manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                    rlContent.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onRetryClickListener(int reqCode) {
                                    getHistoryApiCall();
                                }
                            }, 0);
                        } else {
                            // Any other failure, for example a parse error on the response, shows
                            // the old content with an alert instead of the retry view.
                            rlContent.setVisibility(View.VISIBLE);
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Show progress loader -> llLoader.setVisibility(View.VISIBLE)
     * <p>
     * Hide main content and no data found text.
     */
    private void showProgressLoader() {
        // Also hides the no-data text, so it cannot stay on screen next to the loader.
        llLoader.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.GONE);
        txtNoDataFound.setVisibility(View.GONE);
    }

    /**
     * Hide progress loader -> llLoader.setVisibility(View.GONE)
     * <p>
     * Make visible to main content -> rlContent.setVisibility(View.VISIBLE)
     */
    private void hideProgressLoader() {
        // Leaves txtNoDataFound alone. The response handler decides it right after this call.
        llLoader.setVisibility(View.GONE);
        rlContent.setVisibility(View.VISIBLE);
    }

    /**
     * Show no data found in content container -> txtNoDataFound.setVisibility(View.VISIBLE)
     * <p>
     * Set error message to textview -> txtNoDataFound.setText(R.string.no_medical_history)
     */
    private void showNoDataFound() {
        txtNoDataFound.setVisibility(View.VISIBLE);
        // The text is set on every call, so this message is always current even if something else
        // wrote to the view before.
        txtNoDataFound.setText(getString(R.string.no_medical_history));
    }

    @Override
    public void onFilterClick(int order) {
        // The order argument is not used. Every click opens a fresh sheet filled from
        // mAppliedFilter.
        AppLogger.debug(TAG, false, "Inside onFilterClick() method");
        openMedicineFilterSheet();
    }

    /**
     * Removes the applied filter, if any, and shows the full history list again.
     */
    public void clearFilteredList() {
        //If there is any filter applied
        if (mAppliedFilter != null) {
            //Set filter null
            mAppliedFilter = null;

            //Notify adapter
            mAdapter.setData(mHistoryList);
        }
    }

    //region Bottom sheet

    /**
     * Creating view object for BottomSheetDialog
     * <p>
     * Setting bottom sheet content view
     * <p>
     * Getting visible view reference
     * <p>
     * Setting alpha to get see through dialog
     * <p>
     */
    private void openMedicineFilterSheet() {
        //hide action button if need
        mHostActivity.collapseActionButton();

        // A new dialog and view tree on each open. The field now points to this sheet, so the
        // earlier one is no longer reachable from here.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        // Inflated with a null parent because the dialog becomes the parent through
        // setContentView.
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.layout_medicine_filter_bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);
        ((View) sheetView.getParent()).setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        // The sheet is shown before its views are looked up and filled, which is fine because the
        // lookups only need the inflated tree.
        mBottomSheetDialog.show();

        final EditText editFromDate = (EditText) sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = (EditText) sheetView.findViewById(R.id.editToDate);
        final CheckBox chPrescription = (CheckBox) sheetView.findViewById(R.id.chPrescription);
        final CheckBox chReport = (CheckBox) sheetView.findViewById(R.id.chReport);
        final CheckBox chDiagnoReport = (CheckBox) sheetView.findViewById(R.id.chDiagnoReport);
        Button btnApply = (Button) sheetView.findViewById(R.id.btnApply);
        TextView btnClear = (TextView) sheetView.findViewById(R.id.txtClearFilter);
        final RelativeLayout rlDismiss = (RelativeLayout) sheetView.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = (ImageView) sheetView.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) sheetView.findViewById(R.id.rlTopHeader);

        // The header gets a left-to-right gradient between the two given colors. Alpha 200 out of
        // 255 leaves it about 78% opaque, so the content behind shows through.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF1ABDD2, 0xFF1A9ABA});
        drawable.setAlpha(200);
        rlTopLayout.setBackground(drawable);

        // One listener serves every clickable view in the sheet and chooses the action by view id.
        // The checkboxes have no listener and are only read when Apply is pressed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // DatePickerManager writes the chosen date into the field as display text.
                    // Apply later converts that text to yyyy-MM-dd.
                    case R.id.editFromDate:

                        //get DatePickerManager instance
                        DatePickerManager.getInstance(mContext)
                                .handleDateTimeClick(editFromDate, null, Calendar.getInstance(Locale.US));

                        break;

                    case R.id.editToDate:

                        //get DatePickerManager instance
                        DatePickerManager.getInstance(mContext)
                                .handleDateTimeClick(editToDate, null, Calendar.getInstance(Locale.US));

                        break;

                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        // Closing the sheet keeps the current filter and list unchanged.
                        mBottomSheetDialog.dismiss();
                        break;

                    case R.id.txtClearFilter:
                        // Clear only resets the sheet's inputs. The list and mAppliedFilter stay
                        // as they are until Apply is pressed.
                        chPrescription.setChecked(false);
                        chReport.setChecked(false);
                        chDiagnoReport.setChecked(false);
                        editFromDate.setText("");
                        editToDate.setText("");
                        break;

                    case R.id.btnApply:

                        // A date range needs both ends. If only one date is filled, an alert
                        // appears and the handler returns, leaving the sheet open and the earlier
                        // filter in place.
                        if (editFromDate.getText().toString().trim().length() != 0) {
                            //If "To date" is empty
                            if (editToDate.getText().toString().length() == 0) {
                                //Show alert message
                                CommonUtils.showAlertMessage(mContext, null, "Please enter \"To date\"", "", 0);
                                return;
                            }
                        }

                        if (editToDate.getText().toString().trim().length() != 0) {
                            //If "From date" is empty
                            if (editFromDate.getText().toString().length() == 0) {
                                //Show alert message
                                CommonUtils.showAlertMessage(mContext, null, "Please enter \"From date\"", "", 0);
                                return;
                            }
                        }

                        //Initialize FilterData bean
                        mAppliedFilter = new FilterData();

                        String fromDateStr = "";
                        String toDateStr = "";

                        // Each end is stored in yyyy-MM-dd form, which the parse below and
                        // convertDateIntoddMMMyyyyYFormat, used when the sheet reopens, both read.
                        fromDateStr = editFromDate.getText().toString().trim().length() != 0 ? CommonUtils.
                                convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                        toDateStr = editToDate.getText().toString().trim().length() != 0 ? CommonUtils.
                                convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";


                        mAppliedFilter.fromDate = fromDateStr;
                        mAppliedFilter.toDate = toDateStr;

                        // The pattern has no time part, so each Date is midnight of its day in the
                        // default zone, and the comparisons below work in whole days.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            fromDate = mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0
                                    ? simpleDateFormat.parse(mAppliedFilter.fromDate) : null;
                            toDate = mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0
                                    ? simpleDateFormat.parse(mAppliedFilter.toDate) : null;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        //Show alert if "toDate" is before than "fromDate"
                        if (fromDate != null && toDate != null) {
                            // Equal dates pass and give a one-day range. On rejection the filter
                            // is dropped and the full list shown again, and the sheet stays open for correction.
                            if (toDate.before(fromDate)) {
                                CommonUtils.showAlertMessage(mContext, null, "\"To date\" must be greater than \"From date\"", "", 0);
                                mAppliedFilter = null;
                                mAdapter.setData(mHistoryList);
                                return;
                            }
                        }

                        //ArrayList of selected type
                        ArrayList<String> selectedTypes = new ArrayList<>();
                        if (chPrescription.isChecked()) {
                            selectedTypes.add("medicine");
                        }

                        if (chReport.isChecked()) {
                            selectedTypes.add("report");
                        }

                        if (chDiagnoReport.isChecked()) {
                            selectedTypes.add("diagnosis");
                        }

                        mAppliedFilter.type = selectedTypes;

                        // Filtering runs off the main thread behind a progress dialog. The result
                        // reaches the adapter only in onPostExecute, on the main thread.
                        new AsyncTask<Void, Void, ArrayList<Prescription>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mHostActivity.getString(R.string.please_wait), true, null);
                                mProgressDialog.show();
                            }

                            @Override
                            protected ArrayList<Prescription> doInBackground(Void... voids) {
                                ArrayList<Prescription> searchedList = new ArrayList<>();
                                ArrayList<Prescription> tempList = new ArrayList<>();
                                // The loop reads a snapshot copy, so mHistoryList itself is never
                                // changed by filtering.
                                tempList.addAll(mHistoryList);

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                for (int i = 0; i < tempList.size(); i++) {
                                    Prescription prescription = tempList.get(i);
                                    //Check if date in between "fromDate" and "ToDate"
                                    try {
                                        // Every record's date is parsed with the same yyyy-MM-dd
                                        // pattern. A record whose date fails to parse is skipped
                                        // and never shown in a filtered result.
                                        Date currentDate = simpleDateFormat.parse(prescription.prescriptionDate);

                                        // There are four cases: no dates and no types keeps all
                                        // records, dates only keeps records in range, types only
                                        // keeps matching types, and both keeps records meeting
                                        // both. Both bounds are inclusive. With a range from the
                                        // 3rd to the 5th, a record on the 5th is kept and one on
                                        // the 6th is not.
                                        if (fromDate == null && toDate == null && mAppliedFilter.type.size() == 0) {
                                            searchedList.add(prescription);
                                        } else if (fromDate != null && toDate != null &&
                                                (fromDate.before(currentDate) || fromDate.equals(currentDate)) &&
                                                (toDate.after(currentDate) || toDate.equals(currentDate)) &&
                                                mAppliedFilter.type.size() == 0) {
                                            searchedList.add(prescription);
                                        } else if (fromDate == null && toDate == null &&
                                                mAppliedFilter.type.size() != 0 && mAppliedFilter.type.contains(prescription.historyType)) {
                                            searchedList.add(prescription);
                                        } else if (fromDate != null && toDate != null &&
                                                (fromDate.before(currentDate) || fromDate.equals(currentDate)) &&
                                                (toDate.after(currentDate) || toDate.equals(currentDate)) &&
                                                mAppliedFilter.type.size() != 0 && mAppliedFilter.type.contains(prescription.historyType)) {
                                            searchedList.add(prescription);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // An empty result becomes one placeholder record with historyType
                                // "no_record_found". The adapter shows it as a single message row,
                                // while txtNoDataFound stays hidden.
                                if (searchedList.size() == 0) {
                                    Prescription prescription = new Prescription();
                                    prescription.historyType = "no_record_found";

                                    searchedList.add(prescription);
                                }
                                return searchedList;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<Prescription> prescriptions) {
                                super.onPostExecute(prescriptions);
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                // The sheet closes only after a filter run finishes. Validation
                                // failures return earlier and leave it open.
                                mBottomSheetDialog.dismiss();

                                //Notify adapter
                                mAdapter.setData(prescriptions);
                            }
                        }.execute();
                        break;
                }
            }
        };

        editFromDate.setOnClickListener(onClickListener);
        editToDate.setOnClickListener(onClickListener);
        btnApply.setOnClickListener(onClickListener);
        imgDismiss.setOnClickListener(onClickListener);
        rlDismiss.setOnClickListener(onClickListener);
        btnClear.setOnClickListener(onClickListener);

        // Without a logged vet the list holds no diagnosis records, so the diagnosis checkbox is
        // hidden.
        if (mHostActivity.mLoggedVet == null) {
            chDiagnoReport.setVisibility(View.GONE);
        }

        //Check for applied filter
        if (mAppliedFilter != null) {
            // Reopening the sheet converts the stored yyyy-MM-dd dates back to display form, so
            // the filter can be edited instead of typed again.
            editFromDate.setText((mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0)
                    ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate) : "");
            editToDate.setText((mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0)
                    ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate) : "");

            int listSize = mAppliedFilter.type != null ? mAppliedFilter.type.size() : 0;
            for (int i = 0; i < listSize; i++) {
                // Type strings map back to checkboxes case-insensitively. An unknown string checks
                // no box.
                if (mAppliedFilter.type.get(i).equalsIgnoreCase("medicine")) {
                    chPrescription.setChecked(true);
                } else if (mAppliedFilter.type.get(i).equalsIgnoreCase("report")) {
                    chReport.setChecked(true);
                } else if (mAppliedFilter.type.get(i).equalsIgnoreCase("diagnosis")) {
                    chDiagnoReport.setChecked(true);
                }
            }
        }
    }

    //endregion

    //region Adapter

    public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These four values come from getItemViewType and choose both the row layout and the bind
         * logic.
         */
        private final int ITEM_TYPE_REPORT = 0;
        private final int ITEM_TYPE_MEDICINE = 1;
        private final int ITEM_TYPE_DIAGNOSIS_REPORT = 2;
        private final int ITEM_TYPE_NO_RECORD_FOUND = 3;

        /**
         * The adapter's own copy. Both the constructor and setData copy into it, so callers can
         * change their lists without affecting the rows.
         */
        private ArrayList<Prescription> mPrescriptionList;

        public HistoryAdapter(ArrayList<Prescription> list) {
            mPrescriptionList = new ArrayList<>();
            mPrescriptionList.addAll(list);

            AppLogger.error(TAG, false, "list size in adapter => " + mPrescriptionList.size());
        }

        /**
         * Method used to set updated list to the adapter.
         *
         * @param list ArrayList of Prescription.
         */
        public void setData(ArrayList<Prescription> list) {
            // The contents are replaced in place and a full refresh is requested, with no item
            // animations.
            mPrescriptionList.clear();
            mPrescriptionList.addAll(list);
            notifyDataSetChanged();

            AppLogger.error(TAG, false, "list size in adapter => " + mPrescriptionList.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder holder = null;

            View v;

            switch (viewType) {

                case ITEM_TYPE_MEDICINE:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_medical_history_list, parent, false);
                    final MedicineViewHolder medicineHolder = new MedicineViewHolder(v);
                    holder = medicineHolder;
                    medicineHolder.rlMedicineCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A row that was just removed and not yet laid out has no position.
                            // The click is ignored instead of indexing the list with -1.
                            if (medicineHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // A medicine row opens the prescription detail screen with owner, pet
                            // and the clicked record as extras.
                            Intent intent = new Intent(mContext, PrescriptionDetailActivity.class);
                            intent.putExtra("pet_owner", mHostActivity.getPetOwner());
                            intent.putExtra("pet", mHostActivity.getPet());
                            intent.putExtra("prescription", mPrescriptionList.get(medicineHolder.getAdapterPosition()));
                            startActivity(intent);

                            // Overrides the host's default transition for the screen just started,
                            // sliding it in from the right.
                            mHostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    break;


                case ITEM_TYPE_REPORT:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report_history_list, parent, false);
                    final ReportViewHolder reportViewHolder = new ReportViewHolder(v);
                    holder = reportViewHolder;
                    reportViewHolder.rlReportCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (reportViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // A report row opens the report preview with the same three extras.
                            Intent intent = new Intent(mContext, PreviewReportActivity.class);
                            intent.putExtra("pet_owner", mHostActivity.getPetOwner());
                            intent.putExtra("pet", mHostActivity.getPet());
                            intent.putExtra("prescription", mPrescriptionList.get(reportViewHolder.getAdapterPosition()));
                            startActivity(intent);

                            mHostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    break;

                case ITEM_TYPE_DIAGNOSIS_REPORT:
                    // Diagnosis rows reuse the report row layout. Only the icon, set once here,
                    // tells them apart.
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report_history_list, parent, false);
                    final ReportViewHolder diagnosisViewHolder = new ReportViewHolder(v);
                    diagnosisViewHolder.imgReport.setImageResource(R.drawable.ic_diagnosis);
                    holder = diagnosisViewHolder;

                    diagnosisViewHolder.rlReportCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (diagnosisViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // A diagnosis row opens AddDiagnosisReportActivity with the clicked
                            // record, not a read-only preview.
                            Intent intent = new Intent(mContext, AddDiagnosisReportActivity.class);
                            intent.putExtra("pet_owner", mHostActivity.getPetOwner());
                            intent.putExtra("pet", mHostActivity.getPet());
                            intent.putExtra("prescription", mPrescriptionList.get(diagnosisViewHolder.getAdapterPosition()));
                            startActivity(intent);

                            mHostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    break;

                case ITEM_TYPE_NO_RECORD_FOUND:
                    // The placeholder row uses the layout row_no_pet_owner_found, whose text view
                    // NoRecordViewHolder looks up by the id txtNoPetOwner. It has no click
                    // listener.
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
                    holder = new NoRecordViewHolder(v);
                    break;
            }
            return holder;
        }

        @SuppressWarnings("Duplicates")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int itemType = getItemViewType(position);
            // The item type and the record come from the same list position, so the holder cast in
            // each branch matches the layout made in onCreateViewHolder.
            final Prescription prescription = mPrescriptionList.get(position);

            switch (itemType) {
                case ITEM_TYPE_REPORT:
                    ReportViewHolder reportViewHolder = (ReportViewHolder) holder;
                    // Report rows need a non-null medicalReport. A missing reportName shows as
                    // empty text.
                    Report report = prescription.medicalReport;

                    reportViewHolder.txtReportName.setText(report.reportName != null ? report.reportName : "");
                    reportViewHolder.txtPrescriptionDate.setText(CommonUtils.convertDateIntoddMMyyyyFormat(prescription.prescriptionDate));
                    break;

                case ITEM_TYPE_MEDICINE:
                    ((MedicineViewHolder) holder).txtPrescriptionDate.
                            setText(CommonUtils.convertDateIntoddMMyyyyFormat(prescription.prescriptionDate));

                    // Only the first medicine of the prescription is shown. With an empty list the
                    // whole medicine cell, which carries the click listener, is hidden and a
                    // no-medicine message shows instead.
                    if (prescription.rxMedicines.size() != 0) {
                        ((MedicineViewHolder) holder).rlMedicineCell.setVisibility(View.VISIBLE);
                        ((MedicineViewHolder) holder).txtNoMedicine.setVisibility(View.GONE);
                        ((MedicineViewHolder) holder).llMedicineDetail.setVisibility(View.VISIBLE);

                        RxMedicine rxMedicine = prescription.rxMedicines.get(0);

                        ((MedicineViewHolder) holder).txtMedicineName.
                                setText(CommonUtils.capitalizeWordFirstLetter(rxMedicine.medicinesName));

                        ((MedicineViewHolder) holder).txtDosages.
                                setText(rxMedicine.doseQuantity + " " +
                                        (rxMedicine.doses.equalsIgnoreCase("tablet") ? "Tab" : "ml"));

                        // frequency arrives as a string and is parsed. 0 and 1 use the singular
                        // word: "1" shows "1 Time" and "3" shows "3 Times".
                        int frequency = Integer.valueOf(rxMedicine.frequency);
                        if (frequency == 0 || frequency == 1) {
                            ((MedicineViewHolder) holder).txtFrequency.setText(frequency + " Time");
                        } else {
                            ((MedicineViewHolder) holder).txtFrequency.setText(frequency + " Times");
                        }

                        // Days use the same rule: "1" shows "1 Day" and "5" shows "5 Days".
                        int noOfDays = Integer.valueOf(rxMedicine.numberOfDays);
                        if (noOfDays == 0 || noOfDays == 1) {
                            ((MedicineViewHolder) holder).txtNumberOfDays.setText(noOfDays + " Day");
                        } else {
                            ((MedicineViewHolder) holder).txtNumberOfDays.setText(noOfDays + " Days");
                        }

                        ((MedicineViewHolder) holder).txtBeforeAfeterMeal.
                                setText(rxMedicine.meal.equalsIgnoreCase("after") ? getString(R.string.after_meal) : getString(R.string.before_meal));

                    } else {
                        ((MedicineViewHolder) holder).rlMedicineCell.setVisibility(View.GONE);
                        ((MedicineViewHolder) holder).txtNoMedicine.setVisibility(View.VISIBLE);
                        ((MedicineViewHolder) holder).llMedicineDetail.setVisibility(View.GONE);
                    }
                    break;

                case ITEM_TYPE_DIAGNOSIS_REPORT:
                    ReportViewHolder diagnosisViewHolder = (ReportViewHolder) holder;
                    DiagnosisReport diagnoReport = prescription.diagnosisReport;

                    // Diagnosis rows take their title from the nested diagnosisReport, which must
                    // be non-null.
                    diagnosisViewHolder.txtReportName.setText(diagnoReport.name != null ? diagnoReport.name : "");
                    diagnosisViewHolder.txtPrescriptionDate.setText(CommonUtils.convertDateIntoddMMyyyyFormat(prescription.prescriptionDate));
                    break;

                case ITEM_TYPE_NO_RECORD_FOUND:
                    NoRecordViewHolder noRecordViewHolder = (NoRecordViewHolder) holder;
                    // The placeholder row always shows the same resource text. The placeholder
                    // record carries only its historyType.
                    noRecordViewHolder.txtNoDataFound.setText(getString(R.string.no_record_found));
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Types are compared case-insensitively. Any historyType other than the placeholder,
            // "report" or "diagnosis" is shown as a medicine row, so "Medicine" and unknown values
            // both give ITEM_TYPE_MEDICINE.
            Prescription pres = mPrescriptionList.get(position);
            return pres.historyType.equalsIgnoreCase("no_record_found") ? ITEM_TYPE_NO_RECORD_FOUND :
                    pres.historyType.equalsIgnoreCase("report") ? ITEM_TYPE_REPORT :
                            pres.historyType.equalsIgnoreCase("diagnosis") ? ITEM_TYPE_DIAGNOSIS_REPORT : ITEM_TYPE_MEDICINE;
        }

        @Override
        public int getItemCount() {
            // Counts the placeholder too, so an empty filter result still has one row.
            return mPrescriptionList.size();
        }

        /**
         * Shared by report and diagnosis rows, which differ only in the icon set in
         * onCreateViewHolder.
         */
        public class ReportViewHolder extends RecyclerView.ViewHolder {
            private ImageView imgReport;
            private TextView txtPrescriptionDate;
            private AutoResizeTextView txtReportName;
            private RelativeLayout rlReportCell;

            public ReportViewHolder(View v) {
                super(v);
                txtReportName = (AutoResizeTextView) v.findViewById(R.id.txtReportName);
                txtPrescriptionDate = (TextView) v.findViewById(R.id.txtPrescriptionDate);
                rlReportCell = (RelativeLayout) v.findViewById(R.id.rlReportCell);
                imgReport = (ImageView) v.findViewById(R.id.imgReport);
            }
        }


        /**
         * Holds the first-medicine details plus the no-medicine text, which onBindViewHolder
         * toggles against the detail views.
         */
        public class MedicineViewHolder extends RecyclerView.ViewHolder {
            private AutoResizeTextView txtMedicineName;
            private AutoResizeTextView txtDosages;
            private AutoResizeTextView txtFrequency;
            private AutoResizeTextView txtNumberOfDays;
            private AutoResizeTextView txtBeforeAfeterMeal;
            private TextView txtPrescriptionDate;
            private RelativeLayout rlMedicineCell;
            private TextView txtNoMedicine;
            private LinearLayout llMedicineDetail;

            public MedicineViewHolder(View v) {
                super(v);
                txtMedicineName = (AutoResizeTextView) v.findViewById(R.id.txtMedicineName);
                txtDosages = (AutoResizeTextView) v.findViewById(R.id.txtDosages);
                txtFrequency = (AutoResizeTextView) v.findViewById(R.id.txtFrequency);
                txtNumberOfDays = (AutoResizeTextView) v.findViewById(R.id.txtNumberOfDays);
                txtBeforeAfeterMeal = (AutoResizeTextView) v.findViewById(R.id.txtBeforeAfeterMeal);
                txtPrescriptionDate = (TextView) v.findViewById(R.id.txtPrescriptionDate);
                rlMedicineCell = (RelativeLayout) v.findViewById(R.id.rlMedicineCell);
                llMedicineDetail = (LinearLayout) v.findViewById(R.id.llMedicineDetail);
                txtNoMedicine = (TextView) v.findViewById(R.id.txtNoMedicine);
            }
        }


        /**
         * The message view sits in the reused row layout under the id txtNoPetOwner.
         */
        public class NoRecordViewHolder extends RecyclerView.ViewHolder {
            private TextView txtNoDataFound;

            public NoRecordViewHolder(View v) {
                super(v);
                txtNoDataFound = (TextView) v.findViewById(R.id.txtNoPetOwner);
            }
        }
    }

    //endregion

    //endregion
}
