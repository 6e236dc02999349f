package com.tellanor.droid.controller.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CurrentSubsPlanActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = CurrentSubsPlanActivity.class.getSimpleName();
    // Context variable for context of current class like activity
    private Context mContext;
    private RelativeLayout rlBack;
    private Button btnAction;
    // Logged user type variable for checking the type of logged user like vet or pet owner
    private UserType mLoggedUserType;
    private TextView txtSubscriptionName;
    private TextView txtPlanValidity;
    private TextView txtPlanPrice;
    private TextView txtNoSubscriptionPackage;
    private LinearLayout llSubscriptionPackage;
    private TextView txtExpiryDateVal;
    private TextView txtExpiryDateKey;
    // Subscription plan shown on this screen
    private SubscriptionPlan mSubscription;
    private PetOwner mPetOwner;
    private Vet mLoggedVet;
    private PetOwner mLoggedPetOwner;
    // To check subscription action type to Take, Renew or Change
    private ActionType mSubsActionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_subs_plan);

        // Custom view of toolbar is included in view
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;

        // get all view references
        getViewReferences();
        // set all listener on views
        setListenerOnViews();

        AppPrefManager mAppPrefs = AppPrefManager.getInstance(mContext);
        // get logged user type
        mLoggedUserType = mAppPrefs.getLoggedUserType();

        Intent mIntent = getIntent();
        // if intent is not null then get view details type
        if (mIntent != null) {
            // Get pet owner instance if exists
            mPetOwner = (PetOwner) mIntent.getSerializableExtra("pet_owner");
            // Selected subscription instance
            mSubscription = (SubscriptionPlan) mIntent.getSerializableExtra("subscription");
        }

        // Either logged user is vet
        if (mLoggedUserType == UserType.vet && mPetOwner == null) {
            mLoggedVet = (Vet) mAppPrefs.getLoggedUserInstance();
            mSubscription = mLoggedVet.subscription;
            // Either logged user type is pet owner
        } else if (mLoggedUserType == UserType.petOwner) {
            mLoggedPetOwner = (PetOwner) mAppPrefs.getLoggedUserInstance();
            mSubscription = mLoggedPetOwner.subscription;
        } else if (mLoggedUserType == UserType.vet && mPetOwner != null) {
            mLoggedVet = (Vet) mAppPrefs.getLoggedUserInstance();
        }

        // If subscription plan exist
        if (mSubscription != null) {
            txtSubscriptionName.setText(CommonUtils.capitalizeWordFirstLetter(mSubscription.name).trim());
            txtPlanValidity.setText(" " + getPlanDuration(mSubscription));
            txtPlanPrice.setText(" " + Double.valueOf(mSubscription.amount).intValue() + " INR");
            llSubscriptionPackage.setVisibility(View.VISIBLE);
            txtNoSubscriptionPackage.setVisibility(View.GONE);

            // Set Expiry date
            txtExpiryDateVal.setText(" " + CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(mSubscription
                    .expiryDate));

            // If subscription is expired, then shows Renew button and expiry date in red text
            if (CommonUtils.isSubscriptionExpired(mSubscription.expiryDate)) {
                btnAction.setText(R.string.renew);
                mSubsActionType = ActionType.RENEW;
                txtExpiryDateKey.setTextColor(ContextCompat.getColor(mContext, R.color.expiry_date_color));
                txtExpiryDateVal.setTextColor(ContextCompat.getColor(mContext, R.color.expiry_date_color));
                // Subscription is not expired, then shows change button for pet owner and extend for vet
            } else {
                if (mLoggedUserType == UserType.petOwner) {
                    btnAction.setText(R.string.change);
                } else {
                    btnAction.setText(R.string.extend);
                }
                mSubsActionType = ActionType.CHANGE;
                txtExpiryDateKey.setTextColor(ContextCompat.getColor(mContext, R.color.subscription_screen_txt_color));
                txtExpiryDateVal.setTextColor(ContextCompat.getColor(mContext, R.color.subscription_screen_txt_color));
            }

            // If no subscription exist, then show 'Take Subscription' button which allows user to take any subscription
        } else {
            btnAction.setText(getString(R.string.take_subscription));
            mSubsActionType = ActionType.TAKE;
            llSubscriptionPackage.setVisibility(View.GONE);
            txtNoSubscriptionPackage.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlSubscriptionBack);
        btnAction = (Button) findViewById(R.id.btnAction);
        txtSubscriptionName = (TextView) findViewById(R.id.txtSubscriptionName);
        txtPlanValidity = (TextView) findViewById(R.id.txtPlanValidity);
        txtPlanPrice = (TextView) findViewById(R.id.txtPlanPrice);
        txtNoSubscriptionPackage = (TextView) findViewById(R.id.txtNoSubscriptionPackage);
        llSubscriptionPackage = (LinearLayout) findViewById(R.id.llSubscriptionPackage);
        txtExpiryDateVal = (TextView) findViewById(R.id.txtExpiryDateVal);
        txtExpiryDateKey = (TextView) findViewById(R.id.txtExpiryDateKey);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnAction.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlSubscriptionBack:
                // Handled back icon click
                onBackPressed();
                break;
            case R.id.btnAction:
                // IF change or renew subscription then navigate to subscription page
                if (mSubsActionType == ActionType.CHANGE || mSubsActionType == ActionType.RENEW) {
                    Intent mIntent = new Intent(mContext, SubscriptionPlanListActivity.class);
                    mIntent.putExtra("pet_owner", mPetOwner);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // If take subcription then navigate to subscription page
                } else if (mSubsActionType == ActionType.TAKE) {
                    Intent mIntent = new Intent(mContext, SubscriptionPlanListActivity.class);
                    mIntent.putExtra("pet_owner", mPetOwner);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }
    }

    // When the window loses focus, hide the soft keyboard
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    // On Back Pressed, animate activity
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Enumeration for Subs action type
    private enum ActionType {
        TAKE,
        RENEW,
        CHANGE
    }

    // Get Plan duration like Month, Year or Day from Plan expiry date or duration key value
    private String getPlanDuration(SubscriptionPlan planDetail) {
        String duration = null;
        int mTotalDays = 0;

        // Either expiry date is null then get total days from duration key of Subscription plan
        if (planDetail.expiryDate == null) {
            if (planDetail.duration != null) {
                mTotalDays = Integer.parseInt(planDetail.duration);
            }
        } else {
            // Calculate total days of Expiry date from Current Date
            long days = TimeUnit.DAYS.convert(getCalendarInstanceFromStringDate(planDetail.expiryDate)
                    .getTimeInMillis() - getCalendarInstanceFromStringDate(getCurrentDate()).getTimeInMillis(),
                    TimeUnit.MILLISECONDS);
            mTotalDays = (int) days + 1;
        }

        // IF duration days are greater than 0 Days then check the plan duration in Day, Month or Year
        if (mTotalDays < 0 || mTotalDays == 0) {
            // Zero day
            duration = "0 Day";
        } else {
            // Days are a whole number of years
            if (mTotalDays % 365 == 0) {
                mTotalDays = mTotalDays / 365;
                duration = String.valueOf(mTotalDays >= 10 ? mTotalDays : "0" + mTotalDays) + " " +
                        (mTotalDays > 1 ? "Years " : "Year");
                // Days are a whole number of months
            } else if (mTotalDays % 30 == 0) {
                mTotalDays = mTotalDays / 30;
                duration = String.valueOf(mTotalDays >= 10 ? mTotalDays : "0" + mTotalDays) + " " +
                        (mTotalDays > 1 ? "Months" : "Month");
            } else {
                // Otherwise show plain days
                duration = String.valueOf(mTotalDays >= 10 ? mTotalDays : "0" + mTotalDays) + " " + (mTotalDays
                        > 1 ? "Days" : "Day");
            }
        }
        return duration;
    }

    // Convert string date into calendar instance
    public static Calendar getCalendarInstanceFromStringDate(String appointDate) {
        // Get calendar instance
        Calendar mCalendar = Calendar.getInstance();
        try {
            // Intialize simple date format variable with date format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Set time in mCalendar
            mCalendar.setTime(dateFormat.parse(appointDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCalendar;
    }

    // Get current date as per the format yyyy-MM-dd
    private String getCurrentDate() {
        String currentDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            currentDate = dateFormat.format(Calendar.getInstance().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentDate;
    }
}
