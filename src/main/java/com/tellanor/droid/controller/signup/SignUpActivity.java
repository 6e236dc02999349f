package com.tellanor.droid.controller.signup;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetHandler;
import com.tellanor.droid.utils.helper.AppLocationManager;
import com.tellanor.droid.utils.helper.SmartFragmentStatePagerAdapter;
import com.tellanor.droid.view.NonSwipeableViewPager;

import java.util.ArrayList;

/**
 * Hosts the three sign-up steps in a pager that only moves by code. With no "vet" extra it
 * registers a new vet; with the logged vet as "vet" extra the same steps edit that vet's profile.
 * The steps keep what they collect on this activity, and step three sends it.
 */
public class SignUpActivity extends BaseActivity implements ViewBinder, View.OnClickListener, AppLocationManager.AppLocationChangeListener {

    private final String TAG = SignUpActivity.class.getSimpleName();
    private static final int STEP_COUNT = 3;

    private Context mContext;
    private RelativeLayout rlBack;
    private TextView txtTitle, txtStep;
    private NonSwipeableViewPager signUpPager;
    private ViewPagerAdapter mAdapter;

    /**
     * Null for a new registration; the steps prefill from it and lock email and password when set.
     */
    public Vet mLoggedVet;
    public AppLocationManager mAppLocationManager;
    /**
     * Filled before the pager is set up, because step two copies it into its adapter when its view
     * is created.
     */
    public ArrayList<Qualification> mQualificationList = new ArrayList<>();
    public ArrayList<Qualification> mSelectedQualifications = new ArrayList<>();

    private String mClinicName, mClinicAddress, mDoctorName, mEmail, mPhoneNumber;
    private String mQualification, mEducation, mPassword, mExperience;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mContext = this;

        Intent intent = getIntent();
        if (intent != null) {
            mLoggedVet = (Vet) intent.getSerializableExtra("vet");
        }

        getViewReferences();
        setListenerOnViews();

        txtTitle.setText(mLoggedVet != null ? R.string.edit_profile : R.string.vet_registration);
        onPageSelected(0);

        // Step one builds its place suggestions on this client, so it exists before any step.
        mAppLocationManager = new AppLocationManager(mContext);
        mAppLocationManager.setLocationChangeListener(SignUpActivity.this);
        mAppLocationManager.init();

        getQualificationList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppLocationManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAppLocationManager.onStop();
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlSignUpBack);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtStep = (TextView) findViewById(R.id.txtStep);
        signUpPager = (NonSwipeableViewPager) findViewById(R.id.signUpPager);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSignUpBack:
                hideSoftKeyboard(mContext);
                onBackPressed();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * Goes back one step, and closes the screen from step one.
     */
    @Override
    public void onBackPressed() {
        int currentPosition = signUpPager.getCurrentItem();
        if (currentPosition == 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            // Step two adds its tokens again on its next Next, so the list holds only the current
            // tokens.
            if (currentPosition == 2) {
                mSelectedQualifications.clear();
            }
            signUpPager.setCurrentItem(currentPosition - 1, true);
            onPageSelected(currentPosition - 1);
        }
    }

    public ViewPager getSignUpPager() {
        return signUpPager;
    }

    public void onPageSelected(int position) {
        txtStep.setText(getString(R.string.sign_up_step, position + 1, STEP_COUNT));
    }

    @Override
    public void onLocationChanged(Location location) {
        setPlaceSuggestionBounds(location);
    }

    @Override
    public void onGpsConnected(Location location) {
        setPlaceSuggestionBounds(location);
    }

    /**
     * Biases step one's place suggestions to the device location, once step one has its view.
     */
    private void setPlaceSuggestionBounds(Location location) {
        if (location != null && mAdapter != null) {
            Fragment fragment = mAdapter.getRegisteredFragment(0);
            if (fragment instanceof StepOneFragment && fragment.getView() != null) {
                ((StepOneFragment) fragment).setPlaceSuggestionBounds(location);
            }
        }
    }

    private void getQualificationList() {
        VetHandler vetHandler = new VetHandler(mContext);
        vetHandler.getQualificationListFromServer(new VetHandler.QualificationCallback() {
            @Override
            public void onSuccess(ArrayList<Qualification> qualificationArrayList) {
                mQualificationList.clear();
                mQualificationList.addAll(qualificationArrayList);
                setUpSteps();
            }

            @Override
            public void onFailure() {
                // The steps still open; step two then offers no suggestions, and a vet editing
                // the profile keeps the qualifications already held.
                Toast.makeText(mContext, R.string.no_qualification_available, Toast.LENGTH_SHORT).show();
                setUpSteps();
            }
        });
    }

    /**
     * The steps are created only once the qualifications have been asked for, so step two sees
     * the loaded list.
     */
    private void setUpSteps() {
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        signUpPager.setAdapter(mAdapter);
        signUpPager.setOffscreenPageLimit(STEP_COUNT - 1);
    }

    public String getClinicName() {
        return mClinicName;
    }

    public void setClinicName(String clinicName) {
        mClinicName = clinicName;
    }

    public String getClinicAddress() {
        return mClinicAddress;
    }

    public void setClinicAddress(String clinicAddress) {
        mClinicAddress = clinicAddress;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public void setDoctorName(String doctorName) {
        mDoctorName = doctorName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setQualification(String qualification) {
        mQualification = qualification;
    }

    public String getEducation() {
        return mEducation;
    }

    public void setEducation(String education) {
        mEducation = education;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getExperience() {
        return mExperience;
    }

    public void setExperience(String experience) {
        mExperience = experience;
    }

    /**
     * The three steps in order.
     */
    private class ViewPagerAdapter extends SmartFragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new StepOneFragment();
            } else if (position == 1) {
                fragment = new StepTwoFragment();
            } else if (position == 2) {
                fragment = new StepThreeFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return STEP_COUNT;
        }
    }
}
