/*
 * Shows the pet owner's account settings menu and sends each tapped row to its screen. onCreate
 * inflates the layout, then getViewReferences finds the six row layouts, setListenerOnViews sends
 * their clicks to onClick, and setBackground gives five of them a rounded near-white card. onClick
 * starts the matching screen with a right-to-left slide. The back row goes through onBackPressed,
 * which plays the reverse slide.
 */
package com.tellanor.droid.controller.petowner.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.AddPetOwnerActivity;
import com.tellanor.droid.controller.vet.menu.ChangePasswordActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;

public class AccountSettingActivity extends BaseActivity implements ViewBinder, View.OnClickListener
{
    private final String TAG = AccountSettingActivity.class.getSimpleName();

    private Context mContext;
    private RelativeLayout rlEditProfile, rlChangePassword, rlSubscriptionPlan, rlViewInvoices, rlContactUs, rlBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_owner_account_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // mContext must be set before the setBackground calls, which read dimension resources
        // through it.
        mContext = this;

        // getViewReferences has to run first: setListenerOnViews and setBackground dereference the
        // row fields it fills, and calling them earlier would throw a NullPointerException.
        getViewReferences();
        setListenerOnViews();

        // rlBack is left out, so the back row keeps the background from its layout.
        setBackground(rlEditProfile);
        setBackground(rlViewInvoices);
        setBackground(rlChangePassword);
        setBackground(rlSubscriptionPlan);
        setBackground(rlContactUs);
    }

    @Override
    public void getViewReferences() {
        rlEditProfile = (RelativeLayout) findViewById(R.id.rlEditProfile);
        rlChangePassword = (RelativeLayout) findViewById(R.id.rlChangePassword);
        rlSubscriptionPlan = (RelativeLayout) findViewById(R.id.rlSubsPlan);
        rlViewInvoices = (RelativeLayout) findViewById(R.id.rlViewInvoices);
        rlContactUs = (RelativeLayout) findViewById(R.id.rlContactUs);
        rlBack = (RelativeLayout) findViewById(R.id.rlAccountSettingBack);
    }

    @Override
    public void setListenerOnViews() {
        rlChangePassword.setOnClickListener(this);
        rlSubscriptionPlan.setOnClickListener(this);
        rlEditProfile.setOnClickListener(this);
        rlViewInvoices.setOnClickListener(this);
        rlContactUs.setOnClickListener(this);
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlChangePassword: {
                startActivity(new Intent(mContext, ChangePasswordActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            case R.id.rlSubsPlan: {
                startActivity(new Intent(mContext, CurrentSubsPlanActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            case R.id.rlEditProfile: { // pet owner edit profile
                Intent intent = new Intent(mContext, AddPetOwnerActivity.class);
                // The stored logged-in user is cast to PetOwner, so this branch expects a pet
                // owner to be logged in; AddPetOwnerActivity receives that object under the
                // "pet_owner" extra.
                intent.putExtra("pet_owner", (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            case R.id.rlContactUs: {
                startActivity(new Intent(mContext, ContactUsActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            case R.id.rlAccountSettingBack: {
                // Routed through onBackPressed so the on-screen back row and the hardware back key
                // play the same closing animation.
                AccountSettingActivity.this.onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides in the opposite direction to the slide_in_right and slide_out_left pair used when
        // opening screens from this menu.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds a fresh drawable for each row, so the rows never share one mutable GradientDrawable.
     * The corner radius is the margin_3 dimension converted to pixels.
     */
    private void setBackground(RelativeLayout rlHolder)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(mContext.getResources().getDimension(R.dimen.margin_3));
        shape.setColor(Color.parseColor("#FEFEFE"));

        rlHolder.setBackgroundDrawable(shape);
    }
}
