/*
 * Drives the vet's pet screens under Robolectric against the shared stub server, then checks each
 * outcome on screen and by querying the server API through Fixture. Each test gets a fresh vet and
 * owner from setUp and builds its own pet where needed. It opens AddPetActivity or
 * PetMedicineActivity with the pet and owner as intent extras. Loading is asynchronous, so steps
 * that depend on a server answer first poll with waitFor until the visible effect appears, rather
 * than sleeping for a fixed time.
 */
package com.tellanor.droid.records;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.AddPetActivity;
import com.tellanor.droid.controller.vet.PetListActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A pet added and edited with its photo, its record, its deletion and the end of a consultation. */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {
    /**
     * Recreated in setUp before each test, so pets made by one test never belong to another test's
     * owner.
     */
    private Vet vet;
    private PetOwner owner;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test, since every test talks to the server both to prepare data and
        // to check results.
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        Fixture.storageReady();
        vet = Fixture.vet();
        owner = Fixture.owner(vet, "Fay Brook");
    }

    /**
     * Reads the pet back through the server's pet-details call, taking the first entry of
     * pet_list, so the check covers what was saved rather than what the screen shows.
     */
    private Pet petOnServer(String petId) {
        return Fixture.first(Fixture.api("pet-details", "pet_id", petId), "pet_list", Pet.class);
    }

    /**
     * Opens the pet's record fully created, started and resumed, with the pet and the setUp owner
     * as extras.
     */
    private PetMedicineActivity record(Pet pet) {
        return Robolectric.buildActivity(PetMedicineActivity.class,
                new Intent().putExtra("pet", pet).putExtra("pet_owner", owner)).setup().get();
    }

    /** Takes a photo through the photo area's "Take photo" choice. */
    private static void changePhoto(AddPetActivity a) throws Exception {
        a.findViewById(R.id.rlUploadPetPhoto).performClick();
        // Item 0 of the dialog the click above just opened is the "Take photo" choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Fixture.takePhoto(a);
    }

    @Test
    public void vetAddsPetWithPhoto() throws Exception {
        AddPetActivity a = Robolectric.buildActivity(AddPetActivity.class, new Intent().putExtra("pet_owner", owner)).setup().get();
        // The type spinner fills from the server. Waiting for three entries (the placeholder and
        // two types) keeps the selection below from landing on a list that is still empty or
        // partial.
        waitFor(() -> ((android.widget.Spinner) a.findViewById(R.id.spnPetType)).getCount() == 3);
        Fixture.select(a.findViewById(R.id.spnPetType), 2); // after the placeholder: Cat, Dog
        ((EditText) a.findViewById(R.id.actPetBreed)).setText("Pug");
        // Index 1 of the gender spinner gives "male", as the final assertion shows.
        Fixture.select(a.findViewById(R.id.spnGender), 1);
        ((EditText) a.findViewById(R.id.editPetName)).setText("Bella");
        changePhoto(a);
        // A second photo, cancelled in the camera, leaves the first one in place.
        a.findViewById(R.id.rlUploadPetPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Answers the camera request from the second "Take photo" with RESULT_CANCELED and no
        // data, as a user backing out of the camera would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        a.findViewById(R.id.btnSavePet).performClick();
        // Saving a new pet moves on to PetListActivity. The server reads below only run once that
        // start is recorded, so they follow the save.
        waitFor(() -> PetListActivity.class.getName().equals(Fixture.started(a)));
        Pet pet = Fixture.first(Fixture.api("pet-list", "pet_owner_id", owner.id), "pet_list", Pet.class);
        // Joined into one string so a failure shows all three fields at once: name Bella, breed
        // Pug and gender male from spinner index 1.
        assertEquals("Bella Pug male", pet.name + " " + pet.breedName + " " + pet.gender);
        // The photo counts as saved only if the stored image address downloads to a non-empty
        // body.
        assertTrue(Fixture.download(pet.profileImage).length > 0);
    }

    @Test
    public void vetEditsPetAndItsPhoto() throws Exception {
        Pet pet = Fixture.pet(vet, owner, "Milo");
        AddPetActivity a = Robolectric.buildActivity(AddPetActivity.class,
                new Intent().putExtra("pet_owner", owner).putExtra("pet", pet)).setup().get();
        // Waits until the form shows the passed pet's name, so the edits start from the loaded
        // values.
        waitFor(() -> ((EditText) a.findViewById(R.id.editPetName)).length() > 0);
        Fixture.settle(a);
        changePhoto(a);
        // In edit mode the new photo reaches the server before Save is pressed, so this polls the
        // server copy until it gains a profile image.
        waitFor(() -> petOnServer(pet.petId + "").profileImage != null);
        ((EditText) a.findViewById(R.id.editPetName)).setText("Milo Max");
        a.findViewById(R.id.btnSavePet).performClick();
        // Editing ends the screen instead of starting the pet list, and hands the updated pet back
        // in the result intent under "pet".
        waitFor(a::isFinishing);
        assertEquals("Milo Max", ((Pet) shadowOf(a).getResultIntent().getSerializableExtra("pet")).name);
        // Checked on the server too, so the rename was really saved and was not only returned to
        // the caller.
        assertEquals("Milo Max", petOnServer(pet.petId + "").name);
    }

    @Test
    public void petRecordShowsHeaderAndItsThreeTabs() throws Exception {
        Pet pet = Fixture.pet(vet, owner, "Luna");
        Fixture.medicine(vet, pet, "Carprofen");
        // The vaccination and deworming are added straight through the API so that each of the
        // three tabs has exactly one row. The far due dates keep both in the future.
        Fixture.api("prescription-vaccination-add", "vet_id", vet.userId, "pet_owner_id", owner.id, "pet_id", pet.petId + "",
                "vaccination_type_id", "31", "vaccination_name_id", "41", "enter_date", Fixture.TODAY, "due_date", "2099-01-01");
        Fixture.api("prescription-deworming-add", "vet_id", vet.userId, "pet_owner_id", owner.id, "pet_id", pet.petId + "",
                "deworming_id", "51", "enter_date", Fixture.TODAY, "due_date", "2099-01-01");
        PetMedicineActivity a = record(pet);
        Fixture.settle(a);
        waitFor(() -> rows(a, R.id.rcMedicalHistory) == 1 && rows(a, R.id.rcVaccinationHistory) == 1
                && rows(a, R.id.rcDewormingHistory) == 1);
        // The header shows the name upper-cased, so Luna reads LUNA. Breed and gender are whatever
        // Fixture.pet stored, shown the same way.
        assertEquals("LUNA|BEAGLE|MALE", text(a, R.id.txtPetName) + "|" + text(a, R.id.txtBreedType) + "|" + text(a, R.id.txtGender));
    }

    @Test
    public void vetDeletesPet() throws Exception {
        PetMedicineActivity a = record(Fixture.pet(vet, owner, "Oscar"));
        shadowOf(a).clickMenuItem(R.id.actionDeletePet);
        // The first positive click confirms the delete. The second one dismisses the success
        // message, which leads to the pet list.
        Fixture.clickPositive();
        waitFor(() -> Fixture.dialogTexts().contains("Oscar has been deleted."));
        Fixture.clickPositive();
        assertEquals(PetListActivity.class.getName(), Fixture.started(a));
        // The owner's pet list on the server is empty afterwards, so the pet was removed there and
        // not just from the screen.
        assertEquals(0, Fixture.api("pet-list", "pet_owner_id", owner.id).getAsJsonObject("payload").getAsJsonArray("pet_list").size());
    }

    @Test
    public void vetEndsConsultationAndOwnerIsNotified() throws Exception {
        PetMedicineActivity a = record(Fixture.pet(vet, owner, "Nala"));
        // The consultation item opens a popup, and its "End Consultation" entry asks for
        // confirmation.
        shadowOf(a).clickMenuItem(R.id.actionConsultation);
        Fixture.clickPopupItem("End Consultation");
        Fixture.clickPositive();
        waitFor(() -> VetHomeActivity.class.getName().equals(Fixture.started(a)));
        // Ending the consultation also sends the owner a notification naming the pet, which this
        // reads through the owner's notification list.
        assertTrue(Fixture.api("notification-list", "user_id", owner.id).toString().contains("The consultation of Nala has ended."));
    }

    private static int rows(PetMedicineActivity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        // Gives -1 rather than 0 for a list that is not found, so a wait on row counts cannot pass
        // before the list exists.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    private static String text(PetMedicineActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
