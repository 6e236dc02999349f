/*
 * Writes invoices from a pet's record against StubServer for a vet set up with billing details and
 * one goods item. The first test picks items through suggestion fields, checks the amounts worked
 * out, then previews, generates and sends the invoice, and checks the mail the server records. The
 * second fills the shared TellanorDTO with an item, generates the invoice from the detail screen
 * and voids it. After that, sending is refused and a reopened invoice shows as void. The popupItem
 * and find helpers click entries in a popup menu by title.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.InvoiceDetailActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.WriteInvoiceActivity;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.TellanorDTO;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** An invoice written from the pet record: previewed, generated and sent, or generated and made void. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** A vet with billing details and a goods item "Amoxil" (118 with 9% CGST and 9% SGST), signed in. */
    static Vet billingVet() throws Exception {
        // Billing details and the goods item are set through the API, so no screens are needed for
        // them.
        Vet vet = Setup.vet();
        Setup.api("vet-update-billing-details", "vet_id", vet.userId, "action_type", "basic",
                "billing_name", "Vera Clinic", "billing_address", "1 Main Road", "tin", "GST77", "cin", "");
        Setup.api("add-billing-medicines", "vet_id", vet.userId, "name", "Amoxil", "amount", "118", "type", "medicine",
                "cgst", "9", "sgst", "9", "unit", "strip");
        // Logs in again, so the saved session holds the server's account, including the details
        // just set.
        vet = Setup.login(vet.email);
        Setup.session(vet);
        return vet;
    }

    /** Types a catalogue name and picks the suggestion the server gives. */
    static void pick(Dialog d, int id, String name) {
        // Types the name, then waits until the field's adapter has suggestions from the server.
        AutoCompleteTextView field = d.findViewById(id);
        field.requestFocus();
        field.setText(name);
        // The adapter may still be null before the first answer, so a NullPointerException counts
        // as no suggestions yet.
        until(() -> {
            try {
                return field.getAdapter().getCount() > 0;
            } catch (NullPointerException noResultsYet) {
                return false;
            }
        });
        // The dropdown is shown and the main looper idled so the popup exists. The first
        // suggestion is then clicked.
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
    }

    /** Clicks an entry of the popup menu on screen. */
    private static void popupItem(String title) {
        // Searches the latest popup's content for its ListView. Each entry whose text equals the
        // title is clicked; with no match nothing is clicked.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Depth-first search that returns the first ListView at or below v, or null. Views that are
     * not groups are tested only as themselves.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void writtenGeneratedAndSent() throws Exception {
        Vet vet = billingVet();
        PetOwner owner = Setup.owner(vet);
        Pet pet = Setup.pet(vet, owner);
        PetMedicineActivity record = Robolectric.buildActivity(PetMedicineActivity.class,
                new Intent().putExtra("pet", pet).putExtra("pet_owner", owner)).setup().get();
        // The consultation action opens the popup menu, and Write Invoice asks for a payment mode;
        // Cash is stored as "cash".
        record.findViewById(R.id.actionConsultation).performClick();
        popupItem("Write Invoice");
        click(dialog(), R.id.btnCash);

        // WriteInvoiceActivity is built from the intent the record started, which carries the
        // chosen mode.
        WriteInvoiceActivity write = Robolectric.buildActivity(WriteInvoiceActivity.class, next(record)).setup().get();
        // Setup.shown gives the dialog holding the description field, which the write screen
        // shows.
        Dialog item = Setup.shown(R.id.editDescriptionName);
        pick(item, R.id.editDescriptionName, "Amox");
        // The catalogue price includes CGST and SGST; the amount is less the discount (%), never below 0.
        assertEquals("100.00 118.00", text(item, R.id.editListPriceName) + " " + text(item, R.id.editAmountName));
        Setup.type(item, R.id.editQuantName, "2");
        // 2 × 118 = 236 at a 150% discount would be negative, so the amount shows 0.00.
        Setup.type(item, R.id.editDiscountName, "150");
        assertEquals("0.00", text(item, R.id.editAmountName));
        Setup.type(item, R.id.editDiscountName, "10");
        // 236 less 10% is 212.40.
        assertEquals("212.40", text(item, R.id.editAmountName));
        click(item, R.id.btnAddItemInCart);
        write.findViewById(R.id.imgAddItem).performClick();
        Dialog other = dialog();
        click(other, R.id.rdOtherItem);
        // The other-item catalogue gives the consultation fee as 300.00.
        pick(other, R.id.editOtherItemName, "Consult");
        assertEquals("300.00", text(other, R.id.editAmountOfOtherItem));
        click(other, R.id.btnAddItemInCart);
        write.findViewById(R.id.btnPreview).performClick();

        InvoiceDetailActivity invoice = Robolectric.buildActivity(InvoiceDetailActivity.class, next(write)).setup().get();
        String rs = invoice.getString(R.string.rs);
        // Grand total 212.40 + 300.00 = 512.40.
        assertEquals(rs + " 512.40", text(invoice, R.id.txtGrandTotalVal));
        // The first Send press, once confirmed, generates invoice 1 and shows the cancel row. The
        // server then stores the total and the cash mode.
        invoice.findViewById(R.id.btnSend).performClick();
        Setup.ok();
        until(() -> text(invoice, R.id.txtInvoiceNum).equals("Invoice Number: 1"));
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.rlInvoiceCancel).getVisibility());
        JsonObject stored = Setup.api("details-invoice-goods", "vet_id", vet.userId, "invoice_id", "1")
                .getAsJsonObject("payload").getAsJsonObject("invoice_details");
        assertEquals("512.40", stored.get("total_amount").getAsString());
        assertEquals("cash", stored.get("payment_mode").getAsString());

        // A second Send press mails the generated invoice to the owner; the server's mail log is
        // checked.
        invoice.findViewById(R.id.btnSend).performClick();
        until(() -> alert() != null && alert().startsWith("The invoice has been sent"));
        assertTrue(StubServer.admin("mails", "to=" + owner.email).toString().contains("Invoice 1 from Vera Clinic"));
        Setup.ok();
        // Confirming the sent alert returns to the pet record.
        assertEquals(PetMedicineActivity.class.getName(), next(invoice).getComponent().getClassName());
    }

    @Test
    public void generatedThenVoid() throws Exception {
        Vet vet = billingVet();
        PetOwner owner = Setup.owner(vet);
        // The item is put straight into the TellanorDTO singleton, which the detail screen reads
        // in place of a written invoice, with card payment.
        BillingItem dressing = new BillingItem();
        dressing.name = "Dressing";
        dressing.amount = "150";
        dressing.type = "other";
        TellanorDTO.getInstance().setBillingItems(new ArrayList<>(Collections.singletonList(dressing)));
        InvoiceDetailActivity invoice = Robolectric.buildActivity(InvoiceDetailActivity.class, new Intent()
                .putExtra("pet", Setup.pet(vet, owner)).putExtra("pet_owner", owner).putExtra("payment_mode", "card"))
                .setup().get();
        invoice.findViewById(R.id.btnSend).performClick();
        Setup.ok();
        until(() -> invoice.findViewById(R.id.rlInvoiceCancel).getVisibility() == View.VISIBLE);
        // Void needs a confirmation, then a second alert that must also be confirmed before the
        // screen returns to the pet record.
        invoice.findViewById(R.id.rlInvoiceCancel).performClick();
        Setup.ok();
        until(() -> "The invoice is now void.".equals(alert()));
        Setup.ok();
        assertEquals(PetMedicineActivity.class.getName(), next(invoice).getComponent().getClassName());
        // Sending a void invoice fails on the server.
        assertFalse(Setup.api("send-invoice-goods", "vet_id", vet.userId, "invoice_id", "1").get("success").getAsBoolean());

        // Reopened by number with is_show_detail. The screen loads the invoice, shows the void
        // stamp and hides Send.
        InvoiceDetailActivity reopened = Robolectric.buildActivity(InvoiceDetailActivity.class, new Intent()
                .putExtra("invoice_num", "1").putExtra("is_show_detail", true)).setup().get();
        until(() -> reopened.findViewById(R.id.rlContent).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.imgVoidInvoice).getVisibility());
        assertEquals(View.GONE, reopened.findViewById(R.id.btnSend).getVisibility());
    }
}
