/*
 * Signs in through the sign-in screen, opened with the user type extra, for three accounts: an
 * approved vet, a pet owner, and a vet who is first waiting and later deactivated. The login
 * helper types the credentials, clicks Login and waits for either an alert or a started screen.
 * Each outcome is compared with the expected message or screen, and with the session the app
 * saved. Accounts come from Fixture on the stub server, and the phone permission is granted first
 * so the device id reaches the server.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.petowner.GuideTourActivity;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in of a vet and of a pet owner. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The server's reply to a wrong password, shown as the alert message for vets and pet owners
     * alike.
     */
    private static final String WRONG_PASSWORD = "The email/mobile or the password is not correct.";

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() {
        Fixture.grantPhone();
    }

    private static SignInActivity signIn(UserType type) {
        return Robolectric.buildActivity(SignInActivity.class, new Intent().putExtra("user_type", type)).setup().get();
    }

    /** Types the credentials, clicks Login and waits for an alert or the next screen. */
    private static void login(SignInActivity a, String user, String password) {
        // Clearing the recorded dialogs stops an alert from an earlier attempt from satisfying the
        // wait below.
        ShadowAlertDialog.reset();
        ((EditText) a.findViewById(R.id.editUserName)).setText(user);
        ((EditText) a.findViewById(R.id.editPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        // Each attempt is expected to end in one of the two outcomes; the caller's assertion tells
        // which.
        waitFor(() -> Fixture.alert() != null || Fixture.started(a) != null);
    }

    @Test
    public void vetSignsIn() throws Exception {
        Vet vet = Fixture.vet(true);
        SignInActivity a = signIn(UserType.vet);
        // An empty user field fails the local check and shows the email-or-mobile message.
        login(a, "", Fixture.PASSWORD);
        assertEquals(a.getString(R.string.email_or_mobile_required), Fixture.alert());
        login(a, vet.email, "wrong-password");
        assertEquals(WRONG_PASSWORD, Fixture.alert());
        // A vet can sign in with the mobile number as well as the e-mail.
        login(a, vet.mobileNo, Fixture.PASSWORD);
        assertEquals(VetHomeActivity.class.getName(), Fixture.started(a));
        // The session keeps the signed-in vet, with the same user id, under the vet type.
        assertEquals(vet.userId, ((Vet) AppPrefManager.getInstance(a).getLoggedUserInstance()).userId);
        assertEquals(UserType.vet, AppPrefManager.getInstance(a).getLoggedUserType());
    }

    @Test
    public void petOwnerSignsIn() throws Exception {
        PetOwner owner = Fixture.owner();
        SignInActivity a = signIn(UserType.petOwner);
        login(a, owner.email, "");
        // An empty password gives empty_password_msg, a different string from the validator's
        // password_required.
        assertEquals(a.getString(R.string.empty_password_msg), Fixture.alert());
        login(a, owner.email, "wrong-password");
        assertEquals(WRONG_PASSWORD, Fixture.alert());
        login(a, owner.email, Fixture.PASSWORD);
        // A pet owner is taken to the guide tour rather than a home screen.
        assertEquals(GuideTourActivity.class.getName(), Fixture.started(a));
        PetOwner saved = (PetOwner) AppPrefManager.getInstance(a).getLoggedUserInstance();
        assertEquals(owner.id, saved.id);
        // The saved session keeps the password that was typed.
        assertEquals(Fixture.PASSWORD, saved.password);
        // The device id set by grantPhone is stored on the owner's server row at sign-in.
        assertEquals(Fixture.DEVICE_ID, Fixture.user(owner.email).get("device_id").getAsString());
    }

    @Test
    public void waitingAndDeactivatedVetsAreTold() throws Exception {
        Vet vet = Fixture.vet(false);
        SignInActivity a = signIn(UserType.vet);
        login(a, vet.email, Fixture.PASSWORD);
        // The expected text comes from the server's own reply to the same credentials, so the test
        // holds whatever the server says about a waiting vet.
        assertEquals(Fixture.api("vet-mobile-login", "email_mobile", vet.email, "password", Fixture.PASSWORD)
                .getAsJsonObject("message").get("message").getAsString(), Fixture.alert());

        StubServer.admin("approve-vet", "email=" + vet.email);
        StubServer.admin("deactivate", "email=" + vet.email);
        login(a, vet.email, Fixture.PASSWORD);
        // Once the vet is approved but deactivated, the app shows its own deactivated message.
        assertEquals(a.getString(R.string.account_deactivated_msg), Fixture.alert());
        // Fixture.started only peeks, so null means neither attempt in this test started a screen.
        assertNull(Fixture.started(a));
    }
}
