/*
 * Shows one pet's medical record: a header with the pet's details and a three-page pager for
 * medical history, vaccination and deworming, switched by a radio-button tab bar. The pet and its
 * owner arrive as intent extras and are kept in mPet and mPetOwner. The logged user type from
 * preferences decides between vet and pet-owner controls, and a null owner hides the edit, delete
 * and add actions. Tab changes go through the radio group listener, which moves the pager and
 * clears the page's filter, while the add and filter buttons act on whichever fragment sits at the
 * pager's current item. Vaccination types and deworming names are cached in lists filled on first
 * need, and the end-consultation, delete-pet and deworming-list server calls share one progress
 * dialog field.
 */
package com.tellanor.droid.controller.vet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.NavigationDrawerActivity;
import com.tellanor.droid.controller.pet.PetDetailActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.reminder.RemindersActivity;
import com.tellanor.droid.controller.vet.fragment.DewormingFragment;
import com.tellanor.droid.controller.vet.fragment.MedicalHistoryFragment;
import com.tellanor.droid.controller.vet.fragment.VaccinationDialogFragment;
import com.tellanor.droid.controller.vet.fragment.VaccinationFragment;
import com.tellanor.droid.controller.vet.report.AddDiagnosisReportActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.database.VaccinationImple;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnDewormingResponseListener;
import com.tellanor.droid.model.interfaces.OnVaccinationResponseListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.DewormingName;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.model.vaccination.VaccinationHandler;
import com.tellanor.droid.model.vaccination.VaccinationType;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.SmartFragmentStatePagerAdapter;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.TextViewWithCircularIndicator;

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

public class PetMedicineActivity extends NavigationDrawerActivity implements ViewBinder, View.OnClickListener
{
    /**
     * Log tag taken from the simple class name, passed to AppLogger in the debug and error calls
     * below.
     */
    private final String TAG = PetMedicineActivity.class.getSimpleName();
    /**
     * EDIT_PET is the request code for both the pet detail screen and the edit-pet screens, and is
     * matched in onActivityResult. END_CONSULTATION and WRITE_INVOICE are item ids for the
     * consultation popup menu, and the deworming ids are cases in that popup's click switch.
     */
    private final int EDIT_PET = 11, END_CONSULTATION = 12, WRITE_INVOICE = 13, EDIT_DEWORMING = 14, DELETE_DEWORMING = 15;
    /**
     * Intent extra key holding the index of the tab to select when the screen opens; it is read
     * with a default of 0, the first tab.
     */
    public final static String SELECTED_HISTORY_TAB = "selected_history_tab";
    private TextView txtBreedType, txtPetName, txtDob, txtWeight, txtGender;
    private ImageView imgPet, imgViewMore, imgActionDetail, imgWritePrescription, imgAddPrescriptionReport, imgFilter, imgMedicineNotification, imgDrawerMenu;
    private RadioGroup rgMedicalTab;
    private RelativeLayout rlBack, rlViewMore, rlCrossIcon, rlViewDetailAction, rlToolbarChild, rlPetInfoHolder;
    private RadioButton rdHistory, rdVaccination, rdDeworming;
    private Resources resources;
    private ProgressBar pbLoader;
    private Context mContext;
    public Vet mLoggedVet;
    private Toolbar toolbar;
    private FragmentManager mFragmentManager;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    private AutoResizeTextView txtLastSeen;
    private ViewPager medicalHistoryPager;
    private HistoryViewPagerAdapter mPagerAdapter;
    private DisplayImageOptions displayImageOptions;
    /**
     * Starts false so the first pass through the history branch of the tab listener, triggered
     * from onCreate before the pager has made its pages, only sets the flag instead of touching
     * page 0's fragment.
     */
    private boolean loadMedicalHistoryData;
    private UserType mUserType;
    private Pet mPet;
    private PetOwner mPetOwner;
    /**
     * mShowEndCosultancyMenuOption controls the consultation menu item, isPetEdited changes what
     * back does after a successful edit, and mReloadFragmentNeeded lets onStart skip the fragment
     * reload on the first start.
     */
    private boolean mShowEndCosultancyMenuOption = true, isPetEdited, mReloadFragmentNeeded;
    /**
     * Cached vaccination types with a placeholder entry at index 0; refilled from the local
     * database in onStart or from the server when the add dialog first needs it.
     */
    private ArrayList<VaccinationType> mVaccinationTypeList;
    /**
     * Cached deworming names, filled once from the server by loadDewormingList and reused for
     * later add dialogs while non-empty.
     */
    public ArrayList<DewormingName> mDewormingNameList;
    /**
     * One progress dialog shared by the three server calls; each call replaces it, and its
     * callbacks dismiss whichever instance is current.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Index of the tab chosen from the intent; 0 means the first tab, which onCreate checks
     * anyway.
     */
    private int mSelectedHistoryTabIndex = 0;

    //Toolbar related views
    private TextViewWithCircularIndicator txtCircularIndicator;
    private AutoResizeTextView txtPetOwnerName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls in getViewReferences and the
        // toolbar lookup just below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_medicine);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = PetMedicineActivity.this;
        resources = getResources();
        mFragmentManager = getSupportFragmentManager();
        // The logged user type decides vet or pet-owner behaviour across this screen, so it is
        // read once here and kept in mUserType.
        AppPrefManager prefManager = AppPrefManager.getInstance(mContext);
        mUserType = prefManager.getLoggedUserType();
        Intent intent = getIntent();
        // Extras are read before any view setup because setPetDetail dereferences mPet, and many
        // visibility choices depend on whether mPetOwner is null.
        if(intent != null)
        {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mSelectedHistoryTabIndex = intent.getIntExtra(SELECTED_HISTORY_TAB, 0);
        }

