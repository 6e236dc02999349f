/*
 * Robolectric tests of the app's launch path against StubServer, which each class starts once
 * before its tests. The splash screen hands off to the role choice when no session is saved, or
 * logs the saved vet in again and opens the vet home. Most tests build an activity, let time pass
 * or poll, then read which screen it started through Fixture.started. The last test clicks each
 * role button and checks the sign-in intent carries that role.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.splash.SplashActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Start from the launcher, and the choice of role. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs once for the class; every test here reaches the server, directly or through the app.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Runs before each test, so every screen starts with the phone permission in place.
     */
    @Before
    public void setUp() {
        Fixture.grantPhone();
    }

    @Test
    public void splashWithoutSessionOpensRoleChoice() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by three seconds, so the splash's delayed handoff must
        // fall within that time for the assertion to see a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), Fixture.started(splash));
    }

    @Test
    public void splashLeftDuringItsDelayOpensRoleChoiceOnReturn() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The clock moves while the splash is stopped. The second idle after resuming checks that
        // the handoff still happens once the user returns.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        splash.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), Fixture.started(splash.get()));
    }

    @Test
    public void splashWithSavedSessionLogsInAgainAndOpensVetHome() throws Exception {
        Vet vet = Fixture.vet(true);
        // The saved copy is given a name the server does not hold, so a changed name afterwards
        // shows that the session was replaced by a fresh login.
        vet.name = "stale name";
        Fixture.saveSession(vet);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls rather than idling a fixed time, since the handoff here waits on the login answer.
        waitFor(() -> Fixture.started(splash) != null);
        assertEquals(VetHomeActivity.class.getName(), Fixture.started(splash));
        // The session now holds the server's account, and the server the device signed in on.
        Vet saved = (Vet) AppPrefManager.getInstance(splash).getLoggedUserInstance();
        // Reads the server's record of the vet; its device_id must match the device this test
        // signs in from.
        assertNotEquals("stale name", saved.name);
        assertEquals(Fixture.PASSWORD, saved.password);
        assertEquals(Fixture.DEVICE_ID, Fixture.user(vet.email).get("device_id").getAsString());
    }

    @Test
    public void roleChoiceOpensSignInForEachRole() {
        // The vet button must start SignInActivity with the role in the serializable "user_type"
        // extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnVet).performClick();
        Intent vet = shadowOf(main).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), vet.getComponent().getClassName());
        assertEquals(UserType.vet, vet.getSerializableExtra("user_type"));

        // A fresh activity, so the pet-owner click is checked against its own started intent only.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPetOwner).performClick();
        assertEquals(UserType.petOwner, shadowOf(main).getNextStartedActivity().getSerializableExtra("user_type"));
    }
}
