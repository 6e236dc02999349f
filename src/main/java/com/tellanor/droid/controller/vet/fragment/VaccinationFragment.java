/*
 * Shows a pet's vaccination history inside a PetMedicineActivity, which supplies the pet and owner
 * used in every request and in the detail screen. Loading posts the pet id through Retrofit, sorts
 * the returned records by due date into mVaccinationHistory, and hands the adapter its own copy. A
 * date-range bottom sheet filters that copy on a background task, while mVaccinationHistory stays
 * whole so clearFilteredList can restore it. onStop cancels a pending load and onStart reissues it
 * if the loader was still showing. Connectivity failures put a retry layout, built by the host
 * activity, into rlConnectionContainer.
 */
package com.tellanor.droid.controller.vet.fragment;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.VaccinationHistoryActivity;
import com.tellanor.droid.controller.vet.adapter.VaccinationNameAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnFilterListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.vaccination.RxVaccination;
import com.tellanor.droid.model.vaccination.Vaccination;
import com.tellanor.droid.model.vaccination.VaccinationHandler;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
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
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VaccinationFragment extends Fragment implements ViewBinder, OnFilterListener {

    private final String TAG = VaccinationFragment.class.getSimpleName();
    /**
     * Created once and returned again by later onCreateView calls, so the view references, layout
     * manager and adapter are set up only on the first pass.
     */
    private View inflatedView;
    private RecyclerView rcVaccinationHistory;
    private VaccinationListAdapter mAdapter;
    private TextView txtNoDataFound;
    private PetMedicineActivity mHostActivity;
    private Context mContext;
    private Vet mLoggedVet;
    private Vaccination mSelectedVaccinationName;
    private ProgressDialog mProgressDialog;
    private RelativeLayout rlConnectionContainer, rlContent;
    private VaccinationNameAdapter mVaccinationNameAdapter;
    /**
     * The full, unfiltered history sorted by due date. It is the source for every filter run and
     * for clearFilteredList, and each successful load replaces it.
     */
    private ArrayList<RxVaccination> mVaccinationHistory;
    /**
     * The latest history request. onStop cancels it, and its failure callback then stays silent
     * because the call reports isCanceled.
     */
    private Call<HttpResponse> mReqCall;
    private LinearLayout llLoader;
    /**
     * Non-null while the adapter shows a filtered subset; its fromDate and toDate hold yyyy-MM-dd
     * strings or empty strings. A fresh load resets it to null.
     */
    public FilterData mAppliedFilter;
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Parsed filter bounds, set on the main thread by the Apply click and read by the background
     * filter task.
     */
    private Date fromDate, toDate;
    /**
     * Set in onStop when a load was still pending, so onStart can fetch again.
     */
    private boolean mReloadOnStart;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Any other host activity makes this cast throw ClassCastException; the fragment relies on
        // the host's pet, owner, action button and no-connection layout.
        mHostActivity = (PetMedicineActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");

        // mLoggedVet is read only for a vet; for any other user type it stays null, and
        // addVaccination reads its userId.
        if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
            mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");

        // Any layout dimensions and adapter state from the first inflation are kept when the view
        // is requested again.
        if (inflatedView == null) {
            inflatedView = LayoutInflater.from(mContext)
                    .inflate(R.layout.fragment_vaccination_history, container, false);

            getViewReferences();
            setListenerOnViews();

            // Fixed size lets the RecyclerView skip relayout of itself when adapter contents
            // change; the divider height comes from a dimension resource.
            rcVaccinationHistory.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            rcVaccinationHistory.setLayoutManager(linearLayoutManager);
            rcVaccinationHistory.addItemDecoration(new VerticalSpaceItemDecoration((int) mContext.getResources().getDimension(R.dimen.pet_medicine_act_medical_history_divider_height)));
            rcVaccinationHistory.setNestedScrollingEnabled(true);

            mAdapter = new VaccinationListAdapter(new ArrayList<RxVaccination>());
            rcVaccinationHistory.setAdapter(mAdapter);
        }

        return inflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");

        // Runs after onCreateView, so llLoader, rlContent and txtNoDataFound are already bound,
        // which getHistoryApiCall needs.
        mVaccinationHistory = new ArrayList<>();
        txtNoDataFound.setVisibility(View.GONE);
        getHistoryApiCall();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
        // The flag is cleared before the call so one stop and start pair triggers at most one
        // reload.
        if (mReloadOnStart) {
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
        // The loader's visibility is read before cancel: visible means the response had not
        // arrived, so the reload is still owed. A call already finished leaves mReloadOnStart
        // false.
        if (mReqCall != null && !mReqCall.isCanceled()) {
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

    @Override
    public void getViewReferences() {
        txtNoDataFound = (TextView) inflatedView.findViewById(R.id.txtNoDataFound);
        rcVaccinationHistory = (RecyclerView) inflatedView.findViewById(R.id.rcVaccinationHistory);
        rlContent = (RelativeLayout) inflatedView.findViewById(R.id.rlHistoryParent);
        rlConnectionContainer = (RelativeLayout) inflatedView.findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout) inflatedView.findViewById(R.id.llLoader);
    }

    @Override
    public void setListenerOnViews() {

    }

    /**
     * Sends a new vaccination for the current vet, owner and pet through VaccinationHandler, which
     * also receives the dialog. The response carries the updated history, which is sorted and
     * shown the same way as a normal load; onFailure does nothing.
     */
    public void addVaccination(final Dialog dialog, String vacTypeId, String vacNameId, String enterDate, String dueDate) {

        VaccinationHandler.getInstance(mContext).addVaccinationWebServiceCall(mLoggedVet.userId, mHostActivity.getPetOwner().id,
                String.valueOf(mHostActivity.getPet().petId), dialog,
                vacTypeId, vacNameId, enterDate, dueDate, new Callback<HttpResponse>() {
                    @Override
                    public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                        try {
                            // A missing body or payload throws here and lands in the catch, which
                            // shows a toast only while the fragment is still added.
                            ArrayList<RxVaccination> vaccinations = response.body().payload.rxVaccinationsList;
                            // A null list starts an empty history; an empty list leaves the
                            // current history untouched, so three shown records stay three; a
                            // non-empty list replaces the contents.
                            if (vaccinations == null) {
                                mVaccinationHistory = new ArrayList<>();
                            }
                            if (vaccinations != null && vaccinations.size() != 0) {
                                mVaccinationHistory.clear();
                                mVaccinationHistory.addAll(vaccinations);
                            }

                            // The sort returns the list to use, so the result is assigned back
                            // before the adapter copies it.
                            mVaccinationHistory = VaccinationHandler.sortVaccinationAccordingToTheirDueDate(mVaccinationHistory);
                            AppLogger.error(TAG, false, "History list size => " + mVaccinationHistory.size());
                            mAdapter.setData(mVaccinationHistory);
                            if (mVaccinationHistory != null && mVaccinationHistory.size() == 0) {
                                showNoDataFound();
                            } else {
                                txtNoDataFound.setVisibility(View.GONE);
                            }

                            // Collapses the host's floating action button once the list is
                            // refreshed.
                            mHostActivity.collapseActionButton();
                        } catch (Exception e) {
                            if (isAdded()) {
                                Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * Resets the screen to a loading state: removes any retry layout, shows the loader, hides
     * content and the empty message, and closes an open filter sheet before enqueuing the request.
     */
    private void getHistoryApiCall() {

        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }

        llLoader.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.GONE);
        txtNoDataFound.setVisibility(View.GONE);
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }

        HashMap<String, String> map = new HashMap<>();

        // The request carries only the pet id, taken from the host activity.
        map.put("pet_id", String.valueOf(mHostActivity.getPet().petId));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        mReqCall = apiService.vaccinationHistoryApiCall(map);

        mReqCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                // Skips all UI work when the response arrives after the fragment left its
                // activity, since getString and the views need an attached fragment.
                if (isAdded() && getActivity() != null) {

                    llLoader.setVisibility(View.GONE);
                    rlContent.setVisibility(View.VISIBLE);

                    if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                        rlConnectionContainer.removeAllViews();
                    }

                    try {
                        // A response with success false only hides the loader and shows content;
                        // the list and filter stay as they were.
                        if (response.body().success) {

                            Payload payload = response.body().payload;

                            // A payload without a list keeps whatever history was shown and only
                            // shows the empty message when nothing was loaded before.
                            if (payload != null && payload.rxVaccinationsList != null) {

                                ArrayList<RxVaccination> vaccinations = payload.rxVaccinationsList;

                                if (vaccinations == null) {
                                    mVaccinationHistory = new ArrayList<>();
                                }
                                if (vaccinations != null && vaccinations.size() != 0) {
                                    mVaccinationHistory.clear();
                                    mVaccinationHistory.addAll(vaccinations);
                                }

                                mVaccinationHistory = VaccinationHandler.sortVaccinationAccordingToTheirDueDate(mVaccinationHistory);
                                AppLogger.error(TAG, false, "History list size => " + mVaccinationHistory.size());
                                mAdapter.setData(mVaccinationHistory);
                                // The adapter now holds the full list, so any earlier filter no
                                // longer applies and the sheet will open blank.
                                mAppliedFilter = null;
                                if (mVaccinationHistory != null && mVaccinationHistory.size() == 0) {
                                    showNoDataFound();
                                } else {
                                    txtNoDataFound.setVisibility(View.GONE);
                                }
                            } else {
                                // Covers a history that is null or holds zero records.
                                if (mVaccinationHistory == null || (mVaccinationHistory != null && mVaccinationHistory.size() == 0)) {
                                    showNoDataFound();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Retrofit gives a null body for non-2xx responses, so an HTTP error
                        // reaches this alert through the resulting exception.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int flag) {

                            }
                        }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                // The same detach guard as onResponse; the loader is hidden for every failure,
                // including a cancelled call.
                if (isAdded() && getActivity() != null) {
                    llLoader.setVisibility(View.GONE);

                    //Check the failure reason for webservice request
                    if (!call.isCanceled()) {
                        // Only these connectivity errors get the retry layout. Any other failure
                        // shows the content and says the server is unreachable.
                        if (t instanceof ConnectException
                                || t instanceof SocketTimeoutException
                                || t instanceof SocketException
                                || t instanceof UnknownHostException) {

                            // The retry button reruns the whole load, which clears this layout
                            // first; the OK button only reveals the content area.
                            mHostActivity.manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int flag) {
                                    rlContent.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onRetryClickListener(int flag) {
                                    getHistoryApiCall();
                                }
                            }, 0);
                        } else {
                            // Failures other than the four connectivity exceptions reveal the
                            // content area and show a server-unreachable alert with no listener.
                            rlContent.setVisibility(View.VISIBLE);
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                        }
                    }
                }
            }
        });

    }

    /**
     * Renders two row types: a vaccination row that opens its detail screen, and a single
     * placeholder row used when a filter matches nothing.
     */
    public class VaccinationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int ITEM_TYPE_VACCINATION = 0;
        private final int ITEM_TYPE_NO_RECORD_FOUND = 1;
        private ArrayList<RxVaccination> mVaccinationList;

        /**
         * The adapter keeps its own list so that setData, which clears it before copying, never
         * empties the list passed in, such as mVaccinationHistory.
         */
        public VaccinationListAdapter(ArrayList<RxVaccination> vaccinations) {
            this.mVaccinationList = new ArrayList<>();
            this.mVaccinationList.addAll(vaccinations);
        }

        public void setData(ArrayList<RxVaccination> vaccinations) {
            this.mVaccinationList.clear();
            this.mVaccinationList.addAll(vaccinations);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // getItemViewType yields only these two types, so the null holder is never returned
            // for them.
            if (viewType == ITEM_TYPE_NO_RECORD_FOUND) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
                holder = new NoRecordViewHolder(v);
            } else if (viewType == ITEM_TYPE_VACCINATION) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vaccination_list, parent, false);
                final VaccinationViewHolder vaccinationViewHolder = new VaccinationViewHolder(v);
                vaccinationViewHolder.rlVaccinationCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click that lands while the row has no adapter position, such as during
                        // a data change, is ignored rather than indexing the list with
                        // NO_POSITION.
                        if (vaccinationViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Intent intent = new Intent(mContext, VaccinationHistoryActivity.class);
                        intent.putExtra("pet_owner", mHostActivity.getPetOwner());
                        intent.putExtra("pet", mHostActivity.getPet());
                        // The detail screen receives the owner, the pet and the clicked record as
                        // extras.
                        intent.putExtra("rx_vaccination_type", mVaccinationList.get(vaccinationViewHolder.getAdapterPosition()));
                        startActivity(intent);
                        mHostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                holder = vaccinationViewHolder;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            // Read before the type check; for the placeholder row the record is not used beyond
            // its recordType.
            RxVaccination vaccination = mVaccinationList.get(position);
            if (itemType == ITEM_TYPE_NO_RECORD_FOUND) {
                NoRecordViewHolder noRecordViewHolder = (NoRecordViewHolder) holder;
                noRecordViewHolder.txtNoDataFound.setText(getString(R.string.no_record_found));
            } else if (itemType == ITEM_TYPE_VACCINATION) {
                // The shown due date is that of the record's first vaccination name, so
                // vaccinationNames must hold at least one entry. The filter instead compares the
                // record's own nextDueDate.
                String nextDueDate = vaccination.vaccinationNames.get(0).nextDueDate;
                ((VaccinationViewHolder) holder).txtVaccinationTypeName.setText(vaccination.vaccinationType);
                ((VaccinationViewHolder) holder).txtDueDate.setText(getString(R.string.next_due) + " " + CommonUtils.convertDateIntoddMMMyyyyDashSeparatorFormat(nextDueDate));
                // The server-set isDueDateExpired flag picks one of two text colours for the due
                // date.
                if (vaccination.isDueDateExpired) {
                    ((VaccinationViewHolder) holder).txtDueDate.setTextColor(Color.parseColor("#BB0000"));
                } else {
                    ((VaccinationViewHolder) holder).txtDueDate.setTextColor(Color.parseColor("#383838"));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            RxVaccination vaccination = mVaccinationList.get(position);
            // Only a recordType of "no_record_found", in any letter case, makes the placeholder
            // row; a null recordType gives a normal row.
            return vaccination.recordType != null && vaccination.recordType.equalsIgnoreCase("no_record_found") ? ITEM_TYPE_NO_RECORD_FOUND : ITEM_TYPE_VACCINATION;
        }

        @Override
        public int getItemCount() {
            return mVaccinationList.size();
        }

        public class VaccinationViewHolder extends RecyclerView.ViewHolder {
            private AutoResizeTextView txtVaccinationTypeName;
            private TextView txtDueDate;
            private RelativeLayout rlVaccinationCell;

            public VaccinationViewHolder(View v) {
                super(v);
                txtVaccinationTypeName = (AutoResizeTextView) v.findViewById(R.id.txtVaccinationTypeName);
                txtDueDate = (TextView) v.findViewById(R.id.txtDueDate);
                rlVaccinationCell = (RelativeLayout) v.findViewById(R.id.rlVaccinationCell);
            }
        }

        public class NoRecordViewHolder extends RecyclerView.ViewHolder {
            private TextView txtNoDataFound;

            public NoRecordViewHolder(View v) {
                super(v);
                // The placeholder row reuses the pet-owner empty layout and its txtNoPetOwner
                // view.
                txtNoDataFound = (TextView) v.findViewById(R.id.txtNoPetOwner);
            }
        }
    }

    /**
     * Used when a load leaves no records; the filter's empty result uses the placeholder row
     * instead.
     */
    private void showNoDataFound() {
        txtNoDataFound.setVisibility(View.VISIBLE);
        txtNoDataFound.setText(getString(R.string.no_vaccination_history));
    }

    @Override
    public void onFilterClick(int flag) {
        AppLogger.debug(TAG, false, "Inside onFilterClick() method");
        // Triggered through OnFilterListener by the host's filter action.
        openFilterSheet();
    }

    /**
     * Does nothing when no filter is applied; otherwise drops it and gives the adapter the full
     * history again.
     */
    public void clearFilteredList() {
        if (mAppliedFilter != null) {
            mAppliedFilter = null;
            mAdapter.setData(mVaccinationHistory);
        }
    }

    /**
     * Builds a new sheet on each call and keeps it in mBottomSheetDialog so a reload or a
     * successful filter can dismiss it.
     */
    private void openFilterSheet() {

        mHostActivity.collapseActionButton();

        mBottomSheetDialog = new BottomSheetDialog(getActivity());

        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.layout_date_filter_bottom_sheet, null);

        mBottomSheetDialog.setContentView(sheetView);

        ((View) sheetView.getParent()).setBackgroundColor(Color.parseColor("#CCFFFFFF"));

        mBottomSheetDialog.show();

        final EditText editFromDate = (EditText) sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = (EditText) sheetView.findViewById(R.id.editToDate);
        final Button btnApply = (Button) sheetView.findViewById(R.id.btnApply);
        final TextView btnClear = (TextView) sheetView.findViewById(R.id.txtClearFilter);
        final RelativeLayout rlDismiss = (RelativeLayout) sheetView.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = (ImageView) sheetView.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) sheetView.findViewById(R.id.rlTopHeader);

        // Paints the sheet header with a left-to-right two-colour gradient at alpha 200 of 255.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff1abdd2, 0xff1a9aba});
        drawable.setAlpha(200);
        rlTopLayout.setBackground(drawable);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Both the dismiss area and the dismiss icon close the sheet without changing
                    // the list or the applied filter.
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        mBottomSheetDialog.dismiss();
                        break;
                    case R.id.editFromDate:
                        // The date picker writes the chosen date into the tapped field in its
                        // display format.
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editFromDate, null, null);
                        break;
                    case R.id.editToDate:
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editToDate, null, null);
                        break;
                    case R.id.txtClearFilter:
                        // Clearing only empties the fields; the list changes when Apply runs, and
                        // with both fields empty it shows every record while mAppliedFilter stays
                        // non-null.
                        editFromDate.setText("");
                        editToDate.setText("");
                        break;
                    case R.id.btnApply:
                        // Exactly one filled date is rejected with an alert and the sheet stays
                        // open, so a filter always has both bounds or neither.
                        if (editFromDate.getText().toString().trim().length() != 0
                                && editToDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"To date\"", "", 0);
                        } else if (editToDate.getText().toString().trim().length() != 0
                                && editFromDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, "Please enter \"From date\"", "", 0);
                        } else {
                            mAppliedFilter = new FilterData();
                            // Display text is converted to yyyy-MM-dd strings, which is the form
                            // stored in the filter and parsed below; an empty field becomes an
                            // empty string.
                            mAppliedFilter.fromDate = editFromDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                            mAppliedFilter.toDate = editToDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                // Empty strings give null bounds. If parsing throws, the fields
                                // keep whatever values they held before this click.
                                fromDate = mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0 ? sdf.parse(mAppliedFilter.fromDate) : null;
                                toDate = mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0 ? sdf.parse(mAppliedFilter.toDate) : null;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // A To date before the From date shows an alert, drops the filter and
                            // restores the full list, leaving the sheet open. Equal dates pass.
                            if (fromDate != null && toDate != null && toDate.before(fromDate)) {
                                CommonUtils.showAlertMessage(mContext, null, "\"To date\" must be greater than \"From date\"", "", 0);
                                mAppliedFilter = null;
                                mAdapter.setData(mVaccinationHistory);
                            } else {
                                // Filters on a background thread behind a modal progress dialog,
                                // then updates the adapter on the main thread.
                                new AsyncTask<Void, Void, ArrayList<RxVaccination>>() {

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                                                mHostActivity.getString(R.string.please_wait), true, null);
                                        mProgressDialog.show();
                                    }

                                    @Override
                                    protected ArrayList<RxVaccination> doInBackground(Void... params) {
                                        ArrayList<RxVaccination> list = new ArrayList<>();
                                        ArrayList<RxVaccination> dataList = new ArrayList<>();
                                        // Works on a copy, so mVaccinationHistory itself is never
                                        // reduced and can be restored later.
                                        dataList.addAll(mVaccinationHistory);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        for (int i = 0; i < dataList.size(); i++) {
                                            RxVaccination vaccination = dataList.get(i);
                                            try {
                                                Date presDate;
                                                // A record whose nextDueDate fails to parse is
                                                // logged and left out of the result.
                                                presDate = sdf.parse(vaccination.nextDueDate);
                                                if (fromDate == null && toDate == null) {
                                                    list.add(vaccination);
                                                } else if (fromDate != null && toDate != null && (fromDate.before(presDate) || fromDate.equals(presDate)) && (toDate.after(presDate) || toDate.equals(presDate))) {
                                                    list.add(vaccination);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // An empty result becomes one placeholder record so the
                                        // list shows a no-record row instead of going blank.
                                        if (list.size() == 0) {
                                            RxVaccination noRecord = new RxVaccination();
                                            noRecord.recordType = "no_record_found";
                                            list.add(noRecord);
                                        }

                                        return list;
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<RxVaccination> vaccinations) {
                                        super.onPostExecute(vaccinations);
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }

                                        // The sheet closes only after a successful filter run; the
                                        // adapter then holds the filtered list while
                                        // mVaccinationHistory stays complete.
                                        mBottomSheetDialog.dismiss();
                                        mAdapter.setData(vaccinations);
                                    }
                                }.execute();
                            }
                        }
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

        // Reopening the sheet fills the fields from the applied filter, converting its yyyy-MM-dd
        // strings back into the display format.
        if (mAppliedFilter != null) {
            editFromDate.setText(mAppliedFilter.fromDate != null && mAppliedFilter.fromDate.length() != 0 ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate) : "");
            editToDate.setText(mAppliedFilter.toDate != null && mAppliedFilter.toDate.length() != 0 ? CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate) : "");
        }
    }
}
