/*
 * Runs a vet's bank account form, backed by the logged-in vet read from the app's saved
 * preferences. If that vet already has an account, the fields are filled and locked and the save
 * button is hidden; otherwise the vet fills the form and saves it. Saving runs the field checks in
 * a fixed order, and an IFSC code that has not been checked yet starts a lookup call whose success
 * clicks save again. A successful add stores the account on the vet, saves the vet back to
 * preferences and leaves the screen. mProgressDialog is shared by both network calls, and each of
 * their callbacks dismisses it.
 */
package com.tellanor.droid.controller.vet.menu;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.controller.webservice.TrustableOkHttpClient;
import com.tellanor.droid.model.enums.NotificationType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BankAccount;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A screen where a vet adds a bank account or views the saved one.
 */

public class BankAccountActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = BankAccountActivity.class.getSimpleName();

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private Vet mVet;
    /**
     * Kept so the broadcast receiver can start this same screen again with the intent it was first
     * opened with.
     */
    private Intent starterIntent;
    /**
     * Backs the organisation type spinner; entry 0 is a hint, so position 0 counts as nothing
     * selected in validation.
     */
    private ArrayList<String> mOrgTypeList = new ArrayList<>();

    //Views
    private EditText editAccountName;
    private EditText editAccountEmail;
    private EditText editBusinessName;
    private EditText editIFscCode;
    private EditText editAccountNum;
    private EditText editReAccountNum;
    private EditText editAccountType;
    private EditText editBeneficiaryName;
    private Spinner spnOrgType;
    private Button btnSave;
    private RelativeLayout rlBack;
    private RelativeLayout rlOrgType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        // Assumes the logged-in user is a non-null Vet; later code reads mVet.bankAccount and
        // mVet.userId with no null check.
        mVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        starterIntent = getIntent();

        getViewReferences();
        setListenerOnViews();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        registerReceiver(bankAccountUpdateReceiver, new IntentFilter(NotificationType.bankAccountDeleted.getType()));
        // The list must be filled before the adapter is built, because the adapter reads
        // dataSource by position when drawing items.
        mOrgTypeList.addAll(Arrays.asList(getResources().getStringArray(R.array.organisation_type)));
        setSpinnerAdapter(mContext, spnOrgType, mOrgTypeList);
        // An existing account makes the screen read-only: fields are filled and disabled, and save
        // is hidden so no second add can be sent.
        BankAccount bankAccount = mVet.bankAccount;
        if (bankAccount != null) {
            setBankAccountDetail(bankAccount);
            btnSave.setVisibility(View.GONE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlBankAcBack);
        editAccountName = (EditText) findViewById(R.id.editAccountName);
        editAccountEmail = (EditText) findViewById(R.id.editAccountEmail);
        editBusinessName = (EditText) findViewById(R.id.editBusinessName);
        editIFscCode = (EditText) findViewById(R.id.editIFscCode);
        editAccountNum = (EditText) findViewById(R.id.editAccountNum);
        editReAccountNum = (EditText) findViewById(R.id.editReAccountNum);
        editAccountType = (EditText) findViewById(R.id.editAccountType);
        editBeneficiaryName = (EditText) findViewById(R.id.editBeneficiaryName);
        rlOrgType = (RelativeLayout) findViewById(R.id.rlOrgType);
        spnOrgType = (Spinner) findViewById(R.id.spnOrgType);
        btnSave = (Button) findViewById(R.id.btnSubmitAccount);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        rlOrgType.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // Any change to the IFSC text, including the setText call in setBankAccountDetail, resets
        // its tag, so an edited code must be looked up again.
        editIFscCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // "0" marks the IFSC code as not yet validated
                editIFscCode.setTag("0");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBankAcBack:
                onBackPressed();
                break;
            case R.id.rlOrgType:
                spnOrgType.performClick();
                break;
            case R.id.btnSubmitAccount:
                // Validation may return false while an IFSC lookup runs; that lookup clicks save
                // again on success, which re-enters this case.
                if (validateInputFields()) {
                    addBankAccountWebserviceCall();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the soft keyboard whenever the window loses focus, for example when an alert or
        // progress dialog appears.
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bankAccountUpdateReceiver);
    }

    /**
     * The else-if chain stops at the first failing field and shows one alert, so counter ends as 0
     * or 1. Order: account name, organisation type, business name, IFSC empty, IFSC not yet looked
     * up, account number, re-entered number, match, account type, beneficiary. Email is not
     * checked. Example: a name of "A" with the spinner left on position 0 shows the organisation
     * type alert and returns false.
     */
    private boolean validateInputFields() {
        int counter = 0;
        if (editAccountName.getText().toString().trim().length() == 0) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_write_account_name), "", 0);
        } else if (spnOrgType.getSelectedItemPosition() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_org_type), "", 0);
            counter++;
        } else if (editBusinessName.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_business_name), "", 0);
            counter++;
        } else if (editIFscCode.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_ifsc_code), "", 0);
            counter++;
        } else if (editIFscCode.getText().toString().trim().length() != 0 && ((String) editIFscCode.getTag()).equals("0")) {
            validateIFSCCodeWebserviceCall(editIFscCode.getText().toString().trim());
            return false;
        } else if (editAccountNum.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_bank_account_no), "", 0);
            counter++;
        } else if (editReAccountNum.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_re_enter_bank_account_no), "", 0);
            counter++;
        } else if (!editReAccountNum.getText().toString().trim().equals(editAccountNum.getText().toString().trim())) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.bank_account_no_doesnt_match), "", 0);
            counter++;
        } else if (editAccountType.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_bank_account_type), "", 0);
            counter++;
        } else if (editBeneficiaryName.getText().toString().trim().length() == 0) {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_beneficiary_name), "", 0);
            counter++;
        }
        return counter == 0;
    }

    /**
     * Fills every field from the saved account and then locks them all, together with the
     * organisation type row and spinner.
     */
    private void setBankAccountDetail(final BankAccount bankAccountDetail) {
        editAccountName.setText(bankAccountDetail.accountName);
        // An empty email gets an empty hint, so the locked field shows nothing rather than a
        // prompt to type.
        if (bankAccountDetail.accountEmail == null || bankAccountDetail.accountEmail.trim().length() == 0) {
            editAccountEmail.setHint("");
        } else {
            editAccountEmail.setText(bankAccountDetail.accountEmail);
            editAccountEmail.setHint(getString(R.string.enter_account_email));
        }
        editBusinessName.setText(bankAccountDetail.fullBussinessName);
        editIFscCode.setText(bankAccountDetail.bankIfscCode);
        editAccountNum.setText(bankAccountDetail.bankAccountNumber);
        editReAccountNum.setText(bankAccountDetail.bankAccountNumber);
        editAccountType.setText(bankAccountDetail.bankAccountType);
        editBeneficiaryName.setText(bankAccountDetail.beneficiaryName);
        // The selection is posted to run after the current UI pass; the index is looked up by the
        // saved organisation type text in the spinner's list.
        spnOrgType.post(new Runnable() {
            @Override
            public void run() {
                int index = mOrgTypeList.indexOf(bankAccountDetail.organizationType);
                spnOrgType.setSelection(index);
            }
        });

        disableEditText(editAccountName);
        disableEditText(editAccountEmail);
        disableEditText(editBusinessName);
        disableEditText(editIFscCode);
        disableEditText(editAccountNum);
        disableEditText(editReAccountNum);
        disableEditText(editAccountType);
        disableEditText(editBeneficiaryName);
        rlOrgType.setEnabled(false);
        spnOrgType.setEnabled(false);
    }

    /**
     * Turning off focus, click and long click as well as enabled stops the field from taking input
     * or showing the text selection menu.
     */
    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setClickable(false);
        editText.setLongClickable(false);
    }

    /**
     * Sends the form as a map of fields; the re-entered account number is not sent since
     * validation already matched it to the first.
     */
    private void addBankAccountWebserviceCall() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mVet.userId);
        map.put("account_name", editAccountName.getText().toString().trim());
        map.put("account_email", editAccountEmail.getText().toString().trim());
        map.put("organization_type", (String) spnOrgType.getSelectedItem());
        map.put("full_bussiness_name", editBusinessName.getText().toString().trim());
        map.put("bank_ifsc_code", editIFscCode.getText().toString().trim());
        map.put("bank_account_number", editAccountNum.getText().toString().trim());
        map.put("bank_account_type", editAccountType.getText().toString().trim());
        map.put("beneficiary_name", editBeneficiaryName.getText().toString().trim());
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.vetBankAccountAddApi(map);
        // RestClient's callbacks run on the main thread, so the progress dialog set up after
        // enqueue below is in place before either callback runs.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try {
                    // A response without a body throws here and is caught below, showing the
                    // server unreachable alert.
                    if (response.body().success) {
                        // The account is rebuilt from the current field values, not from the
                        // response, and saved with the vet so the next visit shows it locked.
                        BankAccount bankAccount = new BankAccount();
                        bankAccount.accountName = editAccountName.getText().toString().trim();
                        bankAccount.accountEmail = editAccountEmail.getText().toString().trim();
                        bankAccount.organizationType = (String) spnOrgType.getSelectedItem();
                        bankAccount.fullBussinessName = editBusinessName.getText().toString().trim();
                        bankAccount.bankIfscCode = editIFscCode.getText().toString().trim();
                        bankAccount.bankAccountNumber = editAccountNum.getText().toString().trim();
                        bankAccount.bankAccountType = editAccountType.getText().toString().trim();
                        bankAccount.beneficiaryName = editBeneficiaryName.getText().toString().trim();
                        bankAccount.vetId = mVet.userId;
                        mVet.bankAccount = bankAccount;
                        AppPrefManager.getInstance(mContext).saveLoggedUserInstance(mVet);
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                try {
                                    // getCallingActivity is null when this screen was not started
                                    // for a result; the exception is caught and the screen just
                                    // goes back. A caller matching neither name leaves the screen
                                    // open after the alert.
                                    String activityName = getCallingActivity().getClassName();
                                    if (activityName.contains(AccountSettingActivity.class.getSimpleName())) {
                                        onBackPressed();
                                    } else if (activityName.contains(VetHomeActivity.class.getSimpleName())) {
                                        Intent intent = new Intent();
                                        // Returning RESULT_OK lets the home screen know an account
                                        // was added.
                                        setResult(RESULT_OK, intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    onBackPressed();
                                }
                            }
                        }, response.body().message.msg, "", 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // Only network-level failures of a call that was not canceled get the retry popup.
                // Other failures of such a call show that the server is unreachable.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException
                        || t instanceof UnknownHostException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry calls the whole method again, so the map is rebuilt from
                            // whatever the fields hold at that moment.
                            addBankAccountWebserviceCall();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else if (!call.isCanceled()) {
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }
        });
        // The call is handed to the dialog helper; a failed call that reports itself canceled
        // shows no alert.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Uses its own client and base URL for the IFSC lookup rather than RestClient, with two-minute
     * connect and read timeouts. Its callbacks run on the main thread, as RestClient's do.
     */
    private void validateIFSCCodeWebserviceCall(final String code) {
        // A new client and Retrofit instance are built on every lookup, with full body logging.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder builder = TrustableOkHttpClient.getTrustableOkHttpBuilder();
        builder.connectTimeout(2, TimeUnit.MINUTES);
        builder.readTimeout(2, TimeUnit.MINUTES);
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(interceptor);
        OkHttpClient client = builder.build();
        // The base URL comes from a system property, with a fixed default when it is unset.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("tellanor.ifsc.url", "https://ifsc.razorpay.com")).addConverterFactory(GsonConverterFactory.create()).client(client).callbackExecutor(command -> new android.os.Handler(android.os.Looper.getMainLooper()).post(command)).build();
        ApiEndPoint apiService = retrofit.create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.validateIFSCCodeApi(code);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try {
                    // Any successful HTTP status counts as a valid code; the body is not read.
                    // Setting the tag to "1" and clicking save runs validation again, and this
                    // time it passes the IFSC step.
                    if (response.isSuccessful()) {
                        editIFscCode.setTag("1");
                        btnSave.performClick();
                    } else {
                        // A non-success status, such as a not-found reply for an unknown code,
                        // keeps the tag at "0", so the next save looks the code up again.
                        editIFscCode.setTag("0");
                        Toast.makeText(mContext, getString(R.string.invalid_ifsc_code), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    editIFscCode.setTag("0");
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Any failure resets the tag, so a later save retries the lookup.
                editIFscCode.setTag("0");
                t.printStackTrace();
                // Network failures offer a retry of the same code. Every other failure, canceled
                // or not, shows a short toast.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException
                        || t instanceof UnknownHostException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            validateIFSCCodeWebserviceCall(code);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.validating_ifsc_code), true, call);
        mProgressDialog.show();
    }


    //======================================= spinner with hint=============================================
    /**
     * Sets an adapter on the spinner whose first item acts as a hint and is hidden in the dropdown.
     *
     * @param context
     * @param spinnerView
     * @param dataSource  (this must be the same as spinner data source)
     */
    private void setSpinnerAdapter(final Context context, Spinner spinnerView, final ArrayList<String> dataSource) {
        final Resources resources = context.getResources();
        // Hides the hint item from the dropdown while the closed spinner can still show it as its
        // text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataSource) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // Position 0 becomes a zero-height, gone TextView, so the hint does not appear as
                // a choice.
                if (position == 0) {
                    TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {

                    // Passing null instead of convertView makes the parent inflate a fresh row, so
                    // the hidden hint view is never reused for a real item.
                    v = super.getDropDownView(position, null, parent);
                }

                if (v instanceof TextView) {
                    TextView txtView = (TextView) v;
                    txtView.setGravity(Gravity.CENTER);
                    // The text is set again from dataSource, which is why the list passed here
                    // must be the one the adapter was built from.
                    Object object = dataSource.get(position);
                    if (object instanceof String) {
                        txtView.setText((String) object);
                    }
                }
                parent.setVerticalScrollBarEnabled(false); // for hiding scrollbar in dropdown popup
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styles the closed spinner's view, including the hint at position 0, with a
                // transparent background, a fixed colour, a size from resources and no padding.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setBackgroundColor(Color.TRANSPARENT); // removing background color if any
                tv.setTextColor(Color.parseColor("#383838")); // setting text color
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size)); // setting text size
                tv.setPadding(0, 0, 0, 0); // try to reduce padding spinner have

                Object object = dataSource.get(position);
                if (object instanceof String) {
                    tv.setText((String) object);
                }
                return tv;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }
    //---------------------------------------------------------------------------------------------------

    private BroadcastReceiver bankAccountUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            startActivity(starterIntent);
        }
    };
}