        // View references and listeners must exist before the radio buttons are checked further
        // down, so that the check-change listener fires and lays out the tabs.
        getViewReferences();
        setListenerOnViews();
        // Vets get a back arrow instead of the drawer icon and see the consultation menu item,
        // though the null-owner block further down can hide that item again.
        if(mUserType == UserType.vet)
        {
            mLoggedVet = (Vet) prefManager.getLoggedUserInstance();
            mShowEndCosultancyMenuOption = true;
            imgDrawerMenu.setVisibility(View.GONE);
            rlBack.setVisibility(View.VISIBLE);
        }
        else
        {
            mShowEndCosultancyMenuOption = false;
            // A pet-owner user without an owner extra gets neither the drawer icon nor the back
            // button changed here, so those keep their layout defaults.
            if(mPetOwner != null)
            {
                imgDrawerMenu.setVisibility(View.VISIBLE);
                rlBack.setVisibility(View.GONE);
                // The inherited logged-owner field and pet list are filled so the navigation
                // drawer set up on the previous line has owner data to show.
                mLoggedPetOwner = mPetOwner;
                setUpNavigationDrawer(mLoggedPetOwner, (RelativeLayout) findViewById(R.id.rlMenuLayout));
                mOwnerPetList = TellanorDTO.getInstance().getPets();
            }

        }

        // Image options cache the pet photo in memory and on disk, honour EXIF orientation, and
        // round the bitmap with a corner radius taken from the profile dimension resource.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelOffset(R.dimen.pet_medicine_profile_dimension)))
                .build();

        // Both lists are created empty before onStart runs, because onStart and the add-entry path
        // add to them rather than replacing them.
        mVaccinationTypeList = new ArrayList<>();
        mDewormingNameList = new ArrayList<>();
        setPetDetail();
        // setOffscreenPageLimit(3) is above the two neighbours a three-page pager can have, so all
        // three fragments stay alive and getRegisteredFragment can return any page once the pager
        // has laid them out.
        mPagerAdapter = new HistoryViewPagerAdapter(getSupportFragmentManager());
        medicalHistoryPager.setAdapter(mPagerAdapter);
        medicalHistoryPager.setOffscreenPageLimit(3);
        ((RadioButton)rgMedicalTab.getChildAt(0)).setChecked(true);

