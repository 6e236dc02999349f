/*
 * Logs out a vet and a pet owner through the side menu of their home screens. Each test makes a
 * fresh account and saves it as the session with push token TOKEN. It then runs the shared logout
 * steps and checks that the account's device token on the server was cleared to an empty string.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout from the side menu, vet and pet owner. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Opens the side menu, taps logout and confirms; the role choice opens with the session cleared. */
    private static void logOut(Activity home) {
        home.findViewById(R.id.imgMenu).performClick();
        home.findViewById(R.id.imgLogout).performClick();
        // Logout asks for confirmation first; clickOk also idles the main looper so the click is
        // delivered.
        Fixture.clickOk();
        // Fixture.started peeks without consuming, so the poll can check again until the role
        // choice screen is started.
        waitFor(() -> MainActivity.class.getName().equals(Fixture.started(home)));
        assertNull(AppPrefManager.getInstance(home).getLoggedUserInstance());
    }

    @Test
    public void vetLogsOut() throws Exception {
        Vet vet = Fixture.vet(true);
        Fixture.saveSession(vet);
        logOut(Robolectric.buildActivity(VetHomeActivity.class).setup().get());
        // The vet registered with device token TOKEN, so an empty value shows the logout reached
        // the server.
        assertEquals("", Fixture.user(vet.email).get("device_token").getAsString());
    }

    @Test
    public void petOwnerLogsOut() throws Exception {
        PetOwner owner = Fixture.owner();
        Fixture.saveSession(owner);
        logOut(Robolectric.buildActivity(PetOwnerHomeActivity.class,
                new Intent().putExtra(BaseActivity.REQUESTED_KEY, BaseActivity.REQUEST_KEY_SPLASH)).setup().get());
        // The owner signed in with TOKEN in Fixture.owner(), so here too an empty token means the
        // server was told of the logout.
        assertEquals("", Fixture.user(owner.email).get("device_token").getAsString());
    }
}
