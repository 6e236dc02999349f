/*
 * Shows a swipeable deck of suggested mating partners for the pet passed in the launching intent.
 * Pages are loaded from a web service, and each left or right swipe is reported back as a dislike
 * or a like. onCreate resolves the search radius, wires the views and two broadcast receivers,
 * then requests the first page. Every swipe increments mVisitedItemCount, and checkForMoreItem
 * compares it with the adapter count to toggle the empty view and to fetch the next page when few
 * cards remain. mSuggestedPetList is shared by the adapter and the network callbacks, while
 * mCurrentPage, mTotalPages and isLoadingMore gate paging; the request and unread-message badges
 * refresh in onStart and whenever the matching broadcast arrives.
 */
package com.tellanor.droid.controller.matemaking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daprlabs.aaron.swipedeck.SwipeDeck;
import com.squareup.picasso.Picasso;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class PetSuggestionActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = PetSuggestionActivity.class.getSimpleName();
    private SwipeDeck cardStack;
    private ImageView imgLike;
    private ImageView imgDislike;
    private Toolbar mToolBar;
    private LinearLayout llNoPetFound;
    /**
     * Set to true as a page request is sent and back to false when its response or failure
     * arrives, so checkForMoreItem does not start a second request for a page already in flight.
     */
    private boolean isLoadingMore;
    private TextView txtMateMakingTitle;
    private RelativeLayout rlMateMakingBack;
    private RelativeLayout rlToolbarChild;
    private LinearLayout llMateMakingFooter;
    private ProgressBar pbMorePetLoader;
    private Context mContext;
    /**
     * Wraps the same list instance as mSuggestedPetList, so appending to that list and calling
     * notifyDataSetChanged is how newly fetched cards reach the deck.
     */
    public SwipeStackAdapter mSwipeStackAdapter;
    /**
     * Request code for the pet detail screen; onActivityResult only acts on results carrying this
     * code.
     */
    private final int SEE_PET_DETAIL = 51;
    private ArrayList<Pet> mSuggestedPetList;
    /**
     * Sent to the server as the page size and also used to derive mTotalPages from the total
     * result count.
     */
    private final int PAGE_LIMIT = 15;
    /**
     * Next page to request, starting at 1; it only advances after a successful response, so once
     * the last page is in it is greater than mTotalPages.
     */
    private int mCurrentPage = 1;
    private PetOwner mPetOwner;
    private Pet mMatingPet;
    private String mSearchRadius;
    /**
     * Stays 0 until the first page arrives, because it is only computed from the response to page
     * 1.
     */
    private int mTotalPages;
    /**
     * Number of cards swiped so far; since item ids are positions, it is also the list position of
     * the card currently on top.
     */
    private int mVisitedItemCount;
    private TextView txtMessageCount;
    private TextView txtMatingReqCount;
    private ImageView imgChatList;
    private ImageView imgMatingReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mm_pet_suggestion);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        mContext = PetSuggestionActivity.this;

        mPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        // Falls back to a 50 radius when the owner has none or it truncates to zero, e.g. "0.4"
        // becomes 0 after intValue and is replaced, while "25.7" is kept as "25.7".
        if (mPetOwner.mateMakingRadius != null) {
            if (mPetOwner.mateMakingRadius == null || (Double.valueOf(mPetOwner.mateMakingRadius).intValue() == 0)) {
                mSearchRadius = "50"; // Default value
            } else {
                mSearchRadius = mPetOwner.mateMakingRadius;
            }
        } else {
            mSearchRadius = "50";
        }

        Intent intent = getIntent();
        if (intent != null) {
            // This pet is the sender for every request below: its petId is sent for suggestions,
            // likes, dislikes and the request badge.
            mMatingPet = (Pet) intent.getSerializableExtra("pet");
        }

        getViewReferences();
        setListenerOnViews();

        // Registering message broadcast receiver
        IntentFilter newMessageFilter = new IntentFilter(NEW_MSG_RECEIVE);
        // Both receivers stay registered until onDestroy, so badge updates also run while the
        // screen is stopped in the background.
        registerReceiver(newMessageReceiver, newMessageFilter);

        IntentFilter mateMakingRequestFilter = new IntentFilter(NEW_MATE_MAKING_REQ_RECEIVE);
        registerReceiver(newMateMakingReqReceiver, mateMakingRequestFilter);

        mSuggestedPetList = new ArrayList<>();
        // The adapter gets the same ArrayList, not a copy, so later addAll calls on
        // mSuggestedPetList change what it shows.
        mSwipeStackAdapter = new SwipeStackAdapter(mSuggestedPetList, this);
        if (cardStack != null)
            cardStack.setAdapter(mSwipeStackAdapter);

        // The stableId passed here comes from getItemId, which returns the position, so it indexes
        // mSuggestedPetList directly.
        cardStack.setCallback(new SwipeDeck.SwipeDeckCallback() {
            @Override
            public void cardSwipedLeft(long stableId) {
                // The count is bumped before checkForMoreItem so that the remaining-card check
                // already excludes the card just swiped.
                mVisitedItemCount++;
                // Send dislike api call
                sendLikeAndDislike("dislike", mSuggestedPetList.get((int) stableId));
                checkForMoreItem();
                showAToast(getString(R.string.rejected));
            }

            @Override
            public void cardSwipedRight(long stableId) {
                mVisitedItemCount++;
                sendLikeAndDislike("like", mSuggestedPetList.get((int) stableId));
                checkForMoreItem();
                showAToast(getString(R.string.requested));
            }

            @Override
            public boolean isDragEnabled(long itemId) {
                return true;
            }
        });
        // The like/dislike footer stays hidden until the first page arrives and checkForMoreItem
        // or the response handler shows it.
        llMateMakingFooter.setVisibility(View.INVISIBLE);
        getSuggestedPet(mMatingPet);
    }

    @Override
    public void getViewReferences() {
        cardStack = (SwipeDeck) findViewById(R.id.swipe_deck);
        imgLike = (ImageView) findViewById(R.id.imgLike);
        imgDislike = (ImageView) findViewById(R.id.imgDislike);
        rlMateMakingBack = (RelativeLayout) findViewById(R.id.rlMateMakingBack);
        llMateMakingFooter = (LinearLayout) findViewById(R.id.llMateMakingFooter);
        pbMorePetLoader = (ProgressBar) findViewById(R.id.pbMorePetLoader);
        txtMateMakingTitle = (TextView) findViewById(R.id.txtMateMakingTitle);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
        llNoPetFound = (LinearLayout) findViewById(R.id.llNoPetFound);
        txtMessageCount = (TextView) findViewById(R.id.txtMessageCount);
        txtMatingReqCount = (TextView) findViewById(R.id.txtMatingReqCount);
        imgChatList = (ImageView) findViewById(R.id.imgChatList);
        imgMatingReq = (ImageView) findViewById(R.id.imgMatingReq);
    }

    @Override
    public void setListenerOnViews() {
        imgLike.setOnClickListener(this);
        imgDislike.setOnClickListener(this);
        rlMateMakingBack.setOnClickListener(this);
        imgChatList.setOnClickListener(this);
        imgMatingReq.setOnClickListener(this);
        setClickEffectOnImage(imgDislike);
        setClickEffectOnImage(imgLike);
        setClickEffectOnImage(imgMatingReq);
        setClickEffectOnImage(imgChatList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlMateMakingBack:
                onBackPressed();
                break;
            // The buttons only move the top card; the like or dislike request and the visited
            // count are handled by the deck callback set in onCreate.
            case R.id.imgDislike:
                // Reject the pet -- move pet card to left
                if (CommonUtils.isConnectedToInternet(mContext))
                    cardStack.swipeTopCardLeft(350);
                else
                    showAToast(getString(R.string.no_internet_msg));
                break;
            case R.id.imgLike:
                // Accept the pet -- move pet card to right
                if (CommonUtils.isConnectedToInternet(mContext))
                    cardStack.swipeTopCardRight(350);
                else
                    showAToast(getString(R.string.no_internet_msg));
                break;
            case R.id.imgChatList:
                // Both list screens get the same mating pet so they show requests and chats for
                // this pet only.
                Intent acceptIntent = new Intent(mContext, AcceptedPetReqListActivity.class);
                acceptIntent.putExtra("pet", mMatingPet);
                startActivity(acceptIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.imgMatingReq:
                Intent intent = new Intent(mContext, PetRequestListActivity.class);
                intent.putExtra("pet", mMatingPet);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    protected void onStart() {
        // Badges are re-queried each time the screen becomes visible again, for example after
        // returning from the request or chat list.
        super.onStart();

        getMatingRequestCount();
        getMessageUnreadCount();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registerReceiver calls in onCreate; each receiver is registered once and
        // removed once.
        unregisterReceiver(newMessageReceiver);
        unregisterReceiver(newMateMakingReqReceiver);
    }

    /**
     * Get total of unread messages received during offline time and set the count in circular view
     */
    private void getMessageUnreadCount() {
        // fetch message unread count
        DatabaseOperations dop = new DatabaseOperations(this);
        // The database is opened and closed around this single query; a count of zero hides the
        // badge instead of showing "0".
        dop.open();
        int count = dop.fetchUnreadCountOfUser(mMatingPet);
        dop.close();
        if (count != 0) {
            txtMessageCount.setVisibility(View.VISIBLE);
            txtMessageCount.setText(String.valueOf(count));
        } else {
            txtMessageCount.setVisibility(View.GONE);
        }
    }

    /**
     * Remaining cards are adapter count minus visited count. The empty view appears only when none
     * remain and every page has been fetched. With 15 cards loaded and mTotalPages 3, the seventh
     * swipe leaves 8 and triggers a fetch of page 2.
     */
    private void checkForMoreItem() {
        if ((mSwipeStackAdapter.getCount() - mVisitedItemCount == 0) &&
                (mCurrentPage > mTotalPages)) {
            llNoPetFound.setVisibility(View.VISIBLE);
            llMateMakingFooter.setVisibility(View.INVISIBLE);
        } else {
            llNoPetFound.setVisibility(View.INVISIBLE);
            llMateMakingFooter.setVisibility(View.VISIBLE);
        }

        // Prefetching at eight remaining cards keeps the deck from running dry while the next page
        // loads; isLoadingMore prevents one request per swipe during that time.
        if (((mSwipeStackAdapter.getCount() - mVisitedItemCount) <= 8) && (mCurrentPage <= mTotalPages)
                && !isLoadingMore) {
            getSuggestedPet(mMatingPet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen reports the decision in "liked_pet"; clicking the matching button
        // sends it through the same path, including the internet check and the card animation.
        if (requestCode == SEE_PET_DETAIL) {
            if (resultCode == RESULT_OK) {
                boolean liked = data.getBooleanExtra("liked_pet", false);
                if (liked)
                    imgLike.performClick();
                else
                    imgDislike.performClick();
            }
        }
    }

    private Toast mToast;

    /**
     * Cancelling the previous toast keeps rapid swipes from queuing a long chain of messages; only
     * the latest one shows.
     */
    public void showAToast(String message) {
        try {
            if (mToast != null)
                mToast.cancel();
            mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds each Pet in the shared list to a card view, and reuses holders through the view tag.
     */
    public class SwipeStackAdapter extends BaseAdapter {

        public ArrayList<Pet> petList;
        public Context context;
        private Resources resources;

        private SwipeStackAdapter(ArrayList<Pet> parsedData, Context context) {
            this.petList = parsedData;
            this.context = context;
            resources = context.getResources();
        }

        /**
         * Empties and refills the list in place; because that list is mSuggestedPetList, the
         * activity's copy changes too.
         */
        public void setData(ArrayList<Pet> newData) {
            petList.clear();
            petList.addAll(newData);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return petList.size();
        }

        @Override
        public Object getItem(int position) {
            return petList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which the swipe callback relies on to look up the swiped
            // pet.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppLogger.error(TAG, false, "Inside getView() method");
            final ViewHolder viewHolder;
            // A new row is inflated and its child views are cached in a ViewHolder only when no
            // recycled view is supplied; recycled views reuse the tagged holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_swipe_card, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtPetName = (TextView) convertView.findViewById(R.id.txtPetName);
                viewHolder.txtPetBreed = (TextView) convertView.findViewById(R.id.txtBreedType);
                viewHolder.txtGender = (TextView) convertView.findViewById(R.id.txtGender);
                viewHolder.txtDob = (TextView) convertView.findViewById(R.id.txtDob);
                viewHolder.txtWeight = (TextView) convertView.findViewById(R.id.txtPetWeight);
                viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
                viewHolder.pbPetProfilePicLoader = (ProgressBar) convertView.findViewById(R.id.pbPetProfilePicLoader);
                viewHolder.imgPet = (ImageView) convertView.findViewById(R.id.imgPet);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Pet pet = petList.get(position);

            // Loading info set
            viewHolder.txtPetName.setText(CommonUtils.capitalizeWordFirstLetter(pet.name).trim());
            viewHolder.txtPetBreed.setText(CommonUtils.capitalizeWordFirstLetter(pet.breedName).trim());
            viewHolder.txtGender.setText(pet.gender.toUpperCase(Locale.US));
            // A "0000-00-00" birth date is shown as dashes for years and months instead of being
            // passed to the age calculation.
            if (pet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
                viewHolder.txtDob.setText(resources.getString(R.string.double_dash) + " YEAR " +
                        resources.getString(R.string.double_dash) + " MONTH");
            } else {
                viewHolder.txtDob.setText(CommonUtils.calculateAge(pet.dateOfBirth).toUpperCase(Locale.US));
            }
            // A weight of "0.00" is shown as dashes; otherwise it is rounded to one decimal, e.g.
            // "12.35" becomes "12.4 KG" or "12.3 KG" depending on its binary value.
            if (pet.weight.equalsIgnoreCase("0.00")) {
                viewHolder.txtWeight.setText(resources.getString(R.string.double_dash) + " KG");
            } else {
                viewHolder.txtWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(pet.weight)) + " KG");
            }
            // Distance is always formatted to one decimal, e.g. "3.46" becomes "3.5 Km".
            viewHolder.txtDistance.setText(String.format(Locale.US, "%.1f", Double.valueOf(pet.distance)) + " Km");

            // The holder's callback hides the spinner whether the image loads or fails.
            Picasso.with(mContext).load(pet.profileImage).into(viewHolder.imgPet, viewHolder.loadedCallback);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.error(TAG, false, "Selected item position => " + position);
                    // Only the top card opens the detail screen: after three swipes only position
                    // 3 responds, and taps on cards lower in the stack do nothing.
                    if (mVisitedItemCount == position) {
                        Intent intent = new Intent(mContext, MMPetDetailActivity.class);
                        intent.putExtra("pet", pet);
                        startActivityForResult(intent, SEE_PET_DETAIL);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {

            public TextView txtPetName;
            public TextView txtPetBreed;
            public TextView txtGender;
            public TextView txtDob;
            public TextView txtWeight;
            public TextView txtDistance;
            public ImageView imgPet;
            public ProgressBar pbPetProfilePicLoader;

            /**
             * One callback per holder, so it always hides the spinner of the row that holder
             * belongs to, even after the view is recycled.
             */
            private com.squareup.picasso.Callback loadedCallback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    pbPetProfilePicLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    pbPetProfilePicLoader.setVisibility(View.GONE);
                }
            };
        }
    }

    /**
     * The badge number is the size of the pets list returned for this pet; a failed call, an
     * unsuccessful body or any exception while reading it hides the badge.
     */
    private void getMatingRequestCount() {
        HashMap<String, String> parameterMap = new HashMap<>();
        parameterMap.put("pet_id", String.valueOf(mMatingPet.petId));
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.mateMakingRequestApiCall(parameterMap);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (response.body().success) {
                        ArrayList<Pet> requestedPetList = response.body().payload.pets;
                        if ((requestedPetList == null) || (requestedPetList.size() == 0)) {
                            txtMatingReqCount.setVisibility(View.GONE);
                        } else {
                            txtMatingReqCount.setVisibility(View.VISIBLE);
                            txtMatingReqCount.setText(String.valueOf(requestedPetList.size()));
                        }
                    } else {
                        txtMatingReqCount.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    txtMatingReqCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                txtMatingReqCount.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests mCurrentPage of suggestions for the given pet. The footer is hidden while no
     * unswiped card is left and shown otherwise.
     */
    private void getSuggestedPet(Pet pet) {
        pbMorePetLoader.setVisibility(View.VISIBLE);
        isLoadingMore = true;
        if (mSwipeStackAdapter.getCount() - mVisitedItemCount == 0) {
            llMateMakingFooter.setVisibility(View.INVISIBLE);
        } else
            llMateMakingFooter.setVisibility(View.VISIBLE);

        HashMap<String, String> parameterMap = new HashMap<>();
        parameterMap.put("pet_id", String.valueOf(pet.petId));
        parameterMap.put("distance", mSearchRadius);
        parameterMap.put("pageNumber", String.valueOf(mCurrentPage));
        parameterMap.put("limit", String.valueOf(PAGE_LIMIT));
        // When the owner's showAllBreedFlag is "1" the breed filter is sent empty; otherwise only
        // the pet's own breed type is requested.
        parameterMap.put("breed_type_id", ((mPetOwner.showAllBreedFlag != null) &&
                (mPetOwner.showAllBreedFlag.equals("1"))) ? "" : pet.breedTypeId);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getMateMakingPetApiCall(parameterMap);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    pbMorePetLoader.setVisibility(View.GONE);
                    isLoadingMore = false;
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        ArrayList<Pet> receivedPetList = payload.pets;
                        // New pets are appended, not replaced, so positions of cards already in
                        // the deck stay valid for stableId and mVisitedItemCount.
                        mSuggestedPetList.addAll(receivedPetList);
                        if (mCurrentPage == 1) {
                            int responseCount = payload.matingSearchResultCount;
                            // Rounds up the total count to pages: 31 results give 2 + 1 = 3 pages,
                            // 30 give 2, and 0 give 0, which stops paging since mCurrentPage is
                            // then above it.
                            mTotalPages = (responseCount / PAGE_LIMIT) + (((responseCount % PAGE_LIMIT) != 0) ? 1 : 0);
                        }
                        // The empty view shows only when nothing at all has been loaded; running
                        // out of cards later is handled by checkForMoreItem.
                        if ((mSuggestedPetList != null) && (mSuggestedPetList.size() == 0)) {
                            llNoPetFound.setVisibility(View.VISIBLE);
                            llMateMakingFooter.setVisibility(View.INVISIBLE);
                        } else {
                            llNoPetFound.setVisibility(View.GONE);
                            llMateMakingFooter.setVisibility(View.VISIBLE);
                        }
                        mSwipeStackAdapter.notifyDataSetChanged();
                        // The page advances only after a successful body; if success is false or a
                        // failure occurs, the same page is requested on the next check.
                        mCurrentPage++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // Clearing the flag lets the next swipe's checkForMoreItem retry the page that
                // failed.
                isLoadingMore = false;
                pbMorePetLoader.setVisibility(View.INVISIBLE);
                if (call.isCanceled()) {
                } else if (t instanceof ConnectException) {
                } else if (t instanceof SocketTimeoutException) {
                } else if (t instanceof SocketException) {
                } else if (t instanceof UnknownHostException) {
                } else {
                }
            }
        });
    }

    /**
     * The card has already left the deck when this runs, so the server's reply does not change the
     * screen; only network-type failures show the no-internet toast.
     */
    private void sendLikeAndDislike(String actionType, Pet receiverPet) {
        AppLogger.error(TAG, false, "Receiver Pet Name => " + receiverPet.name);
        HashMap<String, String> parameterMap = new HashMap<>();
        parameterMap.put("sender_pet_id", String.valueOf(mMatingPet.petId));
        parameterMap.put("receiver_pet_id", String.valueOf(receiverPet.petId));
        parameterMap.put("action_type", actionType);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.likeDislikePetApiCall(parameterMap);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    boolean status = response.body().success;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (call.isCanceled()) {
                } else if (t instanceof ConnectException) {
                    showAToast(getString(R.string.no_internet_msg));
                } else if (t instanceof SocketTimeoutException) {
                    showAToast(getString(R.string.no_internet_msg));
                } else if (t instanceof SocketException) {
                    showAToast(getString(R.string.no_internet_msg));
                } else if (t instanceof UnknownHostException) {
                    showAToast(getString(R.string.no_internet_msg));
                } else {
                }
            }
        });
    }

    // BroadcastReceiver to receive message broadcast during online time
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessageUnreadCount();
        }
    };

    /**
     * Re-queries the request badge from the server on each new mating request broadcast.
     */
    private BroadcastReceiver newMateMakingReqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMatingRequestCount();
        }
    };

    /**
     * Action strings the two receivers listen for; they are public so other code can send these
     * broadcasts.
     */
    public static final String NEW_MSG_RECEIVE = "new_message_receive";
    public static final String NEW_MATE_MAKING_REQ_RECEIVE = "new_mate_making_req_receive";
}
