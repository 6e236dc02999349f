/*
 * Shows a veterinary invoice and runs its server actions in one of two modes, chosen by an intent
 * flag. In build mode, billing items come from the TellanorDTO singleton and are split into goods
 * items and other items. Each goods row is drawn with its GST and discount total, and the invoice
 * can then be generated on the server. After generation the same button sends the invoice, and a
 * cancel control voids it. In detail mode, a saved invoice is fetched by number and drawn through
 * the same setDetail and row-building methods. The header fields, item lists, invoice number and
 * totals are activity state shared by the rendering methods and the four Retrofit calls.
 */
package com.tellanor.droid.controller.vet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.InvoiceItemType;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.pojo.GeneratedInvoice;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.model.vet.BillingDetail;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetSubordinate;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder through getViewReferences and setListenerOnViews, which onCreate calls in
 * that order before anything is rendered. The activity is its own click listener for the back,
 * send and cancel controls.
 */
public class InvoiceDetailActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = InvoiceDetailActivity.class.getSimpleName();
    /**
     * Intent extra keys. PAYMENT_MODE carries the mode shown in build mode and sent on generation.
     * IS_SHOW_DETAIL_KEY selects detail mode and reads as false (build mode) when absent.
     */
    public static final String PAYMENT_MODE = "payment_mode";
    public static final String IS_SHOW_DETAIL_KEY = "is_show_detail";
    private Context mContext;
    private UserType mUserType;
    /**
     * Set only when the logged user type is vet. The header and every request read mVet without a
     * check, so this screen expects a logged-in vet.
     */
    private Vet mVet;
    private PetOwner mPetOwner;
    private Pet mPet;
    private String mPaymentMode;
    private RelativeLayout rlBack, rlCancleInvoice, rlConnectionContainer, rlContent;
    private Button btnSend;
    private TextView txtInvoiceDate, txtPaymentMode, txtBillingName, txtClinicCinNum, txtVetEmail, txtBillingAddr, txtSubVet, txtInvoiceNum, txtTinNum, txtGoodsTotalVal, txtGrandTotalVal, txtTotal, txtActTitle;
    private ImageView imgSignature;
    private ProgressBar pbThumbNailLoader;
    private ArrayList<BillingItem> mBillingItemList;
    /**
     * mGoodsItems and mOtherItems hold the items whose type matches medicine or other, ignoring
     * case, in source order. The rows, the totals and the generated JSON are all built from these
     * two lists.
     */
    private ArrayList<BillingItem> mGoodsItems = new ArrayList<>();
    private ArrayList<BillingItem> mOtherItems = new ArrayList<>();
    /**
     * Blocking dialog for the generate, send and cancel requests. Each new request replaces it,
     * and that request's callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog;
    private LinearLayout llLoader;
    /**
     * True when showing a saved invoice fetched from the server; false when previewing items
     * before generation.
     */
    private boolean isShowDetail;
    /**
     * Sum of every goods row total plus every other-item amount, written by whichever row builder
     * runs last.
     */
    private double mGrandTotalVal;
    /**
     * Null until an invoice exists. In detail mode it is read from the intent; in build mode it is
     * filled from the generate response. onClick and onBackPressed both branch on it.
     */
    private String mInvoiceNum;
    private ImageView imgVoidInvoice;
    private LinearLayout llOtherItemContainer, llOtherItemHolder;
    private LinearLayout llGoodsItemContainer;
    private CardView cvGoodsDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The activity itself serves as the context for preferences, inflaters and dialogs.
        mContext = this;
        AppPrefManager prefManager = AppPrefManager.getInstance(mContext);

        mUserType = prefManager.getLoggedUserType();
        if (mUserType == UserType.vet) {
            mVet = (Vet) prefManager.getLoggedUserInstance();
        }

        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPaymentMode = intent.getStringExtra(PAYMENT_MODE);
            isShowDetail = intent.getBooleanExtra(IS_SHOW_DETAIL_KEY, false);
            // In build mode a null number here is what makes the send button ask to generate
            // first.
            mInvoiceNum = intent.getStringExtra("invoice_num");
        }
        // Views must be bound before either branch below runs, because both branches write to the
        // text views and containers.
        getViewReferences();
        setListenerOnViews();

        if (!isShowDetail) {

            // In build mode the items are shared through the TellanorDTO singleton rather than the
            // intent.
            mBillingItemList = TellanorDTO.getInstance().getBillingItems();

            // Items whose type matches neither medicine nor other go into no list, so they are
            // neither shown nor sent.
            for (int i = 0; i < mBillingItemList.size(); i++) {
                BillingItem item = mBillingItemList.get(i);
                if (item.type.equalsIgnoreCase(InvoiceItemType.medicine.getType())) {
                    mGoodsItems.add(item);
                } else if (item.type.equalsIgnoreCase(InvoiceItemType.other.getType())) {
                    mOtherItems.add(item);
                }
            }

            // mOtherItems must already be filled at this point, because createViewForGoodsItem
            // checks its size to choose between the grand-total label and building the other-item
            // rows.
            createViewForGoodsItem(mGoodsItems);
            // With no goods items the loop draws nothing and the goods total reads 0.00, so the
            // goods card is hidden. The other-item holder is hidden the same way when it has
            // nothing to show.
            if (mGoodsItems.size() == 0) {
                cvGoodsDesc.setVisibility(View.GONE);
            }
            if (mOtherItems.size() == 0) {
                llOtherItemHolder.setVisibility(View.GONE);
            }

            // Build mode uses the logged vet's billing detail and subordinates, today's date in
            // display form and the payment mode from the intent.
            setDetail(mVet.billingDetail, mVet.vetSubordinates, getInvoiceDate("dd MMM yyyy"), mPaymentMode);

        } else {
            // Detail mode relabels the screen and waits for the fetched invoice before drawing
            // anything.
            txtActTitle.setText(getString(R.string.invoice_details));
            getInvoiceDetailWebServiceCall();
        }
    }

    /**
     * Fetches one saved invoice for detail mode. The inline loader replaces the content until a
     * response arrives. The retry control in onFailure can call this method again.
     */
    private void getInvoiceDetailWebServiceCall() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mVet.userId);
        map.put("invoice_id", mInvoiceNum);

        // Clears any no-connection view left from an earlier failed attempt, so a retry starts
        // from a clean container.
        if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
            rlConnectionContainer.removeAllViews();
        }
        // The content is made visible again only on a successful response. Errors leave it
        // invisible or hidden.
        llLoader.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.GONE);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getGeneratedInvoiceDetailApi(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                llLoader.setVisibility(View.GONE);

                if (rlConnectionContainer != null && rlConnectionContainer.getChildCount() > 0) {
                    rlConnectionContainer.removeAllViews();
                }

                try {
                    // This request shows no dialog of its own, but any dialog left open by another
                    // request is dismissed here.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // A null body, payload or invoice field throws inside this try. The catch
                    // turns it into the generic server-unreachable alert and keeps the content
                    // invisible.
                    if (response.body().success) {
                        rlContent.setVisibility(View.VISIBLE);
                        GeneratedInvoice invoice = response.body().payload.generatedInvoice;

                        // setDetail resets the invoice number line to empty, so the
                        // setInvoiceNumber call below must run after it. The server date is
                        // converted from yyyy-MM-dd to dd MMM yyyy so it matches build mode.
                        setDetail(invoice.billingDetail, invoice.subVetList, CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(invoice.invoiceDate), CommonUtils.capitalizeWordFirstLetter(invoice.paymentMode));

                        // A cancelled status of "1" marks the invoice as void: the send button is
                        // removed and the void stamp is shown. Any other value keeps the invoice
                        // sendable.
                        if (invoice.invoiceCancelledStatus.equals("1")) {
                            btnSend.setVisibility(View.GONE);
                            imgVoidInvoice.setVisibility(View.VISIBLE);
                        } else {
                            btnSend.setVisibility(View.VISIBLE);
                            imgVoidInvoice.setVisibility(View.GONE);
                        }
                        btnSend.setText(getString(R.string.send_invoice));
                        setInvoiceNumber(mInvoiceNum);

                        // Fetched goods items carry their unit price in amount. It is copied into
                        // priceList because createViewForGoodsItem reads priceList. Both lists
                        // start empty in detail mode, since onCreate skips its own split.
                        for (int i = 0; i < invoice.billingItems.size(); i++) {
                            BillingItem item = invoice.billingItems.get(i);
                            if (item.type.equalsIgnoreCase(InvoiceItemType.medicine.getType())) {
                                item.priceList = item.amount;
                                mGoodsItems.add(item);

                            } else if (item.type.equalsIgnoreCase(InvoiceItemType.other.getType())) {
                                mOtherItems.add(item);
                            }
                        }

                        // Same rendering order as build mode: goods rows first, and they in turn
                        // trigger the other-item rows when any exist.
                        createViewForGoodsItem(mGoodsItems);
                        if (mGoodsItems.size() == 0) {
                            cvGoodsDesc.setVisibility(View.GONE);
                        }
                        if (mOtherItems.size() == 0) {
                            llOtherItemHolder.setVisibility(View.GONE);
                        }


                    } else {
                        // A server-reported error keeps the content invisible and shows the
                        // server's message and title. Its OK button does nothing more.
                        rlContent.setVisibility(View.INVISIBLE);
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }

                } catch (Exception ex) {
                    rlContent.setVisibility(View.INVISIBLE);
                    ex.printStackTrace();

                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // The loader is hidden for every failure. Only connection-class errors (connect,
                // timeout, socket, unknown host) on a call that was not cancelled get the inline
                // no-internet layout with retry.
                llLoader.setVisibility(View.GONE);
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        manageNoInternetConnectionSmallLayout(mContext, rlConnectionContainer, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                // Dismissing the popup leaves the content invisible, because no
                                // invoice was loaded.
                                rlContent.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                getInvoiceDetailWebServiceCall();
                            }
                        }, 0);
                    }
                }
            }
        });
    }

    /**
     * Fills the header shared by both modes. The email and the first vet name always come from the
     * logged vet, not from the billing detail. The vet line lists the logged vet and then each
     * subordinate, each name passed through putDrKeywordBeforeVetName and joined by a comma and a
     * space. An empty subordinate list gives the vet name alone.
     */
    private void setDetail(BillingDetail billingDetail, ArrayList<VetSubordinate> vetSubordinateList, String invoiceDate, String paymentMode) {
        txtBillingName.setText(CommonUtils.capitalizeWordFirstLetter(billingDetail.billingName).trim());
        txtVetEmail.setText(mVet.email);
        txtBillingAddr.setText(billingDetail.billingAddress);

        StringBuilder vetBuilder = new StringBuilder();
        vetBuilder.append(CommonUtils.putDrKeywordBeforeVetName(mVet.name).trim());
        for (int i = 0; i < vetSubordinateList.size(); i++) {
            vetBuilder.append(", ");
            vetBuilder.append(CommonUtils.putDrKeywordBeforeVetName(vetSubordinateList.get(i).name).trim());
        }
        txtSubVet.setText(vetBuilder.toString());

        // The signature image is requested only when a path exists. It is cached in memory and on
        // disk, and the listener receives the thumbnail progress bar and the image view.
        if (billingDetail != null && billingDetail.signaturePath != null) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            imageLoader.displayImage(billingDetail.signaturePath, imgSignature, displayImageOptions, new CommonUtils.AnimateFirstDisplayListener(pbThumbNailLoader, mContext, imgSignature));
        }

        // The date arrives already formatted; this line only adds the label.
        txtInvoiceDate.setText("Date: " + invoiceDate);

        txtPaymentMode.setText("Payment Mode: " + paymentMode);

        // The CIN is trimmed, upper-cased in Locale.US and shown only when it is non-blank.
        // Otherwise the whole row is removed.
        if (billingDetail != null && billingDetail.cin != null && billingDetail.cin.trim().length() != 0) {
            txtClinicCinNum.setText(setSpanColorOfWords("CIN ", billingDetail.cin.trim().toUpperCase(Locale.US)));
        } else {
            txtClinicCinNum.setVisibility(View.GONE);
        }

        // Unlike the CIN, a blank GSTIN still shows its label, with an empty coloured part after
        // it.
        if (billingDetail != null && billingDetail.tin != null && billingDetail.tin.trim().length() != 0) {
            txtTinNum.setText(setSpanColorOfWords("GSTIN Number: ", billingDetail.tin.trim().toUpperCase(Locale.US)));
        } else {
            txtTinNum.setText(setSpanColorOfWords("GSTIN Number: ", ""));
        }

        //default value of invoice number
        setInvoiceNumber("");
    }


    /**
     * Builds firstWord + secondWord with one colour span on each part. For example, "CIN " +
     * "AB12" colours characters 0–4 with the first colour and 4–8 with the second. An empty
     * secondWord gives a zero-length second span, so only the label is coloured.
     */
    private Spannable setSpanColorOfWords(String firstWord, String secondWord) {
        Spannable wordtoSpan = new SpannableString(firstWord + secondWord);
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#383838")), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#0D7698")), firstWord.length(), firstWord.length() + secondWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return wordtoSpan;
    }

    /**
     * setDetail calls this with an empty string, so callers must set the real number after
     * setDetail has run.
     */
    private void setInvoiceNumber(String invoiceNum) {
        String invNumStr = "Invoice Number: ";
        txtInvoiceNum.setText(setSpanColorOfWords(invNumStr, invoiceNum));
    }

    /**
     * Formats the current device time using the default locale, so month names follow the device
     * language. onCreate asks for dd MMM yyyy for display, and generation asks for yyyy-MM-dd for
     * the request.
     */
    private String getInvoiceDate(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Inflates one row per goods item into llGoodsItemContainer. Each row's total is computed with
     * GST and discount and stored on the item for the generated JSON, and the goods total is set.
     * The method then either labels the goods total as the grand total or hands off to
     * createViewForOthersItem. Rows are appended, so each call adds to whatever the container
     * already holds.
     */
    private void createViewForGoodsItem(ArrayList<BillingItem> billingItemList) {

        double totalGoodsAmount = 0.0;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        for (int i = 0; i < billingItemList.size(); i++) {
            BillingItem billingItem = billingItemList.get(i);

            // With a null root, the row's layout_ attributes from XML are not applied, and addView
            // gives the row the container's default layout params.
            View goodsItemView = layoutInflater.inflate(R.layout.row_invoice_detail_goods_item, null);
            TextView txtTopSeparator = (TextView) goodsItemView.findViewById(R.id.txtTopRowSeparator);
            TextView txtDescription = (TextView) goodsItemView.findViewById(R.id.txtDescription);
            TextView txtUnit = (TextView) goodsItemView.findViewById(R.id.txtUnit);
            TextView txtQuantity = (TextView) goodsItemView.findViewById(R.id.txtQuantity);
            TextView txtDiscount = (TextView) goodsItemView.findViewById(R.id.txtDiscount);
            TextView txtListPriceVal = (TextView) goodsItemView.findViewById(R.id.txtListPriceVal);
            TextView txtCGST = (TextView) goodsItemView.findViewById(R.id.txtCGST);
            TextView txtSGST = (TextView) goodsItemView.findViewById(R.id.txtSGST);
            TextView txtCGSTVal = (TextView) goodsItemView.findViewById(R.id.txtCGSTVal);
            TextView txtSGSTVal = (TextView) goodsItemView.findViewById(R.id.txtSGSTVal);
            TextView txtTotalAmountVal = (TextView) goodsItemView.findViewById(R.id.txtTotalAmountVal);


            txtDescription.setText(CommonUtils.capitalizeWordFirstLetter(billingItem.name).trim());
            txtQuantity.setText("Quantity: " + billingItem.quantity);
            txtUnit.setText("Unit: " + billingItem.unit);

            double discountVal = 0.0;
            // A blank discount means no discount. Quantity and price must parse as numbers, or
            // Double.valueOf throws NumberFormatException; in detail mode that exception is caught
            // by the response handler.
            if (billingItem.discount.trim().length() != 0) {
                discountVal = Double.valueOf(billingItem.discount);
            }
            double quantityVal = Double.valueOf(billingItem.quantity);
            double listPriceVal = Double.valueOf(billingItem.priceList);

            // A zero discount hides the badge with INVISIBLE, so the badge keeps its space in the
            // row.
            if (discountVal == 0) {
                txtDiscount.setVisibility(View.INVISIBLE);
            } else {
                txtDiscount.setVisibility(View.VISIBLE);
                txtDiscount.setText(billingItem.discount + "%");
            }
            txtListPriceVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf(billingItem.priceList)));


            // Each tax amount is rate × price × quantity / 100. For example, a cgst of 9 on a
            // price of 100 with quantity 2 gives 18.00.
            txtCGSTVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf((billingItem.cgst * listPriceVal * quantityVal) / 100)));
            txtSGSTVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf((billingItem.sgst * listPriceVal * quantityVal) / 100)));


            //Net Total= (Price+GST)*Quantity
            double priceWithGSTAmount = listPriceVal + (((billingItem.cgst + billingItem.sgst) * listPriceVal) / 100);
            // Worked example: price 100 with cgst 9 and sgst 9 gives 118 per unit, and quantity 2
            // gives 236. A 10 percent discount takes off 23.6, leaving 212.40.
            double totalAmount = priceWithGSTAmount * quantityVal;

            //Discount amt
            double discountAmount = (totalAmount * discountVal) / 100;

            //Total Amount = Net Total - Discount Amt
            if (totalAmount - discountAmount > 0) {
                // The total is floored at zero, so a discount of 100 percent or more yields 0
                // rather than a negative amount.
                totalAmount = totalAmount - discountAmount;
            } else {
                totalAmount = 0;
            }


            //Set total amount after adding GST and discount calculation
            billingItem.totalCalculatedAmount = totalAmount;
            // Writes the item back by index into mGoodsItems. Both callers pass mGoodsItems
            // itself, so the same object is stored in place. getItemJson later sends
            // totalCalculatedAmount as the item's total.
            mGoodsItems.set(i, billingItem);

            txtTotalAmountVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)));

            txtCGST.setText("CGST(" + billingItem.cgst + "%)");
            txtSGST.setText("SGST(" + billingItem.sgst + "%)");

            // Running sum of the row totals after discount. This sum is the goods total and the
            // base of the grand total.
            totalGoodsAmount = totalGoodsAmount + totalAmount;

            // The top separator is hidden on the first row only, so separators appear only between
            // rows.
            if (i == 0)
                txtTopSeparator.setVisibility(View.GONE);
            else
                txtTopSeparator.setVisibility(View.VISIBLE);

            llGoodsItemContainer.addView(goodsItemView);
        }

        // The goods total is always set, with two decimals, and Locale.US keeps the decimal point
        // a dot.
        txtGoodsTotalVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf(totalGoodsAmount)));

        // With no other items, the goods total is the grand total and only its label changes.
        // Otherwise the label becomes a subtotal and the other rows are added on top.
        if (mOtherItems.size() == 0) {
            txtTotal.setText(getString(R.string.grand_total));
            mGrandTotalVal = totalGoodsAmount;

        } else {
            txtTotal.setText(getString(R.string.total));
            createViewForOthersItem(totalGoodsAmount, mOtherItems);
        }
    }

    /**
     * Inflates one row per other item, adds their amounts to the goods total passed in, and shows
     * the result as the grand total. Other items carry a fixed amount: their GST rates are shown
     * to one decimal but are not applied to the sum.
     */
    private void createViewForOthersItem(double goodsTotalAmount, ArrayList<BillingItem> billingItemList) {
        double totalOtherAmount = 0.0;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        for (int i = 0; i < billingItemList.size(); i++) {
            BillingItem item = billingItemList.get(i);

            View otherItemView = layoutInflater.inflate(R.layout.row_invoice_detail_other_item, null);

            TextView txtItemName = (TextView) otherItemView.findViewById(R.id.txtItemName);
            TextView txtItemCgst = (TextView) otherItemView.findViewById(R.id.txtItemCgst);
            TextView txtItemSgst = (TextView) otherItemView.findViewById(R.id.txtItemSgst);
            TextView txtItemAmount = (TextView) otherItemView.findViewById(R.id.txtItemAmount);

            txtItemName.setText(CommonUtils.capitalizeWordFirstLetter(item.name));

            txtItemCgst.setText("CGST(" + String.format(Locale.US, "%.1f", Double.valueOf(item.cgst)) + "%)");
            txtItemSgst.setText("SGST(" + String.format(Locale.US, "%.1f", Double.valueOf(item.sgst)) + "%)");

            totalOtherAmount = totalOtherAmount + Double.valueOf(item.amount);
            // The row shows the raw amount string from the item, while the sum uses its parsed
            // value.
            txtItemAmount.setText(getString(R.string.rs) + " " + item.amount);

            // Prepares the item for getItemJson: the total and priceList both become the parsed
            // amount, so "150" becomes "150.0".
            item.totalCalculatedAmount = Double.valueOf(item.amount);
            item.priceList = String.valueOf(Double.valueOf(item.amount));
            mOtherItems.set(i, item);

            llOtherItemContainer.addView(otherItemView);

        }
        // Example: a goods total of 212.40 plus other amounts of 150 and 50 gives a grand total of
        // 412.40.
        txtGrandTotalVal.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf(totalOtherAmount + goodsTotalAmount)));
        mGrandTotalVal = totalOtherAmount + goodsTotalAmount;
    }

    @Override
    public void getViewReferences() {
        // Binds every view field. onCreate calls this before setListenerOnViews and before any
        // rendering, because those methods dereference these fields.
        rlBack = (RelativeLayout) findViewById(R.id.rlInvoiceBack);
        btnSend = (Button) findViewById(R.id.btnSend);

        txtInvoiceDate = (TextView) findViewById(R.id.txtInvoiceDate);
        txtPaymentMode = (TextView) findViewById(R.id.txtPaymentMode);
        txtBillingName = (TextView) findViewById(R.id.txtClinicName);
        txtClinicCinNum = (TextView) findViewById(R.id.txtClinicCinNum);
        txtVetEmail = (TextView) findViewById(R.id.txtVetEmail);
        txtBillingAddr = (TextView) findViewById(R.id.txtBillingAddr);
        txtSubVet = (TextView) findViewById(R.id.txtSubVet);
        txtInvoiceNum = (TextView) findViewById(R.id.txtInvoiceNum);
        txtTinNum = (TextView) findViewById(R.id.txtTinNum);
        txtGoodsTotalVal = (TextView) findViewById(R.id.txtGoodsTotalVal);
        txtGrandTotalVal = (TextView) findViewById(R.id.txtGrandTotalVal);

        imgSignature = (ImageView) findViewById(R.id.imgSignature);

        pbThumbNailLoader = (ProgressBar) findViewById(R.id.pbThumbNailLoader);

        txtTotal = (TextView) findViewById(R.id.txtTotal);
        rlCancleInvoice = (RelativeLayout) findViewById(R.id.rlInvoiceCancel);
        txtActTitle = (TextView) findViewById(R.id.txtWrInvoiceTitle);
        rlConnectionContainer = (RelativeLayout) findViewById(R.id.rlConnectionContainer);
        llLoader = (LinearLayout) findViewById(R.id.llLoader);
        rlContent = (RelativeLayout) findViewById(R.id.rlContent);
        imgVoidInvoice = (ImageView) findViewById(R.id.imgVoidInvoice);
        cvGoodsDesc = (CardView) findViewById(R.id.cvGoodsDesc);

        llGoodsItemContainer = (LinearLayout) findViewById(R.id.llGoodsItemContainer);

        llOtherItemHolder = (LinearLayout) findViewById(R.id.llOtherItemHolder);
        llOtherItemContainer = (LinearLayout) findViewById(R.id.llOtherItemContainer);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        rlCancleInvoice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sending takes two steps in build mode. With no invoice number, the button asks to
            // generate first. Once generation has set mInvoiceNum, the same button sends the
            // invoice.
            case R.id.btnSend:
                if (mInvoiceNum != null) {
                    sendInvoiceWebServiceCall();

                } else {
                    showGenerateInvoiceAlertPopup();
                }
                break;
            case R.id.rlInvoiceBack:
                onBackPressed();
                break;
            // Voiding always goes through a confirmation dialog first.
            case R.id.rlInvoiceCancel:
                showVoidInvoiceAlertPopup();
                break;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Calls the base class hideSoftKeyboard helper whenever the window loses focus, for
        // example when a dialog opens.
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    @Override
    public void onBackPressed() {

        // A freshly generated invoice that is not yet sent blocks going back
        if (mInvoiceNum != null && isShowDetail) {
            // Detail mode always allows leaving. Build mode allows it only while mInvoiceNum is
            // null. Trace: after generation, mInvoiceNum is set and isShowDetail is false, so
            // neither branch runs and back does nothing. The back control is also hidden at that
            // point.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (mInvoiceNum == null || isShowDetail) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Confirmation before generation. Only Proceed starts the request; Cancel, or tapping outside
     * since the dialog is cancelable, leaves everything unchanged.
     */
    private void showGenerateInvoiceAlertPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(CommonUtils.capitalizeWordFirstLetter(getString(R.string.invoice)));
        builder.setMessage(R.string.invoice_generate_alert);
        builder.setPositiveButton(R.string.proceed,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        generateInvoiceWebServiceCall();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same confirmation pattern for voiding. Only Yes calls cancelInvoiceWebServiceCall, using the
     * current mInvoiceNum.
     */
    private void showVoidInvoiceAlertPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(CommonUtils.capitalizeWordFirstLetter(getString(R.string.invoice)));
        builder.setMessage(R.string.void_invoice_alert);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        cancelInvoiceWebServiceCall();
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * If a PetMedicineActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes every
     * activity above it, this one included. Otherwise a new instance is started on top.
     */
    private void goToPetMedicineActivity() {
        Intent intent = new Intent(mContext, PetMedicineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Escapes backslashes and quotes so free text stays inside its JSON string
    private String escapeJson(String value) {
        // A null value passes through as null, which the string concatenation in getItemJson then
        // writes as the text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds the JSON array by hand, goods items first and then other items, with every field
     * written as a quoted string. Only name and unit pass through escapeJson; the other fields are
     * written in their string form. With both lists empty the result is [].
     */
    private String getItemJson() {
        StringBuilder builder = new StringBuilder();
        ArrayList<BillingItem> totalItemList = new ArrayList<>();
        totalItemList.addAll(mGoodsItems);
        totalItemList.addAll(mOtherItems);
        builder.append("[");

        for (int i = 0; i < totalItemList.size(); i++) {
            BillingItem item = totalItemList.get(i);
            builder.append("{");
            // An id that is null, "0" or "-1" marks an item not yet stored: it is sent with
            // action_type new and an empty billing_medicine_id. Any other id is sent as exist,
            // with that id.
            if (item.id == null || item.id.equals("0") || item.id.equals("-1")) {
                builder.append("\"action_type\"").append(":").append("\"new\"").append(",");
                builder.append("\"billing_medicine_id\"").append(":").append("\"" + "" + "\"").append(",");
            } else {
                builder.append("\"action_type\"").append(":").append("\"exist\"").append(",");
                builder.append("\"billing_medicine_id\"").append(":").append("\"" + item.id + "\"").append(",");
            }
            builder.append("\"name\"").append(":").append("\"" + escapeJson(item.name) + "\"").append(",");
            builder.append("\"sgst\"").append(":").append("\"" + item.sgst + "\"").append(",");
            builder.append("\"cgst\"").append(":").append("\"" + item.cgst + "\"").append(",");
            builder.append("\"unit\"").append(":").append("\"" + escapeJson(item.unit) + "\"").append(",");
            // amount carries priceList, which is the unit price for goods and the parsed amount
            // for other items. total carries totalCalculatedAmount from the row builders, so this
            // method gives meaningful totals only after the rows have been built.
            builder.append("\"amount\"").append(":").append("\"" + item.priceList + "\"").append(",");
            builder.append("\"type\"").append(":").append("\"" + item.type + "\"").append(",");
            builder.append("\"quantity\"").append(":").append("\"" + item.quantity + "\"").append(",");
            builder.append("\"total\"").append(":").append("\"" + item.totalCalculatedAmount + "\"").append(",");
            builder.append("\"discount\"").append(":").append("\"" + item.discount + "\"");
            builder.append("}");
            // Commas go only between objects, so two items produce [{...},{...}] with no trailing
            // comma.
            if (i != totalItemList.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Posts the vet, owner, pet, item JSON, today's date and the payment mode to create the
     * invoice. On success it stores the returned id, shows it, switches the button to send,
     * reveals the cancel control and hides back. After that, onClick sends instead of generating.
     */
    private void generateInvoiceWebServiceCall() {
        String items = getItemJson();
        AppLogger.error(TAG, false, "Json => " + items);

        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mVet.userId);
        map.put("pet_owner_id", mPetOwner.id);
        map.put("pet_id", String.valueOf(mPet.petId));
        map.put("invoice_list", items);
        map.put("invoice_date", getInvoiceDate("yyyy-MM-dd"));
        map.put("payment_mode", mPaymentMode);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.generateInvoiceApi(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {

                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        // A success without a generatedInvoiceId leaves mInvoiceNum null, so the
                        // screen keeps its pre-generation state and the next send tap asks to
                        // generate again.
                        mInvoiceNum = payload.generatedInvoiceId;

                        if (mInvoiceNum != null) {
                            setInvoiceNumber(mInvoiceNum);
                            btnSend.setText(R.string.send_invoice);
                            rlCancleInvoice.setVisibility(View.VISIBLE);
                            rlBack.setVisibility(View.INVISIBLE);

                            txtActTitle.setText(getString(R.string.invoice_details));
                        }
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

                // Connection-class failures on a call that was not cancelled offer a popup whose
                // retry repeats the whole request and rebuilds the item JSON. Any other failure
                // only closes the progress dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {

                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                generateInvoiceWebServiceCall();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // The dialog is created after enqueue, but Retrofit on Android delivers callbacks later on
        // the main thread, so this dialog exists by the time a callback dismisses it. The call is
        // also handed to the dialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Asks the server to send the invoice identified by mInvoiceNum. The OK button on the success
     * alert decides where to go: detail mode goes back, and build mode returns to
     * PetMedicineActivity.
     */
    private void sendInvoiceWebServiceCall() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mVet.userId);
        map.put("invoice_id", mInvoiceNum);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.sendInvoiceApi(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                // In detail mode onBackPressed always lets the screen close, so
                                // this leaves the activity.
                                if (isShowDetail)
                                    InvoiceDetailActivity.this.onBackPressed();
                                else {
                                    goToPetMedicineActivity();
                                }
                            }
                        }, response.body().message.msg, response.body().message.title, 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception in handling, including a null body or message, ends in the
                    // generic alert and leaves the screen where it is.
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    // Same failure policy as generation: only connection-class errors offer a
                    // retry, and the retry re-sends with the current mInvoiceNum.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {

                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                sendInvoiceWebServiceCall();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Same ordering as in generation: the dialog is set up right after enqueue and dismissed
        // from the callbacks.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Voids the invoice identified by mInvoiceNum. On success, OK leaves for PetMedicineActivity
     * in either mode; on a server error, the server's message is shown and the screen stays.
     */
    private void cancelInvoiceWebServiceCall() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", mVet.userId);
        map.put("invoice_id", mInvoiceNum);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.cancelInvoiceApi(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (response.body().success) {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                goToPetMedicineActivity();
                            }
                        }, response.body().message.msg, response.body().message.title, 0);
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
                // Only connection-class errors on a call that was not cancelled offer a retry,
                // which repeats the cancel with the current mInvoiceNum. Other failures only close
                // the dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException ||
                            t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {

                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                cancelInvoiceWebServiceCall();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Shown last, like the other requests, so the response callbacks can dismiss it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }
}
