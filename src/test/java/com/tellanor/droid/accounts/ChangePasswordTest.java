/*
 * Robolectric tests that drive ChangePasswordActivity against the stub server. Each test stores a
 * logged-in session through Fixture, builds the activity, submits the form and waits for the
 * activity to finish. It then checks the password in both the server's user record and the session
 * held by AppPrefManager. The vet test first shows that a wrong current password brings up the
 * wrong_old_password alert.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.menu.ChangePasswordActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change of password, vet and pet owner (the same screen serves both). */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * Runs once for the class, and the server then stays up for the rest of the test run.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Types the three fields and clicks Update. */
    private static void change(ChangePasswordActivity a, String old, String changed) {
        ((EditText) a.findViewById(R.id.editCurrentPassword)).setText(old);
        ((EditText) a.findViewById(R.id.editNewPassword)).setText(changed);
        ((EditText) a.findViewById(R.id.editConfirmPassword)).setText(changed);
        // The new and confirm fields always get the same value, so only the current password
        // decides the outcome.
        a.findViewById(R.id.btnUpdatePassword).performClick();
    }

    @Test
    public void vetChangesPassword() throws Exception {
        Vet vet = Fixture.vet(true);
        // The session is stored before the activity is built, and getLoggedUserInstance later
        // reads it back in the assertions.
        Fixture.saveSession(vet);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change(a, "not-my-password", "vet-new-pass");
        // After the rejected attempt the activity stays open, so the same instance is used for the
        // second attempt.
        assertEquals(a.getString(R.string.wrong_old_password), Fixture.alert());

        change(a, Fixture.PASSWORD, "vet-new-pass");
        // The server's answer arrives on OkHttp threads, so waitFor idles the main looper until
        // the activity finishes.
        waitFor(a::isFinishing);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        // The new password must appear both in the server's stored user and in the locally cached
        // session.
        assertEquals("vet-new-pass", Fixture.user(vet.email).get("password").getAsString());
        assertEquals("vet-new-pass", ((Vet) AppPrefManager.getInstance(a).getLoggedUserInstance()).password);
    }

    @Test
    public void petOwnerChangesPassword() throws Exception {
        PetOwner owner = Fixture.owner();
        Fixture.saveSession(owner);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change(a, Fixture.PASSWORD, "owner-new-pass");
        waitFor(a::isFinishing);
        // Runs the same checks as the vet test, without the wrong-password step and the toast
        // text.
        assertEquals("owner-new-pass", Fixture.user(owner.email).get("password").getAsString());
        assertEquals("owner-new-pass", ((PetOwner) AppPrefManager.getInstance(a).getLoggedUserInstance()).password);
    }
}
