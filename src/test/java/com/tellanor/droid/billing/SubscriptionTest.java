/*
 * Checks the subscription screens against the stub server for pet owners and for vets acting on an
 * owner's behalf. Helpers make a signed-in owner, fetch a plan with its tax data into an intent,
 * query the server's current subscription and wait for the plan list. The tests then follow a plan
 * from choice through payment and check the result in three places: the started activity, the user
 * saved in the session, and the server's own records. The test payment gateway is reset after each
 * test so a later test starts without a payment id.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.alert;
import static com.tellanor.droid.billing.Setup.click;
import static com.tellanor.droid.billing.Setup.dialog;
import static com.tellanor.droid.billing.Setup.next;
import static com.tellanor.droid.billing.Setup.text;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.razorpay.TestPayment;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.subscription.SubscriptionActivity;
import com.tellanor.droid.controller.subscription.SubscriptionPlanListActivity;
import com.tellanor.droid.controller.vet.PetListActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.SubscriptionPlan;
import com.tellanor.droid.model.pojo.TaxCharge;
import com.tellanor.droid.model.vet.Vet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The current plan, choosing a plan (an owner, or a vet for an owner: free or cash), and paying for one. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @After
    public void unpaid() {
        // With no payment id set, the gateway cancels. paymentRefusedUnpaidThenTaken relies on
        // that for its first click.
        TestPayment.pay(null);
    }

    /** A pet owner who signs in, as the app keeps them. */
    static PetOwner ownerSignedIn() throws Exception {
        int n = Setup.unique();
        String email = "subowner" + n + "@test.example";
        // The owner is created through the admin endpoint already OTP-verified, with a mobile
        // number derived from the unique counter. This lets the mobile login below succeed at
        // once.
        StubServer.admin("create-owner", "email=" + email + "&mobile=" + (4000000000L + n) + "&name=Ola" + n
                + "&password=" + Setup.PASSWORD + "&is_otp_verified=1");
        PetOwner owner = new Gson().fromJson(Setup.api("pet-owner-mobile-login", "email_mobile", email,
                "password", Setup.PASSWORD).getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
        // The password is put back on the object before it is saved as the session user.
        owner.password = Setup.PASSWORD;
        Setup.session(owner);
        return owner;
    }

    /** The plan with this id as the plan list gives it, and the tax it comes with. */
    static Intent plan(String userType, String id) throws Exception {
        // Builds the intent SubscriptionActivity is opened with: the tax details as tax_charges,
        // and the plan whose id matches as subscription. If no id matches, the intent has no
        // subscription extra. If several match, the last one wins.
        JsonObject p = Setup.api("subscription-plan-list", "user_type", userType).getAsJsonObject("payload");
        Intent i = new Intent().putExtra("tax_charges", new Gson().fromJson(p.get("tax_and_commission_details"), TaxCharge.class));
        p.getAsJsonArray("subscription_list").forEach(e -> {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                i.putExtra("subscription", new Gson().fromJson(e, SubscriptionPlan.class));
            }
        });
        return i;
    }

    private static JsonObject current(String userType, String id) throws Exception {
        // When the user has no subscription, the response's success is false, as
        // paymentRefusedUnpaidThenTaken asserts.
        return Setup.api("subscription-details", "user_type", userType, "user_id", id);
    }

    private static RecyclerView plans(SubscriptionPlanListActivity a, int count) {
        RecyclerView list = a.findViewById(R.id.rcSubscriptionPlanList);
        until(() -> list.getChildCount() == count);
        return list;
    }

    @Test
    public void currentPlanTakenThenShown() throws Exception {
        PetOwner owner = ownerSignedIn();
        CurrentSubsPlanActivity none = Robolectric.buildActivity(CurrentSubsPlanActivity.class).setup().get();
        // With no plan, the button offers to take a subscription, and clicking it requests the
        // plan list.
        assertEquals(none.getString(R.string.take_subscription), text(none, R.id.btnAction));
        none.findViewById(R.id.btnAction).performClick();
        assertEquals(SubscriptionPlanListActivity.class.getName(), next(none).getComponent().getClassName());

        // The vet records a cash payment of plan 2 for the owner directly on the server.
        Setup.api("subscription-payment-cash", "user_type", "pet_owner", "user_id", owner.id, "paid_by", "vet",
                "paid_by_id", Setup.vet().userId, "subscription_id", "2");
        // The session still holds the owner as first signed in, without a plan. Signing in again
        // stores the object that now carries plan 2.
        ownerSignedInAgain(owner);
        CurrentSubsPlanActivity current = Robolectric.buildActivity(CurrentSubsPlanActivity.class).setup().get();
        assertEquals("Pet Care Monthly", text(current, R.id.txtSubscriptionName));
        assertEquals(" 01 Month", text(current, R.id.txtPlanValidity));
        // The plan's 118.00 is shown as a whole number with the currency.
        assertEquals(" 118 INR", text(current, R.id.txtPlanPrice));
        assertEquals(current.getString(R.string.change), text(current, R.id.btnAction));
    }

    private static void ownerSignedInAgain(PetOwner owner) throws Exception {
        PetOwner again = new Gson().fromJson(Setup.api("pet-owner-mobile-login", "email_mobile", owner.email,
                "password", Setup.PASSWORD).getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
        again.password = Setup.PASSWORD;
        Setup.session(again);
    }

    @Test
    public void ownerChoosesPlan() throws Exception {
        ownerSignedIn();
        SubscriptionPlanListActivity a = Robolectric.buildActivity(SubscriptionPlanListActivity.class).setup().get();
        // An owner with no plan sees three rows, the first being free.
        RecyclerView list = plans(a, 3);
        assertEquals(a.getString(R.string.free), text(list.getChildAt(0), R.id.txtPlanAmount));
        // Choosing the second plan hands it on to the payment screen together with the tax data.
        list.getChildAt(1).findViewById(R.id.rlCellContainer).performClick();
        Intent pay = next(a);
        assertEquals(SubscriptionActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("118.00", ((SubscriptionPlan) pay.getSerializableExtra("subscription")).amount);
        assertEquals("9", ((TaxCharge) pay.getSerializableExtra("tax_charges")).cgst);
    }

    @Test
    public void vetTakesFreePlanAndCashForOwners() throws Exception {
        Vet vet = Setup.vet();
        Setup.session(vet);
        PetOwner first = Setup.owner(vet);
        // The pet_owner extra opens the list on the owner's behalf while the vet is the session
        // user.
        SubscriptionPlanListActivity free = Robolectric.buildActivity(SubscriptionPlanListActivity.class,
                new Intent().putExtra("pet_owner", first)).setup().get();
        plans(free, 3).getChildAt(0).findViewById(R.id.rlCellContainer).performClick();
        // The free plan is recorded through the server asynchronously. peek waits without
        // consuming the intent that next then reads.
        until(() -> shadowOf(free).peekNextStartedActivity() != null);
        assertEquals(PetListActivity.class.getName(), next(free).getComponent().getClassName());
        // The owner's current plan on the server must now be plan 1.
        assertEquals("1", current("pet_owner", first.id).getAsJsonObject("payload")
                .getAsJsonArray("subscription_details").get(0).getAsJsonObject().get("id").getAsString());

        PetOwner second = Setup.owner(vet);
        SubscriptionPlanListActivity cash = Robolectric.buildActivity(SubscriptionPlanListActivity.class,
                new Intent().putExtra("pet_owner", second)).setup().get();
        plans(cash, 3).getChildAt(1).findViewById(R.id.rlCellContainer).performClick();
        // The cash option opens a confirmation stating the amount to collect. Confirming it
        // records the payment, and the alert that follows leads to the pet list.
        click(dialog(), R.id.btnCash);
        assertEquals("Make sure you have collected Rs. 118 from the pet owner.", text(dialog(), R.id.txtPaymentAlert));
        click(dialog(), R.id.btnConfirmCashPayment);
        until(() -> alert() != null && alert().startsWith("The cash payment has been recorded."));
        Setup.ok();
        assertEquals(PetListActivity.class.getName(), next(cash).getComponent().getClassName());
        // The second owner's plan on the server must be plan 2.
        assertEquals("2", current("pet_owner", second.id).getAsJsonObject("payload")
                .getAsJsonArray("subscription_details").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void paymentRefusedUnpaidThenTaken() throws Exception {
        PetOwner owner = ownerSignedIn();
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class, plan("pet_owner", "2")).setup().get();
        a.findViewById(R.id.btnAction).performClick();
        // No payment id is set, so the gateway cancels. The server then holds no subscription and
        // the saved owner has none.
        until(() -> "Payment has been cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(current("pet_owner", owner.id).get("success").getAsBoolean());
        assertNull(((PetOwner) Setup.savedUser()).subscription);

        // With a payment id set, the same click completes and opens the owner home.
        TestPayment.pay("pay_test" + Setup.unique());
        a.findViewById(R.id.btnAction).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PetOwnerHomeActivity.class.getName(), next(a).getComponent().getClassName());
        SubscriptionPlan taken = ((PetOwner) Setup.savedUser()).subscription;
        assertEquals("2", taken.id);
        // The saved plan's expiry must equal the server's, so the app stores what the server
        // granted.
        assertEquals(current("pet_owner", owner.id).getAsJsonObject("payload").getAsJsonArray("subscription_details")
                .get(0).getAsJsonObject().get("expiry_date").getAsString(), taken.expiryDate);
    }

    @Test
    public void freePlanTakenWithoutPayment() throws Exception {
        Vet vet = Setup.vet();
        Setup.session(vet);
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class, plan("vet", "4")).setup().get();
        // The vet's free plan 4 is taken without any payment id set. The result is checked on the
        // home screen, on the saved user and on a fresh server login.
        a.findViewById(R.id.btnAction).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(VetHomeActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("free trial", ((Vet) Setup.savedUser()).subscription.name);
        assertEquals("4", Setup.login(vet.email).subscription.id);
    }
}
