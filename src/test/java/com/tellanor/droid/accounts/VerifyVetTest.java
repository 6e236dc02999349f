/*
 * Tests of the screen a vet waits on until the account is approved, run against StubServer with a
 * saved, unapproved vet session. One test approves the vet on the server and cycles the screen
 * through its lifecycle, which must log in again and open the vet home. The other logs out and
 * checks that both the saved session and the server's device token are cleared.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.signup.VerifyVetActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The approval wait: re-login on resume once approved, and its logout. */
@RunWith(RobolectricTestRunner.class)
public class VerifyVetTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() {
        Fixture.grantPhone();
    }

    @Test
    public void approvedVetReachesHomeOnReturn() throws Exception {
        Vet vet = Fixture.vet(false);
        // The session says not approved, so the screen opens in its waiting state with the
        // verification message shown.
        Fixture.saveSession(vet);
        ActivityController<VerifyVetActivity> c = Robolectric.buildActivity(VerifyVetActivity.class).setup();
        VerifyVetActivity a = c.get();
        assertEquals(a.getString(R.string.account_verification_msg),
                ((TextView) a.findViewById(R.id.txtInsturction)).getText().toString());

        // Approves the vet on the server only. The saved session still says unapproved, so
        // reaching home proves the screen asked the server again.
        StubServer.admin("approve-vet", "email=" + vet.email);
        // A full stop and restart, so the re-login that runs on resume is triggered.
        c.pause().stop().restart().start().resume();
        waitFor(() -> Fixture.started(a) != null);
        assertEquals(VetHomeActivity.class.getName(), Fixture.started(a));
        // The saved session now holds the approval flag as the string "1".
        assertEquals("1", ((Vet) AppPrefManager.getInstance(a).getLoggedUserInstance()).isApproved);
    }

    @Test
    public void waitingVetLogsOut() throws Exception {
        Vet vet = Fixture.vet(false);
        Fixture.saveSession(vet);
        VerifyVetActivity a = Robolectric.buildActivity(VerifyVetActivity.class).setup().get();
        // Logout must return to sign-in, drop the saved user, and leave the server's device_token
        // as an empty string.
        a.findViewById(R.id.btnLogout).performClick();
        waitFor(() -> Fixture.started(a) != null);
        assertEquals(SignInActivity.class.getName(), Fixture.started(a));
        assertNull(AppPrefManager.getInstance(a).getLoggedUserInstance());
        assertEquals("", Fixture.user(vet.email).get("device_token").getAsString());
    }
}
