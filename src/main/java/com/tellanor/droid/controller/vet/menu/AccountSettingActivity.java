/*
 * Account-settings menu screen for a vet user. onCreate inflates the layout, installs the toolbar,
 * looks up eight clickable rows, registers this activity as their single click listener, and gives
 * four of them a rounded light background. onClick dispatches on the view id: the back row closes
 * the screen, and every other row opens a screen with a slide-in-from-right animation.
 * getViewReferences must run before setListenerOnViews and setBackground, because both read the
 * fields it fills.
 */
package com.tellanor.droid.controller.vet.menu;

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
import com.tellanor.droid.controller.signup.SignUpActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.clinicvet.ClinicVetListActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

public class AccountSettingActivity extends BaseActivity implements ViewBinder, View.OnClickListener{

    private final String TAG = AccountSettingActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate and used for intents, preferences and resources; it stays
     * null until then.
     */
    private Context mContext;
    private RelativeLayout rlEditProfile;
    private RelativeLayout rlManageVets;
    private RelativeLayout rlChangePassword;
    private RelativeLayout rlSubscriptionPlan;
    private RelativeLayout rlInvoiceSetting;
    private RelativeLayout rlBillingItem;
    private RelativeLayout rlBankAccount;
    private RelativeLayout rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be assigned before the setBackground calls below, since setBackground reads
        // dimensions through mContext.
        mContext = this;

        // Order matters: listeners and backgrounds are applied to the fields filled here, so
        // swapping these calls would hit null views.
        getViewReferences();
        setListenerOnViews();

        // Only these four rows get the rounded background; the invoice, billing and bank rows keep
        // whatever the layout gives them.
        setBackground(rlEditProfile);
        setBackground(rlManageVets);
        setBackground(rlChangePassword);
        setBackground(rlSubscriptionPlan);

    }

    @Override
    public void getViewReferences() {

        rlEditProfile = (RelativeLayout) findViewById(R.id.rlEditProfile);
        rlChangePassword = (RelativeLayout) findViewById(R.id.rlChangePassword);
        rlSubscriptionPlan = (RelativeLayout) findViewById(R.id.rlSubsPlan);
        rlManageVets = (RelativeLayout) findViewById(R.id.rlManageVets);
        rlInvoiceSetting = (RelativeLayout) findViewById(R.id.rlInvoiceSetting);
        rlBillingItem = (RelativeLayout) findViewById(R.id.rlBillingItem);
        rlBankAccount = (RelativeLayout) findViewById(R.id.rlBankAccountDetail);
        rlBack = (RelativeLayout) findViewById(R.id.rlAccountSettingBack);

    }

    @Override
    public void setListenerOnViews() {

        rlChangePassword.setOnClickListener(this);
        rlSubscriptionPlan.setOnClickListener(this);
        rlEditProfile.setOnClickListener(this);
        rlManageVets.setOnClickListener(this);
        rlInvoiceSetting.setOnClickListener(this);
        rlBillingItem.setOnClickListener(this);
        rlBankAccount.setOnClickListener(this);
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Ids not listed below do nothing.
        switch (v.getId()) {

            case R.id.rlAccountSettingBack:
                onBackPressed();
                break;
            case R.id.rlEditProfile:
                // The edit-profile row reuses the sign-up screen, handing it the stored logged-in
                // user under the "vet" extra so it can prefill the form.
                Intent intent = new Intent(mContext, SignUpActivity.class);
                // The cast assumes the stored user is a Vet; any other type raises
                // ClassCastException here.
                intent.putExtra("vet", (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlManageVets:
                startActivity(new Intent(mContext, ClinicVetListActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlChangePassword:
                startActivity(new Intent(mContext, ChangePasswordActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlSubsPlan:
                startActivity(new Intent(mContext, CurrentSubsPlanActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlBankAccountDetail:
                // Unlike the other rows, the bank screen is started for a result, using request
                // code 0.
                startActivityForResult(new Intent(mContext, BankAccountActivity.class),0);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlInvoiceSetting:
                startActivity(new Intent(mContext, InvoiceSettingActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.rlBillingItem:
                startActivity(new Intent(mContext, BillingItemActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing animation slides the opposite way to the
        // forward navigation used in onClick.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds a new GradientDrawable on each call, so the rows never share one mutable drawable.
     * The corner radius is the margin_3 dimension converted to pixels, and the fill is a fixed
     * near-white colour.
     */
    private void setBackground(RelativeLayout rlHolder){

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(mContext.getResources().getDimension(R.dimen.margin_3));
        shape.setColor(Color.parseColor("#FEFEFE"));
        rlHolder.setBackgroundDrawable(shape);

    }
}
