/*
 * Loads the subscription plans for the relevant user type from the server, filters them, and lets
 * the user pick one. The logged user type, together with whether a "pet_owner" extra was passed
 * in, decides what a tap does. Pet owners and vets without an owner open the plan screen. A vet
 * acting for an owner records the plan directly: a free plan through a capture request, a paid
 * plan through a payment-method dialog. Both vet paths end in the owner's pet list, after which
 * this screen finishes. The list response also fills the tax charges that are forwarded with each
 * chosen plan, so a tap before that response forwards null.
 */
package com.tellanor.droid.controller.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.PetListActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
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
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own ViewBinder, so view lookup and listener wiring live in the two overridden binder
 * methods that onCreate calls.
 */
public class SubscriptionPlanListActivity extends BaseActivity implements ViewBinder {

    private final String TAG = SubscriptionPlanListActivity.class.getSimpleName();
    private Context mContext;
    private RelativeLayout rlBack, rlConnectionContainer;
    private RecyclerView rcSubscriptionPlanList;
    private ArrayList<SubscriptionPlan> mSubscriptionPlanList;
    private TextView txtNoSubsPlanFound, txtInstruction;
    private SubscriptionAdapter mSubscriptionAdapter;
    private LinearLayout llLoader;
    private ProgressDialog mProgressDialog;
    private RelativeLayout rlContent;
    /**
     * Read once in onCreate from preferences; every branch below compares against it, so a change
     * of login while this screen is open is not seen.
     */
    private UserType mLoggedUserType;
    /**
     * Non-null only when the starting intent carried a "pet_owner" extra; combined with a vet
     * login it marks the vet-on-behalf-of-owner mode that drives the instruction text, the plan
     * request and the tap handling.
     */
    private PetOwner mPetOwner;
    /**
     * Stays null until the plan list response supplies it; forwarded as the "tax_charges" extra to
     * SubscriptionActivity.
     */
    private TaxCharge mTaxCharges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_plan_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;
        mLoggedUserType = AppPrefManager.getInstance(this).getLoggedUserType();
        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
        }
        // Views must be looked up before listeners, instruction text and the RecyclerView setup
        // below touch them.
        getViewReferences();
        setListenerOnViews();
        setSubscriptionInstruction();
        mSubscriptionPlanList = new ArrayList<>();
        rcSubscriptionPlanList.setHasFixedSize(true);
        rcSubscriptionPlanList.setLayoutManager(new LinearLayoutManager(mContext));
        rcSubscriptionPlanList.addItemDecoration(new VerticalSpaceItemDecoration(
                getResources().getDimensionPixelOffset(R.dimen.pet_list_act_listview_divider_height)));
        // The adapter is attached before the request starts because the response handler pushes
        // the filtered list into it with setData.
        mSubscriptionAdapter = new SubscriptionAdapter(mContext,
                new SubscriptionAdapter.OnItemClickCallbackListener() {
                    @Override
                    public void onItemClick(SubscriptionPlan subscriptionPlan) {
                        Intent intent = new Intent(mContext, SubscriptionActivity.class);
                        // Three cases: a pet owner opens the plan screen; a vet with an owner pays
                        // on the owner's behalf here; anything else, including a vet viewing their
                        // own plans, also opens the plan screen.
                        if (mLoggedUserType == UserType.petOwner) {
                            intent.putExtra("subscription", subscriptionPlan);
                            intent.putExtra("tax_charges", mTaxCharges);
                            startActivity(intent);
                        } else if (mLoggedUserType == UserType.vet && mPetOwner != null) {
                            // Only the exact text "0.00" counts as free, matching the filter in
                            // the list response; a value such as "0" would take the payment-dialog
                            // path.
                            if (subscriptionPlan.amount.equals("0.00")) {
                                // For "0.00" the formatted amount is again "0.00", sent with "0"
                                // as the payment id so the server records the free plan against
                                // the owner.
                                capturingWebServiceCall("0", UserType.petOwner.getType(), mPetOwner.id,
                                        String.format(Locale.ENGLISH, "%.2f", Double.valueOf(subscriptionPlan.amount)),
                                        subscriptionPlan.id, "0");
                            } else {
                                showPaymentDialogAlert(subscriptionPlan);
                            }
                        } else {
                            intent.putExtra("subscription", subscriptionPlan);
                            intent.putExtra("tax_charges", mTaxCharges);
                            startActivity(intent);
                        }
                        // Runs after every branch, including the vet branches that start no
                        // activity at this point.
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
        rcSubscriptionPlanList.setAdapter(mSubscriptionAdapter);
        subscriptionPlanWebServiceCall();
    }

    /**
     * The owner-facing text is shown both to pet owners and to a vet acting for an owner; only a
     * vet viewing their own plans gets the vet text.
     */
    private void setSubscriptionInstruction() {
        if (mLoggedUserType == UserType.petOwner || (mLoggedUserType == UserType.vet && mPetOwner != null)) {
            txtInstruction.setText(R.string.pet_owner_subscription_reason_elaboration);
        } else {
            txtInstruction.setText(R.string.vet_subscription_reason_elaboration);
        }
    }

    /**
     * Only delegates to super; mPetOwner is not refreshed from the new intent, so the screen keeps
     * the owner it was first opened for.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void getViewReferences() {
        rlBack = findViewById(R.id.rlSubscriptionListBack);
        rcSubscriptionPlanList = findViewById(R.id.rcSubscriptionPlanList);
        txtNoSubsPlanFound = findViewById(R.id.txtNoSubsPlanFound);
        rlConnectionContainer = findViewById(R.id.rlConnectionContainer);
        rlContent = findViewById(R.id.rlContent);
        llLoader = findViewById(R.id.llLoader);
        txtInstruction = findViewById(R.id.txtInstruct);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the reverse slide applies to this activity finishing, mirroring the
        // forward slide used when screens are opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Offers cash or card for a paid plan; the cheque button in the shared layout is hidden.
     * Either choice dismisses this dialog first.
     */
    private void showPaymentDialogAlert(final SubscriptionPlan subscriptionPlan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_payment_method, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog is shown before its views are styled and wired, because the background and
        // listeners are applied to the already-inflated view.
        dialog.show();
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff1abdd2, 0xff1a9aba});
        topBar.setAlpha(200);
        RelativeLayout rlDismiss = view.findViewById(R.id.rlDismiss);
        final ImageView imgDismiss = view.findViewById(R.id.imgDismiss);
        RelativeLayout rlTopLayout = view.findViewById(R.id.rlTopHeader);
        final Button btnCash = view.findViewById(R.id.btnCash);
        final Button btnCard = view.findViewById(R.id.btnCard);
        Button btnCheque = view.findViewById(R.id.btnCheque);
        btnCheque.setVisibility(View.GONE);
        rlTopLayout.setBackground(topBar);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        rlDismiss.setOnClickListener(dismissListener);
        imgDismiss.setOnClickListener(dismissListener);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v == btnCash) {
                    showCashPaymentDialogAlert(subscriptionPlan);
                } else if (v == btnCard) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.pet_owner_card_payment_intimation));
                    builder.setTitle(getString(R.string.payment));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This dialog parameter shadows the outer chooser dialog and refers to
                            // the notice being answered.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Intent intent = new Intent(mContext, PetListActivity.class);
                            intent.putExtra("pet_owner", mPetOwner);
                            intent.putExtra("is_associated_pet_owner", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();
                        }
                    });
                    android.app.AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        };
        btnCard.setOnClickListener(listener);
        btnCash.setOnClickListener(listener);
    }

    /**
     * Asks the vet to confirm the cash was collected before the subscription is recorded on the
     * server.
     */
    private void showCashPaymentDialogAlert(final SubscriptionPlan subscriptionPlan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_cash_payment_alert, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff1abdd2, 0xff1a9aba});
        topBar.setAlpha(200);
        final ImageView imgDismiss = view.findViewById(R.id.imgDismiss);
        RelativeLayout rlDismiss = view.findViewById(R.id.rlDismiss);
        RelativeLayout rlTopLayout = view.findViewById(R.id.rlTopHeader);
        final Button btnConfirm = view.findViewById(R.id.btnConfirmCashPayment);
        TextView txtMessage = view.findViewById(R.id.txtPaymentAlert);
        // The amount is shown as a whole number: "499.99" becomes 499 through intValue, which
        // truncates rather than rounds.
        txtMessage.setText(String.format(getString(R.string.make_sure_you_have_collected_from_pet_owner), getString(R.string.rs)
                + " " + Double.valueOf(subscriptionPlan.amount).intValue()));
        rlTopLayout.setBackground(topBar);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        imgDismiss.setOnClickListener(dismissListener);
        rlDismiss.setOnClickListener(dismissListener);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not close this dialog; the request closes it only on success, so
                // after an error or a retry prompt the vet stays on the same confirmation.
                if (v == btnConfirm) {
                    updateCashSubscriptionWebserviceCall(dialog, subscriptionPlan);
                }
            }
        };
        btnConfirm.setOnClickListener(listener);
    }

    /**
     * Reached only from the vet-on-behalf-of-owner path, so it relies on the logged user being a
     * Vet, which the cast requires, and on mPetOwner being set. The owner is the subscriber, and
     * the vet is recorded as the payer.
     */
    private void updateCashSubscriptionWebserviceCall(final AlertDialog dialog, final SubscriptionPlan subscriptionPlan) {

        Vet loggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        HashMap<String, String> map = new HashMap<>();
        map.put("user_type", UserType.petOwner.getType());
        map.put("user_id", mPetOwner.id);
        map.put("paid_by", UserType.vet.getType());
        map.put("paid_by_id", loggedVet.userId);
        map.put("subscription_id", subscriptionPlan.id);
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.updateCashSubscriptionPlanApi(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A null body throws inside the try and ends in the server-unreachable toast
                    // instead of crashing.
                    if (response.body().success) {
                        dialog.dismiss();
                        // The server's own message is shown, and its OK leads to the owner's pet
                        // list, replacing this screen.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                Intent intent = new Intent(mContext, PetListActivity.class);
                                intent.putExtra("pet_owner", mPetOwner);
                                intent.putExtra("is_associated_pet_owner", true);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                finish();
                            }
                        }, response.body().message.msg, "", 0);
                    } else {
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext, getString(R.string.server_unreachable), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Only the network-type failures of an uncancelled call offer a retry popup;
                // cancelled calls and any other error get a generic toast.
                if (!call.isCanceled() && ((t instanceof ConnectException) || (t instanceof SocketTimeoutException)
                        || (t instanceof SocketException) || (t instanceof UnknownHostException))) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry reuses the same confirmation dialog and plan, so a later
                            // success can still dismiss that dialog.
                            updateCashSubscriptionWebserviceCall(dialog, subscriptionPlan);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Created after enqueue; Retrofit delivers Android callbacks on the main thread, so they
        // run only after this method returns and the shared field is set.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Used only for the free plan from the tap handler. The tax and fee fields are sent as literal
     * zeros, and the parameters are kept so a retry can replay the identical request.
     */
    private void capturingWebServiceCall(final String razorPaymentId, final String userType, final String userId,
                                         final String amount, final String subscriptionId, final String transactionFee) {
        HashMap<String, String> map = new HashMap<>();
        map.put("payment_id", razorPaymentId);
        map.put("user_type", userType);
        map.put("user_id", userId);
        map.put("subscription_id", subscriptionId);
        map.put("amount", amount);
        map.put("cgst", "0");
        map.put("sgst", "0");
        map.put("transaction_fee", "0");
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.captureAndTransferAmountApi(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // On success the vet goes straight to the owner's pet list, without the alert
                    // the cash path shows.
                    if (response.body().success) {
                        Intent intent = new Intent(mContext, PetListActivity.class);
                        intent.putExtra("pet_owner", mPetOwner);
                        intent.putExtra("is_associated_pet_owner", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    } else {
                        Toast.makeText(mContext, response.body().error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), "", 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled() && ((t instanceof ConnectException) || (t instanceof SocketTimeoutException)
                        || (t instanceof SocketException) || (t instanceof UnknownHostException))) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry replays the call with the original arguments, creating a new
                            // progress dialog over the shared field.
                            capturingWebServiceCall(razorPaymentId, userType, userId, amount,
                                    subscriptionId, transactionFee);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The spinner can be cancelled with back, which only dismisses it; the request keeps
        // running and its callback can still navigate away.
        mProgressDialog = ProgressDialog.show(mContext, "", getString(R.string.please_wait), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Also used as the retry action, so it first clears any no-connection layout left from a
     * previous failure, then hides the content behind the loader.
     */
    private void subscriptionPlanWebServiceCall() {

        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }

        llLoader.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.GONE);

        HashMap<String, String> map = new HashMap<>();
        // A vet acting for an owner asks for the owner's plans; every other case asks for plans of
        // the logged user's own type.
        if (mLoggedUserType == UserType.vet && mPetOwner != null) {
            map.put("user_type", UserType.petOwner.getType());
        } else {
            map.put("user_type", mLoggedUserType.getType());
        }

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> reqCall = apiService.getSubscriptionPlanApi(map);
        reqCall.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                llLoader.setVisibility(View.GONE);
                rlContent.setVisibility(View.VISIBLE);
                // The connection layout is cleared again because a retry may have added one while
                // this request was in flight.
                if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                    rlConnectionContainer.removeAllViews();
                }
                try {
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        if (payload != null && payload.subscriptionPlanArrayList != null) {
                            ArrayList<SubscriptionPlan> subscriptionPlans = payload.subscriptionPlanArrayList;
                            // Tax charges are taken from the same payload, so they exist only once
                            // a plan list has arrived.
                            mTaxCharges = payload.taxCharge;
                            mSubscriptionPlanList = new ArrayList<>();
                            // The current subscription comes from whoever the plans are for: the
                            // owner passed in, the logged vet, or the logged pet owner. For other
                            // user types it stays null.
                            SubscriptionPlan subscription = null;
                            if (mLoggedUserType == UserType.vet && mPetOwner != null) {
                                subscription = mPetOwner.subscription;
                            } else if (mLoggedUserType == UserType.vet) {
                                subscription =
                                        ((Vet) AppPrefManager.getInstance(SubscriptionPlanListActivity.this).getLoggedUserInstance()).subscription;
                            } else if (mLoggedUserType == UserType.petOwner) {
                                subscription =
                                        ((PetOwner) AppPrefManager.getInstance(SubscriptionPlanListActivity.this).getLoggedUserInstance()).subscription;
                            }
                            // Example: with plans priced "0.00" and "499.00" and an existing
                            // subscription, only the "499.00" plan is kept; with no subscription
                            // both are listed.
                            if (subscriptionPlans != null && subscriptionPlans.size() != 0) {
                                mSubscriptionPlanList.clear();
                                for (SubscriptionPlan plan : subscriptionPlans) {
                                    // Free plans are offered only while no subscription exists
                                    if (plan.amount.equals("0.00")) {
                                        if (subscription == null) {
                                            mSubscriptionPlanList.add(plan);
                                        }
                                    } else {
                                        mSubscriptionPlanList.add(plan);
                                    }
                                }
                            }
                            AppLogger.error(TAG, false, "Plan list size => " + mSubscriptionPlanList.size());
                            mSubscriptionAdapter.setData(mSubscriptionPlanList);
                            // An empty result after filtering, for example only a free plan when a
                            // subscription already exists, shows the no-plans text.
                            if (mSubscriptionPlanList != null && mSubscriptionPlanList.size() == 0) {
                                showNoDataFound();
                            } else {
                                txtNoSubsPlanFound.setVisibility(View.GONE);
                            }
                        } else {
                            // A successful response without a plan array keeps whatever list is
                            // shown and only reports no plans when nothing is listed.
                            if (mSubscriptionPlanList == null || (mSubscriptionPlanList != null && mSubscriptionPlanList.size() == 0)) {
                                showNoDataFound();
                            }
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // The content area stays hidden after a failure; it becomes visible when OK is
                // chosen in the connection layout, and Retry reruns this whole request.
                llLoader.setVisibility(View.GONE);
                if (!call.isCanceled() && ((t instanceof ConnectException) || (t instanceof SocketTimeoutException)
                        || (t instanceof SocketException) || (t instanceof UnknownHostException))) {
                    manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                            rlContent.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            subscriptionPlanWebServiceCall();
                        }
                    }, 0);
                } else {
                    // For other errors the retry layout appears only when no plans are listed yet;
                    // if plans are already shown, a toast appears and the existing list is kept.
                    if (mSubscriptionPlanList == null || (mSubscriptionPlanList != null && mSubscriptionPlanList.size() == 0)) {
                        manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                rlContent.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                subscriptionPlanWebServiceCall();
                            }
                        }, 0);
                    } else {
                        Toast.makeText(mContext, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Only reveals the message; the list itself has already been replaced by the adapter's setData
     * call.
     */
    private void showNoDataFound() {
        txtNoSubsPlanFound.setVisibility(View.VISIBLE);
    }
}
