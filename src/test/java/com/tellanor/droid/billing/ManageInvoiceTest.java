/*
 * Runs the vet's invoice list end to end against the stub server. Two invoices for two owners of
 * one billing vet are created through the API first. The list screen is then built, filtered by
 * the first owner's name, and its remaining row is tapped. The detail screen that tap requested is
 * built from the recorded intent, and the invoice is sent again from there. Setup's until runs the
 * main looper between steps, so every check that follows a server-backed change waits on a visible
 * count or state before it reads anything.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.alert;
import static com.tellanor.droid.billing.Setup.text;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.InvoiceDetailActivity;
import com.tellanor.droid.controller.vet.menu.ManageInvoiceActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vet's invoices: listed, searched, reopened and sent again. */
@RunWith(RobolectricTestRunner.class)
public class ManageInvoiceTest {

    @BeforeClass
    public static void server() throws Exception {
        // Setup.api sends every call to this server's port, so the server must be running before
        // the first test.
        StubServer.ensureStarted();
    }

    /**
     * Each call registers a new pet for the owner through Setup.pet. It then bills one item of
     * type other, whose amount is the given string, on a fixed invoice date with cash payment.
     */
    private static void invoice(Vet vet, PetOwner owner, String amount) throws Exception {
        Setup.api("generate-invoice-goods", "vet_id", vet.userId, "pet_owner_id", owner.id,
                "pet_id", String.valueOf(Setup.pet(vet, owner).petId), "invoice_date", "2024-03-05", "payment_mode", "cash",
                "invoice_list", "[{\"name\":\"Dressing\",\"type\":\"other\",\"amount\":\"" + amount + "\"}]");
    }

    @Test
    public void listedSearchedReopenedAndResent() throws Exception {
        Vet vet = InvoiceTest.billingVet();
        PetOwner first = Setup.owner(vet);
        PetOwner second = Setup.owner(vet);
        // Creation order fixes the numbers the test expects: the first owner's invoice is number 1
        // and the second's is number 2.
        invoice(vet, first, "150");
        invoice(vet, second, "275");
        ManageInvoiceActivity a = Robolectric.buildActivity(ManageInvoiceActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rcInvoiceList);
        // Rows arrive asynchronously from the server, so the test waits for both rows before
        // reading the top one, which must be the newer invoice.
        until(() -> list.getChildCount() == 2);
        assertEquals("Invoice Number - 2", text(list.getChildAt(0), R.id.txtInvoiceNo));
        assertEquals("05 Mar 2024", text(list.getChildAt(0), R.id.txtInvoiceDate));

        ((EditText) a.findViewById(R.id.editSearch)).setText(first.name);
        // Typing the first owner's name must drop the second owner's invoice and leave only
        // invoice 1.
        until(() -> list.getChildCount() == 1);
        assertEquals("Invoice Number - 1", text(list.getChildAt(0), R.id.txtInvoiceNo));
        list.getChildAt(0).findViewById(R.id.rlInvoiceCellParent).performClick();

        // Robolectric records the activity a click starts but does not launch it. The detail
        // screen is therefore built from that recorded intent, which Setup.next also consumes.
        InvoiceDetailActivity invoice = Robolectric.buildActivity(InvoiceDetailActivity.class, Setup.next(a)).setup().get();
        // The content stays hidden until the invoice has loaded, so the totals below are read only
        // after it turns visible.
        until(() -> invoice.findViewById(R.id.rlContent).getVisibility() == View.VISIBLE);
        // The grand total is the single 150 item of the first invoice, shown with two decimals
        // after the currency string.
        assertEquals(invoice.getString(R.string.rs) + " 150.00", text(invoice, R.id.txtGrandTotalVal));
        assertEquals("Invoice Number: 1", text(invoice, R.id.txtInvoiceNum));
        invoice.findViewById(R.id.btnSend).performClick();
        until(() -> alert() != null && alert().startsWith("The invoice has been sent"));
        // The server's mail log for the first owner's address must hold the resent invoice. This
        // checks the server side, not just the alert text.
        assertTrue(StubServer.admin("mails", "to=" + first.email).toString().contains("Invoice 1 from Vera Clinic"));
        // Confirming the alert clicks its positive button and idles the looper, after which the
        // detail screen must be finishing.
        Setup.ok();
        assertTrue(invoice.isFinishing());
    }
}
