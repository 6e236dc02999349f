/*
 * Lists the mating requests received by one pet, which arrives as the "pet" extra, and lets the
 * user accept or deny each one. onCreate wires the views, then setDataOnActivity builds a fresh
 * list and adapter and fetches the requests from the server. A "mate_making_req_received"
 * broadcast repeats that setup for the pet it carries, but only while the screen is started. A
 * request can be decided inline from a row, or in a detail screen whose result comes back to
 * onActivityResult. Both paths go through acceptDenyRequest, which posts the decision and reports
 * through a RequestedActionCallback: accepting marks the row accepted and opens a chat, and
 * denying removes the row. The activity's mPetList and the adapter's item list are separate lists
 * holding the same Pet objects, and the code keeps them in step by hand.
 */
package com.tellanor.droid.controller.matemaking;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DividerItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity for process list of received mating request.
 */
public class PetRequestListActivity extends BaseActivity implements ViewBinder {

    private final String TAG = PetRequestListActivity.class.getSimpleName();
    private RecyclerView rcPetRequestList;
    private RelativeLayout rlPetListBack;
    /**
     * Rebuilt by every setDataOnActivity call, so any reference to an earlier adapter points at a
     * detached list.
     */
    private RequestListAdapter mReqListAdapter;
    /**
     * Activity-side copy of the rows. The adapter copies it into its own list with setData, and
     * both lists share the same Pet objects, so changing a field on one Pet changes both.
     */
    private ArrayList<Pet> mPetList;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * The pet whose requests are listed. Its petId is the pet_id sent with both API calls, and it
     * is the sender when a chat is opened; a broadcast can replace it.
     */
    private Pet mPet;
    private TextView txtPetName, txtNoMatingRequest;
    /**
     * Request code that ties the row click's startActivityForResult to onActivityResult; results
     * with any other code are ignored.
     */
    private static final int ACCEPT_DENY_MAKING_REQUEST = 14;
    /**
     * Holds the last toast so showAToast can cancel it before showing the next one.
     */
    private Toast mToast;

    /**
     * Perform initial setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_request_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The activity itself, used for the adapter, dialogs and intents.
        mContext = PetRequestListActivity.this;

        getViewReferences();
        setListenerOnViews();

        Intent intent = getIntent();
        if (intent != null) {
            mPet = (Pet) intent.getSerializableExtra("pet");
        }
        // Upper-casing with Locale.US keeps the header the same on every device locale; for
        // example, a Turkish locale would otherwise turn "i" into a dotted capital.
        txtPetName.setText(mPet.name.toUpperCase(Locale.US).trim());

        // Tells the RecyclerView that item changes never change its own size, so inserting or
        // removing rows does not force a relayout of the parent.
        rcPetRequestList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);

        rcPetRequestList.setLayoutManager(layoutManager);

        rcPetRequestList.addItemDecoration(new DividerItemDecoration(mContext, R.drawable.req_divider_bg));


        // Must run after getViewReferences and after mPet is read, because it uses both the list
        // view and mPet.petId.
        setDataOnActivity();
    }

    /**
     * Method for setting the data on Interface.
     */
    private void setDataOnActivity() {
        // Each call starts with an empty list and a new adapter, so a second call from the
        // broadcast receiver drops the old rows before the new fetch fills them.
        mPetList = new ArrayList<>();
        mReqListAdapter = new RequestListAdapter(mContext);
        rcPetRequestList.setAdapter(mReqListAdapter);
        // The fetch is asynchronous, so the list stays empty until the response arrives.
        getMatingRequestList();
    }


