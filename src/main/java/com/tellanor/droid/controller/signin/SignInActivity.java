/*
 * Shows the sign-in form for either a vet or a pet owner, taking the user type from the launching
 * intent or, failing that, from saved preferences. Once the window has focus, it sizes the
 * background image and logo holder around the measured input panel. Tapping login, or the
 * keyboard's Go action, validates the fields, requires the phone-state permission under request
 * code 78, and then hands the credentials to LoginController.loginApiCall, which enqueues the
 * request and reports back through a callback. That callback dismisses the progress dialog and,
 * using mUserType and the approval, active and verification flags in the payload, opens the next
 * screen or shows an alert.
 */
package com.tellanor.droid.controller.signin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.petowner.CodeVerificationActivity;
import com.tellanor.droid.controller.petowner.GuideTourActivity;
import com.tellanor.droid.controller.signup.ForgotPasswordActivity;
import com.tellanor.droid.controller.signup.SignUpActivity;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PasswordVisibilityManager;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.view.MyClickableSpan;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity which implement screen to perform SignIn functionality for User.
 *
 */
public class SignInActivity extends BaseActivity implements ViewBinder, View.OnClickListener {
    private final String TAG = SignInActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Decides the label text, whether the sign-up link is shown, which endpoint LoginController
     * uses and how the response is handled. If it stays null, LoginController sends the vet user
     * type to the vet endpoint, but neither branch in onSuccess runs, so a successful login does
     * nothing beyond saving the type.
     */
    private UserType mUserType;
    private TextView txtSignUpLink;
    private TextView txtForgotPassword;
    private ImageView imgBackground;
    private Button btnLogin;
    private EditText editEmail;
    private EditText editPassword;
    private ScrollView svSignIn;
    private LinearLayout llInputHolder;
    private RelativeLayout rlLogoHolder;
    private TextView txtLoginAs;
    /**
     * Created in doLogin only after the call has been enqueued, and dismissed by both callback
     * paths; the callbacks check for null because this can be unset.
     */
    private ProgressDialog mProgressDialog;
    private boolean isKeyBoardVisible;
    /**
     * Owns the eye-icon toggle for the password field; its visibility state is reset before
     * leaving for the forgot-password screen.
     */
    private PasswordVisibilityManager mVisibilityManager;
    private ImageView imgShowPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is registered as the support action bar and then hidden at once.
        getSupportActionBar().hide();
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            mUserType = (UserType) intent.getSerializableExtra("user_type");
        }
        /* Get the references of all the Views here. */
        getViewReferences();

        /* set click listener on all the Views here. */
        setListenerOnViews();

        // The intent extra takes priority; the saved logged-in type is read only when no extra was
        // given.
        if (mUserType == null)
            mUserType = AppPrefManager.getInstance(mContext).getLoggedUserType();

        // For a vet, the sign-up text becomes a clickable link. For a pet owner it is set
        // INVISIBLE rather than GONE, so it still keeps its place in the layout.
        if (mUserType == UserType.vet) {
            makeSignUpLinkClickable();
            txtLoginAs.setText(R.string.login_as_vet);
        } else if (mUserType == UserType.petOwner) {
            txtSignUpLink.setVisibility(View.INVISIBLE);
            txtLoginAs.setText(R.string.login_as_pet_owner);
        }

		/*
         * PasswordVisibilityManager class will handle eye icon functionality for
		 * the password edittext. So create object and pass the edittext and its
		 * corresponding eye image view reference
		 */
        mVisibilityManager = new PasswordVisibilityManager(mContext, editPassword, imgShowPassword);
    }

    /**
     * Sizing happens here because a view's getHeight is zero until layout has run. The method runs
     * on every focus change, both gaining and losing focus, and losing focus also hides the
     * keyboard.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus)
            hideSoftKeyboard(mContext);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;

        int height = llInputHolder.getHeight();
        Resources res = getResources();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgBackground.getLayoutParams();

        // Background height is the screen height minus half the input panel, the bottom padding
        // and margin_30. For example, with a 1920 px screen, a 600 px panel and dimensions
        // resolving to 40 and 60 px, this gives 1920 - 300 - 40 - 60 = 1520.
        heightPixels -= (height / 2);
        heightPixels -= res.getDimensionPixelOffset(R.dimen.login_act_bottom_padding);
        heightPixels -= res.getDimensionPixelOffset(R.dimen.margin_30);

		/* set Background image height */
        params.height = heightPixels;
        imgBackground.setLayoutParams(params);

		/* set logo holder height so that logo will displayed in middle of the screen */
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) rlLogoHolder.getLayoutParams();
        // Takes off another half panel height, so with the numbers above the logo holder becomes
        // 1520 - 300 = 1220 px.
        logoParams.height = heightPixels - (height / 2);
        rlLogoHolder.setLayoutParams(logoParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtForgotPassword:
                // Clears the password visibility and both fields before leaving, and passes
                // mUserType on so the next screen keeps the same user type.
                mVisibilityManager.resetVisibility();
                resetFieldValues();
                hideSoftKeyboard(mContext);
                Intent intent = new Intent(mContext, ForgotPasswordActivity.class);
                intent.putExtra("user_type", mUserType);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.btnLogin:
                // validateInputFields shows its own alert on failure. If the permission check
                // returns false, doLogin is not called here; onRequestPermissionsResult clicks the
                // button again once the permission is granted.
                if (validateInputFields()) {
                    hideSoftKeyboard(mContext);
                    /*
                    *   Check that Phone state permission is provided. Only then we perform login api call. Here we check permission with REQ_CODE = 78.
                    *   This REQ_CODE will be matched against into onRequestPermissionsResult callback function.
                    */
                    if (PermissionManager.checkReadPhoneStatePermission(this, 78))
                        doLogin();
                }
                break;
        }
    }

    @Override
    public void getViewReferences() {
        txtSignUpLink = (TextView) findViewById(R.id.txtSignUpLink);
        txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        editEmail = (EditText) findViewById(R.id.editUserName);
        editPassword = (EditText) findViewById(R.id.editPassword);

        imgBackground = (ImageView) findViewById(R.id.imgBackground);
        llInputHolder = (LinearLayout) findViewById(R.id.llInputHolder);
        rlLogoHolder = (RelativeLayout) findViewById(R.id.rlLogoHolder);
        txtLoginAs = (TextView) findViewById(R.id.txtLoginAs);

        imgShowPassword = (ImageView) findViewById(R.id.imgShowPassword);
        svSignIn = (ScrollView) findViewById(R.id.svSignIn);
    }

    @Override
    public void setListenerOnViews() {
        txtForgotPassword.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // Go on the password keyboard runs the same path as tapping login. Returning true consumes
        // that action, while any other action returns false and gets the default handling.
        editPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    btnLogin.performClick();
                    hideSoftKeyboard(mContext);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Return true if all required data are valid else false.
     *
     * @return Boolean value
     */
    private boolean validateInputFields() {
        // The checks form an else-if chain, so only the first failing rule is shown and counter
        // never goes above 1. Both fields are trimmed before they are measured.
        int counter = 0;
        boolean isValid = false;
        if (editEmail.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.email_or_mobile_required), "", 0);
        } else if (editPassword.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_password_msg), "", 0);
        } else if (editPassword.getText().toString().trim().length() < 6) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pass_min_length), "", 0);
        }

        if (counter == 0)
            isValid = true;

        return isValid;
    }

    /**
     * Reset all the fields with its default values.
     */
    private void resetFieldValues() {
        // Used when leaving for the forgot-password or sign-up screens, so the form is empty if
        // the user comes back.
        editEmail.setText("");
        editPassword.setText("");
    }

    @Override
    public void onBackPressed() {
        // Saves null as the logged user type, then opens MainActivity and finishes this screen
        // instead of doing the default back navigation.
        AppPrefManager.getInstance(mContext).saveLoggedUserType(null);
        startActivity(new Intent(mContext, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 78:
                // An empty grantResults array is treated as a denial. When the permission is
                // granted, performClick runs validation and the permission check again; the check
                // now passes and doLogin runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    btnLogin.performClick();
                } else {
                    // Permission not granted, show message
                    Toast.makeText(mContext, getResources().getString(R.string.phone_permission_msg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Call SignIn api web service to validate credential and login the user.
     */
    private void doLogin() {
        // Sends the trimmed email and password along with the device id and the saved
        // push-notification token. The progress dialog is created only after this call returns.
        Call<HttpResponse> call = LoginController.loginApiCall(mContext, editEmail.getText().toString().trim(),
                editPassword.getText().toString().trim(), mUserType, CommonUtils.getDeviceId(this),
                AppPrefManager.getInstance(this).getDeviceTokenForPushNotification(),
                new LoginController.LoginResponseCallback() {
                    @Override
                    public void onSuccess(Call<HttpResponse> call, Response<HttpResponse> response) {
                        // Any exception while reading the response falls into the catch below and
                        // shows the server-unreachable alert. This includes a null body, which
                        // Retrofit returns for non-2xx responses.
                        try {
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();

                            if (response.body().success) {
                                // The user type is saved as soon as success is true, before the
                                // vet or pet-owner flags are checked.
                                AppPrefManager.getInstance(mContext).saveLoggedUserType(mUserType);
                                if (mUserType == UserType.vet) {
                                    final Vet vet = response.body().payload.vet;
                                    // The trimmed password from the form is attached to the
                                    // returned vet object, which is then saved below when the
                                    // account is approved and active.
                                    vet.password = editPassword.getText().toString().trim();

                                /* show message as per isApproved and isActive flag */
                                    if (vet != null && vet.isApproved.equalsIgnoreCase("0")) {
                                        // An unapproved vet sees the server's message, and
                                        // pressing OK clears the saved logged-in user instance.
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                                AppPrefManager.getInstance(mContext).saveLoggedUserInstance(null);
                                            }
                                        }, response.body().message.msg, "", 0);
                                    } else if (vet != null && vet.isApproved.equalsIgnoreCase("1")
                                            && vet.isActive.equalsIgnoreCase("1")) {

                                        // Only an account that is both approved and active reaches
                                        // the home screen; the vet object is saved right after
                                        // navigation starts.
                                        goToVetHomeScreen(mContext);
                                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(vet);
                                    } else if (vet != null && vet.isActive.equalsIgnoreCase("0")) {
                                        // Reached when the vet is approved but isActive is "0";
                                        // the alert's OK does nothing.
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                            }
                                        }, getString(R.string.account_deactivated_msg), "", 0);
                                    } else {
                                        // Covers flag values that match none of the branches
                                        // above, and shows the error title and message from the
                                        // response.
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                            }
                                        }, response.body().error.errorMessage, response.body()
                                                .error.errorTitle, 0);
                                    }
                                } else if (mUserType == UserType.petOwner) {
                                    // The pet owner gets the same trimmed form password as the vet
                                    // branch.
                                    final PetOwner petOwner = response.body().payload.petOwner;
                                    petOwner.password = editPassword.getText().toString().trim();

                                  /* redirect to Code Verification Activity if not verified
                                        else redirect to Guide Tour screen
                                   */
                                    if (petOwner != null && petOwner.isCodeVerified.equalsIgnoreCase("0")) {
                                        // An unverified pet owner sees the code-sent message, and
                                        // OK opens CodeVerificationActivity with the pet-owner
                                        // object; nothing is saved here.
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                                Intent intent = new Intent(mContext, CodeVerificationActivity.class);
                                                intent.putExtra("pet_owner", petOwner);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            }
                                        }, getString(R.string.otp_sent_msg), "", 0);
                                    } else if (petOwner != null && petOwner.isActive.equalsIgnoreCase("1")) {

                                        // A verified, active pet owner is saved and sent to the
                                        // guide tour. This activity is not finished here, unlike
                                        // in onBackPressed.
                                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(petOwner);
                                        startActivity(new Intent(mContext, GuideTourActivity.class));
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    } else if (petOwner != null && petOwner.isActive.equalsIgnoreCase("0")) {
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                            }
                                        }, getString(R.string.account_deactivated_msg), "", 0);
                                    } else {
                                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                            @Override
                                            public void onOkClickListener(int reqCode) {
                                            }
                                        }, response.body().error.errorMessage, response.body()
                                                .error.errorTitle, 0);
                                    }
                                }
                            } else {
                                // When success is false, the error title and message from the body
                                // are shown.
                                CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                    @Override
                                    public void onOkClickListener(int reqCode) {
                                    }
                                }, response.body().error.errorMessage, response.body()
                                        .error.errorTitle, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            CommonUtils.showAlertMessage(mContext, null,
                                    getString(R.string.server_unreachable),
                                    getString(R.string.oops), 0);
                        }
                    }

                    @Override
                    public void onFail(Call<HttpResponse> call, Throwable t) {
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();

                        /*check here for Internet connectivity issues*/

                        if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException
                                || t instanceof SocketException || t instanceof UnknownHostException)) {
                            // Connection, timeout, socket and unknown-host failures show the
                            // no-internet popup. Retry calls doLogin again, which builds a new
                            // call and a new progress dialog.
                            CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                }

                                @Override
                                public void onRetryClickListener(int reqCode) {
                                    doLogin();
                                }
                            }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                        } else if (!call.isCanceled()) {
                            // Any other failure gets the generic server-unreachable alert.
                            // Cancelled calls match neither branch, so cancelling shows nothing.
                            CommonUtils.showAlertMessage(mContext, null,
                                    getString(R.string.server_unreachable),
                                    getString(R.string.oops), 0);
                        }
                    }
                });

        // The call is passed to the dialog helper along with the text; what the helper does with
        // it is up to CommonUtils.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Make Sign Up link with specified text and color
     */
    private void makeSignUpLinkClickable() {
        MyClickableSpan scs = new MyClickableSpan() {
            @Override
            public void onClick(View view) {
                resetFieldValues();
                startActivity(new Intent(mContext, SignUpActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };

        String signUpLink = getResources().getString(R.string.not_a_member_yet_signup);
        SpannableString ss = new SpannableString(signUpLink);
        String signup = "Sign Up";
        // The resource string must contain "Sign Up" exactly, or indexOf returns -1 and setSpan
        // throws. For "Not a member yet? Sign Up", the span covers 18 to 25.
        final int signUpStart = signUpLink.indexOf(signup);
        final int signUpStop = signUpLink.indexOf(signup) + signup.length();
        ss.setSpan(scs, signUpStart, signUpStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same range gets both the click span and a fixed foreground colour, so only the words
        // "Sign Up" look and act like a link.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#007895")), signUpStart,
                signUpStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSignUpLink.setText(ss);
        // LinkMovementMethod is needed for the TextView to pass taps to the ClickableSpan; without
        // it, onClick above never fires.
        txtSignUpLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
