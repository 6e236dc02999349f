/*
 * Shows a splash screen and decides where the app goes next. Startup begins socket registration,
 * fetches the push token on a background thread and clears the SD card pool on another thread.
 * Once the phone-state permission is held, it looks for a stored login. With stored credentials it
 * runs the login API and routes by the reply; otherwise it posts a delayed jump to MainActivity. A
 * CountDownTimer records the remaining splash time in mTimeRemaining, so that delayed jump can be
 * posted again after onStop removes it and the activity restarts.
 */
package com.tellanor.droid.controller.splash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.signin.LoginController;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.TellanorApplication;
import com.tellanor.droid.utils.helper.PermissionManager;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {
    private final String TAG = SplashActivity.class.getSimpleName();
    // This is the splash screen timer will show for two seconds
    private final int SPLASH_TIME = 2000;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Last millisUntilFinished value reported by the CountDownTimer, between 0 and SPLASH_TIME;
     * onRestart uses it as the delay when reposting the navigation.
     */
    private long mTimeRemaining;
    private Context mContext;
    private Call<HttpResponse> mLoginApiCall;
    /**
     * Set only when the delayed jump to MainActivity was chosen, so onRestart reposts it only in
     * that case and never during an auto-login request.
     */
    private boolean mNavigationPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext = this;
        // Socket creation and registration
        SocketRegistration.socketRegistration(mContext);
        // Handler and runnable to navigate to Next activity after two second
        mHandler = new Handler();

        // Shared by postDelayed and removeCallbacks; the same instance is needed so onStop can
        // remove exactly this pending callback.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                moveToMainScreen();
            }
        };

        // Start count down timer ticking every 500 ms
        new CountDownTimer(SPLASH_TIME, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With ticks every 500 ms over 2000 ms, stopping the activity about 1.2 s in
                // leaves the latest tick value here, roughly 1000 ms, as the delay used on
                // restart.
                mTimeRemaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // The timer is not cancelled in onStop, so if the activity stays stopped past the
                // splash time this becomes 0 and onRestart navigates immediately.
                mTimeRemaining = 0;
            }
        }.start();

        // generate device token and save in preferences
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null if fetching the token throws, so the log line below still runs and
                // prints null.
                String deviceTokenForPushNotification = null;

                try {
                    // Runs on its own thread so getToken does not block onCreate; the saved token
                    // is read back later by checkAutoLoginDetail when it builds the login call.
                    deviceTokenForPushNotification = FirebaseInstanceId.getInstance().getToken();
                    AppPrefManager.getInstance(TellanorApplication.getAppContext())
                            .saveDeviceTokenInPreferences(deviceTokenForPushNotification);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppLogger.error(TAG, false, "Device token => " + deviceTokenForPushNotification);
            }
        }).start();

        // Check for Read Phone State permission
        if (PermissionManager.checkReadPhoneStatePermission(this, 78)) {
            // Check for the auto login information
            checkAutoLoginDetail();
        }

        // Remove resources from the SD card pool
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the activity's content resolver off the main thread; nothing waits for this
                // work to finish before navigation.
                CommonUtils.deleteResourceFromSdCardPool(getContentResolver());
            }
        }).start();
    }

    // Check all saved preferences information for auto login
    private void checkAutoLoginDetail() {
        // Runs either straight from onCreate or from onRequestPermissionsResult once the
        // phone-state permission is granted, since the login call needs CommonUtils.getDeviceId.
        UserType loggedUserType = AppPrefManager.getInstance(mContext).getLoggedUserType();
        String emailAddress = null, password = null;

        // Check for logged user type
        if (loggedUserType != null) {
            // Logged user type is vet
            if (loggedUserType == UserType.vet) {
                // The stored user instance is cast according to the stored type, so the type and
                // the instance saved by doAutoLogin must agree.
                Vet user = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

                // Credentials count only when the saved vet has a userId; a pet owner is checked
                // by id instead.
                if (user != null && user.userId != null) {
                    emailAddress = user.email;
                    password = user.password;
                }
            }
            // Logged user type is petOwner
            else if (loggedUserType == UserType.petOwner) {
                PetOwner user = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();

                if (user != null && user.id != null) {
                    emailAddress = user.email;
                    password = user.password;
                }
            }
            // If password or email address is null
            if (emailAddress == null || password == null) {
                // Reached when the type is known but the user, its id, the email or the password
                // is missing, so the app falls back to MainActivity after the full two seconds.
                mNavigationPosted = true;
                mHandler.postDelayed(mRunnable, SPLASH_TIME);
            } else {
                // Call of autoLogin API
                doAutoLogin(emailAddress, password, loggedUserType, CommonUtils.getDeviceId(mContext),
                        AppPrefManager.getInstance(mContext).getDeviceTokenForPushNotification());
            }
            // If logged user type not exist
        } else {
            // No stored user type means nobody is logged in, so the splash waits SPLASH_TIME and
            // then opens MainActivity.
            mNavigationPosted = true;
            mHandler.postDelayed(mRunnable, SPLASH_TIME);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Post again the navigation callback removed in onStop
        if (mNavigationPosted && mHandler != null && mRunnable != null) {
            // For example, stopping the activity with 1000 ms left and returning posts the jump
            // again with a 1000 ms delay instead of the full splash time.
            mHandler.postDelayed(mRunnable, mTimeRemaining);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing Callback from the handler
        if (mHandler != null && mRunnable != null) {
            // Prevents navigation from starting while the activity is not visible; onRestart
            // reposts it if mNavigationPosted is set.
            mHandler.removeCallbacks(mRunnable);
        }
        // Cancel auto login Api call
        if (mLoginApiCall != null && !mLoginApiCall.isCanceled()) {
            mLoginApiCall.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 78 is the request code passed to PermissionManager.checkReadPhoneStatePermission in
        // onCreate.
        switch (requestCode) {
            case 78: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    // Check for the auto login information
                    checkAutoLoginDetail();
                } else {
                    // Without the permission the app cannot continue, so tapping OK on the alert
                    // closes the splash instead of navigating anywhere.
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int widgetId) {
                            finish();
                        }
                    }, getResources().getString(R.string.phone_permission_msg), "Oops!", 0);
                }
                break;
            }
            default:
                break;
        }
    }

    // Call auto login api to get current status of logged user and navigate accordingly
    private void doAutoLogin(String emailAddress, final String password, final UserType userType, String deviceId,
            String deviceToken) {
        // Sends the stored email, password, user type, device id and push token; each outcome ends
        // in a navigation call that finishes this activity.
        LoginController.loginApiCall(mContext, emailAddress, password, userType, deviceId,
                deviceToken, new LoginController.LoginResponseCallback() {
                    @Override
                    public void onSuccess(Call<HttpResponse> call, Response<HttpResponse> response) {
                        try {
                            // A reply with success false falls to moveToMainScreen; any exception
                            // thrown while reading the body or fields is caught below and also
                            // leads to MainActivity.
                            if (response.body().success) {
                                // Save login user type
                                AppPrefManager.getInstance(mContext).saveLoggedUserType(userType);

                                // Save current logged user instance to its respective Pojo class and store it to
                                // preference for any future use
                                if (userType == UserType.vet) {
                                    // The password is copied onto the returned user before saving,
                                    // so the next launch can read it back for auto login.
                                    Vet mLoggedUser = response.body().payload.vet;
                                    mLoggedUser.password = password;
                                    AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedUser);

                                    // An isApproved value of "0" means the vet goes to the review
                                    // screen; "1" also needs isActive "1" for the home screen; any
                                    // other combination returns to sign-in.
                                    if (mLoggedUser != null && mLoggedUser.isApproved.equalsIgnoreCase("0")) {
                                        goToVetReviewScreen(mContext);
                                    } else if (mLoggedUser != null && mLoggedUser.isApproved.equalsIgnoreCase
                                            ("1") && mLoggedUser.isActive.equalsIgnoreCase("1")) {
                                        goToVetHomeScreen(mContext);
                                    } else {
                                        // The user_type extra carries the vet type to
                                        // SignInActivity, and the slide animation matches the
                                        // forward transition used elsewhere.
                                        Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
                                        intent.putExtra("user_type", UserType.vet);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        finish();
                                    }

                                } else if (userType == UserType.petOwner) {
                                    PetOwner mLoggedUser = response.body().payload.petOwner;
                                    mLoggedUser.password = password;
                                    AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedUser);

                                    // A pet owner needs only isActive equal to "1" to reach the
                                    // home screen; otherwise sign-in opens with the pet owner
                                    // type.
                                    if (mLoggedUser != null && mLoggedUser.isActive.equalsIgnoreCase("1")) {
                                        goToPetOwnerHomeScreen(mContext, true);
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
                                        intent.putExtra("user_type", UserType.petOwner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        finish();
                                    }
                                }

                            } else {
                                moveToMainScreen();
                            }

                        } catch (Exception e) {
                            // Covers exceptions such as a null body or a null isApproved or
                            // isActive field, sending the user to MainActivity instead of leaving
                            // them on the splash.
                            e.printStackTrace();
                            moveToMainScreen();
                        }
                    }

                    @Override
                    public void onFail(Call<HttpResponse> call, Throwable t) {
                        // Unless the Api call was canceled: either no network available, Server Issue,
                        // Socket timeout, No Internet or any other failure
                        if (!call.isCanceled()) {
                            // A cancelled call is skipped, so a call cancelled by onStop does not
                            // start navigation from a stopped activity.
                            moveToMainScreen();
                        }
                    }
                });
    }

    // Move To Main screen
    private void moveToMainScreen() {
        // Finishing here removes the splash from the back stack, so pressing back in MainActivity
        // does not return to it.
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
