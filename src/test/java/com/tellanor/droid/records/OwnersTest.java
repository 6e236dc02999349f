/*
 * Exercises the vet's owner screens against the stub server: the home list with its search, adding
 * a new owner, linking another vet's owner through a mailed code, and an owner's pet list. Each
 * test makes its own vet with Fixture.vet(), which also stores that vet as signed in, so the next
 * activity acts for the latest vet. Results are checked on screen after polling for asynchronous
 * loads, and through the server's pet-owner-list answer.
 */
package com.tellanor.droid.records;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.AddPetActivity;
import com.tellanor.droid.controller.vet.AddPetOwnerActivity;
import com.tellanor.droid.controller.vet.PetListActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.SearchPetOwnerActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A vet's pet owners, new and linked, and an owner's pets. */
@RunWith(RobolectricTestRunner.class)
public class OwnersTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * The vet's owner list as raw JSON text, searched for an expected email.
     */
    private static String ownersOf(Vet vet) throws Exception {
        return Fixture.api("pet-owner-list", "vet_id", vet.userId).toString();
    }

    /**
     * Typing "bor" must narrow two owners to Boris Lane, so the search has to match regardless of
     * case.
     */
    @Test
    public void vetHomeListsAndSearchesOwners() throws Exception {
        Vet vet = Fixture.vet();
        Fixture.owner(vet, "Anna Field");
        Fixture.owner(vet, "Boris Lane");
        VetHomeActivity a = Robolectric.buildActivity(VetHomeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rcPetOwner);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) a.findViewById(R.id.editSearch)).setText("bor");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Fixture.texts(list).startsWith("Boris Lane|"));
    }

    @Test
    public void vetAddsNewOwnerThenSkipsToAddPet() throws Exception {
        Vet vet = Fixture.vet();
        // Email and phone are built from the vet's id so they differ between tests; for example id
        // 7 gives the phone 4000010007.
        AddPetOwnerActivity a = Robolectric.buildActivity(AddPetOwnerActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editPetOwnerName)).setText("Carla Moss");
        ((EditText) a.findViewById(R.id.editOwnerEmail)).setText("carla" + vet.userId + "@test.example");
        ((EditText) a.findViewById(R.id.editOwnerPhone)).setText("40000" + (10000 + Integer.parseInt(vet.userId)));
        a.findViewById(R.id.btnPetOwnerSave).performClick();
        // Saving ends in a dialog that offers Skip; the poll waits for both the dialog and that
        // button.
        waitFor(() -> Fixture.dialog() != null && Fixture.dialog().findViewById(R.id.btnSkip) != null);
        Fixture.click(R.id.btnSkip);
        assertEquals(AddPetActivity.class.getName(), Fixture.started(a));
        assertTrue(ownersOf(vet).contains("carla" + vet.userId + "@test.example"));
    }

    /**
     * The owner belongs to a first vet, while the second vet, created last, is the signed-in one
     * and must link that owner through the code mailed to the owner.
     */
    @Test
    public void vetLinksExistingOwnerWithMailedCode() throws Exception {
        PetOwner owner = Fixture.owner(Fixture.vet(), "Dora Hill");
        Vet vet = Fixture.vet();
        SearchPetOwnerActivity a = Robolectric.buildActivity(SearchPetOwnerActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editPetOwener)).setText(owner.email);
        a.findViewById(R.id.btnSearchPetOwner).performClick();
        waitFor(() -> Fixture.dialogTexts().contains(a.getString(R.string.otp_sent_msg)));
        Fixture.clickPositive();
        // The code is cut from the stub server's mail log as the digits that follow "code is".
        String mail = StubServer.admin("mails", "to=" + owner.email).toString();
        ((EditText) Fixture.dialog().findViewById(R.id.editCode)).setText(mail.replaceAll(".*code is (\\d+).*", "$1"));
        Fixture.click(R.id.btnVerifyCode);
        // The intent started after verification opens the add-owner screen, and saving there links
        // the owner to the signed-in vet.
        Intent next = shadowOf(a).getNextStartedActivity();
        AddPetOwnerActivity b = Robolectric.buildActivity(AddPetOwnerActivity.class, next).setup().get();
        b.findViewById(R.id.btnPetOwnerSave).performClick();
        waitFor(() -> Fixture.dialog() != null && Fixture.dialog().findViewById(R.id.btnSkip) != null);
        assertTrue(ownersOf(vet).contains(owner.email));
    }

    @Test
    public void ownersPetsOpenTheirRecordAndFollowTheOwnerPassed() throws Exception {
        Vet vet = Fixture.vet();
        PetOwner owner = Fixture.owner(vet, "Emil Stone");
        Fixture.pet(vet, owner, "Rex");
        Fixture.pet(vet, owner, "Tom");
        PetOwner other = Fixture.owner(vet, "Finn Gray");
        Fixture.pet(vet, other, "Zoe");
        ActivityController<PetListActivity> c = Robolectric.buildActivity(PetListActivity.class,
                new Intent().putExtra("pet_owner", owner)).setup();
        RecyclerView list = c.get().findViewById(R.id.rcPetList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Tom is expected before Rex, so the later-added pet comes first; the match ignores case.
        assertTrue(Fixture.texts(list).matches("(?i).*TOM.*REX.*"));
        // Position 0 is Tom, and tapping its row must open the pet's record screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlPetParent).performClick();
        assertEquals(PetMedicineActivity.class.getName(), Fixture.started(c.get()));
        // newIntent hands a different owner to the same running screen, and the list must reload
        // to that owner's single pet.
        c.newIntent(new Intent().putExtra("pet_owner", other)); // as a pet added for another owner returns here
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Fixture.texts(list).matches("(?i).*ZOE.*"));
    }
}
