/*
 * Sets up a screen whose toolbar shows no activity title and wires its back area. Tapping that
 * area or pressing back closes the screen with a slide-in-left, slide-out-right animation.
 */
package com.tellanor.droid.controller.petowner.menu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;

/**
 * Shows the pet owner how to reach the team: an email address and a phone number, which open the
 * mail or phone app when tapped. Takes no extras.
 */
public class ContactUsActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = ContactUsActivity.class.getSimpleName();

    private RelativeLayout rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so it is present here; hiding its
        // title leaves the activity label off the bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Views are looked up first because setListenerOnViews uses rlBack.
        getViewReferences();
        setListenerOnViews();
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlContactUsBack);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlContactUsBack:
                // The back area goes through onBackPressed, so both ways out share the same exit
                // animation.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed has finished the activity, so the animation pair
        // applies to that exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