    /**
     * Broadcast receiver to receive a new mate making request received
     * intent.
     */
    private BroadcastReceiver newReqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Switches the screen to the pet named in the broadcast, then reloads its requests
                // from scratch.
                mPet = (Pet) intent.getSerializableExtra("pet");
                setDataOnActivity();
            }
        }
    };


    /**
     * Register the receiver with intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // screen is visible. The two calls must stay paired, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(newReqReceiver, new IntentFilter("mate_making_req_received"));

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Unregister the receiver registered with the intent.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(newReqReceiver);
    }

    /**
     * Get view references of the views in xml
     */
    @Override
    public void getViewReferences() {
        rcPetRequestList = (RecyclerView) findViewById(R.id.rcPetRequestList);
        rlPetListBack = (RelativeLayout) findViewById(R.id.rlPetListBack);
        txtPetName = (TextView) findViewById(R.id.txtPetName);
        txtNoMatingRequest = (TextView) findViewById(R.id.txtNoMatingRequest);
    }

    /**
     * Set view listeners.
     */
    @Override
    public void setListenerOnViews() {
        rlPetListBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Custom transition of back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide used when this screen was opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Capture data returned from other activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only an OK result from the detail screen opened by a row click.
        if (requestCode == ACCEPT_DENY_MAKING_REQUEST && resultCode == RESULT_OK) {

            // Pet details
            final boolean isAccepted = data.getBooleanExtra("is_accepted", false);
            // Defaults to 0 when the detail screen sent no id.
            Integer petId = data.getIntExtra("pet_id",0);
            AppLogger.error(TAG, false, "Pet id => " + petId);
            Pet pet = new Pet();
            pet.petId = petId;
            // A probe Pet carrying only the returned id is looked up through Pet's equals. A
            // result of -1 means no current row matches, for example after a reload, and nothing
            // further happens.
            final int index = mPetList.indexOf(pet);

            if (index != -1) {

                final Pet petToBeAccepted = mPetList.get(index);

                // if the user has accepted the request form this activity
                // then here will start chat activity, otherwise, if the
                // user has denied this mate making request then just
                // remove this pet form this list.
                if (isAccepted) {
                    acceptDenyRequest("accept", petToBeAccepted, new RequestedActionCallback() {
                        @Override
                        public void onSuccess() {

                            // The same Pet object sits in the adapter's list, so this change also
                            // updates the row, which then shows the accepted icon instead of the
                            // buttons.
                            petToBeAccepted.matingRequestStatus = "accepted";
                            mPetList.set(index, petToBeAccepted);
                            mReqListAdapter.notifyDataSetChanged();

                            // Open the chat activity for new conversation
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(mContext, ChatActivity.class);
                                    intent.putExtra("recipient", petToBeAccepted); // pass the pet payload to chat activity
                                    intent.putExtra("sender", mPet); // pass the pet payload to chat activity
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            }, 100);
                        }

                        @Override
                        public void onFailure() {
                            showAToast(getString(R.string.something_went_wrong));
                        }
                    });
                }
                else {
                    acceptDenyRequest("reject", petToBeAccepted, new RequestedActionCallback() {
                        @Override
                        public void onSuccess() {
                            // Removes the row from the activity list, then copies that list into
                            // the adapter so both stay the same length. The index is identical in
                            // both lists because setData preserves order.
                            mPetList.remove(index);
                            mReqListAdapter.setData(mPetList);
                            mReqListAdapter.notifyItemRemoved(index);
                        }

                        @Override
                        public void onFailure() {
                            showAToast(getString(R.string.something_went_wrong));
                        }
                    });
                }
            }
        }
    }

    /**
     * This is a callback for a request to accept deny any
     * mate making request, user can either accept request or
     * deny request
     */
    public interface RequestedActionCallback {
        /**
         * Exactly one of the two methods is called per acceptDenyRequest when the server answers
         * or a non-network failure occurs. A network failure calls neither and only shows a toast.
         */
        void onSuccess();
        void onFailure();
    }

    /**
     * Method to accept deny mate making request.
     */
    private void acceptDenyRequest(String status, Pet receiverPet, final RequestedActionCallback callback) {

        AppLogger.error(TAG, false, "Receiver Pet Name => " + receiverPet.name);

        HashMap<String, String> map = new HashMap<>();
        // request_id comes from the requesting pet, while pet_id is this screen's own pet; status
        // is "accept" or "reject".
        map.put("request_id", receiverPet.petMatingRequestId);
        map.put("pet_id",String.valueOf(mPet.petId));
        map.put("status", status);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.acceptRejectRequestApiCall(map);

        // Retrofit on Android delivers enqueue callbacks on the main thread. Because this method
        // is also running there, the callbacks cannot run until it returns, so mProgressDialog is
        // already assigned below by the time they try to dismiss it.
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                try {
                    // A response without a body makes this dereference throw. The catch turns that
                    // into a failure callback, as it does for any other exception here.
                    if (response.body().success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Connection, socket, timeout and unknown-host errors on a call that was not
                // cancelled only show the no-internet toast and skip the callback. Every other
                // failure, including a cancelled call, reaches callback.onFailure, which shows the
                // generic error toast.
                if (!call.isCanceled() && (t instanceof ConnectException
                        || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                        || t instanceof UnknownHostException)){
                    showAToast(getString(R.string.no_internet_msg));

                } else {
                    callback.onFailure();
                }
            }

        });

        // Created after enqueue and given the call object; mProgressDialog always refers to the
        // most recent dialog, so a second request made before the first returns replaces it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();

    }


    /**
     * Method for getting list of mating request.
     */
    private void getMatingRequestList() {

        HashMap<String, String> map = new HashMap<>();
        // The server is asked for the requests of this screen's pet only.
        map.put("pet_id",String.valueOf(mPet.petId));


        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.mateMakingRequestApiCall(map);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    // Dismissed without an isShowing check, unlike acceptDenyRequest; both reach
                    // the same dialog field.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (response.body().success) {

                        // A successful response is expected to carry payload.pets. A missing
                        // payload throws and ends in the server-unreachable alert below.
                        ArrayList<Pet> pets = response.body().payload.pets;

                        // A null or empty list shows the empty-state text and hides the list,
                        // leaving mPetList as it was.
                        if (pets == null || pets.size() == 0) {
                            txtNoMatingRequest.setVisibility(View.VISIBLE);
                            rcPetRequestList.setVisibility(View.GONE);

                        } else {
                            txtNoMatingRequest.setVisibility(View.GONE);
                            rcPetRequestList.setVisibility(View.VISIBLE);

                            // Replaces the rows instead of appending, so a retry or repeated
                            // response never duplicates entries.
                            mPetList.clear();
                            mPetList.addAll(pets);
                            mReqListAdapter.setData(mPetList);
                            mReqListAdapter.notifyDataSetChanged();
                        }

                    } else {

                        // Shows the server's own error title and message with a no-op OK handler;
                        // the list is left unchanged.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex) {
                    // Reached for any exception in the response handling, such as a null body, and
                    // shown as a server-unreachable alert.
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                if (!call.isCanceled() && (t instanceof ConnectException
                        || t instanceof SocketTimeoutException
                        || t instanceof SocketException
                        || t instanceof UnknownHostException)){
                    // For network-type errors, offers a retry that runs this whole method again,
                    // with a new call and a new progress dialog.
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) { }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            getMatingRequestList();
                        }
                    }, getString(R.string.no_internet_msg),
                            getString(R.string.oops), 0);

                } else if (!call.isCanceled()) {
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable),
                            getString(R.string.oops), 0);
                }
            }
        });

        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();

    }

    /**
     * Adapter to display request list
     */
    public class RequestListAdapter extends RecyclerView.Adapter<RequestListAdapter.ViewHolder>  {


        /**
         * Starts empty, so getItemCount is 0 until the first setData.
         */
        private List<Pet> mItems = new ArrayList<>();
        private Context context;
        private DisplayImageOptions displayImageOptions;
        private Resources resources;

        public RequestListAdapter(Context cnxt) {
            this.context = cnxt;
            resources = context.getResources();

            // Images are cached in memory and on disk, turned upright using their EXIF data, and
            // drawn with corners rounded by the pet_profile_dimension size.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)        // for rotated images
                    .displayer(new RoundedBitmapDisplayer(resources.getDimensionPixelOffset(R.dimen.pet_profile_dimension)))
                    .build();

        }

        /**
         * Builds a new list each time, so later edits to the source list do not reach the adapter
         * until setData is called again; the Pet objects themselves are shared.
         */
        public void setData(ArrayList<Pet> data) {
            mItems = new ArrayList<>();
            mItems.addAll(data);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_pet_request_list, parent, false);

            final ViewHolder vh = new ViewHolder(v);

            // Listeners are attached once per holder and read the position when clicked, because a
            // recycled holder can show a different row later.
            vh.rlParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row is being removed or rebound, so the click is
                    // ignored rather than indexing the list with -1.
                    if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(mContext, MMPetDetailActivity.class);
                    // Opens the detail screen in request mode; its decision comes back to
                    // onActivityResult under ACCEPT_DENY_MAKING_REQUEST.
                    intent.putExtra("pet", mItems.get(vh.getAdapterPosition()));
                    intent.putExtra("coming_from_mating_request",true);
                    startActivityForResult(intent, ACCEPT_DENY_MAKING_REQUEST);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            // Request accepted
            vh.imgAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Connectivity is checked before any request is made; when offline, only a
                    // toast is shown.
                    if (CommonUtils.isConnectedToInternet(PetRequestListActivity.this.mContext)) {

                        if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        acceptDenyRequest("accept", mItems.get(vh.getAdapterPosition()), new RequestedActionCallback() {
                            @Override
                            public void onSuccess() {
                                // The position is read again when the response arrives, not when
                                // the click happened.
                                final Pet pet = mItems.get(vh.getAdapterPosition());

                                pet.matingRequestStatus = "accepted";
                                // Same object as in mPetList, so the activity's list sees the
                                // accepted status too.
                                mItems.set(vh.getAdapterPosition(), pet);
                                notifyDataSetChanged();

                                // code to be executed after some delay..
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(mContext, ChatActivity.class);
                                        intent.putExtra("recipient", pet); // pass the pet payload to chat activity
                                        intent.putExtra("sender", mPet); // pass the pet payload to chat activity
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                }, 100);

                            }

                            @Override
                            public void onFailure() {
                                showAToast(getString(R.string.something_went_wrong));
                            }

                        });

                    } else {
                        showAToast(getString(R.string.no_internet_msg));
                    }
                }
            });

            // Request denied
            vh.imgDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (CommonUtils.isConnectedToInternet(PetRequestListActivity.this.mContext)) {

                        if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        acceptDenyRequest("reject", mItems.get(vh.getAdapterPosition()), new RequestedActionCallback() {
                            @Override
                            public void onSuccess() {
                                // mItems.remove returns the removed Pet, and
                                // mPetList.remove(Object) then drops that same pet from the
                                // activity list by equality, keeping the two lists in step.
                                mPetList.remove(mItems.remove(vh.getAdapterPosition()));
                                notifyItemRemoved(vh.getAdapterPosition());

                                // Denying the last row switches the screen to the empty-state
                                // text.
                                if (mItems != null && mItems.size() == 0){
                                    showNoDataInListMessage();
                                }

                            }

                            @Override
                            public void onFailure() {
                                showAToast(getString(R.string.something_went_wrong));
                            }

                        });
                    } else {
                        showAToast(getString(R.string.no_internet_msg));
                    }
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            Pet pet = mItems.get(position);
            // capitalizeWordFirstLetter formats the name before the surrounding spaces are
            // trimmed.
            holder.txtPetName.setText(CommonUtils.capitalizeWordFirstLetter(pet.name).trim());

            // If the request has not been accepted or rejected
            if (pet.matingRequestStatus.equalsIgnoreCase("pending")) {
                // Only a status equal to "pending", ignoring case, shows the accept and deny
                // buttons; any other value, such as "accepted", shows the accepted icon. Both
                // branches set both views because holders are reused across rows.
                holder.llAcceptDeny.setVisibility(View.VISIBLE);
                holder.imgAccepted.setVisibility(View.GONE);


            } else {
                holder.llAcceptDeny.setVisibility(View.GONE);
                holder.imgAccepted.setVisibility(View.VISIBLE);

            }


            // A null, empty or whitespace-only URL falls through to the default species icon.
            if (pet.profileImage != null && !pet.profileImage.trim().isEmpty()) {
                // Clears any species icon left as the background by an earlier binding of this
                // recycled holder, so it does not show behind the loaded photo.
                holder.imgPet.setBackgroundResource(0);
                imageLoader.displayImage(pet.profileImage, holder.imgPet, displayImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                holder.pbLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                // The spinner is shown when a load starts and hidden on
                                // completion, failure or cancellation, so it is never left
                                // spinning for a finished load.
                                holder.pbLoader.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                holder.pbLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                holder.pbLoader.setVisibility(View.GONE);
                            }
                        });

            } else {
                // Default image
                holder.imgPet.setImageResource(0);
                holder.pbLoader.setVisibility(View.GONE);

                // Any type containing "cat" after lower-casing gets the cat icon; for example,
                // "Persian Cat" becomes "persian cat" and matches, while every other type,
                // including an empty one, gets the dog icon.
                if(pet.petType.toLowerCase(Locale.US).contains("cat")) {
                    holder.imgPet.setBackgroundResource(R.drawable.cat_icon);
                } else {
                    holder.imgPet.setBackgroundResource(R.drawable.dogt_icon);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own list, not mPetList, so the two must be kept the same
            // length.
            return mItems.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView txtPetName;
            private ImageView imgPet, imgAccept, imgDeny, imgAccepted;
            private RelativeLayout rlParent;
            private ProgressBar pbLoader;
            private LinearLayout llAcceptDeny;

            /**
             * Binds each row view once, so onBindViewHolder and the click listeners reuse these
             * references.
             */
            public ViewHolder(View v) {
                super(v);

                txtPetName = (TextView) v.findViewById(R.id.txtPetName);
                imgPet = (ImageView) v.findViewById(R.id.imgPetPic);
                imgAccept = (ImageView) v.findViewById(R.id.imgAccept);
                imgDeny = (ImageView) v.findViewById(R.id.imgDeny);
                imgAccepted = (ImageView) v.findViewById(R.id.imgAccepted);
                pbLoader = (ProgressBar) v.findViewById(R.id.imgLoader);
                rlParent = (RelativeLayout) v.findViewById(R.id.rlParent);
                llAcceptDeny = (LinearLayout) v.findViewById(R.id.llAcceptDeny);

            }
        }

    }

    /**
     * Show error message to user in toast
     */
    public void showAToast(String toastMsg) {
        // Cancelling the previous toast makes a new message replace it at once instead of waiting
        // in the queue behind it.
        try {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(PetRequestListActivity.this, toastMsg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Display a error message if there is no data in
     * the list to be displayed.
     */
    private void showNoDataInListMessage() {
        // Same view switch that the fetch makes on an empty response, used when the last remaining
        // row is denied.
        txtNoMatingRequest.setVisibility(View.VISIBLE);
        rcPetRequestList.setVisibility(View.GONE);
    }

}
