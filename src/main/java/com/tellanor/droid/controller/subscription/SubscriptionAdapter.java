/*
 * Shows a list of subscription plans in a RecyclerView, one inflated row per plan, and hands the
 * tapped plan to a callback supplied at construction. setData replaces the list and triggers a
 * full rebind. onBindViewHolder then fills each row's name, price and duration text, and gives the
 * row a rounded gradient background that alternates between even and odd positions. Click handlers
 * are attached once per holder in onCreateViewHolder. They look up the plan by the holder's
 * current position, so they stay correct as rows are recycled.
 */
package com.tellanor.droid.controller.subscription;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellanor.droid.R;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    /**
     * Plans backing the rows; replaced as a whole by setData and read both when binding and when a
     * row is tapped.
     */
    private List<SubscriptionPlan> mItems;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private PetOwner petOwner;
    private Resources resources;

    private OnItemClickCallbackListener onItemClickCallbackListener;

    /**
     * The callback is stored without a null check and is invoked on every row tap, so it must be
     * non-null. Resources are cached once for binding and background creation.
     */
    public SubscriptionAdapter(Context cnxt, OnItemClickCallbackListener callback) {
        mItems = new ArrayList<>();
        onItemClickCallbackListener = callback;
        context = cnxt;

        resources = context.getResources();
    }

    /**
     * Copies the given plans into a fresh list, so later changes to the caller's list do not reach
     * the adapter; a null argument makes addAll throw. notifyDataSetChanged then rebinds every
     * visible row.
     */
    public void setData(ArrayList<SubscriptionPlan> data) {
        mItems = new ArrayList<>();
        mItems.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription_plan, parent, false);
        final ViewHolder vh = new ViewHolder(v);

        vh.rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The position is read at tap time rather than captured at creation, because a
                // recycled holder shows different plans over its life. NO_POSITION occurs while
                // the holder is being removed or before layout settles, and the tap is then
                // ignored.
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemClickCallbackListener.onItemClick(mItems.get(position));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubscriptionPlan subPlan = mItems.get(position);

        holder.txtPlanName.setText(CommonUtils.capitalizeWordFirstLetter(subPlan.name).trim());
        // Only the exact string "0.00" counts as free; "0" or "0.0" fall through to the price
        // branch.
        if (subPlan.amount.equals("0.00")) {
            holder.txtPlanAmount.setText(R.string.free);
        } else {
            // The amount is parsed as a double and truncated, not rounded, so "149.99" is shown as
            // 149 after the currency string. A non-numeric amount throws here.
            holder.txtPlanAmount.setText(resources.getString(R.string.rs) + " " + Double.valueOf(subPlan.amount).intValue());
        }

        //Duration
        int duration = Integer.parseInt(subPlan.duration);
        // Whole years are tested before whole months, so 365 shows as 1 year and 730 as 2 years.
        // 360 is not a multiple of 365 and becomes 12 months, and 45 matches neither and stays 45
        // days. A duration of 0 is divisible by 365 and shows as 00 with the singular year label.
        if (duration % 365 == 0) {
            duration = duration / 365;
            // Each unit label is padded with trailing spaces to six characters.
            holder.txtTimeUnit.setText(duration > 1 ? "Years " : "Year  ");
            // Values below 10 get a leading zero, so 3 shows as 03; larger values print as they
            // are.
            holder.txtDays.setText(String.valueOf(duration >= 10 ? duration : "0" + duration));
        } else if (duration % 30 == 0) {
            duration = duration / 30;
            holder.txtTimeUnit.setText(duration > 1 ? "Months" : "Month ");
            holder.txtDays.setText(String.valueOf(duration >= 10 ? duration : "0" + duration));
        } else {
            holder.txtTimeUnit.setText((duration) > 1 ? "Days  " : "Day   ");
            holder.txtDays.setText(String.valueOf(duration >= 10 ? duration : "0" + duration));
        }

        // The background depends only on position parity, so rows alternate between two styles as
        // the list scrolls.
        holder.rlParent.setBackgroundDrawable(getCellBackground(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Even positions get the three-stop gradient and odd positions the two-stop one, so position 4
     * takes the first style and 5 the second. gd is always assigned, because default covers every
     * nonzero remainder.
     */
    private GradientDrawable getCellBackground(int position) {
        GradientDrawable gd = null;

        switch (position % 2) {
            case 0:

                //LEFT BOTTOM TO RIGHT TOP
                gd = new GradientDrawable(
                        GradientDrawable.Orientation.BL_TR,
                        new int[]{0xFF1B799D, 0xFF1F9BBA, 0xFF1ABDD2});
                break;

            default:

                //LEFT TO RIGHT
                gd = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xFF1ABDD2, 0xFF1B799D});
                break;
        }

        // Rounds the corners by the margin_5 dimension, which getDimension returns already
        // converted to pixels.
        gd.setCornerRadius(resources.getDimension(R.dimen.margin_5));

        return gd;
    }

    /**
     * Looks up the row's views once per inflated row so binding does not repeat findViewById; the
     * time value and unit come from the txtPlanTimeVal and txtPlanTimeUnit ids.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtPlanName;
        private TextView txtPlanAmount;
        private TextView txtDays;
        private TextView txtTimeUnit;
        private RelativeLayout rlParent;

        public ViewHolder(View v) {
            super(v);

            txtPlanName = (TextView) v.findViewById(R.id.txtPlanName);
            txtPlanAmount = (TextView) v.findViewById(R.id.txtPlanAmount);
            txtDays = (TextView) v.findViewById(R.id.txtPlanTimeVal);
            txtTimeUnit = (TextView) v.findViewById(R.id.txtPlanTimeUnit);
            rlParent = (RelativeLayout) v.findViewById(R.id.rlCellContainer);
        }
    }

    //Custom Click Callback
    public interface OnItemClickCallbackListener {
        /**
         * Receives the plan of the tapped row, taken from the adapter's list at the moment of the
         * tap.
         */
        void onItemClick(SubscriptionPlan subscriptionPlan);
    }

}
