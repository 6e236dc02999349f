/*
 * Shows the pets of one pet owner to a logged-in vet and lets the vet open a pet's medicines or
 * add a new pet. onCreate reads the owner from the "pet_owner" extra, wires the RecyclerView to a
 * PetListAdapter, and then getPetList posts the owner id to the pet list endpoint and either fills
 * mPetList and hands it to the adapter or shows the no-pet message. onNewIntent repeats that fetch
 * for a newly delivered owner. The plus button hides while the list is dragged and comes back
 * shortly after scrolling stops, but only when onWindowFocusChanged estimated that the rows can
 * fill the list. Back closes the drawer menu first, and goes to VetHomeActivity when the screen
 * was reached by associating an owner.
 */
package com.tellanor.droid.controller.vet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.vet.adapter.PetListAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnItemClickCallbackListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;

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
 * This screen show list of pets associated with
 * a pet owner. It allow user to add a new pet.
 */
public class PetListActivity extends NavigationDrawerActivity implements ViewBinder {

    // Constants to be used for starting this activity from any other activity
    public static final String ASSOCIATE_PET_OWNER = "is_associated_pet_owner";

    private final String TAG = PetListActivity.class.getSimpleName();

    private Context mContext;

    // Component references
    private ImageView imgPlus, imgMenu;
    private RecyclerView rcPetList;

    // Used to show the message to user about whether pet found or not
    private TextView txtNoPetFound;

    //Show pet owner name
    private AutoResizeTextView txtPetOwnerName;

    // Variable to store pet list
    private ArrayList<Pet> mPetList;

    // Adapter used to bind data with the RecyclerView
    private PetListAdapter mPetListAdapter;

    // Dialog to show progress.
    private ProgressDialog mProgressDialog;

    // Instance of logged in vet.
    private Vet mLoggedVet;

    // Variables to store information about pet ownwer
    private PetOwner mPetOwner;


    // Handler/Runnable to hide/show plus button
    private Handler mFloatingButtonHandler;
    /**
     * The handler and runnable are created in onCreate. The runnable is the only task this screen
     * posts to the handler: it re-shows imgPlus, and the scroll listener both posts and removes
     * it.
     */
    private Runnable mFloatBtnRunnable;

    /*
    * A flag which determine whether user has
    * navigated here after associating a pet owner
    */
    public boolean isAssociatedPetOwner;


