/*
 * Fills a RecyclerView with pet rows, or with a single message row when an item is marked as a
 * no-record placeholder. setData swaps in a copy of the list and redraws it, getItemViewType picks
 * the row kind from each item's recordType, and onCreateViewHolder and onBindViewHolder branch on
 * that kind. Pet rows show upper-cased text, a formatted age, weight and last visit, and a rounded
 * profile photo loaded through the injected ImageLoader, whose bitmap is also blurred into a
 * second image view. Tapping a pet row passes that pet and the owner set through setPetOwner to
 * the callback.
 */
package com.tellanor.droid.controller.vet.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.model.interfaces.OnItemClickCallbackListener;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

public class PetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder and onBindViewHolder compare
     * against them, so the two values must stay distinct.
     */
    private final int ITEM_TYPE_PET = 0;
    private final int ITEM_TYPE_NO_RECORD_FOUND = 1;
    private Context context;
    private OnItemClickCallbackListener onItemClickCallbackListener;
    private List<Pet> mItems = new ArrayList<>();

    /**
     * Handed to the click callback with every tapped pet; it stays null until setPetOwner is
     * called.
     */
    private PetOwner petOwner;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private Resources resources;

    public PetListAdapter(Context cnxt,
                          ImageLoader imgLoader,

                          OnItemClickCallbackListener callback) {
        onItemClickCallbackListener = callback;
        context = cnxt;
        resources = context.getResources();
        imageLoader = imgLoader;
        // Shared by every profile image: cached in memory and on disk, rotated by EXIF data, and
        // drawn with rounded corners whose radius is the pet_profile_dimension dimension in
        // pixels.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(resources.getDimensionPixelOffset(R.dimen.pet_profile_dimension)))
                .build();
    }

    public void setPetOwner(PetOwner petOwner) {
        this.petOwner = petOwner;
    }

    public void setData(ArrayList<Pet> data) {
        // Copies the given pets into a fresh list, so later changes to the caller's list do not
        // reach the adapter until setData is called again.
        mItems = new ArrayList<>();
        mItems.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // getItemViewType only yields the two codes tested below, so one branch always assigns
        // holder.
        RecyclerView.ViewHolder holder = null;
        if (viewType == ITEM_TYPE_NO_RECORD_FOUND) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_no_pet_owner_found, parent, false);
            holder = new NoRecordViewHolder(v);
        } else if (viewType == ITEM_TYPE_PET) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pet_list, parent, false);
            final PetViewHolder vh = new PetViewHolder(v);
            // Only pet rows get a click listener; the no-record row ignores taps.
            vh.rlParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at tap time rather than the bound one, because rows can
                    // move after binding; NO_POSITION means the row was removed or not yet laid
                    // out, so the tap is dropped.
                    int position = vh.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onItemClickCallbackListener.onItemClick(mItems.get(position), petOwner);
                }
            });
            holder = vh;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int itemType = getItemViewType(position);
        // Fetched for both row kinds; the no-record branch does not use it.
        final Pet pet = mItems.get(position);

        if (itemType == ITEM_TYPE_NO_RECORD_FOUND) {
            NoRecordViewHolder noRecordViewHolder = (NoRecordViewHolder) holder;
            noRecordViewHolder.txtNoDataFound.setText(context.getString(R.string.no_record_found));
        } else if (itemType == ITEM_TYPE_PET) {
            final PetViewHolder petViewHolder = (PetViewHolder) holder;
            // Upper-casing with Locale.US gives the same letters whatever the device language is.
            petViewHolder.txtPetName.setText(pet.name.toUpperCase(Locale.US));
            petViewHolder.txtBreedType.setText(pet.breedName.toUpperCase(Locale.US));
            petViewHolder.txtGender.setText(pet.gender.toUpperCase(Locale.US));

            // "0000-00-00" stands for an unknown date of birth
            if (pet.dateOfBirth.equalsIgnoreCase("0000-00-00")) {
                petViewHolder.txtDob.setText(resources.getString(R.string.double_dash) + " YEAR " + resources.getString(R.string.double_dash) + " MONTH");
            } else {
                petViewHolder.txtDob.setText(CommonUtils.calculateAge(pet.dateOfBirth).toUpperCase(Locale.US));
            }
            // A weight of exactly "0.00" shows dashes; any other value is parsed and shown with
            // one decimal, e.g. "12.50" becomes "12.5 KG". Double.valueOf throws if the text is
            // not a number.
            if (pet.weight.equalsIgnoreCase("0.00")) {
                petViewHolder.txtWeight.setText(resources.getString(R.string.double_dash) + " KG");
            } else {
                petViewHolder.txtWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(pet.weight)) + " KG");
            }

            if (pet.lastVisited != null && !pet.lastVisited.isEmpty()) {
                // Only the text before the first space is converted, so a date-time value keeps
                // just its date part before it is placed into the last_seen template; a null or
                // empty value shows the not-applicable text instead.
                petViewHolder.txtLastSeen.setText(String.format(resources.getString(R.string.last_seen), CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(pet.lastVisited.split(" ")[0])));
            } else {
                petViewHolder.txtLastSeen.setText(String.format(resources.getString(R.string.last_seen), resources.getString(R.string.not_applicable)));
            }
            // A whitespace-only URL counts as no image and falls through to the icon branch.
            if (pet.profileImage != null && !pet.profileImage.trim().isEmpty()) {
                // Clears any cat or dog icon left on a recycled holder by the else branch below.
                petViewHolder.imgPet.setBackgroundResource(0);
                imageLoader.displayImage(
                        pet.profileImage,
                        petViewHolder.imgPet,
                        displayImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);
                                // The loader is hidden on completion, failure and cancellation
                                // alike; only onLoadingStarted shows it.
                                petViewHolder.pbLoader.setVisibility(View.GONE);
                                // The loaded bitmap is blurred with radius 25 and no downsampling
                                // (sampling 1) into the separate imgBlur view.
                                Blurry.with(context)
                                        .radius(25)
                                        .sampling(1)
                                        .from(loadedImage)
                                        .into(petViewHolder.imgBlur);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                petViewHolder.pbLoader.setVisibility(View.VISIBLE);
                                // The grey background fills the blur view until the blurred bitmap
                                // arrives.
                                petViewHolder.imgBlur.setBackgroundResource(R.drawable.grey_bg);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                petViewHolder.pbLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                petViewHolder.pbLoader.setVisibility(View.GONE);
                            }
                        }
                );
            } else {
                // A recycled holder may still show another pet's photo and blur, so both images
                // are cleared before the placeholder is set.
                petViewHolder.imgBlur.setImageResource(0);
                petViewHolder.imgPet.setImageResource(0);
                petViewHolder.pbLoader.setVisibility(View.GONE);
                petViewHolder.imgBlur.setBackgroundResource(R.drawable.grey_bg);

                // Any type whose lower-cased text contains "cat" gets the cat icon, e.g. "Cat";
                // every other type, such as "Rabbit", gets the dog icon.
                if (pet.petType.toLowerCase(Locale.US).contains("cat")) {
                    petViewHolder.imgPet.setBackgroundResource(R.drawable.cat_icon);
                } else {
                    petViewHolder.imgPet.setBackgroundResource(R.drawable.dogt_icon);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item whose recordType equals "no_record_found" becomes the message row; a null or any
        // other recordType means a pet row. The placeholder is itself an element of mItems, so it
        // counts in getItemCount.
        return (mItems.get(position).recordType != null && mItems.get(position).recordType.equals("no_record_found")) ? ITEM_TYPE_NO_RECORD_FOUND : ITEM_TYPE_PET;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the child views of one pet row so binding does not search the layout again; the
     * enclosing adapter reads the fields directly.
     */
    public class PetViewHolder extends RecyclerView.ViewHolder {
        private TextView txtBreedType;
        private TextView txtPetName;
        private TextView txtDob;
        private TextView txtWeight;
        private TextView txtGender;
        private ProgressBar pbLoader;
        private ImageView imgPet;
        private ImageView imgBlur;
        private RelativeLayout rlParent;
        private AutoResizeTextView txtLastSeen;

        public PetViewHolder(View v) {
            super(v);
            txtBreedType = (TextView) v.findViewById(R.id.txtBreedType);
            txtPetName = (TextView) v.findViewById(R.id.txtPetName);
            txtDob = (TextView) v.findViewById(R.id.txtDob);
            txtWeight = (TextView) v.findViewById(R.id.txtPetWeight);
            txtGender = (TextView) v.findViewById(R.id.txtGender);
            imgPet = (ImageView) v.findViewById(R.id.imgPetPic);
            imgBlur = (ImageView) v.findViewById(R.id.imgBlur);
            pbLoader = (ProgressBar) v.findViewById(R.id.imgLoader);
            rlParent = (RelativeLayout) v.findViewById(R.id.rlPetParent);
            txtLastSeen = (AutoResizeTextView) v.findViewById(R.id.txtLastSeen);
        }
    }

    /**
     * Holds the single text view of the no-record row, filled with the no_record_found string on
     * bind.
     */
    public class NoRecordViewHolder extends RecyclerView.ViewHolder {
        private TextView txtNoDataFound;

        public NoRecordViewHolder(View v) {
            super(v);
            txtNoDataFound = (TextView) v.findViewById(R.id.txtNoPetOwner);
        }
    }
}
