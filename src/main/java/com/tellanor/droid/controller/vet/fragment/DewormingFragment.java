package com.tellanor.droid.controller.vet.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.adapter.DewormingNameAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnDewormingResponseListener;
import com.tellanor.droid.model.interfaces.OnFilterListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.DewormingName;
import com.tellanor.droid.model.pojo.FilterData;
import com.tellanor.droid.model.pojo.RxDeworming;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.DatePickerManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.CustomBounceInterpolator;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This fragment class is used to show the list of prescribe deworming.
 * <p>
 * Followings are the key operations performed by this class:
 * <p>
 * 1. RecyclerView used to show list of dewormings.
 * 2. User can add new deworming.
 * 3. User can edit or delete previously prescribed deworming.
 * 4. User can filter dewormings according to date range.
 */

public class DewormingFragment extends Fragment implements ViewBinder, OnFilterListener {

    private final String TAG = DewormingFragment.class.getSimpleName();
    /**
     * Null whenever the full list is shown. Set only by Apply in the filter sheet.
     */
    public FilterData mAppliedFilter;
    private Context mContext;
    private View inflatedView;
    private Vet mLoggedVet;
    private PetMedicineActivity mHostActivity;
    private TextView txtNoDataFound;
    private RecyclerView rcDewormingHistory;
    private ArrayList<RxDeworming> mDewormingHistory;
    private DewormingHistoryAdapter mAdapter;
    private UserType mUserType;
    private RelativeLayout rlContent, rlConnectionContainer, rlTopHolder, rlDueDateHolder;
    private LinearLayout llLoader;
    private BottomSheetDialog mBottomSheetDialog;
    private ProgressDialog mProgressDialog;

    //Date field for filter dewormings.
    private Date fromDate, toDate;

    //This global variable is used to handle logic of add deworming and edit deworming.
    private DewormingName mSelectedDeworming;

    //Adapter for showing drop down.
    private DewormingNameAdapter mDewormingNameAdapter;

    //This field store current status of actions for list.
    private ACTION mChangeAction = ACTION.NONE;
    private AutoResizeTextView txtNextDueDate;
    private ImageView imgChangeDeworming, imgChangeDewormingDummy;
    /**
     * Holds only the latest history request. It is replaced on every reload.
     */
    private Call<HttpResponse> mReqCall;
    private boolean mReloadOnStart;

