/*
 * Walks the vet's bank account form end to end against StubServer. A code the server refuses shows
 * a toast and links nothing. The corrected code links the account and closes the screen after the
 * alert. A second screen opened for the same session shows the linked account read-only. Server
 * state is checked through Setup.login, which returns the vet as the server now holds it.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.alert;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.menu.BankAccountActivity;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vet's bank account: an IFSC code checked (refused, then known), the account linked, then shown read-only. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Sets a field's text directly; no key events are sent.
     */
    private static void type(BankAccountActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addedAfterIfscCheckThenShown() throws Exception {
        Vet vet = Setup.vet();
        Setup.session(vet);
        BankAccountActivity a = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        type(a, R.id.editAccountName, "Vera");
        ((Spinner) a.findViewById(R.id.spnOrgType)).setSelection(1);
        type(a, R.id.editBusinessName, "Vera Clinic");
        // Ten characters, one short of the code later accepted, so the server refuses it.
        type(a, R.id.editIFscCode, "SBIN001234");
        type(a, R.id.editAccountNum, "001234567890");
        type(a, R.id.editReAccountNum, "001234567890");
        type(a, R.id.editAccountType, "savings");
        type(a, R.id.editBeneficiaryName, "Vera");
        a.findViewById(R.id.btnSubmitAccount).performClick();
        // until polls until the latest toast carries the invalid-code message.
        until(() -> a.getString(R.string.invalid_ifsc_code).equals(ShadowToast.getTextOfLatestToast()));
        // Logging in again shows no account was stored after the refusal.
        assertTrue(Setup.login(vet.email).bankAccount == null);

        type(a, R.id.editIFscCode, "SBIN0001234");
        a.findViewById(R.id.btnSubmitAccount).performClick();
        // The success alert must be confirmed with Setup.ok before the screen finishes.
        until(() -> "Your bank account has been added.".equals(alert()));
        Setup.ok();
        assertTrue(a.isFinishing());
        Vet next = Setup.login(vet.email);
        assertEquals("001234567890", next.bankAccount.bankAccountNumber);
        // The server gives the linked account an id starting with "acc_", which the vet's record
        // keeps.
        assertTrue(next.bankAccount.razorPayBankAccountId.startsWith("acc_"));

        // With an account linked, a newly built screen hides Submit, fills in the stored code and
        // disables the account number field.
        BankAccountActivity shown = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.btnSubmitAccount).getVisibility());
        assertEquals("SBIN0001234", Setup.text(shown, R.id.editIFscCode));
        assertFalse(shown.findViewById(R.id.editAccountNum).isEnabled());
    }
}
