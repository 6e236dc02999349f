/*
 * Shows a confirmation screen for a chosen subscription plan. It splits the plan's tax-inclusive
 * price into a base amount and two tax parts, adds a gateway fee, and charges the total. onCreate
 * reads the plan and tax rates from the launching intent and the logged-in user from preferences.
 * The confirm button either registers a zero-amount plan directly or opens the Checkout payment
 * sheet, whose success callback sends the same registration request. A successful registration is
 * followed by a request for the user's current plan, which is saved into the stored user before
 * the matching home screen starts and this screen finishes. Without a plan extra, the screen shows
 * an empty state and the button leads to the plan list.
 */
package com.tellanor.droid.controller.subscription;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TaxCharge;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder so onCreate can bind views through getViewReferences and then
 * setListenerOnViews. It implements PaymentResultListener so Checkout reports the payment outcome
 * back through onPaymentSuccess and onPaymentError on this activity.
 */
public class SubscriptionActivity extends BaseActivity implements ViewBinder, View.OnClickListener, PaymentResultListener {
    /**
     * Intent extra key for the TaxCharge. Any caller that passes a plan extra must also pass this
     * one, because onCreate parses its rates whenever a plan is present.
     */
    public static final String TAX_CHARGES = "tax_charges";
    private final String TAG = SubscriptionActivity.class.getSimpleName();
    private RelativeLayout rlBack;
    private Button btnAction;
    private TextView txtSubscriptionName, txtPlanValidity, txtPlanPrice, txtCGSTAmountValue, txtSGSTAmountValue, txtTransactionFeeValue, txtTotalAmount, txtCGSTkey, txtSGSTkey, txtTransactionFeeKey, txtNoSubscriptionPackage;
    private LinearLayout llSubscriptionPackage;
    private Context mContext;
    /**
     * Shared by both network requests: each response dismisses whatever dialog this field holds,
     * and the second request replaces it with its own.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Plan read from the intent. onCreate overwrites its amount with the formatted grand total, so
     * later code sees the payable amount including taxes and fee, not the plan's own price.
     */
    private SubscriptionPlan mSubscription;
    private TaxCharge mTaxCharges;
    /**
     * Decides which of mLoggedVet and mLoggedPetOwner is filled. Only the matching one is set and
     * the other stays null, so every later branch tests this type before touching a user field.
     */
    private UserType mLoggedUserType;
    private Vet mLoggedVet;
    private PetOwner mLoggedPetOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        // Views must be bound before listeners are attached and before the plan branch below
        // writes into them.
        getViewReferences();
        setListenerOnViews();

        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be absent; a missing plan selects the empty-state branch below.
            mSubscription = (SubscriptionPlan) intent.getSerializableExtra("subscription");
            mTaxCharges = (TaxCharge) intent.getSerializableExtra(TAX_CHARGES);
        }

        AppPrefManager appPrefManager = AppPrefManager.getInstance(mContext);
        mLoggedUserType = appPrefManager.getLoggedUserType();
        // A type that is neither vet nor pet owner leaves both user fields null.
        if (mLoggedUserType == UserType.vet)
            mLoggedVet = (Vet) appPrefManager.getLoggedUserInstance();
        else if (mLoggedUserType == UserType.petOwner)
            mLoggedPetOwner = (PetOwner) appPrefManager.getLoggedUserInstance();

        if (mSubscription != null) {
            btnAction.setText(R.string.confirm);
            txtSubscriptionName.setText(CommonUtils.capitalizeWordFirstLetter(mSubscription.name).trim());

            // getPlanDuration turns the day count into years, months or days, e.g. 90 days shows
            // as "03 Months".
            txtPlanValidity.setText(" " + getPlanDuration(mSubscription));

            // The plan amount is treated as already including both taxes, so the taxes are backed
            // out below rather than added.
            final double planAmountInclTax = Double.valueOf(mSubscription.amount);
            final double cgstPercentage = Double.valueOf(mTaxCharges.cgst), sgstPercentage = Double.valueOf(mTaxCharges.sgst);
            final double transactionFeePercentage = Double.valueOf(mTaxCharges.paymentGatewayTransactionFee);

            // Example: amount 1180, CGST 9, SGST 9 and fee 2 give a base of 100*1180/118 = 1000,
            // CGST 90, SGST 90, fee 1180*2/100 = 23.6, and a total of 1203.60.
            double subsAmount = (100 * planAmountInclTax) / (100 + cgstPercentage + sgstPercentage);
            double cgstVal = subsAmount * (cgstPercentage) / 100;
            double sgstVal = subsAmount * (sgstPercentage) / 100;
            // The fee percentage applies to the tax-inclusive amount, not to the base.
            double transactionFeeVal = planAmountInclTax * (transactionFeePercentage) / 100;
            double totalAmount = subsAmount + cgstVal + sgstVal + transactionFeeVal;

            // Rate labels keep one decimal, e.g. a rate of 9 shows as "CGST @9.0% :", while the
            // amounts below keep two.
            txtCGSTkey.setText("CGST @" + String.format(Locale.ENGLISH, "%.1f", (cgstPercentage)) + "% :");
            txtSGSTkey.setText("SGST @" + String.format(Locale.ENGLISH, "%.1f", (sgstPercentage)) + "% :");
            txtTransactionFeeKey.setText("Transaction Fee @" + String.format(Locale.ENGLISH, "%.1f", (transactionFeePercentage)) + "% :");

            txtPlanPrice.setText(String.format(Locale.US, "%.2f", subsAmount));
            txtCGSTAmountValue.setText(String.format(Locale.ENGLISH, "%.2f", cgstVal));
            txtSGSTAmountValue.setText(String.format(Locale.ENGLISH, "%.2f", sgstVal));
            txtTransactionFeeValue.setText(String.format(Locale.ENGLISH, "%.2f", transactionFeeVal));
            // The total is formatted once and then used for both display and payment, so the
            // charged amount matches what the user sees to two decimals.
            String strTotalAmount = String.format(Locale.ENGLISH, "%.2f", totalAmount);
            txtTotalAmount.setText(Html.fromHtml("<b>" + strTotalAmount + " INR</b>"));
            // From here on mSubscription.amount holds the grand-total string, e.g. "1203.60",
            // which startPayment and onPaymentSuccess both read.
            mSubscription.amount = strTotalAmount;

            llSubscriptionPackage.setVisibility(View.VISIBLE);
            txtNoSubscriptionPackage.setVisibility(View.GONE);
        } else {
            // Without a plan the button asks the user to take a subscription, and onClick sends it
            // to the plan list.
            btnAction.setText(getString(R.string.take_subscription));
            llSubscriptionPackage.setVisibility(View.GONE);
            txtNoSubscriptionPackage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated
     * activity_subscription layout.
     */
    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlSubscriptionBack);
        btnAction = (Button) findViewById(R.id.btnAction);

        txtSubscriptionName = (TextView) findViewById(R.id.txtSubscriptionName);
        txtPlanValidity = (TextView) findViewById(R.id.txtPlanValidity);
        txtPlanPrice = (TextView) findViewById(R.id.txtPlanPrice);
        txtCGSTAmountValue = (TextView) findViewById(R.id.txtCGSTAmountValue);
        txtSGSTAmountValue = (TextView) findViewById(R.id.txtSGSTAmountValue);
        txtTransactionFeeValue = (TextView) findViewById(R.id.txtTransactionFeeValue);
        txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);

        txtCGSTkey = (TextView) findViewById(R.id.txtCGSTkey);
        txtSGSTkey = (TextView) findViewById(R.id.txtSGSTkey);
        txtTransactionFeeKey = (TextView) findViewById(R.id.txtTransactionFeeKey);

        txtNoSubscriptionPackage = (TextView) findViewById(R.id.txtNoSubscriptionPackage);
        llSubscriptionPackage = (LinearLayout) findViewById(R.id.llSubscriptionPackage);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnAction.setOnClickListener(this);
    }

    /**
     * What the action button does depends on whether a plan arrived: with one it starts payment
     * using the logged user's email and phone, otherwise it opens the plan list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlSubscriptionBack:
                onBackPressed();
                break;
            case R.id.btnAction:
                // Vet and pet owner keep the phone under different field names, mobileNo and
                // phoneNumber.
                if (mSubscription != null) {
                    if (mLoggedUserType == UserType.petOwner)
                        startPayment(mLoggedPetOwner.email, mLoggedPetOwner.phoneNumber);
                    else if (mLoggedUserType == UserType.vet)
                        startPayment(mLoggedVet.email, mLoggedVet.mobileNo);
                } else {
                    // This activity is not finished here, so leaving the plan list returns to it.
                    startActivity(new Intent(mContext, SubscriptionPlanListActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

                break;
        }
    }

    /**
     * Receives the prefill contact details, and relies on onCreate having already replaced
     * mSubscription.amount with the grand total.
     */
    private void startPayment(final String email, final String contactNo) {
        // A free plan skips the payment gateway and is registered directly
        if (Double.parseDouble(mSubscription.amount) == 0) {
            // Sends "0" as the payment id and otherwise the same arguments that onPaymentSuccess
            // sends.
            capturingAndTransferWebServiceCall("0",
                    mLoggedUserType.getType(),
                    mLoggedUserType == UserType.vet ? mLoggedVet.userId : mLoggedPetOwner.id,
                    String.format(Locale.ENGLISH, "%.2f", Double.valueOf(mSubscription.amount)),
                    mSubscription.id,
                    txtTransactionFeeValue.getText().toString().trim());
        } else {
            final Activity activity = this;
            // Checkout reports the outcome through this activity's onPaymentSuccess and
            // onPaymentError, not through a return value from open.
            final Checkout co = new Checkout();
            co.setImage(R.mipmap.ic_launcher);
            co.setFullScreenDisable(true);
            try {
                // Any exception while building the options or opening Checkout is caught below and
                // shown as a toast with its message.
                JSONObject options = new JSONObject();
                options.put("name", getString(R.string.app_name));
                options.put("description", "Subscription Charges");
                options.put("image", "https://rzp-mobile.s3.amazonaws.com/images/rzp.png");
                options.put("currency", "INR");
                // Amount is sent in paise
                AppLogger.error(TAG, false,"Amount => "+Math.round(Double.parseDouble(mSubscription.amount) * 100));
                // Math.round, rather than a cast, keeps a product that lands just under a whole
                // number from losing a paisa; e.g. 1203.60 becomes 120360.
                options.put("amount", "" + Math.round(Double.parseDouble(mSubscription.amount) * 100));
                JSONObject preFill = new JSONObject();
                // Prefills the payer's email and phone from the logged-in user.
                preFill.put("email", email);
                preFill.put("contact", contactNo);
                options.put("prefill", preFill);
                co.open(activity, options);
            } catch (Exception e) {
                Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPaymentSuccess(String razorPaymentId) {
        // Reads the total and user id the same way as the free-plan path, so both paths post the
        // same fields apart from the payment id.
        capturingAndTransferWebServiceCall(razorPaymentId,
                mLoggedUserType.getType(),
                mLoggedUserType == UserType.vet ? mLoggedVet.userId : mLoggedPetOwner.id,
                String.format(Locale.ENGLISH, "%.2f", Double.valueOf(mSubscription.amount)),
                mSubscription.id,
                txtTransactionFeeValue.getText().toString().trim());
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Only codes 0, 2 and 3 produce a message; any other code is ignored without feedback.
        switch (code) {
            case 0:
                Toast.makeText(mContext, "Payment has been cancelled", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(mContext, getString(R.string.no_internet_msg), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(mContext, "Invalid options", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Posts the payment to captureAndTransferAmountApi. cgst and sgst come from the displayed
     * text, so the server gets the same two-decimal strings as the screen. On success it chains
     * into getCurrentSubscriptionPlanWebServiceCall, and the no-internet popup's retry repeats
     * this call with the same arguments.
     */
    private void capturingAndTransferWebServiceCall(final String razorPaymentId, final String userType, final String userId,
                                                    final String amount, final String subscriptionId, final String transactionFee) {
        HashMap<String, String> map = new HashMap<>();
        map.put("payment_id", razorPaymentId);
        map.put("user_type", userType);
        map.put("user_id", userId);
        map.put("subscription_id", subscriptionId);
        map.put("amount", amount);
        map.put("cgst", txtCGSTAmountValue.getText().toString().trim());
        map.put("sgst", txtSGSTAmountValue.getText().toString().trim());
        map.put("transaction_fee", transactionFee);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.captureAndTransferAmountApi(map);
        // Retrofit delivers these callbacks later on the main thread, so the dialog built after
        // enqueue already exists when they dismiss it.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(@NonNull Call<HttpResponse> call, @NonNull Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    // Retrofit gives a null body for non-success HTTP codes. That null, or a
                    // missing error object, throws here and ends in the catch with the
                    // server-unreachable alert.
                    if (response.body().success) {
                        //<editor-fold desc="Update subscription plan info in logged user and start respective user's home activity">
                        getCurrentSubscriptionPlanWebServiceCall(mLoggedUserType.getType(), mLoggedUserType == UserType.vet ? mLoggedVet.userId : mLoggedPetOwner.id);
                        //</editor-fold>
                    } else {
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }
                    }, getString(R.string.server_unreachable), "", 0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<HttpResponse> call, @NonNull Throwable t) {
                if (mProgressDialog != null) mProgressDialog.dismiss();

                // Only connection-type failures on a call that was not cancelled offer a retry.
                // Every other failure, including a cancelled call, gets the generic toast.
                if (!call.isCanceled() &&
                        (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                                t instanceof SocketException || t instanceof UnknownHostException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            capturingAndTransferWebServiceCall(razorPaymentId, userType, userId, amount, subscriptionId, transactionFee);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Back can cancel this dialog, but its listener only closes the dialog and shows a
        // cancelled message; the request already enqueued above is left running.
        mProgressDialog = ProgressDialog.show(mContext, "",
                getString(R.string.capturing_amount), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (dialogInterface != null) dialogInterface.dismiss();
                        Toast.makeText(mContext, R.string.payment_has_been_cancelled, Toast.LENGTH_SHORT).show();
                    }
                });
        // Touches outside the dialog do not dismiss it, so only back cancels it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Fetches the user's plan after a capture and makes it the stored user's subscription, so the
     * home screen reads the new plan.
     */
    private void getCurrentSubscriptionPlanWebServiceCall(final String userType, final String userId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_type", userType);
        map.put("user_id", userId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.currentSubscriptionApi(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(@NonNull Call<HttpResponse> call, @NonNull Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    if (response.body().success) {
                        //<editor-fold desc="Update subscription plan info in logged user and start respective user's home activity">
                        SubscriptionPlan subscriptionPlan = response.body().payload.subscriptionDetail.get(0);
                        if (mLoggedUserType == UserType.petOwner) {
                            mLoggedPetOwner.subscription = subscriptionPlan;
                            // Saved to preferences before leaving, so the next read of the logged
                            // user instance includes the new plan.
                            AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedPetOwner);
                            Intent intent = new Intent(mContext, PetOwnerHomeActivity.class);
                            // CLEAR_TOP together with finish() removes this screen from the back
                            // stack, so back from the home screen does not return to payment.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            finish();
                        } else if (mLoggedUserType == UserType.vet) {
                            mLoggedVet.subscription = subscriptionPlan;
                            AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mLoggedVet);
                            Intent intent = new Intent(mContext, VetHomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            finish();
                        }
                        //</editor-fold>
                    } else {
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }
                    }, getString(R.string.server_unreachable), "", 0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<HttpResponse> call, @NonNull Throwable t) {
                if (mProgressDialog != null) mProgressDialog.dismiss();

                // A retry here repeats only the plan lookup, not the capture, which has already
                // succeeded.
                if (!call.isCanceled() &&
                        (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                                t instanceof SocketException || t instanceof UnknownHostException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int requestCode) {
                        }

                        @Override
                        public void onRetryClickListener(int requestCode) {
                            getCurrentSubscriptionPlanWebServiceCall(userType, userId);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Built after enqueue and given the call. It replaces the capture dialog, which the
        // capture onResponse has already dismissed.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.loading), false, call);
        mProgressDialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Calls the base class's hideSoftKeyboard whenever the window loses focus.
        if (!hasFocus)
            hideSoftKeyboard(mContext);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide used when screens open forward.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Converts a day count into a two-digit label, testing whole 365-day years first, then whole
     * 30-day months, then falling back to days. A non-numeric duration throws
     * NumberFormatException.
     */
    private String getPlanDuration(SubscriptionPlan subscriptionPlan) {
        int duration = Integer.parseInt(subscriptionPlan.duration);
        // Examples: 730 gives "02 Years " with a trailing space, 365 gives "01 Year", 360 gives
        // "12 Months" and 45 gives "45 Days". A duration of 0 passes this test and gives "00
        // Year".
        if (duration % 365 == 0) {
            duration = duration / 365;
            // Only values below 10 get a leading zero; larger ones print as they are.
            return String.valueOf(duration >= 10 ? duration : ("0" + duration)) + " " + (duration > 1 ? "Years " : "Year");
        } else if (duration % 30 == 0) {
            duration = duration / 30;
            return String.valueOf(duration >= 10 ? duration : ("0" + duration)) + " " + (duration > 1 ? "Months" : "Month");
        } else
            return String.valueOf(duration >= 10 ? duration : ("0" + duration)) + " " + (duration > 1 ? "Days" : "Day");
    }
}
