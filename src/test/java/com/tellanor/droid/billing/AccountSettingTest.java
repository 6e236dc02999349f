/*
 * Checks that each row of the vet's account settings screen starts its own screen. The test signs
 * in a vet made through Setup, clicks the rows in turn, and compares each started intent's target
 * class with the expected screen. Only the edit-profile row is also checked for the vet it
 * carries.
 */
package com.tellanor.droid.billing;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.signup.SignUpActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.clinicvet.ClinicVetListActivity;
import com.tellanor.droid.controller.vet.menu.AccountSettingActivity;
import com.tellanor.droid.controller.vet.menu.BankAccountActivity;
import com.tellanor.droid.controller.vet.menu.BillingItemActivity;
import com.tellanor.droid.controller.vet.menu.ChangePasswordActivity;
import com.tellanor.droid.controller.vet.menu.InvoiceSettingActivity;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vet's account settings: each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        // Setup.vet makes an account on the server, and Setup.session saves it as the signed-in
        // user the settings screen reads.
        Vet vet = Setup.vet();
        Setup.session(vet);
        AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        // Parallel arrays: rows[i] must start screens[i], so both need the same order and length.
        int[] rows = {R.id.rlEditProfile, R.id.rlManageVets, R.id.rlChangePassword, R.id.rlSubsPlan,
                R.id.rlBankAccountDetail, R.id.rlInvoiceSetting, R.id.rlBillingItem};
        Class<?>[] screens = {SignUpActivity.class, ClinicVetListActivity.class, ChangePasswordActivity.class,
                CurrentSubsPlanActivity.class, BankAccountActivity.class, InvoiceSettingActivity.class, BillingItemActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // Takes the intent this click started, so the next click is checked on its own.
            Intent started = Setup.next(a);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the first row, edit profile, passes the vet on, as the serializable "vet"
            // extra; matching userId shows the signed-in vet was sent.
            if (i == 0) {
                assertEquals(vet.userId, ((Vet) started.getSerializableExtra("vet")).userId);
            }
        }
    }
}
