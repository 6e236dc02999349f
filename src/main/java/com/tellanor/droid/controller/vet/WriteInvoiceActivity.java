/*
 * Builds an invoice for a pet by collecting billing items on a list screen and in an add/edit
 * dialog, then hands them on for preview. onCreate reads the logged-in vet from AppPrefManager and
 * the owner, pet and payment mode from the intent, sets up the RecyclerView with the inner
 * ItemAdapter, and opens the add-item dialog by a posted click. The dialog checks goods or
 * other-item input, works out goods amounts from quantity, list price, discount and the picked
 * suggestion's cgst/sgst, and gives the BillingItem to the adapter, which keeps items sorted by
 * type with a separator flag per row. A row's action icon opens an edit/delete sheet that reuses
 * the same dialog, with the item's posOfItemToBeEdited carrying its row index. Preview stores the
 * list in the TellanorDTO singleton and opens the invoice detail screen, or the invoice settings
 * screen first when the vet has no billing detail.
 */
package com.tellanor.droid.controller.vet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.adapter.InvoiceItemAutoCompleteAdapter;
import com.tellanor.droid.controller.vet.menu.InvoiceSettingActivity;
import com.tellanor.droid.model.enums.InvoiceItemType;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.FloatingButtonManager;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;
import com.tellanor.droid.view.AutoResizeTextView;
import com.tellanor.droid.view.DelayAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Serves as its own ViewBinder and as the click listener for the back area, the preview button and
 * the floating add icon.
 */
