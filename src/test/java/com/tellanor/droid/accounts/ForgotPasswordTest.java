/*
 * Checks the forgot-password flow for a pet owner. The sign-in screen's link opens it with the
 * user type passed along, and a malformed address is rejected with an alert. A real address makes
 * the server mail a new password, which must then work for login. The mail log and the user row
 * are read back through the stub server's admin calls.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.controller.signup.ForgotPasswordActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, reached from sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @BeforeClass
    public static void server() throws Exception {
        // Fixture and the screens under test call the stub server, so it must be running before
        // any test of the class.
        StubServer.ensureStarted();
    }

    @Test
    public void newPasswordIsMailed() throws Exception {
        PetOwner owner = Fixture.owner();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("user_type", UserType.petOwner)).setup().get();
        signIn.findViewById(R.id.txtForgotPassword).performClick();
        // getNextStartedActivity consumes the intent, and that intent is then used to build the
        // forgot-password screen.
        Intent intent = org.robolectric.Shadows.shadowOf(signIn).getNextStartedActivity();
        assertEquals(UserType.petOwner, intent.getSerializableExtra("user_type"));

        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        EditText email = a.findViewById(R.id.editEmail);
        email.setText("not-an-email");
        a.findViewById(R.id.btnSend).performClick();
        // The format check is expected to show its alert as soon as the click returns, with no
        // wait.
        assertEquals(a.getString(R.string.invalid_email_msg), Fixture.alert());

        email.setText(owner.email);
        a.findViewById(R.id.btnSend).performClick();
        waitFor(a::isFinishing);
        assertEquals("A new password has been sent to your email.", ShadowToast.getTextOfLatestToast());
        JsonArray mails = StubServer.admin("mails", "to=" + owner.email).getAsJsonArray();
        String password = Fixture.user(owner.email).get("password").getAsString();
        // Exactly one mail is expected because the address is fresh from Fixture.owner(), so the
        // reset mail is the only one that reaches it.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).getAsJsonObject().get("body").getAsString().contains(password));
        // The mailed password must also be the one the server now accepts for this owner.
        assertTrue(Fixture.api("pet-owner-mobile-login", "email_mobile", owner.email, "password", password)
                .get("success").getAsBoolean());
    }
}
