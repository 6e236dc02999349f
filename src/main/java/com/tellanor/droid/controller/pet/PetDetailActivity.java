/*
 * Shows one pet's details next to its owner's name and phone, fetching the pet from the web
 * service each time the screen starts, filling read-only fields and paging through the pet's
 * gallery images. The caller passes "pet_owner" and "pet" extras, and the pet's id keys every
 * request. The edit button opens a vet or host edit screen depending on the logged user type. A
 * successful edit stores the returned pet, so leaving the screen hands it back as a result. The
 * current gallery index is shared by the arrow buttons, the pager and its page change listener,
 * which also shows or hides the arrows.
 */
package com.tellanor.droid.controller.pet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.vet.AddPetActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PetDetailActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = PetDetailActivity.class.getSimpleName();
    private Context mContext;
    private TextView txtPetOwnerName, txtPetOwnerMob;
    private EditText editPetName, editGender, editPetBreed, editDob, editWeight, editNuetrayed;
    private RelativeLayout rlPetDetailBack, rlEditPet;
    private ImageView imgNext, imgPrevious;
    private ViewPager vpPetGallery;
    private PetOwner mPetOwner;
    private Pet mPet;
    private ProgressDialog mProgressDialog;
    /**
     * Index of the gallery page on screen, kept in step by pageChangeListener and clamped by the
     * arrow handlers to 0..size-1; it survives a refetch, so setGalleryAdapter reopens at the same
     * index.
     */
    private int mGalleryCurrentPosition;
    /**
     * Request code that onActivityResult matches to recognise results from either edit screen.
     */
    private final int EDIT_PET = 16;
    /**
     * Set only when an edit screen returns RESULT_OK; it decides whether onBackPressed finishes
     * with a result or goes back normally.
     */
    private boolean isPetEdited;
    /**
     * Image URLs backing the pager; the same list instance is handed to each new adapter, so it is
     * cleared and refilled on every fetch before the adapter is replaced.
     */
    private ArrayList<String> mPetGalleryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;
        // Views must be looked up before listeners are attached, because setListenerOnViews
        // dereferences these fields.
        getViewReferences();
        setListenerOnViews();

        Intent intent = getIntent();
        if (intent != null) {
            // The caller must supply both extras: the owner is read right below, and the pet's id
            // is needed by every fetch in onStart.
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
        }
        txtPetOwnerName.setText(mPetOwner.name);
        txtPetOwnerMob.setText(mPetOwner.phoneNumber);
        // Created here, before onStart's first fetch fills it.
        mPetGalleryList = new ArrayList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than onCreate refreshes the details whenever the screen comes
        // back to the front, including after an edit screen closes.
        getPetDetail();
    }

    @Override
    public void getViewReferences() {
        txtPetOwnerName = (TextView) findViewById(R.id.txtPetOwnerName);
        txtPetOwnerMob = (TextView) findViewById(R.id.txtPetOwnerMobNo);
        editPetName = (EditText) findViewById(R.id.editPetName);
        editGender = (EditText) findViewById(R.id.editPetGender);
        editPetBreed = (EditText) findViewById(R.id.editPetBreed);
        editDob = (EditText) findViewById(R.id.editPetDOB);
        editWeight = (EditText) findViewById(R.id.editPetWeight);
        editNuetrayed = (EditText) findViewById(R.id.editPetNuetryed);
        rlPetDetailBack = (RelativeLayout) findViewById(R.id.rlPetDetailBack);
        rlEditPet = (RelativeLayout) findViewById(R.id.rlEditPet);
        vpPetGallery = (ViewPager) findViewById(R.id.petGallery);
        imgNext = (ImageView) findViewById(R.id.imgNext);
        imgPrevious = (ImageView) findViewById(R.id.imgPre);
    }

    @Override
    public void setListenerOnViews() {
        rlPetDetailBack.setOnClickListener(this);
        imgPrevious.setOnClickListener(this);
        imgNext.setOnClickListener(this);
        rlEditPet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlPetDetailBack:
                onBackPressed();
                break;
            case R.id.rlEditPet:
                // Vets edit through AddPetActivity; any other user type goes to AddPetHostActivity
                // with the "for_edit_pet" flag. Both screens receive the same owner and pet and
                // report back under EDIT_PET.
                if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
                    Intent intent = new Intent(mContext, AddPetActivity.class);
                    intent.putExtra("pet_owner", mPetOwner);
                    intent.putExtra("pet", mPet);
                    startActivityForResult(intent, EDIT_PET);
                } else {
                    Intent intent = new Intent(mContext, AddPetHostActivity.class);
                    intent.putExtra("pet_owner", mPetOwner);
                    intent.putExtra("pet", mPet);
                    intent.putExtra("for_edit_pet", true);
                    startActivityForResult(intent, EDIT_PET);
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.imgNext:
                // Stepping past the end is clamped: with 3 images at index 2, next gives 3, which
                // is set back to 2.
                mGalleryCurrentPosition++;
                if (mGalleryCurrentPosition > mPetGalleryList.size() - 1) {
                    mGalleryCurrentPosition = mPetGalleryList.size() - 1;
                }
                vpPetGallery.setCurrentItem(mGalleryCurrentPosition, false);
                // The listener is called directly so that arrow visibility and the stored index
                // are refreshed even when clamping leaves the pager on the same page.
                pageChangeListener.onPageSelected(vpPetGallery.getCurrentItem());
                break;
            case R.id.imgPre:
                mGalleryCurrentPosition--;
                if (mGalleryCurrentPosition < 0) {
                    mGalleryCurrentPosition = 0;
                }
                vpPetGallery.setCurrentItem(mGalleryCurrentPosition, false);
                pageChangeListener.onPageSelected(vpPetGallery.getCurrentItem());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // After an edit, the first gallery entry becomes the pet's profile image. finish() with
        // RESULT_OK is used instead of the default back so the updated pet reaches the caller. The
        // alert OK buttons and progress cancel also route through here.
        if (isPetEdited) {
            mPet.profileImage = mPetGalleryList.get(0);
            Intent intent = new Intent();
            intent.putExtra("pet", mPet);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the edit screen is expected to carry the updated pet under "pet"; only
        // then is the screen marked as edited.
        if (requestCode == EDIT_PET && resultCode == RESULT_OK) {
            mPet = (Pet) data.getSerializableExtra("pet");
            isPetEdited = true;
        }
    }

    /**
     * Get Pet Detail
     */
    private void getPetDetail() {
        // Declared final so the progress dialog's cancel listener below can cancel it.
        final Call<HttpResponse> call;
        HashMap<String, String> params = new HashMap<>();
        params.put("pet_id", String.valueOf(mPet.petId));
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        call = apiService.getPetDetailApiCall(params);
        // The request runs asynchronously. Retrofit delivers these callbacks on the main thread,
        // which lets them touch views directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    // The spinner is dismissed first so every outcome, success or error, removes
                    // it.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // A false success flag shows the server's own error title and message, and OK
                    // closes the screen.
                    if (response.body().success) {
                        ArrayList<Pet> petList = response.body().payload.pets;
                        // A successful reply with no pets is treated as an error: a generic
                        // message whose OK closes the screen.
                        if (petList != null && petList.size() != 0) {
                            // Only the first pet in the payload is shown.
                            Pet pet = petList.get(0);
                            setPetDetail(pet);
                            // Clearing before refilling keeps repeated starts from stacking
                            // duplicate images.
                            mPetGalleryList.clear();
                            if (pet.galleries != null && pet.galleries.size() != 0) {
                                for (int i = 0; i < pet.galleries.size(); i++) {
                                    mPetGalleryList.add(pet.galleries.get(i).path);
                                }
                            }
                            // With no gallery, the profile image gives the pager one page. When it
                            // is null too, the adapter draws that page as a cat or dog
                            // placeholder.
                            if (mPetGalleryList.size() == 0) {
                                mPetGalleryList.add(pet.profileImage);
                            }
                            // A fresh adapter is built on every fetch over the refilled list.
                            setGalleryAdapter(mPetGalleryList);
                        } else {
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int apiType) {
                                    onBackPressed();
                                }
                            }, getString(R.string.something_went_wrong), "", 0);
                        }
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int apiType) {
                                onBackPressed();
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
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // Cancelled calls are ignored because cancelling comes from the progress dialog,
                // which has already left the screen.
                if (!call.isCanceled()) {
                    // Only network-level failures offer a retry popup. Any other failure shows
                    // that the server is unreachable and leaves the screen open.
                    if (t instanceof ConnectException
                            || t instanceof SocketTimeoutException
                            || t instanceof SocketException
                            || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int apiType) {
                                onBackPressed();
                            }

                            @Override
                            public void onRetryClickListener(int apiType) {
                                // Retry reissues the whole request, including a new progress
                                // dialog.
                                getPetDetail();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Shown after enqueuing and kept in the field so both callbacks can dismiss it. It is
        // cancelable, and cancelling it aborts the call and leaves the screen.
        mProgressDialog = ProgressDialog.show(mContext, "", getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (call != null)
                    call.cancel();
                if (dialog != null)
                    dialog.dismiss();
                onBackPressed();
            }
        });
        // A touch outside does not cancel; only the back key reaches the cancel listener.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Set Pet Detail
     *
     * @param pet
     */
    private void setPetDetail(Pet pet) {
        // Each text value is capitalised by CommonUtils.capitalizeWordFirstLetter, then trimmed.
        editPetName.setText(CommonUtils.capitalizeWordFirstLetter(pet.name).trim());
        editGender.setText(CommonUtils.capitalizeWordFirstLetter(pet.gender).trim());
        editPetBreed.setText(CommonUtils.capitalizeWordFirstLetter(pet.breedName).trim());
        // The exact string "0000-00-00" means no birth date and is shown as a double dash; any
        // other value goes through CommonUtils.convertDateIntoddMMyyyyFormat.
        if (pet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
            editDob.setText(getString(R.string.double_dash));
        } else {
            editDob.setText(CommonUtils.convertDateIntoddMMyyyyFormat(pet.dateOfBirth).trim());
        }
        // Only the exact string "0.00" shows as a dash. Other weights print with one decimal in
        // Locale.US, so the separator is always a dot: "12.50" gives "12.5 KG", "7" gives "7.0
        // KG", and "0" gives "0.0 KG".
        if (pet.weight.equalsIgnoreCase("0.00")) {
            editWeight.setText(getString(R.string.double_dash) + " KG");
        } else {
            editWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(pet.weight)) + " KG");
        }


        // Only the exact string "1" shows Yes; any other value shows No.
        editNuetrayed.setText(pet.neuteredSpayed.equals("1") ? "Yes" : "No");
    }

    /**
     * Set Gallery Adapter
     *
     * @param imageList
     */
    private void setGalleryAdapter(ArrayList<String> imageList) {
        // The adapter wraps the shared list, and the stored index is restored on the new adapter.
        vpPetGallery.setAdapter(new ViewPagerAdapter(imageList));
        vpPetGallery.setCurrentItem(mGalleryCurrentPosition);
        vpPetGallery.addOnPageChangeListener(pageChangeListener);
        // The listener is registered after the current item is set, so it is invoked by hand to
        // store the index and set the arrows for the opening page.
        pageChangeListener.onPageSelected(vpPetGallery.getCurrentItem());
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Stored so the arrow handlers step from the page the user swiped to. Arrow cases: one
            // image hides both; first of several shows only next; last of several shows only
            // previous. Any other page shows both, e.g. index 1 of 3.
            mGalleryCurrentPosition = position;
            //Hide next and previous icon if it's first or last image
            if (position == 0 && mPetGalleryList.size() == 1) {
                imgNext.setVisibility(View.GONE);
                imgPrevious.setVisibility(View.GONE);
            } else if (position == 0 && mPetGalleryList.size() > 1) {
                imgNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.GONE);
            } else if (position == mPetGalleryList.size() - 1 && mPetGalleryList.size() > 1) {
                imgNext.setVisibility(View.GONE);
                imgPrevious.setVisibility(View.VISIBLE);
            } else {
                imgNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * Supplies one page per entry in the URL list, each inflated from row_pet_gallery and removed
     * again when the pager discards it.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Shared by every page: images are cached in memory and on disk and drawn with rounded
         * corners whose radius comes from the pet_gallery_image_dimension resource.
         */
        private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelOffset(R.dimen.pet_gallery_image_dimension))).build();
        private ArrayList<String> mImageUrlList;

        public ViewPagerAdapter(ArrayList<String> urlList) {
            this.mImageUrlList = urlList;
        }

        @Override
        public int getCount() {
            return mImageUrlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, since instantiateItem returns the inflated view.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Inflated without a parent, then attached to the pager below.
            View petGalleryView = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_pet_gallery, null);
            ImageView imgPet = (ImageView) petGalleryView.findViewById(R.id.imgPetPic);
            final ImageView imgBlur = (ImageView) petGalleryView.findViewById(R.id.imgBlur);
            final ProgressBar pbLoader = (ProgressBar) petGalleryView.findViewById(R.id.imgLoader);
            // A non-null URL loads asynchronously. The progress bar shows while it loads and hides
            // on completion, failure or cancellation.
            if (mImageUrlList.get(position) != null) {
                imageLoader.displayImage(mImageUrlList.get(position), imgPet, displayImageOptions, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        pbLoader.setVisibility(View.GONE);
                        // On success a blurred copy of the bitmap (radius 25, full sampling) fills
                        // imgBlur.
                        Blurry.with(mContext).radius(25).sampling(1).from(loadedImage).into(imgBlur);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        pbLoader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        pbLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        pbLoader.setVisibility(View.GONE);
                    }
                });
            } else {
                pbLoader.setVisibility(View.GONE);
                imgBlur.setBackgroundResource(R.drawable.grey_bg);
                // The cat icon is chosen when the pet type contains "cat" in any case, e.g.
                // "Siamese Cat"; every other type gets the dog icon.
                if (mPet.petType.toLowerCase(Locale.US).contains("cat")) {
                    imgPet.setBackgroundResource(R.drawable.cat_icon);
                } else {
                    imgPet.setBackgroundResource(R.drawable.dogt_icon);
                }
            }
            ((ViewPager) container).addView(petGalleryView, 0);
            return petGalleryView;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }
    }
}
