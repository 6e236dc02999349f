/*
 * Pins the arithmetic and guards that the billing and subscription screens show. Invoice rows are
 * fed to the detail screen through the TellanorDTO singleton, and the expected figures follow from
 * each row's price, taxes, quantity and discount. Plan screens are built after a user carrying a
 * plan is saved in the session; that plan expires a chosen number of days from today. Price and
 * payment checks take real plan data from the stub server and call its payment endpoint directly.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.text;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.subscription.SubscriptionActivity;
import com.tellanor.droid.controller.subscription.SubscriptionPlanListActivity;
import com.tellanor.droid.controller.vet.InvoiceDetailActivity;
import com.tellanor.droid.controller.vet.menu.InvoiceSettingActivity;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the billing screens rest on: invoice amounts, a signature for invoice settings, a plan's validity, expiry and price. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Builds a goods row whose CGST and SGST are each 9 per cent of the list price; the name is
     * made unique per call. For price 100, quantity 2 and discount 10: each tax is 9 per unit, so
     * 18 over two units. One unit with both taxes is 118, two units are 236, and a 10 per cent
     * discount leaves 212.40.
     */
    private static BillingItem goods(String price, String quantity, String discount) {
        BillingItem item = new BillingItem();
        item.name = "Item " + Setup.unique();
        item.type = "medicine";
        item.cgst = 9;
        item.sgst = 9;
        item.unit = "strip";
        item.priceList = price;
        item.quantity = quantity;
        item.discount = discount;
        return item;
    }

    /**
     * An invoice's goods row is (list price + CGST + SGST) x quantity less the discount, never below 0; goods rows add
     * up with the other items into the grand total. (The item form's own amounts are checked in InvoiceTest.)
     */
    @Test
    public void invoiceAmounts() throws Exception {
        // Only the state this call leaves in the app is used here; the returned vet is discarded.
        InvoiceTest.billingVet();
        BillingItem other = new BillingItem();
        other.name = "Dressing";
        other.type = "other";
        other.amount = "150";
        // The detail screen is built without an intent and shows whatever billing items the
        // singleton holds. The items must therefore be set before the activity is built.
        TellanorDTO.getInstance().setBillingItems(new ArrayList<>(Arrays.asList(
                goods("100", "2", "10"), goods("50", "1", "150"), other)));
        InvoiceDetailActivity invoice = Robolectric.buildActivity(InvoiceDetailActivity.class).setup().get();
        String rs = invoice.getString(R.string.rs);
        View first = ((LinearLayout) invoice.findViewById(R.id.llGoodsItemContainer)).getChildAt(0);
        assertEquals(rs + " 18.00", text(first, R.id.txtCGSTVal));
        assertEquals(rs + " 212.40", text(first, R.id.txtTotalAmountVal));
        View free = ((LinearLayout) invoice.findViewById(R.id.llGoodsItemContainer)).getChildAt(1);
        // For price 50 the taxed unit is 59, and a discount of 150 per cent would take 88.50 off
        // it. The row total is therefore held at 0.00.
        assertEquals(rs + " 0.00", text(free, R.id.txtTotalAmountVal));
        assertEquals(rs + " 212.40", text(invoice, R.id.txtGoodsTotalVal));
        // The grand total is goods 212.40 plus 0.00, plus the other item's 150, giving 362.40.
        assertEquals(rs + " 362.40", text(invoice, R.id.txtGrandTotalVal));
    }

    /**
     * Attaches a plan expiring daysLeft days after today to the user and saves that user as signed
     * in. It then builds the current plan screen, which reads the session, so the order of these
     * steps matters. Any user object that is not a Vet is cast to PetOwner, so other types throw.
     */
    private static CurrentSubsPlanActivity current(Object user, int daysLeft) {
        SubscriptionPlan plan = new SubscriptionPlan();
        plan.name = "pet care monthly";
        plan.amount = "118.00";
        plan.expiryDate = LocalDate.now().plusDays(daysLeft).toString();
        if (user instanceof Vet) {
            ((Vet) user).subscription = plan;
        } else {
            ((PetOwner) user).subscription = plan;
        }
        Setup.session(user);
        return Robolectric.buildActivity(CurrentSubsPlanActivity.class).setup().get();
    }

    /**
     * Validity counts the days left, today included, in years, months or days; a plan is expired the day after its
     * expiry date. A plan's price includes CGST and SGST and the gateway's fee comes on top; a free plan is offered
     * only while there is none, and is taken without payment only when free.
     */
    @Test
    public void planValidityExpiryAndPrice() throws Exception {
        PetOwner owner = new PetOwner();
        CurrentSubsPlanActivity month = current(owner, 29);
        // Twenty-nine days ahead counts 30 days with today included, shown as one month. Likewise
        // 364 days ahead makes 365 days, shown as one year, and 9 days ahead makes 10 days.
        assertEquals(" 01 Month", text(month, R.id.txtPlanValidity));
        assertEquals(month.getString(R.string.change), text(month, R.id.btnAction));
        assertEquals(" 01 Year", text(current(owner, 364), R.id.txtPlanValidity));
        assertEquals(" 10 Days", text(current(owner, 9), R.id.txtPlanValidity));
        CurrentSubsPlanActivity today = current(owner, 0);
        // A plan expiring today still has one day left and can still be changed.
        assertEquals(" 01 Day", text(today, R.id.txtPlanValidity));
        assertEquals(today.getString(R.string.change), text(today, R.id.btnAction));
        CurrentSubsPlanActivity expired = current(owner, -1);
        // Expiring yesterday means expired: the screen shows zero days, offers renewal and colours
        // the expiry date.
        assertEquals(" 0 Day", text(expired, R.id.txtPlanValidity));
        assertEquals(expired.getString(R.string.renew), text(expired, R.id.btnAction));
        assertEquals(expired.getColor(R.color.expiry_date_color),
                ((TextView) expired.findViewById(R.id.txtExpiryDateVal)).getCurrentTextColor());
        // A vet with the same 29 days is offered extend instead of change.
        assertEquals(month.getString(R.string.extend), text(current(new Vet(), 29), R.id.btnAction));

        Setup.session(owner);
        SubscriptionPlanListActivity list = Robolectric.buildActivity(SubscriptionPlanListActivity.class).setup().get();
        RecyclerView plans = list.findViewById(R.id.rcSubscriptionPlanList);
        // The saved owner still holds the expired plan set just above. The free plan is therefore
        // not offered and two rows remain, where SubscriptionTest sees three for an owner with no
        // plan.
        until(() -> plans.getChildCount() == 2);

        SubscriptionActivity price = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionTest.plan("pet_owner", "2")).setup().get();
        // The shown price 100.00 plus CGST 9.00 and SGST 9.00 is the plan's 118. The fee 2.36 is 2
        // per cent of 118, and 118 plus 2.36 gives the total 120.36.
        assertEquals("100.00", text(price, R.id.txtPlanPrice));
        assertEquals("9.00", text(price, R.id.txtCGSTAmountValue));
        assertEquals("9.00", text(price, R.id.txtSGSTAmountValue));
        assertEquals("2.36", text(price, R.id.txtTransactionFeeValue));
        assertEquals("120.36 INR", text(price, R.id.txtTotalAmount));
        PetOwner payer = SubscriptionTest.ownerSignedIn();
        // The server refuses a payment whose id is 0.
        assertFalse(Setup.api("subscription-payment-card", "payment_id", "0", "user_type", "pet_owner", "user_id", payer.id,
                "subscription_id", "2", "amount", "120.36").get("success").getAsBoolean());
        // A fresh unique payment id is refused when only 118.00 is paid without the gateway fee.
        assertFalse(Setup.api("subscription-payment-card", "payment_id", "pay_short" + Setup.unique(), "user_type",
                "pet_owner", "user_id", payer.id, "subscription_id", "2", "amount", "118.00").get("success").getAsBoolean());
    }

    /** Invoice settings are saved only with a signature, also when billing details are kept without one. */
    @Test
    public void signatureRequired() throws Exception {
        InvoiceTest.billingVet();
        InvoiceSettingActivity unsigned = Robolectric.buildActivity(InvoiceSettingActivity.class).setup().get();
        // The billing name comes prefilled for the billing vet, yet saving without a signature
        // stops at the alert.
        assertEquals("Vera Clinic", text(unsigned, R.id.editBillingName));
        unsigned.findViewById(R.id.btnSaveInvoiceSetting).performClick();
        assertEquals("Please upload signature", Setup.alert());
    }
}
