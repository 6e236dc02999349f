package com.tellanor.droid.controller.vet.clinicvet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetHandler;
import com.tellanor.droid.model.vet.VetSubordinate;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen listing the logged-in vet's clinic subordinates, with add, edit and delete, and at most
 * MAX_SUB_VET_LIMIT entries.
 */
public class ClinicVetListActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = ClinicVetListActivity.class.getSimpleName();
    //Request code
    public static final int ADD_SUB_VET = 1;
    //Max limit of vet
    public static final int MAX_SUB_VET_LIMIT = 4;
    private Vet mVet;
    private Context mContext;
    private ArrayList<VetSubordinate> mVetSubordinates;

    private SubVetListAdapter mAdapter;
    private ImageView imgAddSubVet;
    private RelativeLayout rlBack;
    private RecyclerView rcVetList;
    private TextView txtNoVetFound;
    private EditText editClinicName;
    private ProgressDialog mProgressDialog;

    private Handler mFloatingButtonHandler;
    private Runnable mFloatBtnRunnable;

    public ArrayList<Qualification> mQualificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_vet_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //get context
        mContext = this;

        //Get vet instance
        mVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        mQualificationList = new ArrayList<>();

        //Initialization of array list
        mVetSubordinates = new ArrayList<>();

        //Find view by ids
        getViewReferences();

        //Setups listeners required on views
        setListenerOnViews();

        //Setup recycler view
        rcVetList.setHasFixedSize(true);
        rcVetList.setLayoutManager(new LinearLayoutManager(mContext));
        rcVetList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));

        editClinicName.setText(mVet.clinicName);
        // The adapter starts with an empty list, so getItemCount works before any data is set.
        mAdapter = new SubVetListAdapter(new ArrayList<VetSubordinate>());
        rcVetList.setAdapter(mAdapter);

        // Subordinates are copied into the activity's own list rather than shown from mVet's list
        // directly.
        if (mVet.vetSubordinates != null && mVet.vetSubordinates.size() != 0) {
            mVetSubordinates.addAll(mVet.vetSubordinates);
            rcVetList.setVisibility(View.VISIBLE);
            txtNoVetFound.setVisibility(View.GONE);
            mAdapter.setData(mVetSubordinates);
            mAdapter.notifyDataSetChanged();
        } else {
            rcVetList.setVisibility(View.GONE);
            txtNoVetFound.setVisibility(View.VISIBLE);
        }

        // The handler and runnable are kept as fields so a pending show can be removed when
        // dragging starts again.
        mFloatingButtonHandler = new Handler();
        //Initialize the runnable
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                FloatingButtonManager.showFloatingButton(mContext, imgAddSubVet);
            }
        };

    }

    /**
     * This methods gets all view references
     */
    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlVetListBack);
        imgAddSubVet = (ImageView) findViewById(R.id.imgAddSubVet);
        rcVetList = (RecyclerView) findViewById(R.id.rcVetList);
        txtNoVetFound = (TextView) findViewById(R.id.txtNoVetFound);
        editClinicName = (EditText) findViewById(R.id.editClinicName);
    }

    /**
     * This methods sets event listeners to views
     */
    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        imgAddSubVet.setOnClickListener(this);
        rcVetList.addOnScrollListener(mScrollListener);
        setClickEffectOnImage(imgAddSubVet);
    }

    /**
     * This method implements onClick method of View.OnClick
     *
     * @param v - View clicked by user
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlVetListBack:
                // Going back through onBackPressed keeps the same slide-out transition as the
                // system back key.
                onBackPressed();
                break;
            case R.id.imgAddSubVet:
                //Check if vet list has more then max limit vet
                if (mVetSubordinates.size() < MAX_SUB_VET_LIMIT) {
                    //check if we already have the qualification list
                    if (mQualificationList.size() != 0) {
                        goToAddSubVetScreen();
                    } else {
                        //if qualification list not exit the getting it from server

                        VetHandler vetHandler = new VetHandler(mContext);
                        vetHandler.getQualificationListFromServer(new VetHandler.QualificationCallback() {
                            @Override
                            public void onSuccess(ArrayList<Qualification> qualificationArrayList) {
                                mQualificationList.clear();
                                mQualificationList.addAll(qualificationArrayList);
                                goToAddSubVetScreen();
                            }

                            @Override
                            public void onFailure() {
                                // On failure, add does not open the screen at all.
                                Toast.makeText(mContext, R.string.no_qualification_available, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                } else {
                    Toast.makeText(mContext, R.string.max_vet_limit_reached_msg, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This methods open addSubVetScreen
     */
    private void goToAddSubVetScreen() {
        Intent intent = new Intent(mContext, AddClinicVetActivity.class);
        // Without "vet_subordinate", the same screen opens in add mode.
        intent.putExtra("qualification_list", mQualificationList);
        startActivityForResult(intent, ADD_SUB_VET);
        // Slide-in transition. onBackPressed uses the mirrored animations when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * This methods open editSubVetScreen
     */
    private void goToEditSubVetScreen(VetSubordinate subordinate) {
        Intent intent = new Intent(mContext, AddClinicVetActivity.class);
        // The subordinate being edited is passed along with the cached qualifications.
        intent.putExtra("vet_subordinate", subordinate);
        intent.putExtra("qualification_list", mQualificationList);
        startActivityForResult(intent, ADD_SUB_VET);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * This methods handles update of soft keyboard
     *
     * @param hasFocus - update.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hide soft keyboard if it's showing up
        if (!hasFocus) {
            // Hides the keyboard whenever the window loses focus, for example when a dialog or the
            // next screen takes over.
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * This is callback of startActivityForResult() methods
     *
     * @param requestCode - request code.
     * @param resultCode  - result code.
     * @param data        - data as intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_SUB_VET && resultCode == RESULT_OK) {
            mVetSubordinates.clear();
            // The result replaces the whole list rather than adding one entry, so the add screen
            // must return the full list under "sub_ordinates". Edit results use the same request
            // code and the same path.
            mVetSubordinates.addAll((ArrayList<VetSubordinate>) data.getSerializableExtra("sub_ordinates"));
            rcVetList.setVisibility(View.VISIBLE);
            txtNoVetFound.setVisibility(View.GONE);
            mAdapter.setData(mVetSubordinates);
            mAdapter.notifyDataSetChanged();
            // Persisting the updated vet keeps the stored login copy in step, since onCreate reads
            // subordinates from it.
            mVet.vetSubordinates = mVetSubordinates;
            //Save logged in instance to preference
            AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mVet);
            AppLogger.error(TAG, false, "Vet list => " + mVetSubordinates.size());
        }
    }

    /**
     * This methods implements onBackPressed method with a slide-out transition
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Adapter for vet list
     */
    public class SubVetListAdapter extends RecyclerView.Adapter<SubVetListAdapter.ViewHolder> {

        private List<VetSubordinate> mItems;

        public SubVetListAdapter() {

        }

        /**
         * Constructor SubVetListAdapter
         *
         * @param vetSubordinates ArrayList of vet.
         */
        public SubVetListAdapter(ArrayList<VetSubordinate> vetSubordinates) {
            mItems = vetSubordinates;
        }

        /**
         * This methods set data to items array
         *
         * @param data -  list for vet.
         */
        public void setData(ArrayList<VetSubordinate> data) {
            // The adapter copies the list, so later changes to mVetSubordinates do not reach the
            // rows until setData is called again.
            mItems = new ArrayList<>();
            mItems.addAll(data);
        }

        /**
         * Called by RecyclerView when it needs a new ViewHolder
         *
         * @param parent   - The ViewGroup into which the new View will be added after it is bound to an adapter position
         * @param viewType - The view type of the new View
         * @return - A new ViewHolder that holds a View of the given view type
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sub_vet_list, parent, false);

            final ViewHolder vh = new ViewHolder(v);
            vh.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Show delete vet confirmation alert dialog
                    if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    showDeleteSubVetDialogAlert(mItems.get(vh.getAdapterPosition()), vh.getAdapterPosition());
                }
            });

            vh.rlEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (mQualificationList.size() != 0) {
                        goToEditSubVetScreen(mItems.get(vh.getAdapterPosition()));
                    } else {
                        //if qualification list not exit the getting it from server

                        VetHandler vetHandler = new VetHandler(mContext);
                        vetHandler.getQualificationListFromServer(new VetHandler.QualificationCallback() {
                            @Override
                            public void onSuccess(ArrayList<Qualification> qualificationArrayList) {
                                mQualificationList.clear();
                                mQualificationList.addAll(qualificationArrayList);
                                goToEditSubVetScreen(mItems.get(vh.getAdapterPosition()));
                            }

                            @Override
                            public void onFailure() {
                                // Unlike add, edit still opens the screen on failure, passing an
                                // empty qualification list.
                                goToEditSubVetScreen(mItems.get(vh.getAdapterPosition()));
                            }
                        });
                    }
                }
            });
            return vh;
        }

        /**
         * Called by RecyclerView to display the data at the specified position
         *
         * @param holder   - The ViewHolder which should be updated to represent the contents of the item at the given position in the data set
         * @param position - The position of the item within the adapter's data set
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VetSubordinate vetSubordinate = mItems.get(position);
            // The name gets the "Dr" prefix and is trimmed.
            holder.txtVetName.setText(CommonUtils.putDrKeywordBeforeVetName(vetSubordinate.name).trim());
            // Qualifications are capitalised first, then re-joined with comma and space.
            holder.txtQualification.setText(CommonUtils.getSpaceCommaSeparatedQualification(CommonUtils.capitalizeWordFirstLetter(vetSubordinate.qualification)));
            holder.txtEducation.setText(CommonUtils.capitalizeWordFirstLetter(vetSubordinate.education));
        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return - The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtVetName, txtQualification, txtEducation;
            private RelativeLayout rlEdit, rlDelete;

            /**
             * Constructor ViewHolder it intializes views
             *
             * @param v - View
             */
            public ViewHolder(View v) {
                super(v);
                txtVetName = (TextView) v.findViewById(R.id.txtVetName);
                txtQualification = (TextView) v.findViewById(R.id.txtVetQualification);
                txtEducation = (TextView) v.findViewById(R.id.txtVetEducation);
                rlEdit = (RelativeLayout) v.findViewById(R.id.rlEdit);
                rlDelete = (RelativeLayout) v.findViewById(R.id.rlDelete);
            }
        }
    }

    /**
     * This methods shows delete vet confirmation alert dialog
     */
    private void showDeleteSubVetDialogAlert(final VetSubordinate subordinate, final int position) {

        //Alert popup builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(R.string.delet_sub_vet_alert);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the request starts, so the progress dialog is not
                // shown behind it.
                dialog.dismiss();
                deleteSubVet(subordinate, position);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This methods sends delete vet request to server
     *
     * @param subordinate - subordinate
     * @param position    - position of item delete
     */
    private void deleteSubVet(final VetSubordinate subordinate, final int position) {
        // The server identifies the row to delete only by its subordinate id.
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_subordinate_id", subordinate.id);

        //Generate request object and enqueue
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteVetSubordinateApiCall(map);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    // For a non-2xx response, body() is null. The resulting exception is caught
                    // below and shown as the server-unreachable alert.
                    if (response.body().success) {
                        // position was captured when the delete dialog opened, and a retry reuses
                        // it. The activity list is changed first, then copied into the adapter
                        // before notifyItemRemoved, because the adapter keeps its own copy.
                        mVetSubordinates.remove(position);
                        mAdapter.setData(mVetSubordinates);
                        mAdapter.notifyItemRemoved(position);
                        // When the last entry is removed, the empty-state text replaces the list.
                        if (mVetSubordinates.size() != 0) {
                            rcVetList.setVisibility(View.VISIBLE);
                            txtNoVetFound.setVisibility(View.GONE);
                        } else {
                            rcVetList.setVisibility(View.GONE);
                            txtNoVetFound.setVisibility(View.VISIBLE);
                        }
                        // mVet now holds the same list object as mVetSubordinates, so later
                        // clear() and remove() calls also change mVet's list before it is saved
                        // again.
                        mVet.vetSubordinates = mVetSubordinates;
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mVet);

                    } else {
                        //Show error message returned by server
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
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
                //Log exception message
                t.printStackTrace();
                // A cancelled call shows nothing. Only connection, timeout, socket and
                // unknown-host errors show the retry popup; any other failure shows the
                // server-unreachable alert.
                if (!call.isCanceled()) {
                    // check if it is a network connectivity issue
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {

                        //Show no internet popup
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry sends the same subordinate id and row position again.
                                deleteSubVet(subordinate, position);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // The dialog is created after enqueue(), but the Retrofit callbacks run on the main thread
        // only after this method returns, so mProgressDialog is already set when they dismiss it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        //Show progress dialog
        mProgressDialog.show();
    }

    /**
     * OnScrollListener for smart float btn
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The add button is shown again 800 ms after scrolling stops.
                mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // The button is hidden only if it is visible, so the hide is not run again on a
                // button that is already hidden.
                if (imgAddSubVet.getVisibility() == View.VISIBLE) {
                    FloatingButtonManager.hideFloatingButton(mContext, imgAddSubVet);
                }
                // Cancelling the pending show keeps a drag that starts within 800 ms of the last
                // stop from bringing the button back mid-scroll.
                mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

}
