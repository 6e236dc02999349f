/*
 * Drives the vet's medical-record screens under Robolectric against the stub server, and checks
 * their effects through the server's prescription-history answer as well as on screen. setUp
 * builds a fresh vet, owner and pet through server calls for each test, and the vet is stored as
 * the signed-in user before any activity is built. Each screen gets the pet and owner as intent
 * extras. The tests then act on views, dialogs and menus, poll with waitFor until asynchronous
 * answers land, and compare screen texts or raw server JSON. Shared storage is mounted and its
 * permissions granted first, so the camera and report-download paths can run.
 */
package com.tellanor.droid.records;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.controller.vet.PrescriptionDetailActivity;
import com.tellanor.droid.controller.vet.PreviewReportActivity;
import com.tellanor.droid.controller.vet.ReportActivity;
import com.tellanor.droid.controller.vet.WritePrescriptionActivity;
import com.tellanor.droid.controller.vet.report.AddDiagnosisReportActivity;
import com.tellanor.droid.model.pojo.Medicine;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.Prescription;
import com.tellanor.droid.model.vet.Vet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A pet's medical history, prescriptions, reports and diagnosis reports. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * setUp replaces these three before every test, so no test sees another test's records.
     */
    private Vet vet;
    private PetOwner owner;
    private Pet pet;

    /**
     * Starts the stub server once for the class, before any setUp makes API calls against it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * The order is required: the owner needs the vet's userId and the pet needs the owner's id,
     * while storage must be ready before any activity is built.
     */
    @Before
    public void setUp() throws Exception {
        Fixture.storageReady();
        vet = Fixture.vet();
        owner = Fixture.owner(vet, "Gus Reed");
        pet = Fixture.pet(vet, owner, "Coco");
    }

    /**
     * Builds a new Intent on each call, so a test that adds a "prescription" extra does not carry
     * it into later screens.
     */
    private Intent extras() {
        return new Intent().putExtra("pet", pet).putExtra("pet_owner", owner);
    }

    /**
     * The pet's history as raw JSON text; assertions search it for exact key-value fragments, so
     * they depend on the server's field order and quoting.
     */
    private String history() {
        return Fixture.api("prescription-history", "pet_id", pet.petId + "").toString();
    }

    /**
     * Puts a report on the server without the UI, as a multipart upload of a three-byte scan.png
     * dated 2025-03-10; the answer holds the new entry under medical_history.
     */
    private JsonObject report(String name) {
        return Fixture.upload("prescription-add", "scan.png", new byte[]{1, 2, 3}, "vet_id", vet.userId, "pet_owner_id", owner.id, "pet_id", pet.petId + "",
                "created_by", "vet", "action_type", "report", "report_type", "image", "report_description", "",
                "prescription_date", "2025-03-10", "report_name", name);
    }

    /**
     * A medicine and a diagnosis give two entries; ticking only the diagnosis-report box in the
     * filter dialog must leave one row, DIAG_1.
     */
    @Test
    public void historyListsEntriesAndFiltersByKind() throws Exception {
        Fixture.medicine(vet, pet, "Carprofen");
        Fixture.api("diagnosis-add", "vet_id", vet.userId, "pet_owner_id", owner.id, "pet_id", pet.petId + "",
                "name", "DIAG_1", "final_diagnosis", "Otitis");
        PetMedicineActivity a = Robolectric.buildActivity(PetMedicineActivity.class, extras()).setup().get();
        Fixture.settle(a);
        RecyclerView list = a.findViewById(R.id.rcMedicalHistory);
        // The list fills from an asynchronous request, so its count is polled instead of read
        // right after setup.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        a.findViewById(R.id.imgFilter).performClick();
        ((CheckBox) Fixture.dialog().findViewById(R.id.chDiagnoReport)).setChecked(true);
        // click idles the main looper before and after the tap, so the dialog's apply listener and
        // any work it posts have run.
        Fixture.click(R.id.btnApply);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Fixture.texts(list).startsWith("DIAG_1|"));
    }

    /**
     * Typing a fragment starts a suggestion lookup; the test waits for exactly one match, then
     * copies that match's name into the field.
     */
    @Test
    public void vetWritesPrescriptionWithSuggestedMedicine() throws Exception {
        WritePrescriptionActivity a = Robolectric.buildActivity(WritePrescriptionActivity.class, extras()).setup().get();
        AutoCompleteTextView name = a.findViewById(R.id.editMedicineName);
        name.setText("carp");
        waitFor(() -> suggestions(name) == 1);
        name.setText(((Medicine) name.getAdapter().getItem(0)).medicineName);
        // No dropdown is on screen, so the item listener is called directly with null views;
        // position 0 is the single suggestion waited for above.
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) a.findViewById(R.id.editMedicineDose)).setText("1.5");
        ((EditText) a.findViewById(R.id.editFrequency)).setText("2");
        ((EditText) a.findViewById(R.id.editNoOfDays)).setText("7");
        a.findViewById(R.id.btnSubmitMedicine).performClick();
        // Submission counts as done once the detail screen is started; only then is the server's
        // history read.
        waitFor(() -> PrescriptionDetailActivity.class.getName().equals(Fixture.started(a)));
        // The fragment ties the suggested medicine's id and name to the typed dose 1.5 within one
        // history entry.
        assertTrue(history().contains("\"medicine_id\":\"62\",\"medicines_name\":\"Carprofen\",\"dose_quantity\":\"1.5\""));
    }

    /**
     * The prescription comes from the server's own answer, so the detail screen starts from stored
     * data; one extra recipient is added before sending.
     */
    @Test
    public void vetEmailsPrescription() throws Exception {
        Prescription p = Fixture.first(Fixture.medicine(vet, pet, "Meloxicam"), "medical_history", Prescription.class);
        PrescriptionDetailActivity a = Robolectric.buildActivity(PrescriptionDetailActivity.class,
                extras().putExtra("prescription", p)).setup().get();
        shadowOf(a).clickMenuItem(R.id.actionEmail);
        String copy = "copy" + vet.userId + "@test.example";
        ((EditText) Fixture.dialog().findViewById(R.id.editAddMoreRecipient)).setText(copy);
        Fixture.click(R.id.btnAddRecipient);
        Fixture.click(R.id.btnSendEmail);
        // The confirmation must name the owner's address first, then the added recipient.
        waitFor(() -> Fixture.dialogTexts().contains("The prescription has been sent to " + owner.email + ", " + copy + "."));
        // Reads the stub server's mail log for the extra recipient; the expected line is built
        // from medicine()'s fixed fields, dose 1 tablet, per_day_dose 2 and frequency 5, shown as
        // 5 days.
        assertTrue(StubServer.admin("mails", "to=" + copy).toString().contains("Meloxicam: 1 tablet, 2 a day for 5 days"));
    }

    @Test
    public void vetUploadsPhotoReport() throws Exception {
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class, extras()).setup().get();
        a.findViewById(R.id.cvUploadReport).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Camera
        // takePhoto writes a 40x40 PNG to the file the camera intent names, then answers both the
        // camera and the crop requests with RESULT_OK.
        Fixture.takePhoto(a);
        ((EditText) a.findViewById(R.id.editReportDate)).setText("10 Mar 2025");
        // The date typed as 10 Mar 2025 must reach the server as 2025-03-10, which the assertion
        // below checks.
        a.findViewById(R.id.btnSubmitReport).performClick();
        waitFor(() -> Fixture.dialogTexts().contains(a.getString(R.string.report_uploaded_success)));
        // first takes element 0 of medical_history, which is the only entry because this pet had
        // none before.
        Prescription report = Fixture.first(Fixture.api("prescription-history", "pet_id", pet.petId + ""), "medical_history", Prescription.class);
        assertEquals("report 2025-03-10 " + ((EditText) a.findViewById(R.id.editReportName)).getText(),
                report.historyType + " " + report.prescriptionDate + " " + report.medicalReport.reportName);
        // A non-empty download shows the picture was uploaded and is served at the returned path.
        assertTrue(Fixture.download(report.medicalReport.filePath).length > 0);
    }

    @Test
    public void vetViewsAndRenamesReport() throws Exception {
        Prescription p = Fixture.first(report("Blood test"), "medical_history", Prescription.class);
        PreviewReportActivity a = Robolectric.buildActivity(PreviewReportActivity.class,
                extras().putExtra("prescription", p)).setup().get();
        // The expected local copy sits under tellanor/ in shared storage and is named after the
        // URL's last segment; the regex strips everything up to the last slash.
        File local = new File(android.os.Environment.getExternalStorageDirectory(),
                "tellanor/" + p.medicalReport.filePath.replaceAll(".*/", ""));
        byte[] served = Fixture.download(p.medicalReport.filePath);
        // The download finishes asynchronously, so the test polls until the local copy reaches the
        // served size before comparing bytes.
        waitFor(() -> local.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        shadowOf(a).clickMenuItem(R.id.actionEditName);
        ((EditText) Fixture.dialog().findViewById(R.id.editReportName)).setText("Blood panel");
        Fixture.click(R.id.btnChangeReportName);
        waitFor(() -> "The report has been renamed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(history().contains("\"report_name\":\"Blood panel\""));
        // Reopening the rename dialog checks that the screen kept the new name, not only the
        // server.
        shadowOf(a).clickMenuItem(R.id.actionEditName);
        assertEquals("Blood panel", ((EditText) Fixture.dialog().findViewById(R.id.editReportName)).getText().toString());
    }

    /**
     * Two screens: the first loads with storage unmounted and the second points at a file the
     * server lacks; each time the loader must end, and the last screen leaves emailing disabled
     * and writes no missing.png.
     */
    @Test
    public void reportThatCannotBeFetchedCannotBeEmailed() throws Exception {
        Prescription p = Fixture.first(report("X-ray"), "medical_history", Prescription.class);
        // Storage is unmounted only while the first screen loads, and it is mounted again before
        // the second.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PreviewReportActivity unmounted = Robolectric.buildActivity(PreviewReportActivity.class,
                extras().putExtra("prescription", p)).setup().get();
        waitFor(() -> unmounted.findViewById(R.id.pbReportLoader).getVisibility() == View.GONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Swaps the last path segment, so a path ending in /abc.png ends in /missing.png instead.
        p.medicalReport.filePath = p.medicalReport.filePath.replaceFirst("[^/]*$", "missing.png");
        PreviewReportActivity a = Robolectric.buildActivity(PreviewReportActivity.class,
                extras().putExtra("prescription", p)).setup().get();
        waitFor(() -> a.findViewById(R.id.pbReportLoader).getVisibility() == View.GONE);
        assertFalse(a.findViewById(R.id.imgSendReportEmail).isEnabled());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "tellanor/missing.png").exists());
    }

    /**
     * The first screen saves a diagnosis through its button; the second leaves with unsaved text
     * and saves it through the prompt.
     */
    @Test
    public void vetWritesDiagnosisReport() throws Exception {
        AddDiagnosisReportActivity a = Robolectric.buildActivity(AddDiagnosisReportActivity.class, extras()).setup().get();
        ((EditText) a.findViewById(R.id.editFinalDiagnosis)).setText("Otitis externa");
        a.findViewById(R.id.btnAddDiagnosis).performClick();
        waitFor(() -> Fixture.dialogTexts().contains(a.getString(R.string.report_uploaded_success)));
        assertTrue(history().contains("\"final\":\"Otitis externa\""));
        // Leaving with an edit asks whether to save it, and Yes saves it.
        AddDiagnosisReportActivity edited = Robolectric.buildActivity(AddDiagnosisReportActivity.class, extras()).setup().get();
        ((EditText) edited.findViewById(R.id.editFinalDiagnosis)).setText("Otitis media");
        // Back with an unsaved edit opens the save prompt instead of closing the screen.
        edited.onBackPressed();
        assertTrue(Fixture.dialogTexts().contains("save the changes"));
        // The save runs asynchronously after Yes, hence the poll on the server's history.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> history().contains("\"final\":\"Otitis media\""));
    }

    /** The suggestions the medicine field holds (none before the first answer). */
    private static int suggestions(AutoCompleteTextView name) {
        // getAdapter can be null until the first answer sets an adapter; the NullPointerException
        // is read as zero suggestions.
        try {
            return name.getAdapter().getCount();
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
