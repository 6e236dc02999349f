/*
 * Shows one pet's details, passed in as a serialized extra, with a swipeable photo gallery, and
 * can hand a like/dislike or accept/decline choice back to the calling screen through setResult.
 * onCreate reads the intent flags, chooses the icons and what to hide, and fills the text fields.
 * The gallery is built later in onWindowFocusChanged and is guarded by viewPagerConfigured. The
 * flags isFromRequestScreen and viewPetDetailOnly decide which result is sent and what is hidden.
 * An action click first checks connectivity, then finishes with a result extra and a slide
 * animation.
 */
package com.tellanor.droid.controller.matemaking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Gallery;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Acts as its own ViewBinder and click listener; getViewReferences must run before
 * setListenerOnViews and before anything touches the view fields.
 */
public class MMPetDetailActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = MMPetDetailActivity.class.getSimpleName();
    private Context mContext;
    private PetOwner mLoggedPetOwner;
    private Pet mPet;

    //views
    private ImageView imgLike, imgDislike;
    private ViewPager vpPetGallery;
    private LinearLayout llMateMakingFooter;

    //Text Views
    public TextView txtPetName, txtDob, txtPetBreed, txtGender, txtWeight, txtPetDescription, txtDistance;
    private RelativeLayout rlMMDetailBack;

    /**
     * Set once the pager has been sized and given an adapter, so later focus gains do not rebuild
     * the gallery.
     */
    private boolean viewPagerConfigured;
    /**
     * True when opened from a mating request; switches the icons to accept/decline and routes
     * clicks to sendResultToRequestListActivity.
     */
    private boolean isFromRequestScreen;
    /**
     * Read-only mode: hides the action footer and the distance text.
     */
    private boolean viewPetDetailOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mm_pet_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // The keys must match those used by the launching screen; a missing boolean extra
            // defaults to false.
            mPet = (Pet) intent.getSerializableExtra("pet");
            isFromRequestScreen = intent.getBooleanExtra("coming_from_mating_request", false);
            viewPetDetailOnly = intent.getBooleanExtra("view_pet_detail_only", false);
        }

        // View lookups must come before the listeners and the icon changes below, which
        // dereference these fields.
        getViewReferences();
        setListenerOnViews();

        if (isFromRequestScreen) {
            imgDislike.setImageResource(R.drawable.ic_big_red_cross);
            imgLike.setImageResource(R.drawable.ic_big_right_tick);

            // An accepted request hides both buttons so it cannot be answered again; any other
            // status keeps them visible.
            if (mPet.matingRequestStatus.equalsIgnoreCase("accepted")) {
                imgDislike.setVisibility(View.INVISIBLE);
                imgLike.setVisibility(View.INVISIBLE);
            } else {
                imgDislike.setVisibility(View.VISIBLE);
                imgLike.setVisibility(View.VISIBLE);
            }
        } else {
            imgDislike.setImageResource(R.drawable.ic_green_cross);
            imgLike.setImageResource(R.drawable.ic_green_heart);
        }

        if (viewPetDetailOnly) {
            llMateMakingFooter.setVisibility(View.GONE);
            txtDistance.setVisibility(View.GONE);
        }

        // Only the text fields are filled here; the gallery waits for window focus in
        // onWindowFocusChanged.
        setPetDetail(mPet);
    }

    @Override
    public void getViewReferences() {
        imgLike = (ImageView) findViewById(R.id.imgLike);
        imgDislike = (ImageView) findViewById(R.id.imgDislike);
        vpPetGallery = (ViewPager) findViewById(R.id.vpPetGallery);
        txtPetName = (TextView) findViewById(R.id.txtPetName);
        txtPetBreed = (TextView) findViewById(R.id.txtBreedType);
        txtGender = (TextView) findViewById(R.id.txtGender);
        txtDob = (TextView) findViewById(R.id.txtDob);
        txtWeight = (TextView) findViewById(R.id.txtPetWeight);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        // The description field is held as a TextView, and the cast from EditText works because
        // EditText is a TextView subclass.
        txtPetDescription = (EditText) findViewById(R.id.txtPetDescription);
        llMateMakingFooter = (LinearLayout) findViewById(R.id.llMateMakingFooter);
        rlMMDetailBack = (RelativeLayout) findViewById(R.id.rlMateMakingBack);

    }

    @Override
    public void setListenerOnViews() {
        imgLike.setOnClickListener(this);
        imgDislike.setOnClickListener(this);
        rlMMDetailBack.setOnClickListener(this);

        setClickEffectOnImage(imgDislike);
        setClickEffectOnImage(imgLike);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only on the first focus gain; after that viewPagerConfigured stays true for the
        // life of this activity.
        if (hasFocus && !viewPagerConfigured) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vpPetGallery.getLayoutParams();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            final int heightPixels = displayMetrics.heightPixels;
            final int widthPixels = displayMetrics.widthPixels;
            // 16 / 16 is integer arithmetic equal to 1, so the height equals the screen width; a
            // 1080 px wide screen gives a 1080 px tall, square pager.
            params.height = ((16 / 16) * widthPixels);
            vpPetGallery.setLayoutParams(params);
            viewPagerConfigured = true;

            //Sort the gallery and move the certificate image to the end
            if (mPet.galleries == null)
                mPet.galleries = new ArrayList<Gallery>();
            // Sorts by Gallery's own compareTo, then moves only the first "certificate" entry to
            // the end: [photoA, cert, photoB] becomes [photoA, photoB, cert], while any later
            // certificate entries keep their sorted place.
            Collections.sort(mPet.galleries);

            int certIndex = -1;
            for (int i = 0, size = mPet.galleries.size(); i < size; i++) {
                if (mPet.galleries.get(i).type.equalsIgnoreCase("certificate")) {
                    certIndex = i;
                    break;
                }
            }
            if (certIndex != -1) {
                Gallery certGallery = mPet.galleries.get(certIndex);
                mPet.galleries.remove(certIndex);
                mPet.galleries.add(certGallery);
            }

            vpPetGallery.setAdapter(new ViewPagerAdapter(mPet.galleries));
            // An offscreen limit equal to the gallery size keeps every page instantiated, so each
            // image is requested once rather than again on swipes.
            vpPetGallery.setOffscreenPageLimit(mPet.galleries.size());

            // The dot indicator is attached only when there are two or more images; with zero or
            // one image it is left unattached.
            if (mPet.galleries != null && mPet.galleries.size() > 1) {
                CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
                titleIndicator.setFillColor(Color.parseColor("#009DB5"));
                titleIndicator.setStrokeColor(Color.TRANSPARENT);
                titleIndicator.setPageColor(Color.WHITE);
                titleIndicator.setViewPager(vpPetGallery);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlMateMakingBack:
                onBackPressed();
                break;

            case R.id.imgDislike:

                // Neither action button closes the screen without connectivity; a toast is shown
                // and the screen stays open.
                if (!CommonUtils.isConnectedToInternet(mContext)) {
                    Toast.makeText(mContext, getString(R.string.no_internet_msg), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The same button means decline on the request screen and dislike on the
                // suggestion screen.
                if (isFromRequestScreen) {
                    sendResultToRequestListActivity(false);
                } else {
                    sendResultToMatingSuggestionActivity(false);
                }
                break;

            case R.id.imgLike:

                if (!CommonUtils.isConnectedToInternet(mContext)) {
                    Toast.makeText(mContext, getString(R.string.no_internet_msg), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFromRequestScreen) {
                    sendResultToRequestListActivity(true);
                } else {
                    sendResultToMatingSuggestionActivity(true);
                }
                break;
        }
    }

    /**
     * Returns RESULT_OK with liked_pet for the caller's onActivityResult; the transition override
     * after finish() plays the slide-right exit.
     */
    private void sendResultToMatingSuggestionActivity(boolean isLiked) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("liked_pet", isLiked);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Also returns pet_id so the request list can tell which pet's request was answered.
     */
    private void sendResultToRequestListActivity(boolean isAccepted) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("is_accepted", isAccepted);
        returnIntent.putExtra("pet_id", mPet.petId);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation as the result paths; the header back area also ends up
        // here through onClick.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Pages one inflated image view per Gallery entry, reading the list passed in, which is
     * mPet.galleries after the sort and certificate move.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private DisplayImageOptions displayImageOptions;
        private ArrayList<Gallery> galleries;

        public ViewPagerAdapter(ArrayList<Gallery> galleries) {
            this.galleries = galleries;
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public int getCount() {
            return this.galleries.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page is keyed by its own view, because instantiateItem returns the inflated
            // page as the key object.
            return v == (View) o;
        }

        @Override
        public Object instantiateItem(View collection, int pos) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the ViewPager supplies layout params when the page is
            // added below.
            final View page = inflater.inflate(R.layout.row_mm_pet_gallery, null);

            ImageView imageView = (ImageView) page.findViewById(R.id.imgPetGallery);
            final ProgressBar progressBar = (ProgressBar) page.findViewById(R.id.pbLoader);
            // Loads the image through the shared imageLoader with memory and disk caching and
            // EXIF-aware orientation; the listener shows this page's spinner at start and hides it
            // on completion, failure or cancellation.
            imageLoader.displayImage(this.galleries.get(pos).path, imageView, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    progressBar.setVisibility(View.GONE);
                }
            });

            ((ViewPager) collection).addView(page, 0);
            // This view is the key that isViewFromObject compares against and that destroyItem
            // later removes.
            return page;
        }

        /**
         * Removes the page's view from the pager when the pager drops that position.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }


    private void setPetDetail(Pet mPet) {
        // Name and breed are capitalized per word and then trimmed. Gender is upper-cased with
        // Locale.US so the result does not change with the device locale.
        txtPetName.setText(CommonUtils.capitalizeWordFirstLetter(mPet.name).trim());
        txtPetBreed.setText(CommonUtils.capitalizeWordFirstLetter(mPet.breedName).trim());
        txtGender.setText(mPet.gender.toUpperCase(Locale.US));

        // A null or blank description leaves the field's text as set in the layout.
        if (mPet.description != null && mPet.description.trim().length() != 0)
            txtPetDescription.setText(mPet.description);

        //Calculating the pet's age
        if (mPet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
            // The birth date "0000-00-00" is treated as unknown and shown as dashes for both years
            // and months.
            txtDob.setText(getResources().getString(R.string.double_dash) + " YEAR " + getResources().getString(R.string.double_dash) + " MONTH");
        } else
            txtDob.setText(CommonUtils.calculateAge(mPet.dateOfBirth).toUpperCase(Locale.US));

        //Calculating pet's Weight
        if (mPet.weight.equalsIgnoreCase("0.00")) {
            // A weight of "0.00" shows as dashes. Any other value is parsed and formatted to one
            // decimal, so "12.46" shows as "12.5 KG". Distance below is formatted the same way in
            // Km.
            txtWeight.setText(getResources().getString(R.string.double_dash) + " KG");
        } else
            txtWeight.setText(String.format(Locale.US, "%.1f", Double.parseDouble(mPet.weight)) + " KG");

        //Distance of pet
        txtDistance.setText(String.format(Locale.US, "%.1f", Double.valueOf(mPet.distance)) + " Km");
    }
}
