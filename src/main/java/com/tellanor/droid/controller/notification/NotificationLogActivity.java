/*
 * Shows the logged-in pet owner's notification history as a paged list, marks entries read when
 * tapped and opens a screen matching each notification type. onResume resets the page counter and
 * calls getNotificationLogs, and the scroll listener calls it again for later pages. Each
 * successful response fills mNotificationList, which the inner NotificationAdapter reads directly.
 * A row tap runs changeNotificationStatus and rewrites that entry's status locally. When the
 * server accepts the status change, the matching system notification is cancelled. The visibility
 * of pbMoreDataLoader doubles as the flag that a later-page request is in flight.
 */
package com.tellanor.droid.controller.notification;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.matemaking.AcceptedPetReqListActivity;
import com.tellanor.droid.controller.matemaking.PetRequestListActivity;
import com.tellanor.droid.controller.reminder.RemindersActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.ApiMessage;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.NotificationLog;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PaginationScrollListener;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * As a ViewBinder the activity looks up its views first and attaches listeners after, and onCreate
 * keeps that order because the listeners use fields set in between.
 */
public class NotificationLogActivity extends BaseActivity implements ViewBinder{

    private final String TAG = NotificationLogActivity.class.getSimpleName();

    private Context mContext;
    /**
     * Only the most recent page request is kept here, because each getNotificationLogs call
     * overwrites it; onStop cancels that one. Status-change calls made from row taps are never
     * stored, so they are not cancelled.
     */
    private Call<HttpResponse> mServerReqCall;

    private PetOwner mLoggedUser;
    /**
     * Backing list shared with the adapter: a first-page response clears and refills it, later
     * pages append to it, and row taps replace entries in place.
     */
    private ArrayList<NotificationLog> mNotificationList;
    private NotificationAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private ProgressDialog mProgressDialog;

    private RecyclerView rvNotificationList;
    private TextView txtNoNotificationAvailable;
    private RelativeLayout rlBack;
    private LinearLayout llLoaderHolder;
    private ProgressBar pbMoreDataLoader;

