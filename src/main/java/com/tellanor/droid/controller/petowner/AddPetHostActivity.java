/*
 * Runs a two-step flow for adding or editing a pet: a details page and a gallery page in a
 * non-swipeable pager. The pages appear only after the pet-types request returns a non-empty list.
 * onCreate reads the logged-in owner from preferences and an optional pet and edit flag from the
 * intent, then starts that request. On success the types are sorted into mPetTypeList and the
 * adapter is attached. Public fields and accessors expose the pet, the edit flag, the owner, the
 * type list, the caller's class name and the pager. Back steps the pager back one page; on the
 * first page it ends the activity.
 */
package com.tellanor.droid.controller.petowner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.petowner.fragment.PetBasicDetailFragment;
import com.tellanor.droid.controller.petowner.fragment.PetGalleryFragment;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.PetType;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.SmartFragmentStatePagerAdapter;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.NonSwipeableViewPager;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class AddPetHostActivity extends BaseActivity implements ViewBinder, View.OnClickListener, ViewPager.OnPageChangeListener {

    private final String TAG = AddPetHostActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Read from the "for_edit_pet" extra, default false; when true, leaving from the first page
     * returns RESULT_OK with the current pet instead of a plain back.
     */
    public boolean isForEdit;

    private RelativeLayout rlBack;
    private ImageView imgStepIndicator;
    private AutoResizeTextView txtTitle;
    private NonSwipeableViewPager addPetPager;

    /**
     * Stays empty until a successful response fills it, sorted by Collections.sort, which needs
     * PetType to be Comparable; the list object is kept and refilled, not replaced.
     */
    public ArrayList<PetType> mPetTypeList;
    /**
     * Null until the pet-types response succeeds; before then the pager has no pages, so back
     * navigation only reaches the first-page branch and never calls it.
     */
    private ViewPagerAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    public PetOwner mLoggedPetOwner;
    public Pet mPet;
    /**
     * Class name of the activity that started this one for a result; null when it was started with
     * a plain startActivity.
     */
    public String mCallingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet_host);
        // Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mContext = AddPetHostActivity.this;

        mPetTypeList = new ArrayList<>();
        getViewReferences();
        setListenerOnViews();

        mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // Null when adding a new pet; a non-null pet switches the title to the edit text here
            // and in onPageSelected.
            mPet = (Pet) intent.getSerializableExtra("pet");
            isForEdit = intent.getBooleanExtra("for_edit_pet", false);
        }

        if (mPet != null) {
            txtTitle.setText(R.string.edit_pet_caps);
        } else {
            txtTitle.setText(getString(R.string.add_pet));
        }

        mCallingActivity = getCallingActivity() != null ? getCallingActivity().getClassName() : null;

        // Runs last because its callbacks use mContext, txtTitle, addPetPager and mPetTypeList,
        // all set up above.
        getPetTypeAndTheirBreeds();
    }

    /**
     * Handle onClick event of views
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAddPetBack:
                onBackPressed();
                break;
        }
    }

    /**
     * Get reference of views from xml
     */
    @Override
    public void getViewReferences() {
        addPetPager = (NonSwipeableViewPager) findViewById(R.id.addPetPager);
        rlBack = (RelativeLayout) findViewById(R.id.rlAddPetBack);
        imgStepIndicator = (ImageView) findViewById(R.id.imgStepIndicator);
        txtTitle = (AutoResizeTextView) findViewById(R.id.txtTitle);
    }

    /**
     * Set Listener on views of xml
     */
    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Before the adapter is attached the pager reports item 0, so back during loading or after
        // a load error ends the activity.
        int currentPosition = addPetPager.getCurrentItem();
        if (currentPosition == 0) {
            if (isForEdit) {
                Intent intent = new Intent();
                // Sends back whatever mPet holds now, including any pet stored by setPetObject
                // during this session.
                intent.putExtra("pet", getPetObject());
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } else {
            final int position = currentPosition;
            // Can be null if the page's fragment is not registered, in which case the plain
            // step-back branch below runs.
            Fragment fragment = mAdapter.getRegisteredFragment(currentPosition);
            if (fragment != null && fragment instanceof PetGalleryFragment) {
                // A changed gallery order asks before leaving; e.g. on page 1 with a reordered
                // gallery the dialog opens and the pager stays on 1 until the user picks.
                if (((PetGalleryFragment) fragment).isSequenceChanged) {
                    showPetGallerySequenceAlert(position);
                } else {
                    addPetPager.setCurrentItem(position - 1, true);
                    // Called directly so the step image and title change together with the page.
                    onPageSelected(position - 1);
                }
            } else {
                addPetPager.setCurrentItem(position - 1, true);
                onPageSelected(position - 1);
            }
        }
    }

    /**
     * Positive "save" triggers the gallery fragment's submit button; negative "discard" moves to
     * position - 1 without saving. Because the dialog is cancelable, dismissing it leaves the user
     * on the gallery page.
     */
    private void showPetGallerySequenceAlert(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(R.string.do_you_want_to_discard_changes);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cast without a null check; it relies on the gallery fragment still being
                // registered when the button is tapped.
                PetGalleryFragment fragment = (PetGalleryFragment) mAdapter.getRegisteredFragment(position);
                fragment.btnSubmitGallery.performClick();
            }
        });
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addPetPager.setCurrentItem(position - 1, true);
                onPageSelected(position - 1);
            }
        });
        builder.create().show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Hides the soft keyboard whenever the window loses focus, such as when a dialog or
            // popup comes up.
            hideSoftKeyboard(mContext);
        }
    }

    public void setPetObject(Pet pet) {
        this.mPet = pet;
    }

    public Pet getPetObject() {
        return mPet;
    }

    public ViewPager getAddPetPager() {
        return addPetPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only positions 0 and 1 exist (getCount is 2), so other values leave the indicator and title
     * unchanged.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                imgStepIndicator.setImageResource(R.drawable.add_pet_first_select_stepper);
                if (mPet != null) {
                    txtTitle.setText(R.string.edit_pet_caps);
                } else {
                    txtTitle.setText(getString(R.string.add_pet));
                }
                break;
            case 1:
                imgStepIndicator.setImageResource(R.drawable.add_pet_second_select_steppe);
                txtTitle.setText(R.string.pet_gallery);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Handle Runtime Permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * View pager adapter to manage fragment
     */
    private class ViewPagerAdapter extends SmartFragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment on each request; returns null for positions other than 0 and 1,
         * which the pager never asks for because getCount is 2.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new PetBasicDetailFragment();
            } else if (position == 1) {
                fragment = new PetGalleryFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /*----------------- API CALLING ----------------------*/

    private void getPetTypeAndTheirBreeds() {
        // Sent empty; the pet-types endpoint is called without parameters.
        HashMap<String, String> map = new HashMap<>();

        //Build retrofit instance from rest client
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.petTypesAndBreedsApiCall(map);

        // Retrofit on Android delivers these callbacks on the main thread after this method
        // returns, so mProgressDialog, assigned below the enqueue, is already set when they run.
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // A non-2xx reply gives a null body, so this throws and the catch below shows
                    // the server-unreachable alert.
                    if (response.body().success) {
                        ArrayList<PetType> list = response.body().payload.petTypes;
                        // A null or empty list is treated as an error; OK calls onBackPressed,
                        // which ends the activity because no pages were added.
                        if (list == null || list.size() == 0) {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                    onBackPressed();
                                }
                            }, getString(R.string.pet_type_and_breeds_missing), getString(R.string.oops), 0);
                            return;
                        }

                        Collections.sort(list);
                        mPetTypeList.clear();
                        mPetTypeList.addAll(list);
                        // set adapter to show the add pet fragments
                        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
                        addPetPager.setAdapter(mAdapter);
                        // With only two pages, a limit of 2 keeps both fragments alive while
                        // either one is shown, so the other page keeps its state.
                        addPetPager.setOffscreenPageLimit(2);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Passes no listener, so dismissing this alert leaves the activity open
                    // without pages.
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call shows nothing, because the progress dialog's cancel listener
                // has already navigated back.
                if (!call.isCanceled()) {
                    // Connection, timeout, socket and unknown-host errors get the no-internet
                    // popup, whose retry issues the same request again; any other failure gets a
                    // generic alert whose OK goes back.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                getPetTypeAndTheirBreeds();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Indeterminate and cancelable; cancelling with back cancels the call, dismisses the
        // dialog and leaves the screen through onBackPressed.
        mProgressDialog = ProgressDialog.show(mContext, "", getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (call != null) {
                    call.cancel();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                onBackPressed();
            }
        });
        // Touches outside do not cancel the dialog; only the back key does, which runs the cancel
        // listener above.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
}
