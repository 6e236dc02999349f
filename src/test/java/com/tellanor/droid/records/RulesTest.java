/*
 * Checks three rules behind the records screens, each test with its own freshly made vet, owner
 * and pet. The first is how the vaccination tab orders and colours due dates. The second is how
 * the home screen's date filter validates and applies a range. The third is that one vet's
 * medicines for a pet on one day share a single prescription, which can only be changed on that
 * day. Filter dates are typed in the "dd MMM yyyy" form the pickers write, while the server is
 * given ISO dates.
 */
package com.tellanor.droid.records;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.PrescriptionDetailActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The rules the records screens rest on: vaccination due dates, date filters, same-day prescriptions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Locale.US keeps the month abbreviations in English whatever the default locale is, so typed
     * dates match what the pickers produce.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Applies the date filter sheet with these dates (as the date pickers write them). */
    private static void filter(View filterIcon, String from, String to) {
        // Each call opens a fresh filter sheet and fills both fields. An empty string stands for a
        // date left blank.
        filterIcon.performClick();
        ((EditText) Fixture.dialog().findViewById(R.id.editFromDate)).setText(from);
        ((EditText) Fixture.dialog().findViewById(R.id.editToDate)).setText(to);
        Fixture.click(R.id.btnApply);
    }

    @Test
    public void vaccinationsComeInDueDateOrderWithPastDueInRed() throws Exception {
        Vet vet = Fixture.vet();
        PetOwner owner = Fixture.owner(vet, "Ida Park");
        Pet pet = Fixture.pet(vet, owner, "Pip");
        // Four doses over three type ids. Type 31 has two, so the list below should still show
        // three rows, one per type.
        Fixture.vaccination(vet, pet, "31", "41", "2019-01-01", "2020-01-01");
        Fixture.vaccination(vet, pet, "31", "42", "2019-06-01", "2099-01-01"); // the latest Rabies dose sets its due date
        Fixture.vaccination(vet, pet, "32", "44", "2024-01-01", Fixture.TODAY);
        Fixture.vaccination(vet, pet, "33", "45", "2019-01-01", "2020-01-01");
        PetMedicineActivity a = Robolectric.buildActivity(PetMedicineActivity.class, new Intent().putExtra("pet", pet)
                .putExtra("pet_owner", owner).putExtra("selected_history_tab", 1)).setup().get();
        Fixture.settle(a);
        RecyclerView list = a.findViewById(R.id.rcVaccinationHistory);
        // Expected order is by each type's due date: the row due in 2020, then the one due today,
        // then the type whose latest dose is due in 2099. That type's earlier 2020 due date no
        // longer counts.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The row texts come back joined with a bar after each one, so the pattern also checks
        // that the dates ending 2020 and 2099 sit next to the right names.
        assertTrue(Fixture.texts(list).matches("Leptospirosis\\|[^|]*2020\\|DHPP\\|[^|]*\\|Rabies\\|[^|]*2099\\|"));
        int[] colors = new int[3];
        for (int i = 0; i < 3; i++) {
            colors[i] = ((TextView) list.getChildAt(i).findViewById(R.id.txtDueDate)).getCurrentTextColor();
        }
        // Only the first row, due in 2020, is red. The row due exactly today gets the normal
        // colour, so a dose due today is not yet past due.
        assertEquals("past due red, due today and later not", Color.parseColor("#BB0000") + " " + Color.parseColor("#383838")
                + " " + Color.parseColor("#383838"), colors[0] + " " + colors[1] + " " + colors[2]);
    }

    @Test
    public void dateFiltersKeepBothBoundsAndRefuseAnOpenOrReversedRange() throws Exception {
        Vet vet = Fixture.vet();
        Pet seen = Fixture.pet(vet, Fixture.owner(vet, "Jon Seen"), "Ace");
        Fixture.owner(vet, "Kim New");
        // Ending Ace's consultation gives Jon Seen a visit today, while Kim New has none. Both
        // owners show before any filter.
        Fixture.api("end-consultation", "pet_id", seen.petId + "");
        VetHomeActivity a = Robolectric.buildActivity(VetHomeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rcPetOwner);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        String today = LocalDate.now().format(SHOWN);
        String yesterday = LocalDate.now().minusDays(1).format(SHOWN);
        // A from date with no to date is refused with a message instead of being treated as
        // open-ended.
        filter(a.findViewById(R.id.imgOnFilter), yesterday, "");
        assertTrue(Fixture.dialogTexts().contains("Please enter \"To date\""));
        Fixture.clickPositive();
        // Today to yesterday is a reversed range and is refused as well.
        filter(a.findViewById(R.id.imgOnFilter), today, yesterday);
        assertTrue(Fixture.dialogTexts().contains("\"To date\" must be greater than \"From date\""));
        Fixture.clickPositive();
        filter(a.findViewById(R.id.imgOnFilter), "01 Jan 2020", yesterday);
        // From 2020 to yesterday excludes Jon, who was seen today. Kim is kept although never
        // seen, so having no visit does not filter an owner out.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue("never seen is kept", Fixture.texts(list).startsWith("Kim New|"));
        filter(a.findViewById(R.id.imgOnFilter), today, today);
        // A one-day range from today to today accepts equal bounds and includes today, so both
        // owners come back.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void prescriptionsAreWrittenAndChangedOnTheirOwnDay() throws Exception {
        Vet other = Fixture.vet();
        Vet vet = Fixture.vet();
        PetOwner owner = Fixture.owner(vet, "Lea Vale");
        Pet pet = Fixture.pet(vet, owner, "Zed");
        Fixture.medicine(vet, pet, "Meloxicam");
        Fixture.medicine(other, pet, "Doxycycline");
        Prescription p = Fixture.first(Fixture.medicine(vet, pet, "Amoxicillin"), "medical_history", Prescription.class);
        // Meloxicam and Amoxicillin from the same vet on the same day land in one prescription,
        // which therefore holds two medicines. The other vet's Doxycycline is not among them.
        assertEquals("one prescription a vet a day", 2, p.rxMedicines.size());
        // The server itself refuses a prescription dated other than today, with this message.
        assertEquals("A prescription can only be written for today.", Fixture.api("prescription-add", "vet_id", vet.userId,
                "pet_id", pet.petId + "", "medicine_type", "exist", "medicine_id", "61", "dose_quantity", "1",
                "per_day_dose", "1", "frequency", "1", "prescription_date", "2020-01-01").getAsJsonObject("error")
                .get("message").getAsString());
        Intent open = new Intent().putExtra("pet", pet).putExtra("pet_owner", owner);
        PrescriptionDetailActivity today = Robolectric.buildActivity(PrescriptionDetailActivity.class,
                new Intent(open).putExtra("prescription", p)).setup().get();
        assertEquals(View.VISIBLE, today.findViewById(R.id.imgAddMedicine).getVisibility());
        // Only the local object's date changes, to make the same prescription look past; nothing
        // is sent to the server.
        p.prescriptionDate = "2020-01-01";
        PrescriptionDetailActivity past = Robolectric.buildActivity(PrescriptionDetailActivity.class,
                new Intent(open).putExtra("prescription", p)).setup().get();
        // The add-medicine button is hidden (INVISIBLE, not GONE) for a past day's prescription.
        assertEquals(View.INVISIBLE, past.findViewById(R.id.imgAddMedicine).getVisibility());
        // A delete sent as a pet owner reports failure, so an owner cannot remove a vet's
        // prescription.
        assertFalse("an owner deletes no vet's prescription", Fixture.api("prescription-delete", "prescription_id", p.id,
                "user_type", "pet_owner").get("success").getAsBoolean());
    }
}