public class WriteInvoiceActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = WriteInvoiceActivity.class.getSimpleName();
    private RelativeLayout rlBack;
    private AutoResizeTextView txtInvoiceTitle;
    private Button btnPreview;
    private RecyclerView rcItemList;
    private ImageView imgAddItem;
    private TextView txtNoInvoiceItemFound;
    private ProgressDialog mProgressDialog;
    private ItemAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private Context mContext;
    private Pet mPet;
    private PetOwner mPetOwner;
    private String mPaymentMode;
    private Vet mVet;
    private UserType mUserType;
    /**
     * Request code for the settings screen that is started for a result when the vet has no
     * billing detail yet.
     */
    private static final int UPDATE_BILLING_DETAIL = 1;
    /**
     * Runs mFloatBtnRunnable after a delay once scrolling stops; the same handler instance is
     * needed to remove the pending run when a new drag starts.
     */
    private Handler mFloatingButtonHandler;
    private Runnable mFloatBtnRunnable;
    /**
     * Suggestion picked from the goods drop-down in the open dialog, or the item being edited.
     * Null means the typed name was not matched to a suggestion, and submit then refuses the item.
     * Any edit of the description text sets it back to null, and its cgst and sgst feed
     * calculateAmount.
     */
    private BillingItem mSelectedGoodsItem;
    /**
     * Same role as mSelectedGoodsItem for the "other" tab: set by a drop-down pick or by edit
     * mode, cleared on any edit of the other-item name, and required by submit.
     */
    private BillingItem mSelectedOtherItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_invoice);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be set before the preference manager and the views below use it as their Context.
        mContext = this;
        AppPrefManager prefManager = AppPrefManager.getInstance(mContext);
        // The user is cast to Vet only for vet users here, but the dialog later reads mVet.userId
        // and preview reads mVet.billingDetail, so both need a vet user.
        mUserType = prefManager.getLoggedUserType();
        if (mUserType == UserType.vet) {
            mVet = (Vet) prefManager.getLoggedUserInstance();
        }

        // These three extras are only passed on, unchanged, to the invoice detail or invoice
        // settings screen.
        Intent intent = getIntent();
        if (intent != null) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPaymentMode = intent.getStringExtra("payment_mode");
        }

        // View fields must be looked up before listeners are attached and before the list and the
        // preview button are configured.
        getViewReferences();
        setListenerOnViews();

        rcItemList.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        rcItemList.setLayoutManager(mLinearLayoutManager);
        // The divider dimension is converted to whole pixels for the vertical gap between rows.
        rcItemList.addItemDecoration(new VerticalSpaceItemDecoration((int) mContext.getResources().getDimension(R.dimen.pet_medicine_act_medical_history_divider_height)));
        rcItemList.setNestedScrollingEnabled(true);

        setListenerOnViews();

        // Adapter methods call managePreviewButtonEnabling, which uses btnPreview, so the adapter
        // is created only after the views exist.
        mAdapter = new ItemAdapter(this);
        rcItemList.setAdapter(mAdapter);

        /*
         * Start add item popup view
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 150 ms after onCreate posts it, so the add dialog opens once the activity
                // has finished starting. performClick goes through onClick, the same path as a
                // user tap on the add icon.
                imgAddItem.performClick();
            }
        }, 150);

        /*
         * Managing the time to to show and remove the floating button
         * from the screen
         */
        mFloatingButtonHandler = new Handler();
        // Posted 800 ms after the list stops scrolling, and removed when a drag starts, so the add
        // button comes back only after the user has stopped scrolling.
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                FloatingButtonManager.showFloatingButton(mContext, imgAddItem);
            }
        };

        // The list starts empty, so this disables and dims preview and shows the no-items text.
        managePreviewButtonEnabling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the logged-in user again each time the screen starts, so a billing detail saved
        // while this screen was stopped is seen by the preview check. Unlike onCreate, this cast
        // does not check the user type.
        mVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlInvoiceBack);
        btnPreview = (Button) findViewById(R.id.btnPreview);
        rcItemList = (RecyclerView) findViewById(R.id.rcItemList);
        imgAddItem = (ImageView) findViewById(R.id.imgAddItem);
        txtInvoiceTitle = (AutoResizeTextView) findViewById(R.id.txtWrInvoiceTitle);
        txtNoInvoiceItemFound = (TextView) findViewById(R.id.txtNoInvoiceItemFound);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        btnPreview.setOnClickListener(this);
        imgAddItem.setOnClickListener(this);

        rcItemList.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlInvoiceBack:
                onBackPressed();
                break;

            // Preview needs at least one item. Without billing details the vet is first sent to
            // the settings screen; the items are stored in TellanorDTO on both paths so the next
            // screen can read them.
            case R.id.btnPreview:
                /*
                 * Check where we have added items or not
                 */
                if (mAdapter.getBillingItemList().size() != 0) {
                    // Without billing details the user is sent to the settings screen first. The
                    // items are still stored in TellanorDTO so they are available from there.
                    if (mVet.billingDetail != null) {

                        // set the billing items list in Tellanor data transfer object
                        TellanorDTO tellanorDTO = TellanorDTO.getInstance();
                        // getBillingItemList returns the adapter's own list object, not a new
                        // list.
                        tellanorDTO.setBillingItems(mAdapter.getBillingItemList());

                        Intent intent = new Intent(mContext, InvoiceDetailActivity.class);
                        intent.putExtra("pet", mPet);
                        intent.putExtra("pet_owner", mPetOwner);
                        intent.putExtra("payment_mode", mPaymentMode);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        // show alert msg for fill billing detail
                        MessageEventListener listener = new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                                // set the billing items list in Tellanor data transfer object
                                TellanorDTO tellanorDTO = TellanorDTO.getInstance();
                                tellanorDTO.setBillingItems(mAdapter.getBillingItemList());

                                // The flag and the three extras let the settings screen know it
                                // was opened from invoice writing and carry the invoice context
                                // on.
                                Intent intent = new Intent(mContext, InvoiceSettingActivity.class);
                                intent.putExtra("is_from_write_invoice", true);
                                intent.putExtra("pet", mPet);
                                intent.putExtra("pet_owner", mPetOwner);
                                intent.putExtra("payment_mode", mPaymentMode);
                                startActivityForResult(intent, UPDATE_BILLING_DETAIL);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        };
                        // The listener runs only when the alert's OK is pressed; otherwise the vet
                        // stays on this screen with the items intact.
                        CommonUtils.showAlertMessage(mContext, listener, getString(R.string.pls_fill_billing_detail_alert), "", 0);
                    }
                } else {
                    Toast.makeText(mContext, "Please add invoice item first", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imgAddItem:
                // Start add item popup view
                showAddInvoiceItemPopup(null, null);
                break;

            default:
                break;
        }
    }

    public RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Idle schedules the add button to reappear in 800 ms. Dragging hides it right away
            // and cancels any pending show, so it cannot pop back in during a new drag.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // start handler to show floating button after 800 ms
                mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);

            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // hide floating button
                if (imgAddItem.getVisibility() == View.VISIBLE) {
                    FloatingButtonManager.hideFloatingButton(mContext, imgAddItem);
                }
                // stop the scheduled floating button
                mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
            }

            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Hides the soft keyboard whenever the activity window loses focus, such as when a
            // dialog opens over it.
            hideSoftKeyboard(mContext);
        }
    }

    @Override
    public void onBackPressed() {
        // With items in the list, back asks for confirmation instead of leaving; an empty list
        // leaves at once with the reverse slide animation.
        if (mAdapter.getBillingItemList().size() != 0) {
            showDiscardAlertPopup();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void showDiscardAlertPopup() {
        // Create the object of Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Yes finishes the screen and clears the stored billing items; No only closes the dialog
        // and keeps the items.
        builder.setCancelable(true);
        builder.setMessage(R.string.invoice_discard_alert_msg);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the DTO list after finish keeps a list written for this invoice from
                // being seen by a later screen.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                // delete the saved billing item list
                TellanorDTO.getInstance().setBillingItems(null);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Configure title according to invoice items count
     */
    private void changeActivityTitle() {
        // Called after every add, edit and delete so the title follows the current item count.
        if (mAdapter.getBillingItemList().size() == 0) {
            txtInvoiceTitle.setText(getString(R.string.invoice));
        } else {
            txtInvoiceTitle.setText(R.string.invoice);
        }
    }

    /**
     * Add billing item to list
     *
     * @param item
     */
    private void addBillingItemInList(BillingItem item) {
        // The list is made visible before the first item goes in. posOfItemToBeEdited of -1 marks
        // a new item; any other value is the row to replace.
        rcItemList.setVisibility(View.VISIBLE);
        if (item.posOfItemToBeEdited != -1) {
            mAdapter.updateModifiedItem(item);
        } else {
            mAdapter.addNewItem(item);
            // After a new item is added, the list re-sorts by type and scrolls back to the first
            // row.
            rcItemList.smoothScrollToPosition(0);
        }
        changeActivityTitle();
    }

    /**
     * Checking whether user is adding same invoice item again or not
     *
     * @param item BillingItem type object
     * @return boolean variable according to item is already added or not
     */
    private boolean checkDuplicateElement(BillingItem item) {
        // Two items count as the same when both name and type match, ignoring case. When editing,
        // a match at the item's own index is not a duplicate. Example: the list holds "Cat food"
        // of the goods type at index 0. Editing that row gives posOfItemToBeEdited 0 = i, so it is
        // allowed; adding a new "CAT FOOD" (index -1) is flagged.
        boolean isDuplicate = false;

        ArrayList<BillingItem> items = mAdapter.getBillingItemList();
        for (int i = 0; i < items.size(); i++) {
            BillingItem element = items.get(i);
            if (element.name.equalsIgnoreCase(item.name) && element.type.equalsIgnoreCase(item.type)) {
                if (item.posOfItemToBeEdited == -1 || item.posOfItemToBeEdited != i) {
                    isDuplicate = true;
                    break;
                }
            }
        }
        return isDuplicate;
    }

    /**
     * Show the popup for adding the billing item in list
     */
    private void showAddInvoiceItemPopup(final BillingItem billingItemToEdit, final ActionSheetPopup.EventListener eventListener) {
        // The dialog is wrapped in DialogStyle, gets a white background at alpha 210, and cannot
        // be closed by an outside touch. Back still cancels it, and cancel calls eventListener so
        // a highlighted row is reset.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.DialogStyle));
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_invoice_item, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        ColorDrawable dialogColor = new ColorDrawable(android.graphics.Color.WHITE);
        dialogColor.setAlpha(210);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (eventListener != null) {
                    eventListener.onClick();
                }
            }
        });

        // Resizes the dialog when the keyboard opens, so the lower input fields stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // Header background is a left-to-right two-color gradient at alpha 200.
        GradientDrawable topBar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0XFF1ABDD2, 0XFF1A9ABA});
        topBar.setAlpha(200);

        ImageView imgDismiss = (ImageView) view.findViewById(R.id.imgDismiss);
        RelativeLayout rlDismiss = (RelativeLayout) view.findViewById(R.id.rlDismiss);
        RelativeLayout rlTopLayout = (RelativeLayout) view.findViewById(R.id.rlTopHeader);
        RadioGroup rgItemTab = (RadioGroup) view.findViewById(R.id.rgBillingItemTab);
        LinearLayout llOtherItemContainer = (LinearLayout) view.findViewById(R.id.llOtherItemContainer);
        LinearLayout llGoodsContainer = (LinearLayout) view.findViewById(R.id.llGoodsContainer);
        final DelayAutoCompleteTextView txtGoodsDesc = (DelayAutoCompleteTextView) view.findViewById(R.id.editDescriptionName);
        final EditText editGoodsQuant = (EditText) view.findViewById(R.id.editQuantName);
        final EditText editGoodsUnit = (EditText) view.findViewById(R.id.editUnitName);
        EditText editGoodsListPrice = (EditText) view.findViewById(R.id.editListPriceName);
        EditText editGoodsDiscount = (EditText) view.findViewById(R.id.editDiscountName);
        final EditText editGoodsAmount = (EditText) view.findViewById(R.id.editAmountName);
        ProgressBar pbGoodsItem = (ProgressBar) view.findViewById(R.id.pbGoodsItem);

        TextView txtPopupTitle = (TextView) view.findViewById(R.id.txtPopupTitle);
        TextView txtOptional = (TextView) view.findViewById(R.id.txtOptional);
        DelayAutoCompleteTextView txtOtherItem = (DelayAutoCompleteTextView) view.findViewById(R.id.editOtherItemName);
        final EditText editOtherItemAmount = (EditText) view.findViewById(R.id.editAmountOfOtherItem);
        ProgressBar pbOtherItem = (ProgressBar) view.findViewById(R.id.pbOtherItem);

        Button btnSubmit = (Button) view.findViewById(R.id.btnAddItemInCart);

        // Switching tabs shows one input container and hides the other; which tab is checked
        // decides which validation path submit takes.
        rgItemTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rdGoodsItem) {
                    llGoodsContainer.setVisibility(View.VISIBLE);
                    llOtherItemContainer.setVisibility(View.GONE);
                } else if (checkedId == R.id.rdOtherItem) {
                    llGoodsContainer.setVisibility(View.GONE);
                    llOtherItemContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        rlTopLayout.setBackground(topBar);

        // One listener handles both dismiss areas and the submit button. Every dismiss path also
        // calls eventListener, so the caller can undo its row highlight.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlDismiss:
                    case R.id.imgDismiss:
                        dialog.dismiss();
                        if (eventListener != null) {
                            eventListener.onClick();
                        }
                        break;

                    case R.id.btnAddItemInCart:
                        // Tab index 0 is goods and 1 is other, by child position in the radio
                        // group; edit mode relies on the same order.
                        if (getSelectedTabIndex(rgItemTab) == 0) {
                            // check description validation
                            if (txtGoodsDesc.getText().toString().trim().length() == 0) {
                                // Each failed check shows an alert and returns, leaving the dialog
                                // open with its input so the vet can correct it.
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_item_name), "", 0);
                                return;
                            }
                            // check whether user has selected medicine from the list
                            if (mSelectedGoodsItem == null) {
                                // A name that was typed but never picked from the suggestions is
                                // refused, because the id and tax rates come only from the picked
                                // item.
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.goods_not_exist_msg), "", 0);
                                return;
                            }
                            // check quantity validation
                            if (editGoodsQuant.getText().toString().trim().length() == 0) {
                                // The lone "." check comes before Double.valueOf, so parsing only
                                // sees text with a digit. Example: "0.00" parses to 0 and is
                                // refused as not greater than zero.
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_quantity), "", 0);
                                return;
                            } else if (editGoodsQuant.getText().toString().trim().equalsIgnoreCase(".")) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_quantity), "", 0);
                                return;
                            } else if (Double.valueOf(editGoodsQuant.getText().toString().trim()) == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_quant_greater_than_zero), "", 0);
                                return;
                            }
                            // check unit validation
                            if (editGoodsUnit.getText().toString().trim().length() == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_unit), "", 0);
                                return;
                            }
                            // check list price validation
                            if (editGoodsListPrice.getText().toString().trim().length() == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_list_price), "", 0);
                                return;
                            } else if (editGoodsListPrice.getText().toString().trim().equalsIgnoreCase(".")) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_list_price_val), "", 0);
                                return;
                            } else if (Double.valueOf(editGoodsListPrice.getText().toString().trim()) == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.list_price_should_be_greater_than_zero), "", 0);
                                return;
                            }
                            // check discount validation
                            if (editGoodsDiscount.getText().toString().trim().length() != 0) {
                                // Discount is optional. Empty text is accepted and counts as zero
                                // in calculateAmount; only a lone "." is refused.
                                if (editGoodsDiscount.getText().toString().trim().equalsIgnoreCase(".")) {
                                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_discount_val), "", 0);
                                    return;
                                }
                            }
                            // check amount validation
                            if (editGoodsAmount.getText().toString().trim().length() == 0) {
                                // Amount is normally filled by the watcher on quantity, list price
                                // and discount, so it is empty only if none of those has changed
                                // since the dialog opened.
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_amount), "", 0);
                                return;
                            } else {
                                // validation is done by the user and now add data in list
                                BillingItem billingItem = billingItemToEdit != null ? billingItemToEdit : new BillingItem();

                                // When editing, billingItemToEdit is reused so its
                                // posOfItemToBeEdited survives and addBillingItemInList replaces
                                // its row; a new item is otherwise created. In edit mode
                                // mSelectedGoodsItem is that same object, so id and tax rates are
                                // copied onto themselves and kept.
                                if (mSelectedGoodsItem != null) {
                                    billingItem.id = mSelectedGoodsItem.id;
                                    billingItem.cgst = mSelectedGoodsItem.cgst;
                                    billingItem.sgst = mSelectedGoodsItem.sgst;
                                }

                                billingItem.name = txtGoodsDesc.getText().toString().trim();
                                billingItem.quantity = editGoodsQuant.getText().toString().trim();
                                billingItem.unit = editGoodsUnit.getText().toString().trim();
                                billingItem.priceList = editGoodsListPrice.getText().toString().trim();
                                billingItem.discount = editGoodsDiscount.getText().toString().trim();
                                billingItem.amount = editGoodsAmount.getText().toString().trim();
                                billingItem.type = InvoiceItemType.medicine.getType();

                                // A duplicate only shows a toast, and the dialog stays open for
                                // changes.
                                if (checkDuplicateElement(billingItem)) {
                                    Toast.makeText(mContext, R.string.item_is_already_added, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Dismiss comes before adding, and eventListener runs last so
                                    // the edited row's highlight is cleared after the list
                                    // refreshes.
                                    dialog.dismiss();
                                    addBillingItemInList(billingItem);
                                    if (eventListener != null) {
                                        eventListener.onClick();
                                    }
                                }
                            }
                        } else if (getSelectedTabIndex(rgItemTab) == 1) {
                            // validation for other type of item
                            if (txtOtherItem.getText().toString().trim().length() == 0) {
                                // Other-item path: name, a picked suggestion and a positive amount
                                // are required. Only the id, name, amount and type are set on the
                                // item.
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_item_name), "", 0);
                                return;
                            }
                            // check whether user has selected the item from the list
                            if (mSelectedOtherItem == null) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.goods_not_exist_msg), "", 0);
                                return;
                            }
                            // check amount validation
                            if (editOtherItemAmount.getText().toString().trim().length() == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_the_amount), "", 0);
                                return;
                            } else if (editOtherItemAmount.getText().toString().trim().equalsIgnoreCase(".")) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_valid_amount), "", 0);
                                return;
                            } else if (Double.valueOf(editOtherItemAmount.getText().toString().trim()) == 0) {
                                CommonUtils.showAlertMessage(mContext, null, getString(R.string.amount_should_be_greater_than_zero), "", 0);
                                return;
                            } else {
                                // validation is done by the user and now add data in list
                                BillingItem billingItem = billingItemToEdit != null ? billingItemToEdit : new BillingItem();

                                // Quantity, unit, list price and discount are not set here; an
                                // edited item keeps whatever values it held before.
                                if (mSelectedOtherItem != null) {
                                    billingItem.id = mSelectedOtherItem.id;
                                }
                                billingItem.name = txtOtherItem.getText().toString().trim();
                                billingItem.amount = editOtherItemAmount.getText().toString().trim();
                                billingItem.type = InvoiceItemType.other.getType();

                                if (checkDuplicateElement(billingItem)) {
                                    Toast.makeText(mContext, R.string.item_is_already_added, Toast.LENGTH_SHORT).show();
                                } else {
                                    dialog.dismiss();
                                    addBillingItemInList(billingItem);
                                    if (eventListener != null) {
                                        eventListener.onClick();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };

        /**
         * Setting the search adapters in auto complete text views
         */
        final InvoiceItemAutoCompleteAdapter goodsAdapter = new InvoiceItemAutoCompleteAdapter(this, mVet.userId, InvoiceItemType.medicine.getType());
        // Each dialog gets its own two suggestion adapters, queried by the vet's userId and by
        // item type, so goods and other items search separately. This needs mVet to be non-null.
        final InvoiceItemAutoCompleteAdapter otherItemAdapter = new InvoiceItemAutoCompleteAdapter(this, mVet.userId, InvoiceItemType.other.getType());
        txtGoodsDesc.setAdapter(goodsAdapter);
        txtOtherItem.setAdapter(otherItemAdapter);
        txtGoodsDesc.setLoadingIndicator(pbGoodsItem);
        txtOtherItem.setLoadingIndicator(pbOtherItem);
        txtGoodsDesc.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
        txtOtherItem.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));

        imgDismiss.setOnClickListener(listener);
        rlDismiss.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);

        /**
         * Setting the listener on auto complete text view so that we can update the description, quantity, unit, amount etc..
         */
        txtGoodsDesc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a goods suggestion sets quantity to 1, copies the unit, and takes tax
                // out of the stored amount to get the list price. Example: amount "118", cgst 9,
                // sgst 9 gives 118*100/118 = 100.00. Setting quantity and list price fires the
                // amount watcher, which rebuilds 118.00 when there is no discount.
                mSelectedGoodsItem = goodsAdapter.getItem(position);
                editGoodsQuant.setText("1");
                editGoodsUnit.setText(mSelectedGoodsItem.unit);
                double list_price = (Double.valueOf(mSelectedGoodsItem.amount) * 100) / ((mSelectedGoodsItem.cgst + mSelectedGoodsItem.sgst) + 100);
                editGoodsListPrice.setText(String.format(Locale.US, "%.2f", list_price));
            }
        });
        txtOtherItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an other-item suggestion copies its stored amount into the amount field
                // as is.
                mSelectedOtherItem = otherItemAdapter.getItem(position);
                editOtherItemAmount.setText(mSelectedOtherItem.amount);
            }
        });

        // Every numeric field accepts only unsigned decimal input with at most 2 digits after the
        // point and 9 characters in total.
        setDecimalPointListener(editGoodsQuant, 9, 2);
        setDecimalPointListener(editGoodsListPrice, 9, 2);
        setDecimalPointListener(editGoodsDiscount, 9, 2);
        setDecimalPointListener(editGoodsAmount, 9, 2);
        setDecimalPointListener(editOtherItemAmount, 9, 2);

        // A single watcher is shared by quantity, list price and discount. Amount itself is not
        // watched, so writing the result into it cannot set off another recompute.
        TextWatcher txtWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses mSelectedGoodsItem as it is when the text changes, so tax is treated as
                // zero whenever no suggestion is selected.
                editGoodsAmount.setText(calculateAmount(editGoodsQuant.getText().toString().trim(), editGoodsListPrice.getText().toString().trim(), editGoodsDiscount.getText().toString().trim(), mSelectedGoodsItem));
            }
        };
        editGoodsQuant.addTextChangedListener(txtWatcher);
        editGoodsListPrice.addTextChangedListener(txtWatcher);
        editGoodsDiscount.addTextChangedListener(txtWatcher);

        // initialize the values according the edit invoice item or add invoice item
        if (billingItemToEdit != null) {
            // show popup edit invoice
            txtPopupTitle.setText(getString(R.string.edit_invoice));
            // Edit mode relabels the dialog and disables the other tab, so an item keeps its type
            // and its sorted position and separator stay valid.
            btnSubmit.setText(getString(R.string.save));
            RadioButton rbGoods = (RadioButton) rgItemTab.getChildAt(0);
            RadioButton rbOther = (RadioButton) rgItemTab.getChildAt(1);
            if (billingItemToEdit.type.equalsIgnoreCase(InvoiceItemType.medicine.getType())) {
                rbGoods.setChecked(true);
                rbOther.setEnabled(false);
                // The suggestion adapter is removed while the stored name is filled in, so setting
                // the text does not start a search or open the drop-down, and is then put back.
                txtGoodsDesc.setAdapter(null);
                txtGoodsDesc.setText(billingItemToEdit.name);
                txtGoodsDesc.setSelection(billingItemToEdit.name.length());
                editGoodsQuant.setText(billingItemToEdit.quantity);
                editGoodsUnit.setText(billingItemToEdit.unit);
                editGoodsListPrice.setText(billingItemToEdit.priceList);
                editGoodsDiscount.setText(billingItemToEdit.discount);
                // Amount is set after the watched fields, so the stored amount replaces the value
                // the watcher worked out while the other fields were being filled.
                editGoodsAmount.setText(billingItemToEdit.amount);
                txtGoodsDesc.setAdapter(goodsAdapter);
                // Marks the edited item as the selection, so submit validation passes unless the
                // name is changed, and its id and tax rates are kept.
                mSelectedGoodsItem = billingItemToEdit;
            } else if (billingItemToEdit.type.equalsIgnoreCase(InvoiceItemType.other.getType())) {
                rbGoods.setEnabled(false);
                rbOther.setChecked(true);
                txtOtherItem.setAdapter(null);
                txtOtherItem.setText(billingItemToEdit.name);
                txtOtherItem.setSelection(billingItemToEdit.name.length());
                txtOtherItem.setAdapter(otherItemAdapter);
                editOtherItemAmount.setText(billingItemToEdit.amount);
                mSelectedOtherItem = billingItemToEdit;
            }
        } else {
            // show popup for add invoice item
            txtGoodsDesc.setText("");
            // Add mode starts with empty names and no selection, clearing any selection left by an
            // earlier dialog.
            txtOtherItem.setText("");
            mSelectedGoodsItem = null;
            mSelectedOtherItem = null;
        }

        // These watchers are attached only after prefilling, so filling in an edited item's name
        // does not clear the selection. Any later change to the name, even one character, clears
        // it and forces a new pick from the suggestions.
        txtGoodsDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSelectedGoodsItem = null;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtOtherItem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSelectedOtherItem = null;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Calculate the amount value
     *
     * @param quantity
     * @param listPrice
     * @param discount
     * @return amount value
     */
    private String calculateAmount(String quantity, String listPrice, String discount, BillingItem selectedBillingItem) {
        // The amount is list price plus cgst% and sgst%, times quantity, minus discount%, and is
        // never negative. Example: quantity 2, list price 100, cgst 9, sgst 9, discount 10 gives
        // (18+100)*2 = 236, minus 23.6 = "212.40". Empty text counts as 0, and any parse failure
        // returns "0.00".
        try {
            double cgst = selectedBillingItem != null ? Double.valueOf(selectedBillingItem.cgst) : 0;
            double sgst = selectedBillingItem != null ? Double.valueOf(selectedBillingItem.sgst) : 0;
            double list_price = listPrice.length() != 0 ? Double.valueOf(listPrice) : 0;
            double discount_percent = discount.length() != 0 ? Double.valueOf(discount) : 0;
            double quant = quantity.length() != 0 ? Double.valueOf(quantity) : 0;
            double amount = (((cgst + sgst) * list_price) / 100 + list_price) * quant;
            double discount_amount = amount * discount_percent / 100;
            double final_amount = (amount - discount_amount) > 0 ? (amount - discount_amount) : 0;
            return String.format(Locale.US, "%.2f", final_amount);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "0.00";
        }
    }

    /**
     * Get the selected radio button index of radio group
     *
     * @param radioGroup
     * @return index of radio button selected
     */
    private int getSelectedTabIndex(RadioGroup radioGroup) {
        // Turns the checked button's id into its position in the group, which is the tab index
        // used by submit.
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonID);
        return radioGroup.indexOfChild(radioButton);
    }

    /**
     * Set decimal point listener in edittext for allow only decimalLength digits after decimal point
     *
     * @param editText
     * @param maxLength
     * @param decimalLength
     */
    public void setDecimalPointListener(final EditText editText, final int maxLength, final int decimalLength) {
        // Caps the text at 9 characters and allows only unsigned decimals. The custom filter
        // blocks edits after the point that would leave more than decimalLength fraction digits.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(9),
                new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {

                    int beforeDecimal = 3, afterDecimal = decimalLength, totalLength = maxLength;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                        // The new input is spliced in at the cursor, in place of the edited span.
                        // The count of digits after the first "." is taken from that combined
                        // string.
                        String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

                        // Example with decimalLength 2: text "12.34" and "5" typed at the end
                        // gives "12.345", point at index 2, fraction "345" of length 3, and insert
                        // position 5 after the point, so the insert is dropped. A digit typed
                        // before the point is passed on to the digits check.
                        int decimalIndex = temp.indexOf(".");
                        temp = temp.substring(decimalIndex + 1);

                        // Returning the replaced span of dest leaves the field text as it was, so
                        // the edit is rejected. With no point, decimalIndex is -1 and the fraction
                        // check is skipped.
                        if (decimalIndex != -1 && dstart > decimalIndex && temp.length() > afterDecimal) return (dest.subSequence(dstart, dend));
                        else return super.filter(source, start, end, dest, dstart, dend);
                    }
                }
        });
    }

    /**
     * This method shows the action popup view
     *
     * @param billingItem   BillingItem type object
     * @param eventListener event listener for knowing that popup is dismissed
     */
    public void showActionPopup(final BillingItem billingItem, final ActionSheetPopup.EventListener eventListener) {
        // Edit reopens the add dialog with the item and passes eventListener on, so the dialog
        // clears the highlight when it closes. Delete and cancel call it at once. Delete removes
        // the row at the item's posOfItemToBeEdited.
        ActionSheetPopup.ActionSheetListener callback = new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                showAddInvoiceItemPopup(billingItem, eventListener);
            }

            @Override
            public void onDeleteClick() {
                mAdapter.deleteItemFromList(billingItem);
                changeActivityTitle();
                eventListener.onClick();
            }

            @Override
            public void onCancelClick() {
                eventListener.onClick();
            }
        };

        ActionSheetPopup.buildDialog(mContext, callback, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * Managing the button enable or disable according to the list size
     */
    private void managePreviewButtonEnabling() {
        // Called from the adapter whenever the item count changes; an empty list disables and dims
        // preview and shows the no-items text.
        if (mAdapter.getBillingItemList().size() == 0) {
            btnPreview.setEnabled(false);
            btnPreview.setAlpha(0.5f);
            txtNoInvoiceItemFound.setVisibility(View.VISIBLE);
        } else {
            btnPreview.setEnabled(true);
            btnPreview.setAlpha(1f);
            txtNoInvoiceItemFound.setVisibility(View.GONE);
        }
    }

    /**
     * This custom adapter acts as logical view of invoice items
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type constants; getItemViewType maps the goods type to ITEM_GOODS and every other
         * type to ITEM_OTHER.
         */
        private final int ITEM_OTHER = 0;
        private final int ITEM_GOODS = 1;
        private ArrayList<BillingItem> mItems;
        private Context context;
        /**
         * One flag per row of mItems, true on the first row of each type group. It is rebuilt
         * whenever the list size changes, so its length always matches mItems for binding.
         */
        private boolean[] isSeparator;

        public ItemAdapter(Context cnxt) {
            mItems = new ArrayList<>();
            context = cnxt;
            isSeparator = new boolean[mItems.size()];
        }

        /**
         * Copies the given items into a new list, then sorts and flags them like an add does.
         */
        public void setData(ArrayList<BillingItem> data) {
            mItems = new ArrayList<>();
            mItems.addAll(data);
            isSeparator = new boolean[mItems.size()];
            addSeparator();
            notifyDataSetChanged();
            managePreviewButtonEnabling();
        }

        /**
         * Each add rebuilds the flags, re-sorts by type and redraws the whole list, so the new
         * item ends up in its type group and not always at the end.
         */
        public void addNewItem(BillingItem billingItem) {
            mItems.add(billingItem);
            isSeparator = new boolean[mItems.size()];
            addSeparator();
            notifyDataSetChanged();
            managePreviewButtonEnabling();
        }

        /**
         * Replaces in place without re-sorting. Edit mode disables the other tab, so the type and
         * the separator flags do not change.
         */
        public void updateModifiedItem(BillingItem billingItem) {
            int index = billingItem.posOfItemToBeEdited;
            if (index != -1) {
                mItems.set(index, billingItem);
                notifyDataSetChanged();
            }
        }

        /**
         * The row index comes from posOfItemToBeEdited, set when the action icon was tapped. The
         * range change after the removal rebinds the rows below with their new positions and
         * separator flags.
         */
        public void deleteItemFromList(BillingItem billingItem) {
            int index = billingItem.posOfItemToBeEdited;
            if (index != -1) {
                mItems.remove(index);
                isSeparator = new boolean[mItems.size()];
                addSeparator();
                notifyItemRemoved(index);
                notifyItemRangeChanged(index, getItemCount());
                managePreviewButtonEnabling();
            }
        }

        /**
         * Sorts first, then flags each row whose type differs, ignoring case, from the row above.
         * Example: sorted types A, A, B give flags true, false, true, so a separator shows above
         * the first A and the first B.
         */
        private void addSeparator() {
            sortItemBasedOnTheirType();

            String type = "";
            for (int i = 0; i < mItems.size(); i++) {
                if (!type.equalsIgnoreCase(mItems.get(i).type)) {
                    isSeparator[i] = true;
                    type = mItems.get(i).type;
                } else {
                    isSeparator[i] = false;
                }
            }
        }

        /**
         * Collections.sort is stable, so items of the same type keep the order they were added in.
         */
        private void sortItemBasedOnTheirType() {
            Collections.sort(mItems, new Comparator<BillingItem>() {
                @Override
                public int compare(BillingItem o1, BillingItem o2) {
                    return o1.type.compareTo(o2.type);
                }
            });
        }

        /**
         * Returns the live list; callers read its size and pass it to TellanorDTO.
         */
        public ArrayList<BillingItem> getBillingItemList() {
            return mItems;
        }

        public class GoodsViewHolder extends RecyclerView.ViewHolder {
            private TextView txtItemName, txtQuant, txtUnit, txtListPrice, txtDiscount, txtTotalAmount;
            private ImageView imgChangeAction;
            private RelativeLayout rlSeparatorHolder, rlCellParent;

            public GoodsViewHolder(View v) {
                super(v);
                txtItemName = (TextView) v.findViewById(R.id.txtItemName);
                txtQuant = (TextView) v.findViewById(R.id.txtQuantVal);
                txtUnit = (TextView) v.findViewById(R.id.txtUnitVal);
                txtListPrice = (TextView) v.findViewById(R.id.txtListPriceVal);
                txtDiscount = (TextView) v.findViewById(R.id.txtDiscountVal);
                txtTotalAmount = (TextView) v.findViewById(R.id.txtTotalAmountVal);
                imgChangeAction = (ImageView) v.findViewById(R.id.imgItemAction);
                rlSeparatorHolder = (RelativeLayout) v.findViewById(R.id.rlSeparatorHolder);
                rlCellParent = (RelativeLayout) v.findViewById(R.id.rlCellParentGoods);
            }
        }

        public class OtherItemViewHolder extends RecyclerView.ViewHolder {
            private TextView txtItemName, txtTotalAmount;
            private ImageView imgChangeAction;
            private RelativeLayout rlSeparatorHolder, rlCellParent;

            public OtherItemViewHolder(View v) {
                super(v);
                txtItemName = (TextView) v.findViewById(R.id.txtItemName);
                txtTotalAmount = (TextView) v.findViewById(R.id.txtItemAmount);
                imgChangeAction = (ImageView) v.findViewById(R.id.imgAction);
                rlSeparatorHolder = (RelativeLayout) v.findViewById(R.id.rlSeparatorHolder);
                rlCellParent = (RelativeLayout) v.findViewById(R.id.rlCellParentOther);
            }
        }

        /**
         * The action icon listeners are attached once per holder and read the position at tap
         * time, so rows that moved after a delete still open the right item. NO_POSITION is
         * skipped while the list is waiting for a layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            if (viewType == ITEM_OTHER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_selected_billing_other_item, parent, false);
                final OtherItemViewHolder vh = new OtherItemViewHolder(v);
                holder = vh;
                vh.imgChangeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = vh.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        BillingItem item = mItems.get(position);
                        item.posOfItemToBeEdited = position;
                        // The row is highlighted while the action sheet or edit dialog is open,
                        // and the EventListener resets it to transparent when that flow ends.
                        vh.rlCellParent.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        showActionPopup(item, new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                vh.rlCellParent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            }
                        });
                    }
                });
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_selected_goods_item, parent, false);

                final GoodsViewHolder vh = new GoodsViewHolder(v);

                holder = vh;

                vh.imgChangeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = vh.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        BillingItem item = mItems.get(position);
                        item.posOfItemToBeEdited = position;
                        vh.rlCellParent.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        showActionPopup(item, new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                vh.rlCellParent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            }
                        });
                    }
                });
            }

            return holder;
        }

        /**
         * Each holder's background is reset to transparent on bind, because a recycled view may
         * still carry the highlight from an earlier tap.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int itemType = getItemViewType(position);

            BillingItem billingItem = mItems.get(position);

            if (itemType == ITEM_OTHER) {
                OtherItemViewHolder itemHolder = (OtherItemViewHolder) holder;
                itemHolder.rlCellParent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                itemHolder.txtItemName.setText(CommonUtils.capitalizeWordFirstLetter(billingItem.name).trim());
                // Other items show the amount with two decimals after the currency string; goods
                // rows below show one decimal.
                itemHolder.txtTotalAmount.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.2f", Double.valueOf(billingItem.amount)));
                if (isSeparator[position]) {
                    itemHolder.rlSeparatorHolder.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.rlSeparatorHolder.setVisibility(View.GONE);
                }
            } else {
                GoodsViewHolder itemHolder = (GoodsViewHolder) holder;
                itemHolder.rlCellParent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                itemHolder.txtItemName.setText(billingItem.name.toUpperCase(Locale.US));
                itemHolder.txtQuant.setText(billingItem.quantity);
                itemHolder.txtUnit.setText(billingItem.unit);
                itemHolder.txtListPrice.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.1f", Double.valueOf(billingItem.priceList)));
                // An empty discount shows as blank; any other value shows with one decimal and a
                // percent sign.
                itemHolder.txtDiscount.setText(billingItem.discount.trim().length() != 0 ? String.format(Locale.US, "%.1f", Double.valueOf(billingItem.discount.trim())) + "%" : "");
                itemHolder.txtTotalAmount.setText(getString(R.string.rs) + " " + String.format(Locale.US, "%.1f", Double.valueOf(billingItem.amount)));
                if (isSeparator[position]) {
                    itemHolder.rlSeparatorHolder.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.rlSeparatorHolder.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * The type is compared ignoring case, and anything that is not the goods type is drawn as
         * an other item.
         */
        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).type.equalsIgnoreCase(InvoiceItemType.medicine.getType()) ? ITEM_GOODS : ITEM_OTHER;
        }
    }
}