    // This scroll listener hides the plus button while the list is scrolled.
    private boolean isScrollListenerActive;
    /**
     * The listener is attached in setListenerOnViews and reacts only to scroll state changes; the
     * empty onScrolled means scroll distance plays no part.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


            // The flag is recomputed in onWindowFocusChanged, so lists too short to scroll never
            // hide the plus button.
            if (isScrollListenerActive) {
                // we will hide the float button when user scroll the list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the button reappears 800 ms later unless a new drag
                    // removes the runnable first.
                    mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // The visibility check keeps a second hide animation from starting while the
                    // button is already hidden.
                    if (imgPlus.getVisibility() == View.VISIBLE) {
                        FloatingButtonManager.hideFloatingButton(mContext, imgPlus);
                    }

                    // This cancels a show that an earlier idle state queued, so the button does
                    // not pop back in the middle of a drag.
                    mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
                }
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        // The logged user kept in preferences is cast to Vet, so this screen expects a vet
        // session.
        mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        setUpNavigationDrawer(mLoggedVet, (RelativeLayout) findViewById(R.id.rlMenuLayout));


        // Get pet owner details from caller activity or fragment
        Intent intent = getIntent();
        // An intent without the flag leaves isAssociatedPetOwner false, so back then behaves as a
        // normal back press.
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            isAssociatedPetOwner = intent.getBooleanExtra(ASSOCIATE_PET_OWNER, false);
        }

        // Views must be found before listeners are attached and before rcPetList is configured
        // below.
        getViewReferences();
        setListenerOnViews();

        // The list must exist before the adapter is fed and before onWindowFocusChanged reads its
        // size.
        mPetList = new ArrayList<>();


        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // trigger a full layout pass of the view.
        rcPetList.setHasFixedSize(true);
        rcPetList.setLayoutManager(new LinearLayoutManager(mContext));
        rcPetList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().
                getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));
        // imageLoader is inherited from the base activity. A tapped row opens PetMedicineActivity
        // with both the pet and its owner as extras.
        mPetListAdapter = new PetListAdapter(mContext, imageLoader, new OnItemClickCallbackListener() {
            @Override
            public void onItemClick(Pet pet, PetOwner petOwner) {

                Intent intent = new Intent(mContext, PetMedicineActivity.class);
                intent.putExtra("pet", pet);
                intent.putExtra("pet_owner", petOwner);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        rcPetList.setAdapter(mPetListAdapter);


        // Submit the pet owner id and get list of pet associated with
        // this owner
        mPetListAdapter.setPetOwner(mPetOwner);
        // The owner is set on the adapter before the fetch so that rows bound from the result can
        // pass it back on click. The fetch runs asynchronously, and the list stays empty until it
        // answers.
        getPetList();

        // Initializing plus button runnable and its handler.
        mFloatingButtonHandler = new Handler();
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                AppLogger.error(TAG, false, "Show Plus button.");
                FloatingButtonManager.showFloatingButton(mContext, imgPlus);
            }
        };


        // Locale.US makes the upper-casing independent of the device language; for example, a
        // Turkish locale would turn "i" into a dotted capital.
        txtPetOwnerName.setText(mPetOwner.name.toUpperCase(Locale.US));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Submit the pet owner id and get list of pet associated with
        // this owner
        mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
        // Only the owner and the list are refreshed for the new intent; the header name and
        // isAssociatedPetOwner keep the values they got in onCreate.
        mPetListAdapter.setPetOwner(mPetOwner);
        getPetList();
    }

    // Getting references of views.
    @Override
    public void getViewReferences() {
        imgPlus = (ImageView) findViewById(R.id.imgAddPet);
        rcPetList = (RecyclerView) findViewById(R.id.rcPetList);

        txtNoPetFound = (TextView) findViewById(R.id.txtNoPetFound);
        txtPetOwnerName = (AutoResizeTextView) findViewById(R.id.txtPetOwnerName);

        imgMenu = (ImageView) findViewById(R.id.imgMenu);

    }


    // Setting listener over views.
    @Override
    public void setListenerOnViews() {

        // AddPetActivity receives the same owner under the "pet_owner" key.
        imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddPetActivity.class);
                intent.putExtra("pet_owner", mPetOwner);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        rcPetList.addOnScrollListener(mScrollListener);


        setClickEffectOnImage(imgPlus);
        setClickEffectOnImage(imgMenu);
    }


    @Override
    public void onBackPressed() {
        // Back has three outcomes: close an open drawer menu, jump home after an owner
        // association, or leave normally, with the reverse slide animation in both of the last two
        // cases.
        if (rlMenuLayout.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else if (isAssociatedPetOwner) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back the VetHomeActivity already in the task and
            // closes the screens above it, such as the owner search and association steps.
            Intent intent = new Intent(mContext, VetHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            Resources res = getResources();

            // This estimates the content height as row height times the pet count plus a margin.
            // For example, 5 rows of 100 px plus a 50 px margin give 550 px; against a 600 px
            // list, 550 < 600, so the scroll listener stays inactive. The check runs only when
            // focus is gained, so it uses the count at that moment.
            float expectedHeight = (res.getDimension(R.dimen.pet_list_act_row_height) * mPetList.size())
                    + res.getDimension(R.dimen.margin_50);
            if (expectedHeight >= rcPetList.getHeight()) {
                isScrollListenerActive = true;
            } else {
                isScrollListenerActive = false;
            }
        }
    }


    // Get list of all pets associated with a pet owner
    private void getPetList() {
        // The endpoint receives the owner id in a key-value map, and Retrofit calls the callback
        // back on the main thread.
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mPetOwner.id);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.petListApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // The dialog is assigned after enqueue below, but Retrofit posts callbacks to
                    // the main thread, so it is set by the time this runs.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // A null body or payload throws here and ends in the catch block's
                    // server-unreachable alert.
                    if (response.body().success) {

                        ArrayList<Pet> pets = response.body().payload.pets;

                        // Both a null list and an empty list show the no-pet text instead of the
                        // RecyclerView.
                        if (pets == null || pets.size() == 0) {
                            txtNoPetFound.setVisibility(View.VISIBLE);
                            rcPetList.setVisibility(View.GONE);
                        } else {
                            txtNoPetFound.setVisibility(View.GONE);
                            rcPetList.setVisibility(View.VISIBLE);
                            // Clearing before addAll replaces the previous owner's pets rather
                            // than appending to them.
                            mPetList.clear();
                            mPetList.addAll(pets);
                            mPetListAdapter.setData(mPetList);
                        }

                    } else {
                        // When the server reports failure, its own error title and message are
                        // shown, and OK does nothing further.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null,
                            getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // A cancelled call, for example one cancelled through its progress dialog, shows
                // no message.
                if (!call.isCanceled()) {

                    // These four connection errors get the no-internet popup with a retry option;
                    // any other failure gets the generic server alert.
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException ||
                            t instanceof UnknownHostException) {

                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry issues a new request with the current mPetOwner and opens
                                // a new progress dialog.
                                getPetList();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null,
                                getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // The call is passed along with the context when the dialog is created. The dialog is
        // shown right after enqueue, which itself does not block.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait),
                true, call);
        mProgressDialog.show();
    }
}
