/*
 * Exercises the vet's vaccination and deworming screens for one fresh pet per test. It adds a
 * vaccination and a deworming through the record screen's dialogs, and deletes one dose from the
 * history screen of a single vaccination type. Each result is checked both in the list on screen
 * and in what the server returns. The server checks also show how typed names and dates are
 * stored.
 */
package com.tellanor.droid.records;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.VaccinationHistoryActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vaccination.RxVaccination;
import com.tellanor.droid.model.vaccination.RxVaccinationName;
import com.tellanor.droid.model.vaccination.VaccinationType;
import com.tellanor.droid.model.vet.Vet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Vaccinations (add, one type's doses with delete) and dewormings. */
@RunWith(RobolectricTestRunner.class)
public class VaccinationTest {
    private Vet vet;
    private PetOwner owner;
    /**
     * Made anew in setUp before each test, so doses added by one test never reach another test's
     * pet.
     */
    private Pet pet;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        vet = Fixture.vet();
        owner = Fixture.owner(vet, "Hana Wolf");
        pet = Fixture.pet(vet, owner, "Kiki");
    }

    /** The pet's record on one of its tabs (0 history, 1 vaccination, 2 deworming). */
    private PetMedicineActivity record(int tab) {
        // The tab index goes in as an extra, so the screen opens directly on that tab.
        PetMedicineActivity a = Robolectric.buildActivity(PetMedicineActivity.class, new Intent().putExtra("pet", pet)
                .putExtra("pet_owner", owner).putExtra("selected_history_tab", tab)).setup().get();
        Fixture.settle(a);
        return a;
    }

    /** The pet's vaccinations of the first type on the server. */
    private RxVaccination vaccinations() {
        // Takes the first entry of vaccination_history: one RxVaccination holding that type's
        // doses in vaccinationNames.
        return Fixture.first(Fixture.api("prescription-vaccination-history", "pet_id", pet.petId + ""),
                "vaccination_history", RxVaccination.class);
    }

    @Test
    public void vetAddsVaccination() throws Exception {
        PetMedicineActivity a = record(1);
        a.findViewById(R.id.imgWritePrescription).performClick();
        // The dialog and its type spinner appear asynchronously, so both are waited for before
        // use.
        waitFor(() -> Fixture.dialog() != null && Fixture.dialog().findViewById(R.id.spnVaccinationType) != null);
        Spinner types = Fixture.dialog().findViewById(R.id.spnVaccinationType);
        for (int i = 0; i < types.getCount(); i++) {
            // Chosen by name rather than position, so the test does not depend on the order in
            // which the server lists types. If no type is called Rabies, nothing is selected.
            if ("Rabies".equals(((VaccinationType) types.getItemAtPosition(i)).typeName)) {
                Fixture.select(types, i);
            }
        }
        ((EditText) Fixture.dialog().findViewById(R.id.actVaccinationName)).setText("rabies 3 year");
        ((EditText) Fixture.dialog().findViewById(R.id.editVaccinationTime)).setText("02 Jan 2025");
        ((EditText) Fixture.dialog().findViewById(R.id.editNextDueDate)).setText("02 Jan 2028");
        Fixture.click(R.id.btnSubmitVaccination);
        RecyclerView list = a.findViewById(R.id.rcVaccinationHistory);
        // One row for the single dose added.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Fixture.texts(list).contains("Rabies|"));
        RxVaccinationName dose = vaccinations().vaccinationNames.get(0);
        // The server stores the name title-cased and the dates as ISO: "rabies 3 year" becomes
        // "Rabies 3 Year", and 02 Jan 2025 and 02 Jan 2028 become 2025-01-02 and 2028-01-02.
        assertEquals("Rabies 3 Year 2025-01-02 2028-01-02", dose.vaccinationName + " " + dose.enterDate + " " + dose.nextDueDate);
    }

    @Test
    public void vetDeletesADoseOfOneType() throws Exception {
        Fixture.vaccination(vet, pet, "32", "43", "2024-02-01", "2024-03-01");
        // Two doses of the same type, so that type's history screen starts with two rows.
        Fixture.vaccination(vet, pet, "32", "44", "2024-03-01", "2025-03-01");
        VaccinationHistoryActivity a = Robolectric.buildActivity(VaccinationHistoryActivity.class, new Intent()
                .putExtra("pet", pet).putExtra("pet_owner", owner).putExtra("rx_vaccination_type", vaccinations())).setup().get();
        RecyclerView list = a.findViewById(R.id.rcVaccinationHistory);
        // The first row shown is the DHPP Booster dose, which is the one deleted below.
        assertTrue(Fixture.texts(list).startsWith("DHPP Booster|"));
        // Clicking the cell opens its options. txtDelete picks delete, and the positive click
        // confirms it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlVaccinationCell).performClick();
        Fixture.click(R.id.txtDelete);
        Fixture.clickPositive();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // What is left on the server is the other dose, DHPP Puppy, so only the chosen dose was
        // deleted.
        assertEquals("DHPP Puppy", vaccinations().vaccinationNames.get(0).vaccinationName);
    }

    @Test
    public void vetAddsDeworming() throws Exception {
        PetMedicineActivity a = record(2);
        a.findViewById(R.id.imgWritePrescription).performClick();
        waitFor(() -> Fixture.dialog() != null && Fixture.dialog().findViewById(R.id.editDewormingName) != null);
        ((EditText) Fixture.dialog().findViewById(R.id.editDewormingName)).setText("Fenbendazole");
        ((EditText) Fixture.dialog().findViewById(R.id.editDewormingTime)).setText("05 Feb 2025");
        ((EditText) Fixture.dialog().findViewById(R.id.editNextDueDate)).setText("05 Feb 2099");
        Fixture.click(R.id.btnAddDeworming);
        // The new deworming's due date appearing in the due-date area shows the screen refreshed
        // after the save.
        waitFor(() -> Fixture.texts(a.findViewById(R.id.rlDueDateHolder)).contains("2099"));
        // The server keeps the typed name and converts both dates: 05 Feb 2025 is stored as
        // 2025-02-05 and 05 Feb 2099 as 2099-02-05.
        assertTrue(Fixture.api("prescription-deworming-history", "pet_id", pet.petId + "").toString()
                .contains("\"name\":\"Fenbendazole\",\"enter_date\":\"2025-02-05\",\"next_due_date\":\"2099-02-05\""));
    }
}
