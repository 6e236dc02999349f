/*
 * Tests the vet's billing items screen, whose two tabs are separate fragments, each with its own
 * list. Goods are added, edited and deleted through dialogs; after each step the test waits on the
 * goods list and then asks the server's billing API for the stored amount or count. It then
 * switches to the other-items tab, where the consultation fee row must be there and its menu must
 * offer no delete.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.click;
import static com.tellanor.droid.billing.Setup.dialog;
import static com.tellanor.droid.billing.Setup.type;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.fragment.GoodsBillingFragment;
import com.tellanor.droid.controller.vet.fragment.OtherBillingFragment;
import com.tellanor.droid.controller.vet.menu.BillingItemActivity;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vet's billing items: goods added, edited and deleted; the consultation fee heads the other items. */
@RunWith(RobolectricTestRunner.class)
public class BillingItemTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Finds the tab's fragment by class among those the activity holds and returns the list inside
     * its view. The fragment's view must already exist; with no such fragment the test fails
     * naming the tab.
     */
    private static RecyclerView list(BillingItemActivity a, Class<? extends Fragment> tab, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * Asks the server for the first page (up to 10) of the vet's medicine items with no search, so
     * stored values are checked apart from the UI.
     */
    private static JsonObject goods(Vet vet) throws Exception {
        return Setup.api("show-billing-medicines", "vet_id", vet.userId, "pageNumber", "1", "limit", "10",
                "search", "", "type", "medicine").getAsJsonObject("payload");
    }

    @Test
    public void goodsAddedEditedDeleted() throws Exception {
        Vet vet = Setup.vet();
        Setup.session(vet);
        BillingItemActivity a = Robolectric.buildActivity(BillingItemActivity.class).setup().get();
        RecyclerView goods = list(a, GoodsBillingFragment.class, R.id.rcGoodsList);

        a.findViewById(R.id.imgAddNewItem).performClick();
        Dialog d = dialog();
        type(d, R.id.editItemName, "Amoxil");
        type(d, R.id.editCGSTName, "9");
        type(d, R.id.editSGSTName, "9");
        type(d, R.id.editUnitName, "strip");
        type(d, R.id.editAmountName, "118");
        click(d, R.id.btnAddGood);
        // Waits for both the adapter count and a laid-out child, so getChildAt(0) below returns
        // the row.
        until(() -> goods.getAdapter().getItemCount() == 1 && goods.getChildCount() == 1);
        View row = goods.getChildAt(0);
        // The typed name "Amoxil" is shown upper-cased in the list.
        assertEquals("AMOXIL", Setup.text(row, R.id.txtItemName));
        // The 118 entered includes 9% CGST plus 9% SGST: 118 / 1.18 = 100 base, so the tax shown
        // is 18.0, after the rupee sign.
        assertEquals(a.getString(R.string.rs) + " 18.0", Setup.text(row, R.id.txtTaxAmountVal));
        assertEquals("118.00", goods(vet).getAsJsonArray("billing_items").get(0).getAsJsonObject().get("amount").getAsString());

        // The row's action icon opens a menu dialog. Edit then opens the form filled with the name
        // as typed, not upper-cased.
        row.findViewById(R.id.imgItemAction).performClick();
        click(dialog(), R.id.txtEdit);
        Dialog edit = dialog();
        assertEquals("Amoxil", Setup.text(edit, R.id.editItemName));
        type(edit, R.id.editAmountName, "236");
        click(edit, R.id.btnAddGood);
        // Waits for the edit dialog to close before reading the server, which then stores 236.00.
        until(() -> !edit.isShowing());
        assertEquals("236.00", goods(vet).getAsJsonArray("billing_items").get(0).getAsJsonObject().get("amount").getAsString());

        // The list is read again for the row, after the edit's redraw.
        goods.getChildAt(0).findViewById(R.id.imgItemAction).performClick();
        click(dialog(), R.id.txtDelete);
        // Delete empties the list, and the server's count for the vet drops to 0.
        until(() -> goods.getAdapter().getItemCount() == 0);
        assertEquals(0, goods(vet).get("count").getAsInt());

        // The other items: the consultation fee (the vet's own fee) comes first and cannot be deleted.
        a.findViewById(R.id.rdOtherItem).performClick();
        // The other tab's list is looked up only after the radio button switches to it.
        RecyclerView others = list(a, OtherBillingFragment.class, R.id.rcOtherList);
        until(() -> others.getChildCount() == 1);
        // The fee row's name is the label followed by "- ".
        assertEquals("Consultation Fee - ", Setup.text(others.getChildAt(0), R.id.txtItemName));
        others.getChildAt(0).findViewById(R.id.imgAction).performClick();
        // The fee's menu hides Delete, so that row cannot be removed.
        assertEquals(View.GONE, dialog().findViewById(R.id.txtDelete).getVisibility());
    }
}
