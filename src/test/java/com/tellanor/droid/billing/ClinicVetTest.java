/*
 * Tests the list of vets working under the signed-in vet. A vet is added, edited and deleted, with
 * the list and the server checked after each step. The list starts a separate add/edit screen for
 * adding and editing. The save helper builds that screen from the started intent, fills and
 * submits it, then hands its result back to the list, which reloads. Results are read from the
 * list's rows, from the server through Setup.login, and from the saved session through
 * Setup.savedUser.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.next;
import static com.tellanor.droid.billing.Setup.text;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.clinicvet.AddClinicVetActivity;
import com.tellanor.droid.controller.vet.clinicvet.ClinicVetListActivity;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.model.vet.VetSubordinate;
import com.tellanor.droid.view.QualAutocompleteTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The clinic's vets: added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ClinicVetTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Fills the add/edit screen the list started and saves; the list gets its answer. */
    private static void save(ClinicVetListActivity list, Intent started, String name, String education) {
        // Built from the intent the list started, so an edit's "vet_subordinate" extra reaches the
        // form.
        AddClinicVetActivity form = Robolectric.buildActivity(AddClinicVetActivity.class, started).setup().get();
        ((EditText) form.findViewById(R.id.editVetName)).setText(name);
        ((EditText) form.findViewById(R.id.editEducation)).setText(education);
        QualAutocompleteTextView qualification = form.findViewById(R.id.editDoctorQualification);
        // Adds the qualification object directly instead of typing into the field, then waits
        // until the field has registered it.
        qualification.addObject(new Qualification("3", "MVSc"));
        until(() -> qualification.getObjects().size() > 0);
        form.findViewById(R.id.btnSubmitVet).performClick();
        // Polls until the form has finished, which it does once the save is done.
        until(form::isFinishing);
        // Robolectric does not pass results between separately built activities, so the form's
        // result code and intent are handed to the list here.
        shadowOf(list).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void addedEditedDeleted() throws Exception {
        Vet vet = Setup.vet();
        Setup.session(vet);
        ClinicVetListActivity list = Robolectric.buildActivity(ClinicVetListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcVetList);
        list.findViewById(R.id.imgAddSubVet).performClick();
        // Waits for the add click to start the form before taking its intent.
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        save(list, next(list), "Ravi", "Madras Veterinary College");
        until(() -> rows.getChildCount() == 1);
        // The saved session already holds the new vet with the chosen qualification, and the
        // server has the name.
        assertEquals("MVSc", ((Vet) Setup.savedUser()).vetSubordinates.get(0).qualification);
        assertEquals("Ravi", Setup.login(vet.email).vetSubordinates.get(0).name);

        rows.getChildAt(0).findViewById(R.id.rlEdit).performClick();
        Intent edit = next(list);
        // The edit row sends the chosen vet as "vet_subordinate"; the form opens with it.
        assertEquals("Ravi", ((VetSubordinate) edit.getSerializableExtra("vet_subordinate")).name);
        save(list, edit, "Ravi Kumar", "Madras Veterinary College");
        // endsWith is used because the row text may carry more than the name.
        until(() -> text(rows.getChildAt(0), R.id.txtVetName).endsWith("Ravi Kumar"));
        // Editing replaces the entry rather than adding one; the server still holds a single vet.
        assertEquals(1, Setup.login(vet.email).vetSubordinates.size());

        rows.getChildAt(0).findViewById(R.id.rlDelete).performClick();
        // Confirms the delete prompt. Afterwards the list, the server and the saved session are
        // all empty.
        Setup.ok();
        until(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, Setup.login(vet.email).vetSubordinates.size());
        assertEquals(0, ((Vet) Setup.savedUser()).vetSubordinates.size());
    }
}