    /**
     * Sent to the server as "limit" and also used as the divisor when the page count is worked out
     * from the first response.
     */
    private int PAGE_LIMIT = 40;
    /**
     * One-based number of the next page to request. It only advances after a successful response,
     * so a failed or rejected request retries the same page next time.
     */
    private int mCurrentPage = 1;
    /**
     * Set only when page 1 succeeds and stays 0 until then; the scroll listener reads it for the
     * total page count and the last-page test.
     */
    private int mTotalPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_log);

        // TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mContext = this;

        // Views must be found before the layout manager is attached and before setListenerOnViews,
        // whose scroll listener is built around mLinearLayoutManager.
        getViewReferences();
        rvNotificationList.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(this);
        rvNotificationList.setLayoutManager(mLinearLayoutManager);

        // The stored user is cast to PetOwner, and its id is sent with every page request.
        mLoggedUser = (PetOwner)AppPrefManager.getInstance(this).getLoggedUserInstance();
        mNotificationList = new ArrayList<>();
        // The adapter has no list of its own; it reads mNotificationList of this activity, so it
        // can be created before any data arrives.
        mAdapter = new NotificationAdapter();
        rvNotificationList.setAdapter(mAdapter);

        setListenerOnViews();
    }

    @Override
    public void getViewReferences() {

        rvNotificationList = (RecyclerView) findViewById(R.id.rvNotificationList);
        txtNoNotificationAvailable = (TextView)findViewById(R.id.txtNoNotificationAvailable);
        rlBack = (RelativeLayout)findViewById(R.id.rlNotificationListBack);
        llLoaderHolder = (LinearLayout)findViewById(R.id.llLoaderHolder);
        pbMoreDataLoader = (ProgressBar)findViewById(R.id.pbMoreDataLoader);
    }

    @Override
    public void setListenerOnViews() {

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // loadMoreItems can simply call getNotificationLogs because mCurrentPage already points at
        // the following page after each successful load.
        rvNotificationList.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                getNotificationLogs();
            }

            @Override
            public int getTotalPageCount() {
                return mTotalPages;
            }

            @Override
            public int getThresholdValue() {
                return 20;
            }

            @Override
            public boolean isLastPage() {
                // mCurrentPage runs one past the last loaded page. Example: 85 results give 3
                // pages; after pages 1, 2 and 3 load, mCurrentPage is 4, and 4 - 1 == 3 reports
                // the last page.
                return ((mCurrentPage -1) == mTotalPages);
            }

            @Override
            public boolean isLoading() {
                // INVISIBLE is the in-flight marker for pages after the first. It is set just
                // before the request for a later page. It is set to GONE when the first page
                // starts loading and when any request completes or fails.
                return (pbMoreDataLoader.getVisibility() == View.INVISIBLE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out direction reverses the slide-in-right / slide-out-left transition used
        // when a row opens another screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads from the first page, so read states are fresh, but only when a
        // connection is available.
        if(CommonUtils.isConnectedToInternet(this)){
            mCurrentPage = 1;
            getNotificationLogs();
        } else {
            CommonUtils.showAlertMessage(this,null, getString(R.string.no_internet_msg),getString(R.string.oops),0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling makes the page callback's onFailure see isCanceled() and skip its alert, so
        // leaving the screen mid-load shows no error dialog.
        if(mServerReqCall!=null){
            mServerReqCall.cancel();
        }
    }

    private void getNotificationLogs(){

        // A fresh service proxy is created on each call from the shared RestClient instance.
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", mLoggedUser.id);
        params.put("user_type", "pet_owner");
        params.put("pageNumber", String.valueOf(mCurrentPage));
        params.put("limit", String.valueOf(PAGE_LIMIT));

        // Page 1 hides the list and empty-state text behind the full-screen loader. Later pages
        // keep the list visible and only set the small loader to INVISIBLE, which isLoading treats
        // as a request in flight.
        if (mCurrentPage == 1) {
            llLoaderHolder.setVisibility(View.VISIBLE);
            rvNotificationList.setVisibility(View.INVISIBLE);
            txtNoNotificationAvailable.setVisibility(View.GONE);
            pbMoreDataLoader.setVisibility(View.GONE);
        } else {
            pbMoreDataLoader.setVisibility(View.INVISIBLE);
        }

        // Overwrites any earlier request reference, so only this call can be cancelled by onStop.
        mServerReqCall = apiService.notificationLogApiCall(params);
        mServerReqCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // Loaders are hidden before the body is parsed, so they clear even when parsing
                // throws and the catch block shows the alert.
                llLoaderHolder.setVisibility(View.GONE);
                pbMoreDataLoader.setVisibility(View.GONE);
                rvNotificationList.setVisibility(View.VISIBLE);

                // With Retrofit, body() is null for non-2xx responses; the resulting
                // NullPointerException lands in the catch below and shows the server-unreachable
                // alert.
                try {

                    if (response.body().success) {

                        Payload payload = response.body().payload;
                        if (mCurrentPage == 1) {

                            int totalResult = payload.matingSearchResultCount;
                            // Ceiling division of the result count by PAGE_LIMIT: 85 gives 2 + 1 =
                            // 3 pages, 80 gives 2 + 0 = 2, and 0 gives 0.
                            mTotalPages = totalResult / PAGE_LIMIT + (totalResult % PAGE_LIMIT != 0 ? 1 : 0);
                            // Clearing before adding makes each resume replace the list instead of
                            // appending a second copy of page 1.
                            mNotificationList.clear();
                            mNotificationList.addAll(payload.notificationLogs);

                            if(mNotificationList.size()!=0) {

                                txtNoNotificationAvailable.setVisibility(View.GONE);
                                rvNotificationList.setVisibility(View.VISIBLE);
                                mAdapter.notifyDataSetChanged();

                            } else {

                                ApiMessage apiMessage = response.body().message;
                                txtNoNotificationAvailable.setVisibility(View.VISIBLE);
                                // A non-blank message from the server is preferred for the empty
                                // state; otherwise the local "no notification" string is shown.
                                if (apiMessage != null && apiMessage.msg != null && apiMessage.msg.trim().length() != 0) {
                                    txtNoNotificationAvailable.setText(apiMessage.msg);
                                } else {
                                    txtNoNotificationAvailable.setText(getString(R.string.no_notification_available));
                                }
                                rvNotificationList.setVisibility(View.GONE);
                            }

                        } else {
                            pbMoreDataLoader.setVisibility(View.GONE);
                            // Later pages are appended after the rows already shown, and the whole
                            // adapter is refreshed.
                            mNotificationList.addAll(payload.notificationLogs);
                            mAdapter.notifyDataSetChanged();
                        }

                        // Incremented for both the first and later pages, and only on success,
                        // which is what the last-page test relies on.
                        mCurrentPage++;

                        AppLogger.error(TAG,false,"notification size => "+ mNotificationList.size()+" total pages => "+mTotalPages);

                    } else {
                        // When the server reports failure, its error text is shown and
                        // mCurrentPage is left unchanged.
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                llLoaderHolder.setVisibility(View.GONE);
                pbMoreDataLoader.setVisibility(View.GONE);
                rvNotificationList.setVisibility(View.VISIBLE);
                // Loaders are reset in every case, but the alert is suppressed for a call
                // cancelled in onStop.
                if (!call.isCanceled()) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }
        });
    }


    /**
     * Inner class so it can read mNotificationList, mLoggedUser and mContext and call the
     * activity's startActivity and changeNotificationStatus.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout rlParent;
            private TextView txtNotifyTitle;
            private TextView txtNotifyMessage;
            private TextView txtTimeStamp;

            public ViewHolder(View v) {
                super(v);

                rlParent = (RelativeLayout) v.findViewById(R.id.rlContainer);
                txtNotifyMessage = (TextView) v.findViewById(R.id.txtNotificationMessage);
                txtTimeStamp = (TextView) v.findViewById(R.id.txtTimeStamp);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_log_list, parent, false);
            // Kept final so the click listener can ask the holder for its current adapter position
            // at tap time rather than the position it was created for.
            final ViewHolder vh = new ViewHolder(v);

            vh.rlParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION is returned while the item is being removed or the adapter is
                    // mid-update; indexing the list with it would throw.
                    if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final NotificationLog log = mNotificationList.get(vh.getAdapterPosition());
                    // Marks the entry read on the server right away, before the type is checked.
                    // The branches below make the same call again and then update the local copy.
                    changeNotificationStatus(log.notifyLogId);

                    String type = log.notificationType;
                    Gson gson = new Gson();

                    // For the four reminder types, the payload is parsed as a JSON array whose
                    // first element is the pet, and RemindersActivity opens with the group index
                    // from getReminderIndex.
                    if(type.equalsIgnoreCase(NotificationType.medicationReminder.getType())
                            ||type.equalsIgnoreCase(NotificationType.vaccinationReminder.getType())
                            ||type.equalsIgnoreCase(NotificationType.dewormingReminder.getType())
                            ||type.equalsIgnoreCase(NotificationType.followUpReminder.getType()) ) {

                        try {

                            // A malformed payload throws JSONException, which is only logged: no
                            // screen opens, but the row is still marked read below.
                            JSONArray jsonArray = new JSONArray(log.payload);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Pet pet = gson.fromJson(jsonObject.toString(),Pet.class);

                            Intent intent = new Intent(mContext,RemindersActivity.class);
                            intent.putExtra("pet", pet);
                            intent.putExtra("pet_owner",mLoggedUser);
                            intent.putExtra("reminder_group_index",getReminderIndex(type));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Setting status to "read" locally makes onBindViewHolder grey the row at
                        // once, without reloading from the server; notifyDataSetChanged redraws
                        // every row.
                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();

                    } else if(type.equalsIgnoreCase(NotificationType.vaccinationOverDueReminder.getType())
                            ||type.equalsIgnoreCase(NotificationType.dewormingOverDueReminder.getType()) ) {

                        // Overdue vaccination and deworming notifications open PetMedicineActivity
                        // on the history tab chosen by getHistoryTabIndex.
                        try {
                            JSONArray jsonArray = new JSONArray(log.payload);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Pet pet = gson.fromJson(jsonObject.toString(), Pet.class);
                            Intent intent = new Intent(mContext, PetMedicineActivity.class);
                            intent.putExtra("pet", pet);
                            intent.putExtra("pet_owner",mLoggedUser);
                            intent.putExtra("selected_history_tab",getHistoryTabIndex(type));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();

                    } else if(log.notificationType.equalsIgnoreCase(NotificationType.mateMakingRequestAccepted.getType())) {

                        // An accepted mate-making request opens AcceptedPetReqListActivity with
                        // only the pet from the payload; the owner is not passed.
                        try {

                            JSONArray jsonArray = new JSONArray(log.payload);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);

                            Pet pet = gson.fromJson(jsonObject.toString(), Pet.class);
                            Intent intent = new Intent(mContext, AcceptedPetReqListActivity.class);
                            intent.putExtra("pet", pet);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();

                    } else if(log.notificationType.equalsIgnoreCase(NotificationType.mateMakingRequestReceive.getType())) {

                        // A received mate-making request opens PetRequestListActivity, also with
                        // only the pet.
                        try {

                            JSONArray jsonArray = new JSONArray(log.payload);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            Pet pet = gson.fromJson(jsonObject.toString(), Pet.class);
                            Intent intent = new Intent(mContext, PetRequestListActivity.class);
                            intent.putExtra("pet", pet);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();
                    } else if(log.notificationType.equalsIgnoreCase(NotificationType.endConsultation.getType())
                            || log.notificationType.equalsIgnoreCase(NotificationType.vetVerified.getType())) {

                        // End-of-consultation and vet-verified notifications open nothing; the tap
                        // only marks them read.
                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();

                    } else {

                        // Any other type, including one this screen does not know, is treated the
                        // same way: marked read with no navigation.
                        changeNotificationStatus(log.notifyLogId);
                        log.status = "read";
                        mNotificationList.set(vh.getAdapterPosition(),log);
                        notifyDataSetChanged();
                    }

                }
            });

            return vh;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            NotificationLog notificationLog = mNotificationList.get(position);
            AppLogger.error(TAG,false,"message => "+notificationLog.message);
            holder.txtNotifyMessage.setText(notificationLog.message.trim());

            // Only the status "unread", in any letter case, is drawn black; every other value,
            // including the "read" set on tap, uses the translucent colour.
            if(notificationLog.status.equalsIgnoreCase("unread")){
                holder.txtNotifyMessage.setTextColor(Color.BLACK);
            } else {
                holder.txtNotifyMessage.setTextColor(Color.parseColor("#55000000")); // semi-transparent black
            }

            // If the timestamp cannot be formatted, the exception is only logged and the text view
            // keeps whatever text it already had.
            try{
                holder.txtTimeStamp.setText(CommonUtils.formatToYesterdayOrTodayFromYYYYMMDD(notificationLog.timeStamp));
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mNotificationList.size();
        }

        /**
         * Maps each reminder type to a group index: medication 0, vaccination 1, follow-up 2,
         * deworming 3. Other types give -1, which the click handler never asks for, since it only
         * calls this for those four types.
         */
        private int getReminderIndex(String notificationType){

            int expandGroup = -1;

            if(notificationType.equalsIgnoreCase(NotificationType.medicationReminder.getType())){
                expandGroup = 0;
            }else if(notificationType.equalsIgnoreCase(NotificationType.vaccinationReminder.getType())){
                expandGroup = 1;
            }else if(notificationType.equalsIgnoreCase(NotificationType.dewormingReminder.getType())){
                expandGroup = 3;
            }else if(notificationType.equalsIgnoreCase(NotificationType.followUpReminder.getType())){
                expandGroup = 2;
            }

            return expandGroup;
        }

        /**
         * Overdue vaccination maps to tab 1 and overdue deworming to tab 2, with 0 as the default;
         * the click handler only calls this for those two types.
         */
        private int getHistoryTabIndex(String notificationType){

            int tabIndex = 0;

            if(notificationType.equalsIgnoreCase(NotificationType.vaccinationOverDueReminder.getType())){
                tabIndex = 1;
            }else if(notificationType.equalsIgnoreCase(NotificationType.dewormingOverDueReminder.getType())){
                tabIndex = 2;
            }

            return tabIndex;

        }
    }

    /**
     * Removes the posted system notification with this id from the status bar, so the tray matches
     * the read state shown in the list.
     */
    public void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /**
     * The call is not stored in any field, so it keeps running after onStop and cannot be
     * cancelled from here.
     */
    private void changeNotificationStatus(final String notificationId){

        HashMap<String,String> params = new HashMap<>();
        params.put("notification_id",notificationId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.notificationStatusApiCall(params);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {

                    if(response.body().success){
                        // The log id also serves as the system notification id. A non-numeric id
                        // makes Integer.parseInt throw NumberFormatException, which the catch
                        // below logs.
                        cancelNotification(mContext,Integer.parseInt(notificationId));
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {

                // Whatever the failure type, no branch acts on it, so the row stays "read" locally
                // even if the server never recorded the change.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException) {

                    } else if (t instanceof SocketTimeoutException || t instanceof SocketException) {

                    } else if (t instanceof UnknownHostException) {

                    } else {

                    }
                }
            }
        });
    }

}
