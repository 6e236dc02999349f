package com.tellanor.droid.controller.matemaking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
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
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pet list activity for mate making. This class shows the list of the user's pets after removing
 * neutered pets, which are not eligible for mate making.
 */
public class MMPetListActivity extends NavigationDrawerActivity implements ViewBinder {
    private final String TAG = MMPetListActivity.class.getSimpleName();

    private Context mContext;

    private Toolbar mToolbar;

    private RecyclerView rcPetList;

    private PetListAdapter mPetListAdapter;

    private ImageView imgMenu;

    private RelativeLayout rlToolbarChild;

    private AutoResizeTextView txtMateMakingTitle;

    private ArrayList<Pet> mPetList;

    private TextView txtNoPetFound;

    private ProgressDialog mProgressDialog;

    /**
     * Request code for the edit-pet screen; onActivityResult acts only on results that carry it.
     */
    private static final int EDIT_PET = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mm_pet_list);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mContext = this;

        // The logged user is assumed to be a PetOwner; any other saved user type makes this cast
        // throw.
        mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        // Configure Navigation Drawer
        setUpNavigationDrawer(mLoggedPetOwner, (RelativeLayout) findViewById(R.id.rlMenuLayout));

        // Get the reference of views and listen to views click event
        getViewReferences();
        setListenerOnViews();

        mPetList = new ArrayList<>();

        rcPetList.setHasFixedSize(true);
        LinearLayoutManager layoutManage = new LinearLayoutManager(mContext);
        rcPetList.setLayoutManager(layoutManage);

        // Add divider in RecyclerView of pet list.
        rcPetList.addItemDecoration(new VerticalSpaceItemDecoration(getResources()
                .getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));

        mPetListAdapter = new PetListAdapter(mContext, imageLoader, new OnItemClickCallbackListener() {
            @Override
            public void onItemClick(Pet pet, PetOwner petOwner) {
                // Proceed to check mate list only if pet has mandatory details required for mate making i.e DOB,
                // Weight, Image. Else show alert message to update details manually.
                if (pet.profileImage != null && !pet.dateOfBirth.equals("0000-00-00") && !pet.weight.equals("0.00")) {
                    Intent intent = new Intent(mContext, PetSuggestionActivity.class);
                    intent.putExtra("pet", pet);
                    startActivity(intent);
                } else {
                    showMateMakingRequiredInfoAlert(pet);
                }
                // The slide transition is applied on both branches, including when only the alert
                // dialog is shown.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        rcPetList.setAdapter(mPetListAdapter);

        // If pet list stored in DTO singleton class is null or (petlist is not null and size is 0(zero)), hit the
        // server to fetch the latest pet list.
        ArrayList<Pet> pets = TellanorDTO.getInstance().getPets();
        // An empty cached list is treated like a missing one, so a user with no pets always
        // triggers a server fetch on every open.
        if (pets == null || (pets != null && pets.size() == 0)) {
            getPetList();
        } else {
            // The cached full list is kept before filtering so the owner's complete list stays
            // available alongside the filtered mPetList.
            mOwnerPetList = pets;
            // Filter the pet list to remove neutered pets and notify the adapter about the change.
            filterPetListForMateMaking(pets);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Re-read on every resume so the settings dialog starts from the latest saved radius and
        // breed flag.
        super.onResume();
        // Get the latest pet owner profile object
        mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
    }

    /**
     * This method list the dependent view references
     */
    @Override
    public void getViewReferences() {

        rcPetList = (RecyclerView) findViewById(R.id.rcPetList);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        txtNoPetFound = (TextView) findViewById(R.id.txtNoPetFound);
        txtMateMakingTitle = (AutoResizeTextView) findViewById(R.id.txtMateMakingTitle);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);

    }

    /**
     * This method list the dependent listener on views
     */
    @Override
    public void setListenerOnViews() {

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    /**
     * If menu is open close it and don't call super
     */
    @Override
    public void onBackPressed() {
        // While the navigation drawer layout is visible, Back only closes it and does not leave
        // the activity.
        if (rlMenuLayout.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * This method add the menu item in toolbar
     *
     * @param menu the menu toolbar of activity
     *
     * @return menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater()
                .inflate(R.menu.activity_mate_making_list_menu_option, menu);

        // Configure toolbar after adding the menu.
        setToolbar(mToolbar);

        return true;
    }

    /**
     * This method handle the event when menu item clicked
     *
     * @param item menu item
     *
     * @return always false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case R.id.actionSetting:
                showMateMakingSettingDialog();
                break;

            default:

                break;

        }
        // Always returns false, even after the settings item is handled; the result of super is
        // ignored.
        return false;
    }

    public void setToolbar(final Toolbar toolbar) {

        // Note that the post call is used so we can get the width of toolbar.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Widths are read inside post() because before layout they are 0. The title's left
                // margin becomes the space left of the child layout, e.g. 1080 − 300 = 780 px.
                int width = toolbar.getWidth();
                int toolbarChildWidth = rlToolbarChild.getWidth();

                // Configure title
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) txtMateMakingTitle.getLayoutParams();
                titleParam.leftMargin = width - toolbarChildWidth;
                txtMateMakingTitle.setLayoutParams(titleParam);
            }
        });
    }

    /**
     * This method show the mate making setting dialog.
     */
    private void showMateMakingSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View view = inflater.inflate(R.layout.dialog_mate_making_setting, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // Alpha runs 0–255, so 210 leaves the white background slightly see-through.
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // Get the view references
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF1ABDD2, 0xFF1A9ABA});
        topBar.setAlpha(200);

        RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        final SwitchCompat swShowAllBreed = (SwitchCompat) view.findViewById(R.id.swShowAllBreed);
        Button btnSave = (Button) view.findViewById(R.id.btnSaveSetting);
        final TextView txtDistance = (TextView) view.findViewById(R.id.txtMateMakingDistance);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sbDistance);

        // Set the dialog configuration
        rlTopLayout.setBackground(topBar);
        // Double.valueOf accepts a decimal radius string and intValue() truncates it, so "12.7"
        // shows as 12. A non-numeric or null radius throws here before the dialog is wired up.
        seekBar.setProgress(Double.valueOf(mLoggedPetOwner.mateMakingRadius).intValue());
        txtDistance.setText(String.valueOf(seekBar.getProgress()) + "KM");

        // Only the exact string "1" turns the switch on; any other value leaves it off. The flag
        // must not be null.
        if (mLoggedPetOwner.showAllBreedFlag.equals("1")) {
            swShowAllBreed.setChecked(true);
        } else {
            swShowAllBreed.setChecked(false);
        }

        // Listen to the views event
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imgDismiss || v == rlDismiss) {
                    dialog.dismiss();
                } else if (v == btnSave) {
                    saveMateMakingSetting(dialog, String.valueOf(seekBar.getProgress()), swShowAllBreed.isChecked());
                }

            }
        };

        btnSave.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);

        // Increment the seek bar one by one
        seekBar.incrementProgressBy(1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int pg = seekBar.getProgress();
                txtDistance.setText(String.valueOf(pg) + "KM");
                // Progress can be dragged to 0, but it is pushed back to 1 so the radius is never
                // below 1 KM. The nested setProgress(1) fires this listener once more with
                // progress 1, and setting the same value again fires no further change, so it does
                // not loop. Example: dragging to 0 shows "1KM" and saves "1".
                if (pg <= 1) {
                    seekBar.setProgress(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * This method runs an async task that removes the neutered pets from the pet list, as these pets are not
     * eligible for mate making. The filtering runs on a background thread and the filtered list is then shown.
     */
    private void filterPetListForMateMaking(final ArrayList<Pet> pets) {
        new AsyncTask<Void, Void, ArrayList<Pet>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // No Call is passed here, since this dialog only covers the local filter task.
                mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, null);
                mProgressDialog.show();
            }

            @Override
            protected ArrayList<Pet> doInBackground(Void... params) {
                ArrayList<Pet> petList = new ArrayList<>();

                if (pets != null) {
                    Iterator<Pet> itr = pets.iterator();
                    while (itr.hasNext()) {
                        Pet pet = itr.next();
                        // Only pets whose neuteredSpayed is exactly "0" are kept. "1" or any other
                        // value drops the pet, and a null value throws on the background thread.
                        if (pet.neuteredSpayed.equals("0")) {
                            petList.add(pet);
                        }
                    }
                }


                return petList;
            }

            @Override
            protected void onPostExecute(ArrayList<Pet> pets) {
                super.onPostExecute(pets);
                // The guard covers getPetList() having already dismissed or replaced this dialog.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // mPetList is changed only here, on the UI thread. doInBackground builds a
                // separate list and never touches the shared one.
                mPetList.clear();
                mPetList.addAll(pets);
                AppLogger.error(TAG, false, "Pet list size after filter => " + mPetList.size());

                // Update the pet list in adapter.
                mPetListAdapter.setData(pets);

                // If pet list is empty show alert message that there are no data, whereas pet list
                // is not empty hide the alert message.
                if (pets == null || (pets != null && pets.size() == 0)) {
                    txtNoPetFound.setVisibility(View.VISIBLE);
                    rcPetList.setVisibility(View.GONE);
                    txtNoPetFound.setText(R.string.no_pet_are_eligible_for_mate_making);
                } else {
                    txtNoPetFound.setVisibility(View.GONE);
                    rcPetList.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * This method show the alert message that pet details are incomplete and
     * user need to provide pet details manually.
     *
     * @param pet pet object
     */
    private void showMateMakingRequiredInfoAlert(final Pet pet) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(R.string.update_pet_details);
        builder.setMessage(R.string.mate_making_missing_data_alert);
        builder.setPositiveButton(getString(R.string.update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Update pet details
                        Intent intent = new Intent(mContext, AddPetHostActivity.class);
                        intent.putExtra("pet_owner", mLoggedPetOwner);
                        intent.putExtra("pet", pet);
                        intent.putExtra("for_edit_pet", true);
                        startActivityForResult(intent, EDIT_PET);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Listen to activity after result and handle
     *
     * @param requestCode an integer used to identify the activity that returns the result
     * @param resultCode an integer used to identify the data that is received
     * @param data data that is received from intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_PET && resultCode == Activity.RESULT_OK) {
            // Update the pet list
            Pet pet = (Pet) data.getSerializableExtra("pet");
            // The position comes from Pet.equals against the object returned by the edit screen.
            // If nothing matches, the list is left as is, but the adapter and empty-state views
            // are still refreshed below.
            int index = mPetList.indexOf(pet);
            /**
             * If the pet is in the list (index != -1), remove it when it is neutered, else replace it
             * with the updated pet object.
             */
            if (index != -1) {
                // A pet that became neutered during editing is no longer eligible and is dropped.
                // Any value other than "1" keeps it, replaced by the edited copy so the next click
                // sees the updated details.
                if (pet.neuteredSpayed.equals("1")) {
                    mPetList.remove(index);
                } else {
                    mPetList.set(index, pet);
                }
            }

            mPetListAdapter.setData(mPetList);
            // mPetList is never null here, as it is created in onCreate; the check only matters
            // for size 0.
            if (mPetList != null && mPetList.size() == 0) {
                txtNoPetFound.setVisibility(View.VISIBLE);
                rcPetList.setVisibility(View.GONE);
                txtNoPetFound.setText(R.string.no_pet_are_eligible_for_mate_making);
            } else {
                txtNoPetFound.setVisibility(View.GONE);
                rcPetList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This method calls the web api to load the dependents pet list.
     * The http response body has status flag (boolean) in the form of JSON structure.
     * If web api call is success pet list is fetched from payload object present in http response.
     * Pet List is then shown in RecyclerView.
     */
    private void getPetList() {
        // mProgressDialog is overwritten further down. A dialog still showing, such as the one
        // from the filter task or an earlier attempt, is dismissed here first so no orphaned
        // dialog is left on screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mLoggedPetOwner.id);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.petListApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // For a non-2xx response Retrofit returns a null body(), so this line throws.
                    // The catch block then turns that into the "server unreachable" alert, as it
                    // does for a null payload or a null error object.
                    if (response.body().success) {
                        final ArrayList<Pet> pets = response.body().payload.pets;
                        mPetList.clear();

                        // Only a non-null empty list counts as "no pets added". A null list goes
                        // to the else branch, where the filter treats null as empty and shows the
                        // "no eligible pet" message instead.
                        if (pets != null && pets.size() == 0) {
                            txtNoPetFound.setVisibility(View.VISIBLE);
                            rcPetList.setVisibility(View.GONE);
                            txtNoPetFound.setText(getString(R.string.you_haven_t_added_any_pet_for_mate_making));
                        } else {
                            txtNoPetFound.setVisibility(View.GONE);
                            rcPetList.setVisibility(View.VISIBLE);
                            // Filter the pet list to remove neutered pets and notify the adapter about the change.
                            filterPetListForMateMaking(pets);
                        }
                        // The unfiltered server list is cached even when it is empty or null.
                        // Neutered pets stay in it; only mPetList is filtered.
                        mOwnerPetList = pets;

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Failures that are not connection, timeout, socket or unknown-host errors show
                // the server-unreachable alert instead of the retry popup.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        // Show no internet popup with the retry option
                        CommonUtils.showNoInternetPopup(mContext,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {

                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // A retry runs the whole fetch again, including the
                                        // dismissal of any leftover progress dialog and a fresh
                                        // progress dialog.
                                        getPetList();
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    } else {
                        CommonUtils.showAlertMessage(mContext,
                                null,
                                getString(R.string.server_unreachable),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });
        // The dialog is created after enqueue() but still before any callback runs, because
        // Retrofit on Android delivers callbacks on the main thread, which is busy running this
        // method. The call is handed to the dialog with it. A cancelled call reaches onFailure
        // with isCanceled() true and shows no popup.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * This method calls the web api to save the mate making setting details.
     * The http response body has status flag (boolean) in the form of JSON structure.
     * Mate making settings are updated if status flag is success else show error message.
     */
    private void saveMateMakingSetting(final AlertDialog dialog, final String radius, final boolean showAllBreedFlag) {

        HashMap<String, String> map = new HashMap<>();
        map.put("pet_owner_id", mLoggedPetOwner.id);
        map.put("action_type", "basic");
        map.put("name", mLoggedPetOwner.name);
        map.put("mobile", mLoggedPetOwner.phoneNumber);
        map.put("distance", radius);
        // The switch state is sent as "1" or "0", the same encoding that is read back into
        // showAllBreedFlag.
        map.put("show_all_breeds", showAllBreedFlag ? "1" : "0");

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.updatePetOwnerProfileApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (response.body().success) {
                        // The settings dialog closes only on success. On an error or network
                        // failure it stays open with the user's choices so they can save again.
                        dialog.dismiss();
                        // Update the mate making radius in logged pet owner object
                        mLoggedPetOwner.mateMakingRadius = radius;
                        mLoggedPetOwner.showAllBreedFlag = showAllBreedFlag ? "1" : "0";

                        // Update pet owner object in shared preference file.
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedPetOwner);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext,
                            null,
                            getString(R.string.server_unreachable),
                            getString(R.string.oops),
                            0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        // Show no internet popup with the retry option
                        CommonUtils.showNoInternetPopup(mContext,
                                new NetworkPopupEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {

                                    }

                                    @Override
                                    public void onRetryClickListener(int reqCode) {
                                        // A retry resends the same dialog, radius and flag
                                        // captured when Save was pressed, not the current slider
                                        // position.
                                        saveMateMakingSetting(dialog, radius, showAllBreedFlag);
                                    }
                                },
                                getString(R.string.no_internet_msg),
                                getString(R.string.oops),
                                0);
                    }
                }
            }
        });
        // Same pattern as in getPetList(): the dialog is shown after enqueue() and carries the
        // call.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
