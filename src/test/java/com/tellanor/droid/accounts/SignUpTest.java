/*
 * Walks a vet through the three-page sign-up pager and checks what reaches the server and the
 * saved session. Helpers find a step's view by fragment class, type into fields, click Next and
 * wait for the pager page, and set a working-hours slot through its time picker. The first test
 * registers a new vet after a duplicate e-mail is refused, then expects the verify screen and an
 * unapproved row. The second opens the same pager with an approved vet as an extra and changes the
 * name and fee. It then expects the screen to finish, a toast to show, and the server and session
 * to hold the new values.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.signup.SignUpActivity;
import com.tellanor.droid.controller.signup.StepOneFragment;
import com.tellanor.droid.controller.signup.StepThreeFragment;
import com.tellanor.droid.controller.signup.StepTwoFragment;
import com.tellanor.droid.controller.signup.VerifyVetActivity;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.view.QualAutocompleteTextView;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Vet registration in three steps, and the same steps editing the vet's profile. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() {
        Fixture.grantPhone();
    }

    /**
     * Returns the view of the first fragment of the given class in the support fragment manager,
     * or null if there is none; the view itself is null until the fragment has created it.
     */
    private static View step(SignUpActivity a, Class<? extends Fragment> step) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (step.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private static void type(View step, int id, String text) {
        ((EditText) step.findViewById(id)).setText(text);
    }

    /** Clicks Next and waits for the pager to reach the page. */
    private static void next(SignUpActivity a, View step, int page) {
        step.findViewById(R.id.btnNext).performClick();
        // Pages are counted from zero: page 1 is step two and page 2 is step three.
        waitFor(() -> a.getSignUpPager().getCurrentItem() == page);
    }

    /** Opens the time picker of a slot's field and picks the time in it. */
    private static void pickTime(SignUpActivity a, View field, int hour, int minute) {
        field.performClick();
        // Idling runs the pending main-looper work that shows the picker, so the tag lookup below
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) a.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // The time reaches the screen through the picker's own listener, with seconds set to 0; 9
        // and 30 end up on the server as 09:30:00.
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        // The dialog is dismissed here because none of its buttons was used.
        picker.dismiss();
    }

    @Test
    public void vetRegistersAndWaitsForApproval() throws Exception {
        // An existing vet supplies an e-mail the server already has, for the duplicate check.
        Vet existing = Fixture.vet(false);
        int n = Fixture.unique();
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The third step's view must exist before the test looks up each step without any further
        // wait.
        waitFor(() -> step(a, StepThreeFragment.class) != null);

        View one = step(a, StepOneFragment.class);
        type(one, R.id.editClinicName, "Happy Paws");
        type(one, R.id.editDoctorAddress, "12 Lake Road");
        type(one, R.id.editDoctorName, "Nina");
        type(one, R.id.editDoctorEmail, existing.email);
        // The mobile is 6000000000 plus the unique number, e.g. 6000012345 for 12345. This keeps
        // it apart from Fixture's vets, which start at 7000000000, and owners, which start at
        // 8000000000.
        type(one, R.id.editDoctorPhone, String.valueOf(6000000000L + n));
        one.findViewById(R.id.btnNext).performClick();
        // The duplicate is reported by a toast and the pager stays on step one, so the same view
        // is reused with a new address.
        waitFor(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        String email = "nina" + n + "@test.example";
        type(one, R.id.editDoctorEmail, email);
        next(a, one, 1);

        View two = step(a, StepTwoFragment.class);
        ((Spinner) two.findViewById(R.id.spnExperience)).setSelection(4);
        QualAutocompleteTextView qualifications = two.findViewById(R.id.editDoctorQualification);
        // Entries 0 and 2 of the screen's qualification list are added as tokens, and the server
        // later holds their names joined by a comma.
        qualifications.addObject(a.mQualificationList.get(0));
        qualifications.addObject(a.mQualificationList.get(2));
        // Runs the main-looper work left pending by adding the tokens before the next field is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(two, R.id.editDoctorEducation, "Veterinary College");
        type(two, R.id.editPassword, "nina-pass");
        type(two, R.id.editReEnterPassword, "nina-pass");
        next(a, two, 2);

        View three = step(a, StepThreeFragment.class);
        type(three, R.id.editDoctorFee, "250");
        // The first child of the operation-hours container is the first working-hours slot.
        View slot = ((ViewGroup) three.findViewById(R.id.llOperationHour)).getChildAt(0);
        pickTime(a, slot.findViewById(R.id.editStartTime), 9, 30);
        pickTime(a, slot.findViewById(R.id.editEndTime), 17, 0);
        three.findViewById(R.id.btnSubmit).performClick();
        // Submitting registers the vet and opens the next screen, and the poll waits for that
        // start.
        waitFor(() -> Fixture.started(a) != null);

        assertEquals(VerifyVetActivity.class.getName(), Fixture.started(a));
        JsonObject row = Fixture.user(email);
        // A new vet is stored unapproved, and spinner position 4 is saved as work experience "4".
        assertEquals("0", row.get("is_approved").getAsString());
        assertEquals("Happy Paws", row.get("clinic_name").getAsString());
        assertEquals("4", row.get("work_experience").getAsString());
        assertEquals(a.mQualificationList.get(0).name + "," + a.mQualificationList.get(2).name,
                row.get("qualification").getAsString());
        JsonObject firstSlot = row.getAsJsonArray("working_hours").get(0).getAsJsonObject();
        // The server returns times with seconds added.
        assertEquals("09:30:00", firstSlot.get("start_hour").getAsString());
        assertEquals("17:00:00", firstSlot.get("end_hour").getAsString());
        Vet saved = (Vet) AppPrefManager.getInstance(a).getLoggedUserInstance();
        // The session holds the new vet with the server's id and the password typed in step two.
        assertEquals(row.get("id").getAsString(), saved.userId);
        assertEquals("nina-pass", saved.password);
    }

    @Test
    public void vetEditsProfile() throws Exception {
        Vet vet = Fixture.vet(true);
        Fixture.saveSession(vet);
        // Passing the vet as an extra opens the pager with step one filled from it, as the e-mail
        // check below shows.
        Intent intent = new Intent().putExtra("vet", vet);
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        waitFor(() -> step(a, StepThreeFragment.class) != null);

        View one = step(a, StepOneFragment.class);
        assertEquals(vet.email, ((EditText) one.findViewById(R.id.editDoctorEmail)).getText().toString());
        type(one, R.id.editDoctorName, "Vera Renamed");
        next(a, one, 1);
        // Step two is passed through without changes.
        next(a, step(a, StepTwoFragment.class), 2);
        View three = step(a, StepThreeFragment.class);
        // The fee registered as "300" comes back formatted with two decimals.
        assertEquals("300.00", ((EditText) three.findViewById(R.id.editDoctorFee)).getText().toString());
        type(three, R.id.editDoctorFee, "450");
        three.findViewById(R.id.btnSubmit).performClick();
        // A successful update finishes the screen instead of opening another.
        waitFor(a::isFinishing);

        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
        JsonObject row = Fixture.user(vet.email);
        assertEquals("Vera Renamed", row.get("name").getAsString());
        assertEquals("450.00", row.get("consultation_fee").getAsString());
        // Untouched values are sent back unchanged: the qualification, and the 09:00 start of the
        // first slot.
        assertEquals(vet.qualification, row.get("qualification").getAsString());
        JsonObject firstSlot = row.getAsJsonArray("working_hours").get(0).getAsJsonObject();
        assertEquals("09:00:00", firstSlot.get("start_hour").getAsString());
        Vet saved = (Vet) AppPrefManager.getInstance(a).getLoggedUserInstance();
        assertEquals("Vera Renamed", saved.name);
        // The session takes the new name and keeps the password from Fixture.vet.
        assertEquals(Fixture.PASSWORD, saved.password);
    }
}