    /**
     * Called when a fragment is first attached to its context.
     * onCreate(android.os.Bundle) will be called after this.
     *
     * @param context Context to which fragment is attached to.
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mHostActivity = (PetMedicineActivity) context;
    }

    /**
     * Called to do initial creation of a fragment.
     * This is called after onAttach(Context) and before onCreateView(LayoutInflater, ViewGroup, Bundle).
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state.
     * @return Returns the view for the fragment’s UI, or null.
     * The returned View is the top of the fragment's view hierarchy.
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");
        // The view is inflated and wired only once per fragment instance. When the view is
        // recreated, the same hierarchy and adapter are returned, and setup is not repeated.
        if (inflatedView == null) {
            //Inflate fragment view.
            inflatedView = LayoutInflater.from(mContext).inflate(R.layout.fragment_deworming_history, container, false);
            getViewReferences();
            setListenerOnViews();

            //Initialize RecyclerView and its adapter.
            AppPrefManager prefManager = AppPrefManager.getInstance(mContext);
            mUserType = prefManager.getLoggedUserType();
            // mLoggedVet is set only for a vet. Add, edit and delete all read it, and pet owners
            // never reach them because the change button is hidden.
            if (mUserType == UserType.vet) {
                mLoggedVet = (Vet) prefManager.getLoggedUserInstance();
            } else if (mUserType == UserType.petOwner) {
                //If pet owner is logged-in then user is not allowed to edit deworming list of pets.
                imgChangeDeworming.setVisibility(View.GONE);
                imgChangeDewormingDummy.setVisibility(View.GONE);
            }
            // A fixed-size RecyclerView lets item changes skip a remeasure of the view itself.
            rcDewormingHistory.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            rcDewormingHistory.setLayoutManager(linearLayoutManager);
            // The divider height comes from a dimension resource and is cast to whole pixels.
            rcDewormingHistory.addItemDecoration(new VerticalSpaceItemDecoration((int) mContext.getResources().getDimension(R.dimen.pet_medicine_act_medical_history_divider_height)));
            rcDewormingHistory.setNestedScrollingEnabled(true);
            mAdapter = new DewormingHistoryAdapter(new ArrayList<RxDeworming>());
            rcDewormingHistory.setAdapter(mAdapter);
        }
        return inflatedView;
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     * It can be used to do final initialization once these pieces are in place, such as retrieving views or restoring state.
     * It is also useful for fragments that use setRetainInstance(boolean) to retain their instance,
     * as this callback tells the fragment when it is fully associated with the new activity instance.
     * This is called after onCreateView(LayoutInflater, ViewGroup, Bundle) and before onViewStateRestored(Bundle).
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
        // Every time the host activity is created the list starts empty and is fetched again from
        // the server.
        mDewormingHistory = new ArrayList<>();
        txtNoDataFound.setVisibility(View.GONE);
        getHistoryApiCall();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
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

    /**
     * Called when the Fragment is no longer started.
     * This is generally tied to Activity.onStop of the containing Activity's lifecycle.
     */

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.error(TAG, false, "Inside onStop() method.");
        // Only the history request is kept in mReqCall, so only it is cancelled here. Its
        // onFailure then sees isCanceled and returns without showing any offline UI, and onStart
        // loads it again if it was still loading. Add, edit and delete calls are not stored and
        // run to completion.
        if (mReqCall != null && !mReqCall.isCanceled()) {
            mReloadOnStart = llLoader.getVisibility() == View.VISIBLE;
            mReqCall.cancel();
        }
    }

    /**
     * Called when the view previously created by onCreateView(LayoutInflater, ViewGroup, Bundle) has been detached from the fragment.
     * The next time the fragment needs to be displayed, a new view will be created.
     * This is called after onStop() and before onDestroy().
     * It is called regardless of whether onCreateView(LayoutInflater, ViewGroup, Bundle) returned a non-null view.
     * Internally it is called after the view's state has been saved but before it has been removed from its parent.
     */

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called when the fragment is no longer in use.
     * This is called after onStop() and before onDetach().
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the fragment is no longer attached to its activity.
     * This is called after onDestroy().
     */

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Counterpart to onCreate(android.os.Bundle).
     * This method is used to search view by their layout id.
     */

    @Override
    public void getViewReferences() {
        txtNoDataFound = inflatedView.findViewById(R.id.txtNoDataFound);
        rcDewormingHistory = inflatedView.findViewById(R.id.rcDewormingHistory);
        rlContent = inflatedView.findViewById(R.id.rlHistoryParent);
        rlConnectionContainer = inflatedView.findViewById(R.id.rlConnectionContainer);
        llLoader = inflatedView.findViewById(R.id.llLoader);
        rlTopHolder = inflatedView.findViewById(R.id.rlTopHolder);
        txtNextDueDate = inflatedView.findViewById(R.id.txtNextDueDate);
        imgChangeDeworming = inflatedView.findViewById(R.id.imgChangeDeworming);
        imgChangeDewormingDummy = inflatedView.findViewById(R.id.imgChangeDewormingDummy);
        rlDueDateHolder = inflatedView.findViewById(R.id.rlDueDateHolder);
    }

    /**
     * This method is called to set on click listener on views.
     */

    @Override
    public void setListenerOnViews() {
        imgChangeDeworming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionPopup();
            }
        });
    }

    /**
     * This method is used to show action popup for an selected item.
     * It provides three type(Edit,Delete,Cancel) of action.
     *
     * @see ActionSheetPopup.ActionSheetListener
     */

    private void showActionPopup() {
        // The chosen action only switches the row icons. Nothing is changed until a row icon is
        // tapped.
        ActionSheetPopup.ActionSheetListener callback = new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                setChangeAction(ACTION.EDIT);
            }

            @Override
            public void onDeleteClick() {
                setChangeAction(ACTION.DELETE);
            }

            @Override
            public void onCancelClick() {
                setChangeAction(ACTION.NONE);
            }
        };

        //Build action sheet popup with edit, cancel, delete options.
        ActionSheetPopup.buildDialog(mContext, callback, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * Rebinds every row so the icons appear or disappear at once.
     */
    public void setChangeAction(ACTION action) {
        mChangeAction = action;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFilterClick(int order) {
        AppLogger.debug(TAG, false, "Inside onFilterClick() method");
        openFilterSheet();
        AppLogger.debug(TAG, false, "Outside onFilterClick() method");
    }

    /**
     * This method used to update the visibility of edit button.
     *
     * @param isShow true to show edit button and false otherwise.
     */

    private void showAndHideEditButton(boolean isShow) {
        // For a vet, the hidden state uses INVISIBLE so the header keeps its layout space. The
        // dummy image is never shown, only holds space. For a pet owner both are GONE.
        if (mUserType == UserType.vet) {
            if (isShow) {
                imgChangeDeworming.setVisibility(View.VISIBLE);
                imgChangeDewormingDummy.setVisibility(View.INVISIBLE);
            } else {
                imgChangeDeworming.setVisibility(View.INVISIBLE);
                imgChangeDewormingDummy.setVisibility(View.INVISIBLE);
            }
        } else if (mUserType == UserType.petOwner) {
            imgChangeDeworming.setVisibility(View.GONE);
            imgChangeDewormingDummy.setVisibility(View.GONE);
        }
    }

    /**
     * Call this Retrofit API for adding new deworming.
     *
     * @param dialog       This is the dialog instance on which edittext are shown for adding deworming. We dismiss this dialog on successful deworming addition.
     * @param dewormingId  This id value of selected deworming.
     * @param enterDate    This is the date at which deworming is given. It must be in YYYY-MM-DD format.
     * @param dueDate      This is the next due date of selected deworming. It must be in YYYY-MM-DD format.
     */

    private void addDeworming(final AlertDialog dialog, final String dewormingId, final String enterDate, final String dueDate) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mLoggedVet.userId);
        map.put("pet_owner_id", mHostActivity.getPetOwner().id);
        map.put("pet_id", String.valueOf(mHostActivity.getPet().petId));
        map.put("action_type", "exist");
        map.put("deworming_id", dewormingId);
        map.put("enter_date", enterDate);
        map.put("due_date", dueDate);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addDewormingApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    HttpResponse httpResponse = response.body();
                    // An empty body makes httpResponse null. The resulting exception lands in the
                    // catch and shows the server-unreachable alert.
                    if (httpResponse.success) {
                        // The add dialog closes on any success, even if the payload carries no
                        // list.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (httpResponse.payload != null && httpResponse.payload.rxDewormingList != null) {
                            ArrayList<RxDeworming> dewormings = response.body().payload.rxDewormingList;
                            //if list is empty then add to empty list data and refresh the list.
                            if (dewormings == null) {
                                mDewormingHistory = new ArrayList<>();
                            }
                            if (dewormings != null && dewormings.size() != 0) {
                                mDewormingHistory.clear();
                                mDewormingHistory.addAll(dewormings);
                                showAndHideEditButton(true);
                            } else {
                                showAndHideEditButton(false);
                            }
                            if (mDewormingHistory.size() != 0) {
                                setNextDueDate(mDewormingHistory);
                            }
                            AppLogger.error(TAG, false, "History list size => " + mDewormingHistory.size());
                            // After a change the row icons go back to hidden, so the user must
                            // choose Edit or Delete again from the action sheet.
                            mChangeAction = ACTION.NONE;
                            mAdapter.setData(mDewormingHistory);

                            if (mDewormingHistory != null && mDewormingHistory.size() == 0) {
                                showNoDataFound();
                            } else {
                                txtNoDataFound.setVisibility(View.GONE);
                            }
                            mHostActivity.collapseActionButton();
                        } else {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                }
                            }, getString(R.string.something_went_wrong), getString(R.string.oops), 0);
                        }
                        return;
                    }
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, httpResponse.error.errorMessage, httpResponse.error.errorTitle, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call ends quietly with no popup.
                if (call.isCanceled()) {
                    return;
                }
                // Only connection-type failures offer a retry popup. Any other failure only
                // dismisses the progress dialog.
                if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry resends the same values and keeps the same dialog, so a
                            // success still closes it.
                            addDeworming(dialog, dewormingId, enterDate, dueDate);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        // The dialog is created after enqueue and is handed the call. Retrofit delivers the
        // callback on the main thread, which is busy until this method returns, so mProgressDialog
        // is already set when onResponse or onFailure dismisses it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * This Retrofit based API call used to delete deworming from list.
     *
     * @param vetId       Id of logged vet.
     * @param rxDeworming It is selected deworming for delete action.
     */

    private void deleteDeworming(final String vetId, final RxDeworming rxDeworming) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", vetId);
        map.put("prescribe_deworming_id", String.valueOf(rxDeworming.id));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteDewormingApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    HttpResponse httpResponse = response.body();
                    if (httpResponse.success) {
                        if (httpResponse.payload != null) {
                            //Deleting from list and Refreshing RecyclerView.
                            mDewormingHistory.remove(rxDeworming);
                            // The next due date is recomputed from whichever entry is now first.
                            if (mDewormingHistory != null && mDewormingHistory.size() != 0) {
                                setNextDueDate(mDewormingHistory);
                            }
                            mChangeAction = ACTION.NONE;
                            mAdapter.setData(mDewormingHistory);
                            if (mDewormingHistory != null && mDewormingHistory.size() == 0) {
                                showNoDataFound();
                                showAndHideEditButton(false);
                            } else {
                                txtNoDataFound.setVisibility(View.GONE);
                                showAndHideEditButton(true);
                            }
                            mHostActivity.collapseActionButton();
                        } else {
                            // A success without a payload hides the edit button before the error
                            // alert.
                            showAndHideEditButton(false);
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                }
                            }, getString(R.string.something_went_wrong), getString(R.string.oops), 0);
                        }
                        return;
                    }
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, httpResponse.error.errorMessage, httpResponse.error.errorTitle, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (call.isCanceled()) {
                    return;
                }
                if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry repeats the delete for the same vet and record.
                            deleteDeworming(vetId, rxDeworming);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Create Retrofit API call for editing previously added deworming.
     *
     * @param dialog        This is the dialog instance. When edit successful we dismiss this dialog.
     * @param rxDewormingId This is id of prescribe_deworming.
     * @param dewormingId   This is the id of selected deworming from list.
     * @param enterDate     This is date at which deworming is given or entered. Format is YYYY-MM-DD.
     * @param dueDate       This is next due date for de-worming. It must be in YYYY-MM-DD format.
     */

    private void editDeworming(final AlertDialog dialog, String rxDewormingId, String dewormingId, String enterDate, String dueDate) {
        HashMap<String, String> map = new HashMap<>();
        map.put("prescribe_deworming_id", rxDewormingId);
        map.put("pet_id", String.valueOf(mHostActivity.getPet().petId));
        map.put("action_type", "exist");
        map.put("deworming_id", dewormingId);
        map.put("enter_date", enterDate);
        map.put("due_date", dueDate);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.editDewormingApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    HttpResponse httpResponse = response.body();
                    if (httpResponse.success) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (httpResponse.payload != null && httpResponse.payload.rxDewormingList != null) {
                            ArrayList<RxDeworming> dewormings = response.body().payload.rxDewormingList;
                            //if list is empty then add to empty list data and refresh the list.
                            if (dewormings == null) {
                                mDewormingHistory = new ArrayList<>();
                            }
                            if (dewormings != null && dewormings.size() != 0) {
                                mDewormingHistory.clear();
                                mDewormingHistory.addAll(dewormings);
                            }
                            if (mDewormingHistory.size() != 0) {
                                setNextDueDate(mDewormingHistory);
                            }
                            AppLogger.error(TAG, false, "History list size => " + mDewormingHistory.size());
                            mChangeAction = ACTION.NONE;
                            mAdapter.setData(mDewormingHistory);
                            if (mDewormingHistory != null && mDewormingHistory.size() == 0) {
                                showNoDataFound();
                            } else {
                                txtNoDataFound.setVisibility(View.GONE);
                            }
                            mHostActivity.collapseActionButton();
                        } else {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                }
                            }, getString(R.string.something_went_wrong), getString(R.string.oops), 0);
                        }
                        return;
                    }
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, httpResponse.error.errorMessage, httpResponse.error.errorTitle, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (call.isCanceled()) {
                    return;
                }
                if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry resends the same edit values and keeps the same dialog.
                            editDeworming(dialog, rxDewormingId, dewormingId, enterDate, dueDate);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * This Retrofit API call used to get the list of prescribe dewormings.
     */

    private void getHistoryApiCall() {
        // Any offline layout left from an earlier failure is removed before the loader shows.
        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }
        llLoader.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.GONE);
        txtNoDataFound.setVisibility(View.GONE);
        rlTopHolder.setVisibility(View.GONE);
        // A reload closes the filter sheet if one is open.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_id", String.valueOf(mHostActivity.getPet().petId));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        mReqCall = apiService.dewormingHistoryApiCall(map);
        mReqCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // The response can arrive after the fragment has left its activity. Touching views
                // or calling getString then would fail, so the result is dropped.
                if (DewormingFragment.this.isAdded() && DewormingFragment.this.getActivity() != null) {
                    llLoader.setVisibility(View.GONE);
                    rlContent.setVisibility(View.VISIBLE);
                    rlTopHolder.setVisibility(View.VISIBLE);
                    if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                        rlConnectionContainer.removeAllViews();
                    }
                    try {
                        // If success is false nothing is shown beyond the restored content layout.
                        if (response.body().success) {
                            Payload payload = response.body().payload;
                            if (payload != null && payload.rxDewormingList != null) {
                                ArrayList<RxDeworming> dewormings = payload.rxDewormingList;
                                //if list is empty then add to empty list data and refresh the list.
                                if (dewormings == null) {
                                    mDewormingHistory = new ArrayList<>();
                                }
                                if (dewormings != null && dewormings.size() != 0) {
                                    mDewormingHistory.clear();
                                    mDewormingHistory.addAll(dewormings);
                                    showAndHideEditButton(true);
                                } else {
                                    showAndHideEditButton(false);
                                }
                                if (mDewormingHistory.size() != 0) {
                                    setNextDueDate(mDewormingHistory);
                                }
                                AppLogger.error(TAG, false, "History list size => " + mDewormingHistory.size());
                                mChangeAction = ACTION.NONE;
                                mAdapter.setData(mDewormingHistory);
                                // Fresh server data always clears any applied filter, so the list
                                // shows every entry.
                                mAppliedFilter = null;

                                if (mDewormingHistory != null && mDewormingHistory.size() == 0) {
                                    showNoDataFound();
                                } else {
                                    txtNoDataFound.setVisibility(View.GONE);
                                }
                            } else if (mDewormingHistory == null || mDewormingHistory != null && mDewormingHistory.size() == 0) {
                                showNoDataFound();
                                showAndHideEditButton(false);
                            }
                        }
                    } catch (Exception e) {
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
                if (DewormingFragment.this.isAdded() && DewormingFragment.this.getActivity() != null) {
                    llLoader.setVisibility(View.GONE);
                    // The loader is hidden before the cancel check, so a cancelled reload does not
                    // leave it spinning.
                    if (call.isCanceled()) {
                        return;
                    }
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        // On a connection failure the offline layout is placed in
                        // rlConnectionContainer. OK restores the content and Retry runs the whole
                        // reload again.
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
                        rlContent.setVisibility(View.VISIBLE);
                        rlTopHolder.setVisibility(View.VISIBLE);
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
    }

    private void showNoDataFound() {
        txtNoDataFound.setVisibility(View.VISIBLE);
        txtNoDataFound.setText(R.string.no_deworming_history);
        rlTopHolder.setVisibility(View.VISIBLE);
        // Placeholder text shown in the due-date bar when there are no entries to take a date
        // from.
        txtNextDueDate.setText("Next Due: DD MM YYYY");
    }

    /**
     * This method is used to compare due date with-current date.
     * If due date is over due then due date shows red background, otherwise gradient background.
     *
     * @param dewormings List of deworming.
     */

    private void setNextDueDate(ArrayList<RxDeworming> dewormings) {
        Calendar calendar = Calendar.getInstance();
        // Today is rebuilt at midnight so the time of day drops out. A due date of today parses to
        // the same midnight, equals today and is shown as not expired.
        Date today = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTime();
        Date dueDate = null;
        boolean isDueDateExpired = true;
        SimpleDateFormat reqFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only the first entry's due date is shown, so the order of the list decides which due
        // date appears. Callers only invoke this with a non-empty list.
        String nextDueDate = dewormings.get(0).nextDueDate;
        try {
            dueDate = reqFormat.parse(nextDueDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dueDate == null || dueDate.after(today) || dueDate.equals(today)) {
            isDueDateExpired = false;
        }
        AppLogger.debug(TAG, false, "Current date =>" + today + "Next Due Date => " + dueDate);
        txtNextDueDate.setText(getString(R.string.next_due) + " " + CommonUtils.convertDateIntoddMMMMyyyyFormat(nextDueDate));
        // Both branches set white text. Only the background tells overdue (red) from upcoming
        // (gradient).
        if (isDueDateExpired) {
            txtNextDueDate.setTextColor(Color.WHITE);
            rlDueDateHolder.setBackgroundResource(R.drawable.red_corner_radius_bg);
        } else {
            txtNextDueDate.setTextColor(Color.WHITE);
            rlDueDateHolder.setBackgroundResource(R.drawable.grad_corner_radius_bg);
        }
    }

    /**
     * This method is used to show dialog for adding and editing deworming.
     * 1st field is AutoCompleteTextView used to show suggested deworming.
     * 2nd field is a date picker based EditText for the date when deworming was done.
     * 3rd field is a date picker based EditText for the next due date.
     *
     * @param dewormingNames List of dewormingNames.
     * @param dewormingToEdit It is deworming which is applicable for edit.
     */

    public void showDewormingDialog(ArrayList<DewormingName> dewormingNames, final RxDeworming dewormingToEdit) {
        // dewormingToEdit null means a new entry. Otherwise the dialog is prefilled from that
        // record.
        AppLogger.debug(TAG, false, "Deworming type size => " + dewormingNames.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_deworming, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it. Only the dismiss controls or a successful
        // request do.
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // Alpha 210 of 255 leaves the dialog background about 82 percent opaque white.
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog resizes when the keyboard opens, so the fields below the name stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#1abdd2"), Color.parseColor("#1a9aba")});
        // Alpha 200 of 255 makes the header gradient about 78 percent opaque.
        topBar.setAlpha(200);

        final ImageView imgDismiss = view.findViewById(R.id.imgDismiss);
        RelativeLayout rlDismiss = view.findViewById(R.id.rlDismiss);
        RelativeLayout rlTopLayout = view.findViewById(R.id.rlTopHeader);
        final AutoCompleteTextView acvDewormingName = view.findViewById(R.id.editDewormingName);

        final EditText editDate = view.findViewById(R.id.editDewormingTime);
        final EditText editDueDate = view.findViewById(R.id.editNextDueDate);
        Button btnSubmit = view.findViewById(R.id.btnAddDeworming);
        rlTopLayout.setBackground(topBar);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        break;

                    case R.id.editDewormingTime:
                        DatePickerManager.getInstance(mHostActivity).handleDateTimeClick(editDate, null, Calendar.getInstance(Locale.US));
                        break;

                    case R.id.editNextDueDate:
                        Calendar calendar = Calendar.getInstance();
                        DatePickerManager.getInstance(mHostActivity).handleDateTimeClick(editDueDate, calendar, null);
                        break;
                    case R.id.btnAddDeworming:
                        // A typed name with no dropdown pick is looked up in the given list before
                        // validation.
                        if (acvDewormingName.getText().toString().trim().length() != 0 && mSelectedDeworming == null) {
                            DewormingName dummyDeworming = new DewormingName();
                            dummyDeworming.name = acvDewormingName.getText().toString().trim();
                            // indexOf compares with DewormingName.equals. Only the name is set on
                            // this probe, so whether typed text matches depends on how equals
                            // treats the name.
                            int index = dewormingNames.indexOf(dummyDeworming);
                            if (index != -1) {
                                mSelectedDeworming = dewormingNames.get(index);
                            }
                        }
                        // Text is present but no list entry matched, so the user is told the name
                        // does not exist rather than asked to enter one.
                        if (acvDewormingName.getText().toString().trim().length() != 0 && mSelectedDeworming == null) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.deworming_does_not_exist), "", 0);
                            return;
                        }
                        // Covers an empty name field, or a pick that was cleared by typing.
                        if (mSelectedDeworming == null || acvDewormingName.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_deworming_name), "", 0);
                            return;
                        }

                        //Check whether user has selected date.
                        if (editDate.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_date), "", 0);
                            return;
                        }
                        //Check whether user has selected next due date.
                        if (editDueDate.getText().toString().trim().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_next_due_date), "", 0);
                            return;
                        }
                        //If next due date of pet is less than the selected de-worming date then it's show an alert.
                        try {
                            // Both dialog fields hold the picker's display form (day, short month
                            // name, year), parsed in US locale so month names read the same on any
                            // device language.
                            SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                            Calendar vaccinationTime = Calendar.getInstance();
                            vaccinationTime.setTime(reqFormat.parse(editDate.getText().toString().trim()));
                            Calendar dueDate = Calendar.getInstance();
                            dueDate.setTime(reqFormat.parse(editDueDate.getText().toString().trim()));
                            // Calendar.before is strict, so a due date on the same day as the
                            // deworming date is accepted.
                            if (dueDate.before(vaccinationTime)) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.next_due_date_alert), "", 0);
                                return;
                            }
                            // dewormingToEdit decides the request. Null adds a new record,
                            // otherwise the record with that id is edited. Both send dates
                            // converted from the dialog's display format to yyyy-MM-dd.
                            if (dewormingToEdit == null) {
                                addDeworming(dialog, mSelectedDeworming.id, CommonUtils.convertDateIntoyyyyMMddFormat(editDate.getText().toString().trim()), CommonUtils.convertDateIntoyyyyMMddFormat(editDueDate.getText().toString().trim()));
                            } else {
                                editDeworming(dialog, String.valueOf(dewormingToEdit.id), mSelectedDeworming.id, CommonUtils.convertDateIntoyyyyMMddFormat(editDate.getText().toString().trim()), CommonUtils.convertDateIntoyyyyMMddFormat(editDueDate.getText().toString().trim()));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        };

        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        editDate.setOnClickListener(listener);
        editDueDate.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);

        acvDewormingName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AutoCompleteTextView replaces the text before it calls this listener, so the
                // pick set here survives the watcher that clears it on text change.
                mSelectedDeworming = mDewormingNameAdapter.getItem(position);
                AppLogger.debug(TAG, false, "Selected deworming name => " + mSelectedDeworming.name);
            }
        });
        //Set adapter for showing dropdown.
        mDewormingNameAdapter = new DewormingNameAdapter(mContext, dewormingNames);
        acvDewormingName.setAdapter(mDewormingNameAdapter);
        acvDewormingName.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
        if (dewormingToEdit == null) {
            acvDewormingName.setText("");
            mSelectedDeworming = null;
        } else {
            mSelectedDeworming = new DewormingName();
            mSelectedDeworming.id = String.valueOf(dewormingToEdit.dewormingId);
            mSelectedDeworming.name = String.valueOf(dewormingToEdit.dewormingName);
            /*
             Set text so placeholder of field moved to top.
             */
            acvDewormingName.setAdapter(null);
            acvDewormingName.setText(mSelectedDeworming.name);
            acvDewormingName.setSelection(mSelectedDeworming.name.length());
            editDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(dewormingToEdit.enterDate));
            editDueDate.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(dewormingToEdit.nextDueDate));
            acvDewormingName.setAdapter(mDewormingNameAdapter);
            // Only the row at adapter position 0 may change its next due date. For every other row
            // the due-date field loses its click listener and is greyed to half opacity.
            if (dewormingToEdit.positionInDewormingList != 0) {
                editDueDate.setOnClickListener(null);
                editDueDate.setAlpha(0.5f);
            }
        }

        //Removing deworming object when typing changes text
        acvDewormingName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke drops the current pick. On submit the typed text is matched
                // against the list again, so a name typed in full can still resolve without using
                // the dropdown.
                mSelectedDeworming = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sorts the history list by enter date, latest first, and redraws it.
     */

    public void refreshHistoryList() {
        // Nothing to sort or redraw when the list is empty.
        if (mDewormingHistory == null || mDewormingHistory.size() == 0) {
            return;
        }

        //sort mDewormingHistory according to latest RxDeworming(latest RxDeworming on top)
        Collections.sort(mDewormingHistory, Collections.reverseOrder((new RxDeworming()).new RxDewormingEnterDateComparator()));
        mChangeAction = ACTION.NONE;
        mAdapter.setData(mDewormingHistory);
    }

    /**
     * This method will nullify the filter object and resets the RecyclerView.
     */

    public void clearFilteredList() {
        // No-op when no filter is applied. Otherwise the adapter shows the full history again; the
        // filter never changes mDewormingHistory itself.
        if (mAppliedFilter != null) {
            mAppliedFilter = null;
            mAdapter.setData(mDewormingHistory);
        }
    }

    /**
     * This method is called to open bottom sheet on which options are shown for filtering deworming list.
     * Two calendar field(FROM,TO) and two buttons(APPLY,CLEAR) are provided on sheet.
     */

    private void openFilterSheet() {
        mHostActivity.collapseActionButton();
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.layout_date_filter_bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView);
        // The parent of the sheet content is the bottom sheet container. Colouring it gives the
        // sheet its translucent white: alpha 0xCC is 204 of 255, about 80 percent.
        View view = (View) sheetView.getParent();
        view.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        mBottomSheetDialog.show();

        final EditText editFromDate = sheetView.findViewById(R.id.editFromDate);
        final EditText editToDate = sheetView.findViewById(R.id.editToDate);

        Button btnApply = sheetView.findViewById(R.id.btnApply);
        TextView btnClear = sheetView.findViewById(R.id.txtClearFilter);

        RelativeLayout rlDismiss = sheetView.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = sheetView.findViewById(R.id.imgDismiss);

        RelativeLayout rlTopLayout = sheetView.findViewById(R.id.rlTopHeader);
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#1abdd2"), Color.parseColor("#1a9aba")});
        topBar.setAlpha(200);
        rlTopLayout.setBackground(topBar);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        // Closing the sheet leaves any applied filter as it is.
                        mBottomSheetDialog.dismiss();
                        break;

                    case R.id.editFromDate:
                        // Both filter pickers pass no calendar, so DatePickerManager gets no bound
                        // for the range fields.
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editFromDate, null, null);
                        break;

                    case R.id.editToDate:
                        DatePickerManager.getInstance(mContext).handleDateTimeClick(editToDate, null, null);
                        break;

                    case R.id.txtClearFilter:
                        // Clear only empties the fields. The list stays filtered until Apply runs
                        // with both fields empty.
                        editFromDate.setText("");
                        editToDate.setText("");
                        break;

                    case R.id.btnApply:
                        // From and To must be both given or both empty. Filling only one shows an
                        // alert and keeps the sheet open.
                        if (editFromDate.getText().toString().trim().length() != 0 && editToDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_to_date), "", 0);
                            return;
                        }
                        if (editToDate.getText().toString().trim().length() != 0 && editFromDate.getText().toString().length() == 0) {
                            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_from_date), "", 0);
                            return;
                        }
                        // The filter is stored in yyyy-MM-dd form, with an empty string for a
                        // missing date. Reopening the sheet reads it back from here.
                        mAppliedFilter = new FilterData();
                        mAppliedFilter.fromDate = editFromDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editFromDate.getText().toString().trim()) : "";
                        mAppliedFilter.toDate = editToDate.getText().toString().trim().length() != 0 ? CommonUtils.convertDateIntoyyyyMMddFormat(editToDate.getText().toString().trim()) : "";

                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // Both bounds empty makes both Dates null, which keeps every entry.
                            // fromDate and toDate are fields, so the background task reads the
                            // values set here.
                            fromDate = mAppliedFilter.fromDate == null || mAppliedFilter.fromDate.length() == 0 ? null : dateFormat.parse(mAppliedFilter.fromDate);
                            toDate = mAppliedFilter.toDate == null || mAppliedFilter.toDate.length() == 0 ? null : dateFormat.parse(mAppliedFilter.toDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (fromDate != null && toDate != null) {
                            //If toDate is less than fromDate.
                            if (toDate.before(fromDate)) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.to_date_must_be_greater_than_from_date_msg), "", 0);
                                mAppliedFilter = null;
                                mAdapter.setData(mDewormingHistory);
                                return;
                            }
                        }
                        // Create AsyncTask for applying filter on history list.
                        new AsyncTask<Void, Void, ArrayList<RxDeworming>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // No call is passed here, since the filter runs locally.
                                mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mHostActivity.getString(R.string.please_wait), true, null);
                                mProgressDialog.show();
                            }

                            @Override
                            protected ArrayList<RxDeworming> doInBackground(Void... params) {
                                ArrayList<RxDeworming> list = new ArrayList<>();
                                ArrayList<RxDeworming> dataList = new ArrayList<>();
                                // The background loop works on its own copy of the history.
                                dataList.addAll(mDewormingHistory);
                                for (int i = 0; i < dataList.size(); i++) {
                                    RxDeworming deworming = dataList.get(i);
                                    try {
                                        Date presDate = dateFormat.parse(deworming.enterDate);
                                        if (fromDate == null && toDate == null) {
                                            list.add(deworming);
                                        } else if (fromDate != null && toDate != null) {
                                            // The range includes both ends. For example, From and
                                            // To on the same day keep only entries entered on that
                                            // day.
                                            if ((fromDate.before(presDate) || fromDate.equals(presDate)) && (toDate.after(presDate) || toDate.equals(presDate))) {
                                                list.add(deworming);
                                            }
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                              /*
                              In case no deworming matches the filter, add an object with
                              record type no_record_found.
                              This object is used to show the no record found row.
                               */
                                if (list.size() == 0) {
                                    RxDeworming noRecord = new RxDeworming();
                                    noRecord.recordType = "no_record_found";
                                    list.add(noRecord);
                                }
                                return list;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<RxDeworming> dewormings) {
                                super.onPostExecute(dewormings);
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                mBottomSheetDialog.dismiss();
                                // Only the adapter receives the filtered rows. mDewormingHistory
                                // keeps the full list, so clearing the filter can restore it.
                                mAdapter.setData(dewormings);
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

        if (mAppliedFilter != null) {
            // Reopening the sheet shows the applied range again, converted back from yyyy-MM-dd to
            // the display format.
            editFromDate.setText(mAppliedFilter.fromDate == null || mAppliedFilter.fromDate.length() == 0 ? "" : CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.fromDate));
            editToDate.setText(mAppliedFilter.toDate == null || mAppliedFilter.toDate.length() == 0 ? "" : CommonUtils.convertDateIntoddMMMyyyyYFormat(mAppliedFilter.toDate));
        }
    }

    /**
     * Plays the bounce animation on the given view.
     *
     * @param view View to animate.
     */

    private void performScaleAnimation(View view) {
        Animation anim = AnimationUtils.loadAnimation(mHostActivity, R.anim.bounce);
        CustomBounceInterpolator interpolator = new CustomBounceInterpolator(0.2, 20.0);
        anim.setInterpolator(interpolator);
        view.startAnimation(anim);
    }

    /**
     * This RecyclerView Adapter used to show list of prescribe dewormings.
     */

    public class DewormingHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int ITEM_TYPE_DEWORMING = 0;
        private final int ITEM_TYPE_NO_RECORD_FOUND = 1;
        private ArrayList<RxDeworming> mDewormingList;

        /**
         * Constructor of DewormingHistoryAdapter
         *
         * @param dewormings List of dewormings
         */

        public DewormingHistoryAdapter(ArrayList<RxDeworming> dewormings) {
            // The adapter keeps its own list. setData clears it and copies the given items, so
            // callers can pass mDewormingHistory or a filtered list without the adapter sharing
            // either.
            mDewormingList = new ArrayList<>();
            mDewormingList.addAll(dewormings);
        }

        /**
         * This method is used to re-populate the list of dewormings in Adapter.
         *
         * @param dewormings It is list of dewormings.
         */

        public void setData(ArrayList<RxDeworming> dewormings) {
            mDewormingList.clear();
            mDewormingList.addAll(dewormings);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == ITEM_TYPE_NO_RECORD_FOUND) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
                holder = new NoRecordViewHolder(v);
            } else if (viewType == ITEM_TYPE_DEWORMING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_deworming_history_list, parent, false);
                final DewormingViewHolder dewormingViewHolder = new DewormingViewHolder(v);
                holder = dewormingViewHolder;
                dewormingViewHolder.imgAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not bind time, so the click acts on
                        // the row's current item after the data has changed.
                        if (dewormingViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final RxDeworming rxDeworming = mDewormingList.get(dewormingViewHolder.getAdapterPosition());
                        if (mChangeAction == ACTION.EDIT) {
                            // The clicked position is passed to the dialog, which uses it to
                            // decide whether the due date may be edited.
                            rxDeworming.positionInDewormingList = dewormingViewHolder.getAdapterPosition();
                            //Showing Add dewormings dialog.
                            if (mHostActivity.mDewormingNameList == null || mHostActivity.mDewormingNameList.size() == 0) {
                                mHostActivity.loadDewormingList(new OnDewormingResponseListener() {
                                    @Override
                                    public void onResponseComplete(ArrayList<DewormingName> dewormingNameList) {
                                        mHostActivity.mDewormingNameList.addAll(dewormingNameList);
                                        showDewormingDialog(mHostActivity.mDewormingNameList, rxDeworming);
                                    }
                                });
                            } else {
                                showDewormingDialog(mHostActivity.mDewormingNameList, rxDeworming);
                            }
                        } else if (mChangeAction == ACTION.DELETE) {
                            // Only the vet who prescribed the entry may delete it, and only on the
                            // day it was created. Today is formatted as yyyy-MM-dd so it compares
                            // as text with createdOn.
                            if (rxDeworming.vetId.trim().equals(mLoggedVet.userId.trim())) {
                                SimpleDateFormat reqFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                String currentDate = reqFormat.format(new Date());
                                if (currentDate.equals(rxDeworming.createdOn)) {
                                    deleteDeworming(mLoggedVet.userId, rxDeworming);
                                } else {
                                    Toast.makeText(mContext, R.string.same_day_delete_deworming_alert, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, R.string.cant_delete_deworming, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            final RxDeworming deworming = mDewormingList.get(position);
            if (itemType == ITEM_TYPE_NO_RECORD_FOUND) {
                NoRecordViewHolder noRecordViewHolder = (NoRecordViewHolder) holder;
                noRecordViewHolder.txtNoDataFound.setText(getString(R.string.no_record_found));
                // Binding the sentinel row hides the edit button. Binding a real row shows it
                // again, so the button follows what the list currently displays.
                showAndHideEditButton(false);
            } else if (itemType == ITEM_TYPE_DEWORMING) {
                DewormingViewHolder viewHolder = (DewormingViewHolder) holder;
                viewHolder.txtDewormingName.setText(deworming.dewormingName);
                viewHolder.txtEnterDate.setText(CommonUtils.convertDateIntoddMMMyyyyDashSeparatorFormat(deworming.enterDate));
                showAndHideEditButton(true);
                // The action icon follows mChangeAction. setChangeAction rebinds all rows, so
                // every visible row switches together.
                switch (mChangeAction) {
                    case NONE:
                        viewHolder.imgAction.setVisibility(View.GONE);
                        break;

                    case EDIT:
                        viewHolder.imgAction.setVisibility(View.VISIBLE);
                        viewHolder.imgAction.setImageResource(R.drawable.ic_edit_red);
                        performScaleAnimation(viewHolder.imgAction);
                        break;

                    case DELETE:
                        viewHolder.imgAction.setVisibility(View.VISIBLE);
                        viewHolder.imgAction.setImageResource(R.drawable.ic_delete_red);
                        performScaleAnimation(viewHolder.imgAction);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDewormingList.size();
        }

        /**
         * This method is overridden because following RecyclerView shows dewormings and no record found view.
         * So we get each item type for refine ViewHolder of particular item.
         *
         * @param position It is the index of each position in list.
         * @return ITEM_TYPE_NO_RECORD_FOUND in case of no record found otherwise ITEM_TYPE_DEWORMING.
         */

        @Override
        public int getItemViewType(int position) {
            final RxDeworming deworming = mDewormingList.get(position);
            // A row is the sentinel only when its recordType equals "no_record_found", ignoring
            // case. Any other value, or null, is a normal deworming row.
            return deworming.recordType != null && deworming.recordType.equalsIgnoreCase("no_record_found") ?
                    ITEM_TYPE_NO_RECORD_FOUND : ITEM_TYPE_DEWORMING;
        }

        /**
         * This ViewHolder is used in case of no deworming history found.
         */

        public class NoRecordViewHolder extends RecyclerView.ViewHolder {
            private TextView txtNoDataFound;

            /**
             * Constructor of NoRecordViewHolder.
             *
             * @param v Returns the view at specified position.
             */

            public NoRecordViewHolder(View v) {
                super(v);
                txtNoDataFound = v.findViewById(R.id.txtNoPetOwner);
            }
        }

        /**
         * This Holder used in case of showing deworming details.
         */

        public class DewormingViewHolder extends RecyclerView.ViewHolder {
            private AutoResizeTextView txtDewormingName;
            private TextView txtEnterDate;
            private RelativeLayout rlDewormingCell;
            private ImageView imgAction;

            /**
             * Constructor of DewormingViewHolder.
             *
             * @param v Returns the view at specified position.
             */

            public DewormingViewHolder(View v) {
                super(v);
                txtDewormingName = v.findViewById(R.id.txtDewormingName);
                txtEnterDate = v.findViewById(R.id.txtEnterDate);
                rlDewormingCell = v.findViewById(R.id.rlDewormingCell);
                imgAction = v.findViewById(R.id.imgAction);
            }
        }
    }

    /**
     * Current mode of the row action icons. NONE hides them, EDIT and DELETE show the matching
     * icon.
     */
    public enum ACTION {
        EDIT, DELETE, NONE
    }

}
