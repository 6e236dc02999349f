/*
 * Covers an owner's first steps. The OTP screen rejects an empty code and a wrong one, then
 * resends a code and accepts the server's current one. The guide tour's button text changes with
 * the page, and back does not close the tour. The account settings screen links to change
 * password, contact us and edit profile, and an edited profile is saved and shown again. Each test
 * builds its activity with Robolectric against the shared test server, then reads results from
 * Fixture's admin lookups, toasts and started intents.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.petowner.CodeVerificationActivity;
import com.tellanor.droid.controller.petowner.GuideTourActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.petowner.menu.AccountSettingActivity;
import com.tellanor.droid.controller.petowner.menu.ContactUsActivity;
import com.tellanor.droid.controller.vet.AddPetOwnerActivity;
import com.tellanor.droid.controller.vet.menu.ChangePasswordActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** OTP check after a first sign-in, the guide tour, and the owner's account settings and contact us. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Clears recorded toasts first, so a latest-toast check only sees one raised by this attempt.
     * Then it enters the code and taps verify.
     */
    private static void verify(CodeVerificationActivity a, String code) {
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.editInvitationCode)).setText(code);
        a.findViewById(R.id.btnVerifyCode).performClick();
    }

    @Test
    public void otpWrongThenRight() throws Exception {
        // Built with a second, false flag, unlike the single-argument owner used elsewhere. The
        // test ends by expecting is_otp_verified to be 1.
        PetOwner owner = Fixture.owner(true, false);
        CodeVerificationActivity a = Robolectric.buildActivity(CodeVerificationActivity.class,
                new Intent().putExtra("pet_owner", owner)).setup().get();
        verify(a, "");
        assertEquals(a.getString(R.string.pls_enter_otp_msg), Fixture.alert());
        // Picks a code sure to differ from the owner's: 4321 if the stored code is 1234, otherwise
        // 1234.
        verify(a, owner.verificationCode.equals("1234") ? "4321" : "1234");
        assertEquals(a.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());

        // The resend is checked by its success toast. The code is then read from the server after
        // the resend, rather than taken from the owner object.
        a.findViewById(R.id.txtResendCode).performClick();
        waitFor(() -> a.getString(R.string.sent_success).equals(ShadowToast.getTextOfLatestToast()));
        verify(a, Fixture.admin("user", "email=" + owner.email).getAsJsonObject().get("otp").getAsString());
        waitFor(() -> Fixture.started(a) != null);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(PetOwnerHomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with requestedActivity set to 1. The 0 passed here is only the default
        // returned when the extra is missing.
        assertEquals(1, home.getIntExtra("requestedActivity", 0));
        assertEquals("1", Fixture.admin("user", "email=" + owner.email).getAsJsonObject().get("is_otp_verified").getAsString());
    }

    @Test
    public void guideTourGoesHome() throws Exception {
        Fixture.owner(true);
        GuideTourActivity a = Robolectric.buildActivity(GuideTourActivity.class).setup().get();
        Button action = a.findViewById(R.id.btnAction);
        // On the first page the button reads Skip. After moving to page index 3 it reads Continue.
        assertEquals(a.getString(R.string.skip), action.getText().toString());
        ((ViewPager) a.findViewById(R.id.vpPager)).setCurrentItem(3);
        assertEquals(a.getString(R.string.continue_text), action.getText().toString());
        // The tour handles back without finishing, so the activity stays open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        action.performClick();
        // Fixture.started gives the class name of the activity the tour started.
        assertEquals(PetOwnerHomeActivity.class.getName(), Fixture.started(a));
    }

    @Test
    public void accountSettingsEditProfileAndContactUs() throws Exception {
        PetOwner owner = Fixture.owner(true);
        AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later check
        // sees only the intent from the latest tap.
        a.findViewById(R.id.rlChangePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.rlContactUs).performClick();
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen is built from the very intent settings started, and its whole window
        // text must hold the support email address.
        assertTrue(Fixture.texts(Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get()
                .getWindow().getDecorView()).contains("support@tellanor.example"));

        a.findViewById(R.id.rlEditProfile).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPetOwnerActivity.class.getName(), edit.getComponent().getClassName());
        // The profile editor opens from the intent settings sent, and must come prefilled with the
        // signed-in owner's name.
        AddPetOwnerActivity profile = Robolectric.buildActivity(AddPetOwnerActivity.class, edit).setup().get();
        EditText name = profile.findViewById(R.id.editPetOwnerName);
        assertEquals(owner.name, name.getText().toString());
        ShadowAlertDialog.reset();
        name.setText("Olive Green");
        ((EditText) profile.findViewById(R.id.editOwnerPhone)).setText("9822012345");
        profile.findViewById(R.id.btnPetOwnerSave).performClick();
        // Saving is asynchronous, so the editor finishing marks that the save has completed.
        waitFor(profile::isFinishing);
        // The new name is checked in two places: the server's stored user and the logged-in owner
        // kept by AppPrefManager.
        assertEquals("Olive Green", Fixture.admin("user", "email=" + owner.email).getAsJsonObject().get("name").getAsString());
        assertEquals("Olive Green", ((PetOwner) AppPrefManager.getInstance(a).getLoggedUserInstance()).name);
        // Reopening the editor shows that the new phone number was kept, not only typed into the
        // field.
        a.findViewById(R.id.rlEditProfile).performClick();
        AddPetOwnerActivity reopened = Robolectric.buildActivity(AddPetOwnerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("9822012345", ((EditText) reopened.findViewById(R.id.editOwnerPhone)).getText().toString());
    }
}
