/*
 * Tests the invoice settings screen, where the vet saves billing details with a signature photo.
 * The signature helper takes the camera and crop steps by writing bytes to the file the camera
 * intent names and returning OK results. Saving without a signature is refused. Once saved, the
 * server's billing record holds the GSTIN and a path to the uploaded file, and served() downloads
 * that file so its first byte can be compared. On a second visit a new signature uploads before
 * Save, and Save then changes the GSTIN while keeping the new path.
 */
package com.tellanor.droid.billing;

import static com.tellanor.droid.billing.Setup.alert;
import static com.tellanor.droid.billing.Setup.next;
import static com.tellanor.droid.billing.Setup.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.vet.menu.InvoiceSettingActivity;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Invoice settings: billing details with a signature photo, then a new signature and a changed GSTIN. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceSettingTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Takes a photo (these bytes) for the signature and crops it in place. */
    private static void signature(InvoiceSettingActivity a, byte[] photo) throws Exception {
        // The upload card opens a choice dialog; its first item starts the image-capture intent.
        a.findViewById(R.id.cvUploadSign).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = next(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the given bytes to the file named in EXTRA_OUTPUT, so the app reads them as the
        // photo taken.
        Files.write(new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        // The camera's OK carries no data. The app then starts a second activity, whose OK result
        // with an empty intent is returned next.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, new Intent());
    }

    /**
     * Reads the vet's billing_details from the server's admin view of the user.
     */
    private static JsonObject billing(Vet vet) throws Exception {
        return StubServer.admin("user", "email=" + vet.email).getAsJsonObject().getAsJsonObject("billing_details");
    }

    /**
     * Downloads the file at the stored signature_path, so the test can compare it with the bytes
     * it wrote.
     */
    private static byte[] served(JsonObject billing) throws Exception {
        try (InputStream in = new URL(billing.get("signature_path").getAsString()).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void detailsWithSignatureThenChanged() throws Exception {
        com.tellanor.droid.records.Fixture.storageReady();
        Vet vet = Setup.vet();
        Setup.session(vet);
        InvoiceSettingActivity a = Robolectric.buildActivity(InvoiceSettingActivity.class).setup().get();
        // The billing name field is filled from the vet's clinic name.
        assertEquals(vet.clinicName, Setup.text(a, R.id.editBillingName));
        a.findViewById(R.id.btnSaveInvoiceSetting).performClick();
        // Save with no signature stops at this alert and sends nothing.
        assertEquals("Please upload signature", alert());

        signature(a, new byte[]{1, 2, 3});
        ((EditText) a.findViewById(R.id.editGSTINo)).setText("29ABCDE1234F1Z5");
        a.findViewById(R.id.btnSaveInvoiceSetting).performClick();
        until(a::isFinishing);
        JsonObject saved = billing(vet);
        assertEquals("29ABCDE1234F1Z5", saved.get("tin").getAsString());
        // The served file starts with byte 1, so it is the photo written above.
        assertEquals(1, served(saved)[0]);
        // The saved session records the same signature path as the server.
        assertEquals(saved.get("signature_path").getAsString(), ((Vet) Setup.savedUser()).billingDetail.signaturePath);

        // With a signature kept, a new one is uploaded at once and Save sends the text alone.
        InvoiceSettingActivity again = Robolectric.buildActivity(InvoiceSettingActivity.class).setup().get();
        signature(again, new byte[]{7, 8});
        // Waits for the immediate upload to change the session's signature path before editing the
        // GSTIN.
        until(() -> !saved.get("signature_path").getAsString().equals(((Vet) Setup.savedUser()).billingDetail.signaturePath));
        ((EditText) again.findViewById(R.id.editGSTINo)).setText("29ABCDE1234F1Z6");
        again.findViewById(R.id.btnSaveInvoiceSetting).performClick();
        until(again::isFinishing);
        JsonObject changed = billing(vet);
        assertEquals("29ABCDE1234F1Z6", changed.get("tin").getAsString());
        assertNotEquals(saved.get("signature_path"), changed.get("signature_path"));
        // The new path serves the second photo, which starts with byte 7, while the billing name
        // set before is kept.
        assertEquals(7, served(changed)[0]);
        assertTrue(changed.get("billing_name").getAsString().startsWith("Clinic"));
    }
}