        // Builds the checked and unchecked icons for the three tabs; it runs after the first check
        // above, and the state-list drawables show the right icon for whatever is already checked.
        setDrawableList();
        disableToolbarCollapsing();
        //Setting drawable to view more image
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-15024686, -15033670});
        // The corner radius comes from a dimension resource, so the same two-colour gradient is
        // shaped by whatever that dimension holds.
        gd.setCornerRadius(resources.getDimension(R.dimen.pet_medicine_view_more_radius));
        imgViewMore.setBackgroundDrawable(gd);
        GradientDrawable gdDetail = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-15024686, -15033670});
        gdDetail.setCornerRadius(resources.getDimension(R.dimen.pet_medicine_view_detail_action_height_width));
        imgActionDetail.setBackgroundDrawable(gdDetail);
        // SRC_IN tints the spinner's indeterminate drawable white while keeping its shape.
        pbLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The filter toggle state lives in the image's tag as 0 or 1; filterData reads and flips
        // it, and each tab change resets it to 0.
        imgFilter.setTag(0);
        // With no owner the screen is read-only: the add-report button, the action panel, the
        // view-more button, the consultation item and the last-seen text are hidden, and tapping
        // the pet header does nothing.
        if(mPetOwner == null)
        {
            imgAddPrescriptionReport.setVisibility(View.GONE);
            rlViewDetailAction.setVisibility(View.INVISIBLE);
            rlViewMore.setVisibility(View.INVISIBLE);
            mShowEndCosultancyMenuOption = false;
            txtLastSeen.setVisibility(View.INVISIBLE);
            rlPetInfoHolder.setOnClickListener(null);
        }

        // Clears the locally stored "vaccination_type" table on every creation, before onStart
        // reads vaccination types from the database through VaccinationHandler.
        VaccinationImple vaccinationImple = new VaccinationImple(mContext);
        vaccinationImple.openConnection();
        vaccinationImple.deleteTable("vaccination_type");
        vaccinationImple.closeConnection();

        // Index 0 was already checked above, so only a different index needs a second check; that
        // goes through the same listener, whose vaccination and deworming branches tolerate pages
        // not made yet.
        if(mSelectedHistoryTabIndex != 0)
        {
            ((RadioButton)rgMedicalTab.getChildAt(mSelectedHistoryTabIndex)).setChecked(true);
        }
    }

    private void disableToolbarCollapsing()
    {
        // Scroll flags of 0 stop the collapsing toolbar from reacting to content scroll, so the
        // header stays fully shown; onStart also re-expands the app bar.
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
        p.setScrollFlags(0);
        collapsingToolbarLayout.setLayoutParams(p);
    }

    private void setDrawableList()
    {
        // Each StateListDrawable maps state_checked to the selected icon and the negated
        // attribute, meaning not checked, to the unselected one, so the radio button swaps icons
        // by itself when checked.
        StateListDrawable historyDrawable = new StateListDrawable();
        historyDrawable.addState(new int[]{android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_select_medical_history));
        historyDrawable.addState(new int[]{-android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_unselect_medical_history));
        rdHistory.setCompoundDrawablesWithIntrinsicBounds(null, historyDrawable, null, null);

        StateListDrawable vaccinationDrawable = new StateListDrawable();
        //Setting drawable on vaccination radio
        vaccinationDrawable.addState(new int[]{android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_select_accination));
        vaccinationDrawable.addState(new int[]{-android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_unselect_accination));
        rdVaccination.setCompoundDrawablesWithIntrinsicBounds(null, vaccinationDrawable, null, null);
        //Setting drawable on deworming radio button
        StateListDrawable dewornDrawable = new StateListDrawable();
        dewornDrawable.addState(new int[]{android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_select_deworming));
        dewornDrawable.addState(new int[]{-android.R.attr.state_checked}, resources.getDrawable(R.drawable.ic_unselect_deworming));
        rdDeworming.setCompoundDrawablesWithIntrinsicBounds(null, dewornDrawable, null, null);
    }
    /**
     * Set pet detail
     */
    private void setPetDetail()
    {
        // All header texts are upper-cased with Locale.US, so the result does not depend on the
        // device locale.
        txtPetName.setText(mPet.name.toUpperCase(Locale.US));
        txtBreedType.setText(mPet.breedName.toUpperCase(Locale.US));
        txtGender.setText(mPet.gender.toUpperCase(Locale.US));
        // A dateOfBirth of "0000-00-00" is treated as unknown and shown with the double-dash
        // resource in place of the year and month counts; anything else goes through
        // CommonUtils.calculateAge.
        if(mPet.dateOfBirth.equalsIgnoreCase("0000-00-00"))
            txtDob.setText(getString(R.string.double_dash) + " YEAR " + getString(R.string.double_dash) + " MONTH");
        else
            txtDob.setText(CommonUtils.calculateAge(mPet.dateOfBirth).toUpperCase(Locale.US));
        // Only the exact string "0.00" counts as unknown weight; other values are parsed and shown
        // to one decimal, e.g. "12.34" becomes "12.3 KG". A non-numeric weight would make
        // Double.valueOf throw here.
        if(mPet.weight.equalsIgnoreCase("0.00"))
            txtWeight.setText(getString(R.string.double_dash) + " KG");
        else
            txtWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(mPet.weight)) + " KG");
        // Null or empty lastVisited shows the not-applicable text; otherwise only the part before
        // the first space is kept, so a value of the form "yyyy-MM-dd HH:mm:ss" passes just its
        // date to the converter.
        if(mPet.lastVisited == null || mPet.lastVisited.isEmpty())
            txtLastSeen.setText(String.format(getString(R.string.last_seen), getString(R.string.not_applicable)));
        else
            txtLastSeen.setText(String.format(getString(R.string.last_seen), CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(mPet.lastVisited.split(" ")[0])));

        // With a profile image URL, any placeholder background is cleared and the spinner follows
        // the load: shown on start, hidden on completion, failure or cancellation.
        if(mPet.profileImage != null)
        {
            imgPet.setBackgroundResource(0);
            imageLoader.displayImage(mPet.profileImage, imgPet, displayImageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    pbLoader.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    pbLoader.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    pbLoader.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    super.onLoadingCancelled(imageUri, view);
                    pbLoader.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            pbLoader.setVisibility(View.GONE);
            // Without an image the pet type chooses the placeholder: any type containing "cat" in
            // any case gets the cat icon, every other type the dog icon.
            if(mPet.petType.toLowerCase(Locale.US).contains("cat"))
                imgPet.setBackgroundResource(R.drawable.cat_icon);
            else
                imgPet.setBackgroundResource(R.drawable.dogt_icon);
        }
    }

    @Override
    public void getViewReferences()
    {
        // Looks up every view this activity uses; it must run after setContentView and before
        // setListenerOnViews, which dereferences these fields.
        txtBreedType = (TextView) findViewById(R.id.txtBreedType);
        txtPetName = (TextView) findViewById(R.id.txtPetName);
        txtDob = (TextView) findViewById(R.id.txtDob);
        txtWeight = (TextView) findViewById(R.id.txtPetWeight);
        txtGender = (TextView) findViewById(R.id.txtGender);
        imgPet = (ImageView) findViewById(R.id.imgPetPic);
        pbLoader = (ProgressBar) findViewById(R.id.imgLoader);
        rlBack = (RelativeLayout) findViewById(R.id.rlMedicalBack);
        txtPetOwnerName = (AutoResizeTextView) findViewById(R.id.txtPetOwnerName);
        rgMedicalTab = (RadioGroup) findViewById(R.id.rgMedicalTab);
        rdHistory = (RadioButton) findViewById(R.id.rdMedicalHistory);
        rdVaccination = (RadioButton) findViewById(R.id.rdVaccination);
        rdDeworming = (RadioButton) findViewById(R.id.rdDeworming);
        imgViewMore = (ImageView) findViewById(R.id.imgViewMore);
        imgActionDetail = (ImageView) findViewById(R.id.imgViewDetail);
        rlViewMore = (RelativeLayout) findViewById(R.id.rlViewMore);
        rlCrossIcon = (RelativeLayout) findViewById(R.id.rlViewCrossIcon);
        rlViewDetailAction = (RelativeLayout) findViewById(R.id.rlViewDetailAction);
        txtCircularIndicator = (TextViewWithCircularIndicator) findViewById(R.id.txtCircularIndicator);
        imgMedicineNotification = (ImageView) findViewById(R.id.imgMedicineNotification);
        imgFilter = (ImageView) findViewById(R.id.imgFilter);
        imgWritePrescription = (ImageView) findViewById(R.id.imgWritePrescription);
        imgAddPrescriptionReport = (ImageView) findViewById(R.id.imgAddPrescriptionReport);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
        imgFilter = (ImageView) findViewById(R.id.imgFilter);
        imgMedicineNotification = (ImageView) findViewById(R.id.imgMedicineNotification);
        rlPetInfoHolder = (RelativeLayout) findViewById(R.id.rlPetInfoHolder);
        txtLastSeen = (AutoResizeTextView) findViewById(R.id.txtLastSeen);
        medicalHistoryPager = (ViewPager) findViewById(R.id.medicalHistoryPager);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbarCollapse);
        imgDrawerMenu = (ImageView) findViewById(R.id.imgDrawerMenu);
    }

    @Override
    public void setListenerOnViews()
    {
        // All these clickable views share this activity as listener, and onClick tells them apart
        // by view id.
        rlBack.setOnClickListener(this);
        rlViewMore.setOnClickListener(this);
        rlCrossIcon.setOnClickListener(this);
        rlViewDetailAction.setOnClickListener(this);
        imgWritePrescription.setOnClickListener(this);
        imgAddPrescriptionReport.setOnClickListener(this);
        imgFilter.setOnClickListener(this);
        imgMedicineNotification.setOnClickListener(this);
        // setClickEffectOnImage is applied to the four toolbar action images so they give visual
        // feedback when pressed.
        setClickEffectOnImage(imgMedicineNotification);
        setClickEffectOnImage(imgFilter);
        setClickEffectOnImage(imgAddPrescriptionReport);
        setClickEffectOnImage(imgWritePrescription);
        rlPetInfoHolder.setOnClickListener(this);
        imgDrawerMenu.setOnClickListener(this);

        // Runs on every tab change, including the programmatic checks in onCreate, and updates the
        // buttons, the tab visuals, the pager page and the page's filter state together.
        rgMedicalTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Switching tab resets the filter toggle so the next filter tap on the new page
                // starts from state 0.
                imgFilter.setTag(0);
                // Medical history tab: only vets may write prescriptions, so for pet owners the
                // pen is disabled and drawn at half alpha.
                if(checkedId == R.id.rdMedicalHistory)
                {
                    if(mUserType == UserType.vet)
                    {
                        imgWritePrescription.setEnabled(true);
                        imgWritePrescription.setAlpha(1f);
                    }
                    else if(mUserType == UserType.petOwner)
                    {
                        imgWritePrescription.setEnabled(false);
                        imgWritePrescription.setAlpha(0.5f);
                    }
                    // setElevation exists from API 21 (Lollipop), so older devices skip the raised
                    // effect; the selected tab gets margin_3 of elevation and the others none.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        rdHistory.setElevation(resources.getDimension(R.dimen.margin_3));
                        rdVaccination.setElevation(0);
                        rdDeworming.setElevation(0);
                    }
                    // The selected tab's right-hand neighbour gets a negative margin of margin_3
                    // so it tucks under the raised tab; with history selected, vaccination sits at
                    // minus margin_3 and deworming at plus margin_2.
                    RadioGroup.LayoutParams vacParams = (RadioGroup.LayoutParams)rdVaccination.getLayoutParams();
                    vacParams.leftMargin = -(int) resources.getDimension(R.dimen.margin_3);
                    rdVaccination.setLayoutParams(vacParams);

                    RadioGroup.LayoutParams dewParams = (RadioGroup.LayoutParams)rdDeworming.getLayoutParams();
                    dewParams.leftMargin = (int) resources.getDimension(R.dimen.margin_2);
                    rdDeworming.setLayoutParams(dewParams);

                    // The first pass only sets the flag, because the pager has not made page 0 yet
                    // and the cast call would fail on a missing fragment; later passes jump to
                    // page 0 without animation and clear its filtered list.
                    if(loadMedicalHistoryData)
                    {
                        medicalHistoryPager.setCurrentItem(0, false);
                        ((MedicalHistoryFragment)mPagerAdapter.getRegisteredFragment(0)).clearFilteredList();
                    }
                    else
                    {
                        loadMedicalHistoryData = true;
                    }

                    // The view-more button is shown only when an owner exists and the expanded
                    // action panel is closed, so it never overlaps the open panel.
                    if(mPetOwner == null)
                    {
                        rlViewMore.setVisibility(View.INVISIBLE);
                        imgAddPrescriptionReport.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        if(rlViewDetailAction.getVisibility() != View.VISIBLE)
                            rlViewMore.setVisibility(View.VISIBLE);
                        imgAddPrescriptionReport.setVisibility(View.VISIBLE);
                    }

                }
                else if(checkedId == R.id.rdVaccination)
                {
                    // Vaccination tab repeats the vet-only rule for the prescription button used
                    // by the add action.
                    if(mUserType == UserType.vet)
                    {
                        imgWritePrescription.setEnabled(true);
                        imgWritePrescription.setAlpha(1f);
                    }
                    else if(mUserType == UserType.petOwner)
                    {
                        imgWritePrescription.setEnabled(false);
                        imgWritePrescription.setAlpha(0.5f);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // With vaccination selected, both other tabs drop to zero elevation and
                        // both vaccination and deworming get a margin of minus margin_3.
                        rdVaccination.setElevation(resources.getDimension(R.dimen.margin_3));
                        rdHistory.setElevation(0);
                        rdDeworming.setElevation(0);
                    }

                    RadioGroup.LayoutParams vacParams = (RadioGroup.LayoutParams)rdVaccination.getLayoutParams();
                    vacParams.leftMargin = -(int) resources.getDimension(R.dimen.margin_3);
                    rdVaccination.setLayoutParams(vacParams);

                    RadioGroup.LayoutParams dewParams = (RadioGroup.LayoutParams)rdDeworming.getLayoutParams();
                    dewParams.leftMargin = -(int) resources.getDimension(R.dimen.margin_3);
                    rdDeworming.setLayoutParams(dewParams);

                    // Moves to page 1 without animation and hides the add-report button, which
                    // belongs only to the history tab.
                    medicalHistoryPager.setCurrentItem(1, false);
                    imgAddPrescriptionReport.setVisibility(View.GONE);
                    // The pages are made on the pager's first layout, so a tab chosen in onCreate finds none yet.
                    if(mPagerAdapter.getRegisteredFragment(1) != null)
                        ((VaccinationFragment)mPagerAdapter.getRegisteredFragment(1)).clearFilteredList();

                    if(mPetOwner == null)
                        rlViewMore.setVisibility(View.INVISIBLE);
                    else
                    {
                        if(rlViewDetailAction.getVisibility() != View.VISIBLE)
                            rlViewMore.setVisibility(View.VISIBLE);
                    }
                }
                else if(checkedId == R.id.rdDeworming)
                {
                    // Deworming tab applies the same vet-only enabling of the add button.
                    if(mUserType == UserType.vet)
                    {
                        imgWritePrescription.setEnabled(true);
                        imgWritePrescription.setAlpha(1f);
                    }
                    else if(mUserType == UserType.petOwner)
                    {
                        imgWritePrescription.setEnabled(false);
                        imgWritePrescription.setAlpha(0.5f);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        rdDeworming.setElevation(resources.getDimension(R.dimen.margin_3));
                        rdHistory.setElevation(0);
                        rdVaccination.setElevation(0);
                    }

                    // With deworming selected, vaccination returns to plus margin_2 and deworming
                    // takes minus margin_3, mirroring the history layout.
                    RadioGroup.LayoutParams vacParams = (RadioGroup.LayoutParams)rdVaccination.getLayoutParams();
                    vacParams.leftMargin = (int) resources.getDimension(R.dimen.margin_2);
                    rdVaccination.setLayoutParams(vacParams);

                    RadioGroup.LayoutParams dewParams = (RadioGroup.LayoutParams)rdDeworming.getLayoutParams();
                    dewParams.leftMargin = -(int) resources.getDimension(R.dimen.margin_3);
                    rdDeworming.setLayoutParams(dewParams);

                    // Unlike the other tabs, the deworming page is also refreshed, and both calls
                    // are skipped when the fragment has not been made yet.
                    medicalHistoryPager.setCurrentItem(2, false);
                    imgAddPrescriptionReport.setVisibility(View.GONE);
                    DewormingFragment dewormingFragment = (DewormingFragment)mPagerAdapter.getRegisteredFragment(2);
                    if(dewormingFragment != null)
                    {
                        dewormingFragment.clearFilteredList();
                        dewormingFragment.refreshHistoryList();
                    }

                    if(mPetOwner == null)
                        rlViewMore.setVisibility(View.INVISIBLE);
                    else
                    {
                        if(rlViewDetailAction.getVisibility() != View.VISIBLE)
                            rlViewMore.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches clicks from every view registered in setListenerOnViews by id; ids with no
        // case do nothing.
        switch(v.getId())
        {
            // The pet detail screen is started for a result under EDIT_PET, so an edit made there
            // flows back through onActivityResult into the header.
            case R.id.rlPetInfoHolder:
                Intent intent = new Intent(mContext, PetDetailActivity.class);
                intent.putExtra("pet", mPet);
                intent.putExtra("pet_owner", mPetOwner);
                startActivityForResult(intent, EDIT_PET);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlMedicalBack:
                onBackPressed();
                break;
            case R.id.imgDrawerMenu:
                openMenu();
                break;
            case R.id.imgMedicineNotification:
                Intent rmIntent = new Intent(mContext, RemindersActivity.class);
                rmIntent.putExtra("pet", mPet);
                rmIntent.putExtra("pet_owner", mPetOwner);
                startActivity(rmIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            // Filtering is delegated to the fragment on the current page, see filterData.
            case R.id.imgFilter:
                filterData();
                break;
            case R.id.imgWritePrescription:
                openAddMedicineScreen();
                break;
            // View-more grows the action panel over 250 ms; only when the animation ends does the
            // panel stay visible, the close icon appear and view-more go away, so the swap happens
            // after the motion.
            case R.id.rlViewMore:
                Animation scaleUpAnim = AnimationUtils.loadAnimation(this, R.anim.scale_up);
                scaleUpAnim.setDuration(250);
                scaleUpAnim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        rlViewDetailAction.setVisibility(View.VISIBLE);
                        rlCrossIcon.setVisibility(View.VISIBLE);
                        rlViewMore.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                rlViewDetailAction.startAnimation(scaleUpAnim);
                break;
            // The close icon reverses this: after a 250 ms shrink the panel becomes invisible,
            // view-more returns and the close icon is removed.
            case R.id.rlViewCrossIcon:
                Animation scaleDownAnim = AnimationUtils.loadAnimation(this, R.anim.scale_down);
                scaleDownAnim.setDuration(250);
                scaleDownAnim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        rlViewDetailAction.setVisibility(View.INVISIBLE);
                        rlViewMore.setVisibility(View.VISIBLE);
                        rlCrossIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                rlViewDetailAction.startAnimation(scaleDownAnim);
                break;
            case R.id.imgAddPrescriptionReport:
                // The user type is read again from preferences here; vets choose between report,
                // prescription and diagnosis in a picker, while pet owners go straight to the
                // report screen.
                UserType userType = AppPrefManager.getInstance(mContext).getLoggedUserType();
                if(userType == UserType.vet)
                    showPickerForReportOrPrescriptionDialog();
                else if(userType == UserType.petOwner)
                {
                    Intent intent1 = new Intent(mContext, ReportActivity.class);
                    intent1.putExtra("pet", mPet);
                    intent1.putExtra("pet_owner", mPetOwner);
                    startActivity(intent1);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

                break;
        }
    }

    /**
     * Opens the add flow matching the current page: prescription screen for history, vaccination
     * dialog for vaccination, deworming dialog for deworming. The page is found by pager position,
     * so nothing happens when no fragment is registered there.
     */
    private void openAddMedicineScreen()
    {
        AppLogger.debug(TAG, false, "Inside openAddMedicineScreen() method");
        final Fragment fragment = mPagerAdapter.getRegisteredFragment(medicalHistoryPager.getCurrentItem());
        if(fragment instanceof MedicalHistoryFragment)
        {
            // Both branches open the prescription screen, so the user type makes no difference
            // here.
            if(mUserType == UserType.vet)
                goToWritePrescriptionActivity();
            else
            {
                goToWritePrescriptionActivity();
            }
        }
        else if(fragment instanceof VaccinationFragment)
        {
            final Bundle bundle = new Bundle();
            VaccinationDialogFragment vdf = new VaccinationDialogFragment();
            // The dialog's add event is forwarded to the vaccination fragment captured above,
            // which receives the dialog and the chosen type, name, entered and due dates.
            vdf.setVaccinationListener(VaccinationHandler.ACTION.ADD_VACCINATION, new VaccinationHandler.VaccinationEventListener() {
                @Override
                public void onVaccinationAdd(Dialog dialog, String vacTypeId, String vacNameId, String enterDate, String dueDate)
                {
                    ((VaccinationFragment)fragment).addVaccination(dialog, vacTypeId, vacNameId, enterDate, dueDate);
                }

                @Override
                public void onVaccinationEdit(Dialog dialog, String prescibedVaccinationId, String vacTypeId, String vacNameId, String enterDate, String dueDate)
                {

                }
            });

            // Cached types go straight to the dialog as the "vaccination_type" argument; an empty
            // cache fetches them first, and an empty or null server result shows no dialog at all.
            if(mVaccinationTypeList.size() != 0)
            {
                bundle.putParcelableArrayList("vaccination_type", mVaccinationTypeList);
                vdf.setArguments(bundle);
                vdf.show(getSupportFragmentManager(), "Dialog Fragment");
            }
            else
            {
                VaccinationHandler.getInstance(mContext).loadVaccinationList(new OnVaccinationResponseListener() {
                    @Override
                    public void onResponseComplete(ArrayList<VaccinationType> vaccinationList) {
                        if(vaccinationList != null && vaccinationList.size() != 0)
                        {
                            // The placeholder with typeId "0" is inserted at index 0 after the
                            // fetched types, giving the same order onStart builds: placeholder
                            // first, real types after.
                            mVaccinationTypeList.addAll(vaccinationList);
                            VaccinationType vacciTypePlaceHolder = new VaccinationType();
                            vacciTypePlaceHolder.typeId = "0";
                            vacciTypePlaceHolder.typeName = getString(R.string.select_type);
                            mVaccinationTypeList.add(0, vacciTypePlaceHolder);
                            bundle.putParcelableArrayList("vaccination_type", mVaccinationTypeList);
                            vdf.setArguments(bundle);
                            vdf.show(getSupportFragmentManager(), "Dialog Fragment");
                        }
                    }
                });
            }

        }
        else if(fragment instanceof DewormingFragment)
        {
            // A filled name cache opens the dialog at once with null as its second argument;
            // otherwise loadDewormingList fetches the names and its callback opens the dialog.
            if(mDewormingNameList.size() != 0)
                ((DewormingFragment)fragment).showDewormingDialog(mDewormingNameList, null);
            else
            {
                loadDewormingList(new OnDewormingResponseListener() {
                    @Override
                    public void onResponseComplete(ArrayList<DewormingName> dewormingNameList)
                    {
                        // The callback looks the fragment up again at the pager's current item
                        // when the response arrives, rather than reusing the reference found
                        // before the request.
                        mDewormingNameList.addAll(dewormingNameList);
                        ((DewormingFragment)mPagerAdapter.getRegisteredFragment(medicalHistoryPager.getCurrentItem()))
                                .showDewormingDialog(mDewormingNameList, null);
                    }
                });
            }
        }
        AppLogger.debug(TAG, false, "Outside openAddMedicineScreen() method");
    }

    /**
     * Passes the current toggle state to the visible page's fragment and then flips it: the first
     * tap sends 0 and stores 1, the next sends 1 and stores 0. Tab changes reset it to 0.
     */
    private void filterData()
    {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(medicalHistoryPager.getCurrentItem());
        int tag = (int) imgFilter.getTag();
        if(fragment instanceof MedicalHistoryFragment)
           ((MedicalHistoryFragment)fragment).onFilterClick(tag);
        else if(fragment instanceof VaccinationFragment)
           ((VaccinationFragment)fragment).onFilterClick(tag);
        else if(fragment instanceof DewormingFragment)
            ((DewormingFragment)fragment).onFilterClick(tag);

        tag = (tag == 0) ? 1 : 0;

        imgFilter.setTag(tag);
    }

    @Override
    public void onBackPressed()
    {
        AppLogger.error(TAG, false, "Inside onBackPressed() method" + mFragmentManager.getBackStackEntryCount());
        // An open navigation drawer is closed first, so back never leaves the screen while the
        // drawer is showing.
        if(rlMenuLayout != null && rlMenuLayout.getVisibility() == View.VISIBLE)
            closeMenu();
        else
        {
            // After a successful pet edit by a vet, back does not just finish; it starts
            // PetListActivity with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance of
            // it forward and clears the activities above it.
            if(isPetEdited && mUserType == UserType.vet)
            {
                Intent intent = new Intent(mContext, PetListActivity.class);
                intent.putExtra("pet_owner", mPetOwner);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else
            {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

    //Toolbar menu options
    public void setToolbar(final Toolbar toolbar)
    {
        // The measurement is posted so it runs after the toolbar is laid out; before that getWidth
        // returns 0.
        toolbar.post(new Runnable()
        {
            @Override
            public void run()
            {
                int width = toolbar.getWidth();
                int toolbarChildWidth = rlToolbarChild.getWidth();
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams)txtPetOwnerName.getLayoutParams();
                // The title's left margin is the toolbar width minus the action group's width,
                // e.g. a 1080 px toolbar with a 300 px action group gives a 780 px margin.
                titleParam.leftMargin = width - toolbarChildWidth;
                AppLogger.debug(TAG, false, "toolbar width => " + width + " remaining width => " + toolbarChildWidth);
                txtPetOwnerName.setLayoutParams(titleParam);
                // The title shows the owner's name when there is one, otherwise the
                // medical-history string, both upper-cased.
                if(mPetOwner != null)
                    txtPetOwnerName.setText(mPetOwner.name.toUpperCase(Locale.US));
                else
                    txtPetOwnerName.setText(getString(R.string.medical_history).toUpperCase(Locale.US));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The consultation item follows mShowEndCosultancyMenuOption, which is false for non-vets
        // and for a null owner; edit and delete pet are also hidden without an owner.
        getMenuInflater().inflate(R.menu.activity_medicine_menu_option, menu);
        if(mShowEndCosultancyMenuOption)
        {
            menu.findItem(R.id.actionConsultation).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.actionConsultation).setVisible(false);
        }

        if(mPetOwner == null)
        {
            menu.findItem(R.id.actionEditPet).setVisible(false);
            menu.findItem(R.id.actionDeletePet).setVisible(false);
        }
        // The toolbar title is positioned here because the menu has just been inflated, which
        // changes the width of the toolbar contents used in the calculation.
        setToolbar(toolbar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        super.onOptionsItemSelected(item);
        // The base class handles the item first; this method then acts on the item and always
        // returns false.
        switch (item.getItemId())
        {
            case R.id.actionConsultation:
                // The consultation action opens a popup anchored to the menu item's view, with two
                // entries whose ids are the WRITE_INVOICE and END_CONSULTATION constants.
                PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.actionConsultation));
                popupMenu.getMenu().add(Menu.NONE, WRITE_INVOICE, Menu.NONE, "Write Invoice");
                popupMenu.getMenu().add(Menu.NONE, END_CONSULTATION, Menu.NONE, "End Consultation");
                rgMedicalTab.getCheckedRadioButtonId();

                // The popup listener maps entry ids to actions: ending the consultation, writing
                // an invoice, or setting an edit or delete action on the deworming page when that
                // fragment exists.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        Fragment fragment = null;
                        switch (item.getItemId())
                        {
                            case END_CONSULTATION:
                                showEndConsultationDialogAlert();
                                break;
                            case WRITE_INVOICE:
                                showPaymentDialogAlert();
                                break;
                            case EDIT_DEWORMING:
                                fragment = mPagerAdapter.getRegisteredFragment(2);
                                if(fragment != null && fragment instanceof DewormingFragment)
                                    ((DewormingFragment)fragment).setChangeAction(DewormingFragment.ACTION.EDIT);
                                break;
                            case DELETE_DEWORMING:
                                fragment = mPagerAdapter.getRegisteredFragment(2);
                                if(fragment != null && fragment instanceof DewormingFragment)
                                    ((DewormingFragment)fragment).setChangeAction(DewormingFragment.ACTION.DELETE);
                                break;
                        }
                        return false;
                    }
                });

                popupMenu.show();
                break;
            case R.id.actionEditPet:
                // Editing goes to a different screen per user type, both started for a result
                // under EDIT_PET; pet owners also pass for_edit_pet set to true.
                if(mUserType == UserType.vet)
                {
                    Intent intent = new Intent(mContext, AddPetActivity.class);
                    intent.putExtra("pet_owner", mPetOwner);
                    intent.putExtra("pet", mPet);
                    startActivityForResult(intent, EDIT_PET);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                else if(mUserType == UserType.petOwner)
                {
                    Intent intent = new Intent(mContext, AddPetHostActivity.class);
                    intent.putExtra("pet_owner", mPetOwner);
                    intent.putExtra("pet", mPet);
                    intent.putExtra("for_edit_pet", true);
                    startActivityForResult(intent, EDIT_PET);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            case R.id.actionDeletePet:
                showDeletePetDialogAlert();
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from an EDIT_PET screen counts: the returned "pet" replaces mPet, the
        // header is redrawn, and isPetEdited changes how back behaves.
        if(requestCode == EDIT_PET)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                mPet = (Pet) data.getSerializableExtra("pet");
                setPetDetail();
                isPetEdited = true;
            }
        }
    }

    /**
     * Asks for confirmation and, on yes, sends the end-consultation request for the current pet's
     * id.
     */
    private void showEndConsultationDialogAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(R.string.end_consultation_alert);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                endConsultation(String.valueOf(mPet.petId));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showPaymentDialogAlert()
    {
        // Builds the payment-method dialog; the chosen method decides the payment_mode extra
        // passed to the invoice screen.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_payment_method, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // This sets the color for everything behind the view
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        // An alpha of 210 out of 255 keeps the white window background slightly see-through.
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog is shown before its views are styled and wired, since they belong to the
        // inflated view already attached to it.
        dialog.show();

        final GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-15024686, -15033670});
        // The header gets the same two-colour gradient used elsewhere on this screen, at an alpha
        // of 200.
        topBar.setAlpha(200);

        ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        Button btnCash = (Button) view.findViewById(R.id.btnCash);
        Button btnCard = (Button) view.findViewById(R.id.btnCard);
        Button btnCheque = (Button) view.findViewById(R.id.btnCheque);

        rlTopLayout.setBackground(topBar);

        View.OnClickListener dismissListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        };

        // One listener serves all three payment buttons and compares the clicked view by reference
        // to pick the cash, card or cheque string.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                Intent intent = new Intent(mContext, WriteInvoiceActivity.class);
                intent.putExtra("pet", mPet);
                intent.putExtra("pet_owner", mPetOwner);
                if(v == btnCash)
                    intent.putExtra("payment_mode", getString(R.string.cash));
                else if(v == btnCard)
                    intent.putExtra("payment_mode", getString(R.string.card));
                else if(v == btnCheque)
                    intent.putExtra("payment_mode", getString(R.string.cheque));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };
        rlDismiss.setOnClickListener(dismissListener);
        imgDismiss.setOnClickListener(dismissListener);
        btnCard.setOnClickListener(listener);
        btnCash.setOnClickListener(listener);
        btnCheque.setOnClickListener(listener);
    }

    /**
     * Call webservice API to end consultation
     * @param petId
     */
    private void endConsultation(final String petId)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pet_id", petId);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.endConsultationApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // A null body or error field throws inside this try, which is caught below and
                // shown as the server-unreachable alert.
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (response.body().success) {
                        Intent intent = new Intent(mContext, VetHomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    } else
                    {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode)
                                    {

                                    }
                                }, response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // A canceled call shows nothing; only connection, timeout, socket and unknown-host
                // failures show the no-internet popup, whose retry sends the same pet id again.
                // Other failures only dismiss the progress dialog.
                if (!call.isCanceled())
                {
                    if(t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException)
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode)
                            {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode)
                            {
                                endConsultation(petId);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        // The dialog is created after enqueue, yet Retrofit on Android delivers callbacks on the
        // main thread, so they cannot run before this method returns and mProgressDialog is
        // already assigned. The call is passed to the dialog helper.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Asks for confirmation before deleting the pet; only yes calls deletePet.
     */
    private void showDeletePetDialogAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.delete_pet_alert));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                deletePet();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each start closes the action panel and re-expands the app bar, so returning from another
        // screen shows the header in its default state.
        collapseActionButton();
        appBarLayout.setExpanded(true, true);
        // The flag is false on the first start, when the pager has no fragments to reload, and is
        // set true afterwards so later starts refresh the current page.
        if(mReloadFragmentNeeded)
            reloadSelectedFragment();
        mReloadFragmentNeeded = true;
        // Reloads vaccination types from the local database on each start; a null or empty result
        // leaves the cache untouched, and a non-empty one rebuilds it with the placeholder at
        // index 0.
        VaccinationHandler.getInstance(mContext).getVaccinationFromDB(new OnVaccinationResponseListener()
        {
            @Override
            public void onResponseComplete(ArrayList<VaccinationType> vaccinationList)
            {
                if (vaccinationList != null && vaccinationList.size() != 0)
                {
                    // Clearing first stops types from piling up across repeated starts.
                    mVaccinationTypeList.clear();
                    VaccinationType vacciTypePlaceHolder = new VaccinationType();
                    vacciTypePlaceHolder.typeId = "0";
                    vacciTypePlaceHolder.typeName = mContext.getString(R.string.select_type);
                    mVaccinationTypeList.add(0, vacciTypePlaceHolder);
                    mVaccinationTypeList.addAll(vaccinationList);
                }
            }
        });
    }

    /**
     * Delete pet on the server
     */
    private void deletePet()
    {
        // Sends the pet id, the user type string as "deleted_by", and the logged user's id as
        // "deleted_by_id"; for any user type other than vet or pet owner the id stays the empty
        // string.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pet_id", String.valueOf(mPet.petId));
        map.put("deleted_by", mUserType.getType());
        String userId = "";
        if(mUserType == UserType.vet)
            userId = ((Vet)AppPrefManager.getInstance(mContext).getLoggedUserInstance()).userId;
        else if(mUserType == UserType.petOwner)
            userId = ((PetOwner)AppPrefManager.getInstance(mContext).getLoggedUserInstance()).id;

        map.put("deleted_by_id", userId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deletePetApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // On success the server's message is shown, and its OK button sends vets to
                    // PetListActivity with FLAG_ACTIVITY_CLEAR_TOP and sends pet owners back
                    // through onBackPressed.
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode)
                                    {
                                        if(mUserType == UserType.vet)
                                        {
                                            Intent intent = new Intent(mContext, PetListActivity.class);
                                            intent.putExtra("pet_owner", mPetOwner);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                        }
                                        else if(mUserType == UserType.petOwner)
                                            onBackPressed();
                                    }
                                }, response.body().message.msg,
                                response.body().message.title,
                                0);
                    } else
                    {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode)
                                    {

                                    }
                                }, response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // Failure handling matches endConsultation: nothing on cancel, and a retry popup
                // for network-type errors that runs deletePet again with the current mPet.
                if (!call.isCanceled())
                {
                    if(t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException)
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode)
                            {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode)
                            {
                                deletePet();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Load deworming list from server
     */
    public void loadDewormingList(final OnDewormingResponseListener responseListener)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getDewormingListApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                try
                {
                    // Also dismisses whichever progress dialog is current, so it closes the one
                    // created at the end of this method.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (response.body().success)
                    {
                        ArrayList<DewormingName> dewormingNames = null;
                        if(response.body().payload.dewormingNames != null)
                        {
                            dewormingNames = response.body().payload.dewormingNames;
                        }

                        if(dewormingNames == null || dewormingNames.size() == 0)
                            CommonUtils.showAlertMessage(mContext, null, response.body().message.msg, "", 0);
                        else
                            responseListener.onResponseComplete(dewormingNames);
                    }
                    else
                    {
                        // An unsuccessful response shows the server's error title and message, and
                        // the listener is not called.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode)
                                    {

                                    }
                                }, response.body().error.errorMessage,
                                response.body().error.errorTitle,
                                0);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (!call.isCanceled())
                {
                    if(t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException)
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode)
                            {
                            }

                            // Retry passes the same listener along, so the deworming dialog still
                            // opens once a retried request succeeds.
                            @Override
                            public void onRetryClickListener(int reqCode)
                            {
                                loadDewormingList(responseListener);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        // This progress dialog uses the loading string rather than please-wait, and replaces any
        // earlier dialog held in mProgressDialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.loading), true, call);
        mProgressDialog.show();
    }

    /**
     * Opens the prescription screen with the pet and owner extras; used by both the history-page
     * add button and the vet picker dialog.
     */
    private void goToWritePrescriptionActivity()
    {
        Intent intent = new Intent(mContext, WritePrescriptionActivity.class);
        intent.putExtra("pet", mPet);
        intent.putExtra("pet_owner", mPetOwner);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Vet-only picker offering upload report, write prescription or diagnosis report; each choice
     * dismisses the dialog before starting its screen with the pet and owner extras.
     */
    private void showPickerForReportOrPrescriptionDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_prescription_report_picker, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // This sets the color for everything behind the view
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.show();

        final GradientDrawable gdCircle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-13092808, -13092808});
        gdCircle.setCornerRadius(resources.getDimension(R.dimen.pet_medicine_act_or_circle_height_width));
        gdCircle.setAlpha(210);

        final GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-15024686, -15033670});
        topBar.setAlpha(200);

        RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        ImageView imgOrCircle = (ImageView) view.findViewById(R.id.imgCircle);
        TextView txtUploadReport = (TextView) view.findViewById(R.id.txtUploadReport);
        TextView txtWritePrescription = (TextView) view.findViewById(R.id.txtWritePrescription);
        TextView txtDiagnosisReport = (TextView) view.findViewById(R.id.txtDiagnosisReport);
        RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);

        rlTopLayout.setBackground(topBar);
        imgOrCircle.setBackground(gdCircle);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener handles every view in the dialog by id; the dismiss area and the
                // dismiss icon share a case.
                switch (v.getId())
                {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        break;
                    case R.id.txtUploadReport:
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, ReportActivity.class);
                        intent.putExtra("pet", mPet);
                        intent.putExtra("pet_owner", mPetOwner);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.txtWritePrescription:
                        dialog.dismiss();
                        goToWritePrescriptionActivity();
                        break;
                    case R.id.txtDiagnosisReport:
                        dialog.dismiss();
                        Intent diagnosisIntent = new Intent(mContext, AddDiagnosisReportActivity.class);
                        diagnosisIntent.putExtra("pet", mPet);
                        diagnosisIntent.putExtra("pet_owner", mPetOwner);
                        startActivity(diagnosisIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                }
            }
        };
        rlDismiss.setOnClickListener(listener);
        imgDismiss.setOnClickListener(listener);
        txtUploadReport.setOnClickListener(listener);
        txtWritePrescription.setOnClickListener(listener);
        txtDiagnosisReport.setOnClickListener(listener);
    }

    private void reloadSelectedFragment()
    {
        // Detaching and re-attaching the current page in one transaction makes the fragment
        // rebuild its view so it shows fresh data after returning to this screen; onStart calls it
        // only after the first start.
        Fragment fragment = mPagerAdapter.getRegisteredFragment(medicalHistoryPager.getCurrentItem());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.detach(fragment);
        ft.attach(fragment);
        ft.commit();
    }

    /**
     * Puts the action area back to its closed state: panel invisible, close icon gone, and
     * view-more shown only when there is an owner.
     */
    public void collapseActionButton()
    {
        rlViewDetailAction.setVisibility(View.INVISIBLE);
        rlCrossIcon.setVisibility(View.GONE);
        if(mPetOwner == null)
            rlViewMore.setVisibility(View.INVISIBLE);
        else
            rlViewMore.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the hosted fragments read the pet and owner this screen was opened with.
     */
    public Pet getPet()
    {
        return mPet;
    }

    public PetOwner getPetOwner()
    {
        return mPetOwner;
    }

    /**
     * Pager adapter with a fixed page order: 0 medical history, 1 vaccination, 2 deworming. The
     * tab listener and the fragment casts elsewhere in this class depend on that order.
     */
    private class HistoryViewPagerAdapter extends SmartFragmentStatePagerAdapter
    {
        public HistoryViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only positions 0 to 2 make a fragment, and getCount limits the pager to exactly
            // those; any other position would return null.
            Fragment fragment = null;
            if(position == 0)
                fragment = new MedicalHistoryFragment();
            else if(position == 1)
                fragment = new VaccinationFragment();
            else if(position == 2)
                fragment = new DewormingFragment();

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
