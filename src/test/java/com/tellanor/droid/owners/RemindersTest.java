/*
 * Tests a pet's reminders screen and its add and edit form. Each of four reminder types is added
 * through the form, a vaccination and a medication reminder are edited, the medication is deleted,
 * and the form's validation alerts are checked. setUp gives every test a new owner and pet. Each
 * test opens RemindersActivity for a group index, builds the form from the intent the list started
 * for a result, fills it, and hands the result back itself. Saved state is read back through the
 * reminder-list API, grouped by type.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.reminder.AddReminderActivity;
import com.tellanor.droid.controller.reminder.RemindersActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** A pet's reminders by group: a medication reminder and the other kinds added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The date format the form's date fields take and the list shows. It uses US English so the
     * month abbreviations don't depend on the machine's locale.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);
    /**
     * Tomorrow's date in that format, fixed once when the class loads, so reminders fall in the
     * future.
     */
    private static final String DAY = LocalDate.now().plusDays(1).format(SHOWN);
    private PetOwner owner;
    private Pet pet;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own owner with a plan and a pet named Rex, so reminders from one test
        // never show up in another.
        owner = Fixture.owner(true);
        pet = Fixture.pet(owner, "Rex");
    }

    /**
     * Opens the pet's reminders with reminder_group_index set as given. Tests that don't ask for a
     * particular group pass -1.
     */
    private RemindersActivity reminders(int group) {
        return Robolectric.buildActivity(RemindersActivity.class, new Intent().putExtra("pet", pet)
                .putExtra("pet_owner", owner).putExtra("reminder_group_index", group)).setup().get();
    }

    private static String shown(RemindersActivity a) {
        return Fixture.texts(a.findViewById(R.id.expReminderList));
    }

    /** Opens the form the list started, with the reminder type (1 medication ... 4 deworming) when adding. */
    private static AddReminderActivity form(RemindersActivity a, int type) {
        // Builds the form from the intent the list started for a result. Peeking leaves that entry
        // queued, so save can take it later to deliver the result.
        AddReminderActivity f = Robolectric.buildActivity(AddReminderActivity.class,
                shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
        // Runs pending main-looper work so the form finishes its setup before a type is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        // Type 0 leaves the spinner as the form set it, as when editing an existing reminder.
        if (type > 0) {
            ((Spinner) f.findViewById(R.id.spnReminderType)).setSelection(type);
        }
        Spinner vets = f.findViewById(R.id.spnVetName);
        // Waits for the vet spinner to load its two entries. Index 0 is the one formRules expects
        // to raise the vet alert.
        waitFor(() -> vets.getCount() == 2);
        // Advances the looper a further 100 ms, letting delayed work from the selections run
        // before fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clears alerts raised while the form loaded, so a later Fixture.alert reflects only the
        // save.
        ShadowAlertDialog.reset();
        return f;
    }

    /** Saves the form and hands its result back to the list. */
    private static void save(RemindersActivity a, AddReminderActivity f, int button) {
        // Either the form finishes, or it raises an alert and stays open so the test can fill it
        // again.
        f.findViewById(button).performClick();
        waitFor(() -> f.isFinishing() || Fixture.alert() != null);
        if (f.isFinishing()) {
            // When the form has finished, its result code and intent are delivered to the list as
            // the reply to the request it started. getNext here consumes the entry that form only
            // peeked at.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(f).getResultCode(),
                    shadowOf(f).getResultIntent());
        }
    }

    private static void nonMedication(AddReminderActivity f, String name, String day, int hour, int vet) {
        ((EditText) f.findViewById(R.id.editReminderName)).setText(name);
        ((Spinner) f.findViewById(R.id.spnVetName)).setSelection(vet);
        ((EditText) f.findViewById(R.id.editReminderDate)).setText(day);
        // Sets the alert time through the form's own static helper to hour:30, so the field shows
        // what a picker would write, such as 10:30 AM for hour 10.
        AddReminderActivity.setPickedTimeToViews(f.findViewById(R.id.editAlertTime), hour, 30, 0);
        ((CheckBox) f.findViewById(R.id.chOneHourBefore)).setChecked(true);
    }

    /**
     * Frequency is fixed at 2. eachKindIsAdded expects the saved medication to hold the two times
     * 09:00 and 21:00.
     */
    private static void medication(AddReminderActivity f, String name, String dose, String start, String end) {
        ((EditText) f.findViewById(R.id.editMedicineName)).setText(name);
        ((EditText) f.findViewById(R.id.editMedicineDose)).setText(dose);
        ((EditText) f.findViewById(R.id.editFrequency)).setText("2");
        ((EditText) f.findViewById(R.id.editStartDate)).setText(start);
        ((EditText) f.findViewById(R.id.editEndDate)).setText(end);
    }

    /**
     * The server's view of the pet's reminders: an object of arrays keyed medication, vaccination,
     * follow_up and deworming.
     */
    private JsonObject saved() {
        return Fixture.api("reminder-list", "pet_id", String.valueOf(pet.petId)).getAsJsonObject("payload");
    }

    @Test
    public void eachKindIsAdded() {
        RemindersActivity a = reminders(-1);
        String[] names = {"Zyrtec", "Rabies", "Check-up", "Worm tablet"};
        // Type indexes 1 to 4 map to names[type - 1]. Only type 1, medication, fills the
        // medication fields and uses its own save button.
        for (int type = 1; type <= 4; type++) {
            a.findViewById(R.id.imgAddReminder).performClick();
            AddReminderActivity f = form(a, type);
            if (type == 1) {
                medication(f, names[0], "1", DAY, DAY);
                save(a, f, R.id.btnSaveReminder);
            } else {
                nonMedication(f, names[type - 1], DAY, 10, 1);
                save(a, f, R.id.btnSaveRm);
            }
            String name = names[type - 1];
            // Copied into an effectively final local so the lambda can capture it.
            waitFor(() -> shown(a).contains(name));
        }
        // The alert is kept an hour before the time picked, which the list shows again.
        assertTrue(shown(a).contains(DAY + ", 10:30 AM"));
        JsonObject saved = saved();
        // A 10:30 time with the one-hour-before box checked is stored as 09:30.
        assertEquals("09:30", saved.getAsJsonArray("deworming").get(0).getAsJsonObject().get("time").getAsString());
        assertEquals("09:00,21:00", saved.getAsJsonArray("medication").get(0).getAsJsonObject().get("time").getAsString());
        for (String group : new String[]{"medication", "vaccination", "follow_up", "deworming"}) {
            // Each group holds exactly one reminder, so no save was applied twice.
            assertEquals(group, 1, saved.getAsJsonArray(group).size());
        }
    }

    @Test
    public void remindersAreEditedAndDeleted() throws Exception {
        Fixture.reminder(owner, pet, "Rabies", "10:30");
        // Seeds a Zyrtec medication directly through the server's API: dose quantity 1, tablet, a
        // single 09:00 time slot, starting tomorrow.
        Fixture.api("reminder-add-medication", "type", "medication", "pet_owner_id", owner.id, "pet_id", String.valueOf(pet.petId),
                "medicine_type", "new", "medicine_id", "", "medicine_name", "Zyrtec", "dose_quantity", "1", "doses", "tablet",
                "per_day_dose", "1", "frequency", "1", "meal", "before", "description", "", "start_date", Fixture.TOMORROW,
                "created_by", "pet_owner", "time_slot", "[{\"time\":\"09:00\"}]", "created_by_id", owner.id);
        // Opened on group 1, where the Rabies reminder sits.
        RemindersActivity a = reminders(1);
        waitFor(() -> shown(a).contains("Rabies"));
        ExpandableListView list = a.findViewById(R.id.expReminderList);
        // The group the list opens with shows its box checked.
        View vaccinations = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        assertTrue(((CheckBox) vaccinations.findViewById(R.id.checkbox)).isChecked());
        // findViewById returns the first edit icon in the list, here the Rabies row's. It opens a
        // dialog that offers Edit and Delete.
        list.findViewById(R.id.imgEditReminder).performClick();
        Fixture.dialog().findViewById(R.id.txtEdit).performClick();
        AddReminderActivity f = form(a, 0);
        EditText name = f.findViewById(R.id.editReminderName);
        assertEquals("Rabies", name.getText().toString());
        assertEquals("10:30 AM", ((EditText) f.findViewById(R.id.editAlertTime)).getText().toString());
        name.setText("Rabies booster");
        save(a, f, R.id.btnSaveRm);
        waitFor(() -> shown(a).contains("Rabies booster"));
        JsonObject rabies = saved().getAsJsonArray("vaccination").get(0).getAsJsonObject();
        // After the rename, the stored time is still 09:30, one hour before the 10:30 shown.
        assertEquals("09:30", rabies.get("time").getAsString());

        // Collapsing the vaccinations and expanding medication makes the Zyrtec row's edit icon
        // the first one found. The looper is idled so the expansion lays out first.
        list.collapseGroup(1);
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.imgEditReminder).performClick();
        Fixture.dialog().findViewById(R.id.txtEdit).performClick();
        f = form(a, 0);
        ((EditText) f.findViewById(R.id.editMedicineDose)).setText("2");
        save(a, f, R.id.btnSaveReminder);
        // After the change the list shows the dose as 2 Tab, while the stored medicine name stays
        // Zyrtec.
        waitFor(() -> shown(a).contains("2 Tab"));
        assertEquals("Zyrtec", saved().getAsJsonArray("medication").get(0).getAsJsonObject().get("medicine_name").getAsString());

        list.findViewById(R.id.imgEditReminder).performClick();
        // Delete, from the same dialog, must clear the reminder both on the server and in the
        // list, while the vaccination stays.
        Fixture.dialog().findViewById(R.id.txtDelete).performClick();
        waitFor(() -> saved().getAsJsonArray("medication").size() == 0 && !shown(a).contains("Zyrtec"));
        assertEquals(1, saved().getAsJsonArray("vaccination").size());
    }

    @Test
    public void formRules() {
        RemindersActivity a = reminders(-1);
        a.findViewById(R.id.imgAddReminder).performClick();
        AddReminderActivity f = form(a, 2);
        // Vet index 0 raises the vet alert.
        nonMedication(f, "Rabies", DAY, 10, 0);
        save(a, f, R.id.btnSaveRm);
        assertEquals("Please select the vet", Fixture.alert());
        ShadowAlertDialog.reset();
        // With yesterday's date, the alert time of one hour before 10:30 has already passed.
        nonMedication(f, "Rabies", LocalDate.now().minusDays(1).format(SHOWN), 10, 1);
        save(a, f, R.id.btnSaveRm);
        assertEquals(f.getString(R.string.alert_time_one_hour_before_must_be_greater_than_current_time), Fixture.alert());

        ((Spinner) f.findViewById(R.id.spnReminderType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        medication(f, "", "1", DAY, DAY);
        save(a, f, R.id.btnSaveReminder);
        assertEquals(f.getString(R.string.please_enter_medicine_name), Fixture.alert());
        ShadowAlertDialog.reset();
        // An end date of today, earlier than the start date of tomorrow, raises the end-date
        // alert.
        medication(f, "Zyrtec", "1", DAY, LocalDate.now().format(SHOWN));
        save(a, f, R.id.btnSaveReminder);
        assertEquals(f.getString(R.string.reminder_end_date_alert), Fixture.alert());
        // None of the rejected saves reached the server.
        assertEquals(0, saved().getAsJsonArray("medication").size() + saved().getAsJsonArray("vaccination").size());
    }
}
