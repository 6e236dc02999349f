/*
 * Exercises AddPetHostActivity and PetDetailActivity against StubServer in native graphics mode,
 * so real bitmaps are encoded, decoded and cropped. host builds the add screen and waits for both
 * the details page and the gallery grid. details fills page one and presses Save. pick walks one
 * photo through the chooser dialog, a gallery result and a real ImgCropActivity, then returns the
 * crop result to the host. Each test makes a signed-in owner with Fixture and reads the saved pet
 * back through Fixture.api.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;
import com.tellanor.droid.controller.pet.PetDetailActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.petowner.fragment.PetGalleryFragment;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Adding a pet (details, then gallery and certificate through the crop), editing a pet, and a pet's details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPetTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    private static AddPetHostActivity host(Intent intent) {
        AddPetHostActivity a = Robolectric.buildActivity(AddPetHostActivity.class, intent).setup().get();
        // Waits until both the Save button and the gallery grid can be found, since the tests use
        // the first page and the gallery page of the same screen.
        waitFor(() -> a.findViewById(R.id.btnSavePet) != null && a.findViewById(R.id.gvGallery) != null);
        return a;
    }

    /** Step one: name, type (1 Cat, 2 Dog), breed as typed, gender (1 Male, 2 Female), then Save. */
    private static void details(Activity a, String name, int type, String breed, int gender) {
        // Clears recorded alerts so Fixture.alert sees only the alert this Save raises, not one
        // left by a previous call.
        ShadowAlertDialog.reset();
        ((EditText) a.findViewById(R.id.editPetName)).setText(name);
        ((Spinner) a.findViewById(R.id.spnPetType)).setSelection(type);
        // Idling after the type is picked lets the screen handle the selection before the breed is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AutoCompleteTextView) a.findViewById(R.id.actPetBreed)).setText(breed);
        ((Spinner) a.findViewById(R.id.spnGender)).setSelection(gender);
        a.findViewById(R.id.btnSavePet).performClick();
    }

    /** Taps the tile, picks the photo from the gallery and crops it in the frame the app asks for. */
    private static void pick(AddPetHostActivity a, View tile, File photo) {
        // The tap opens a chooser whose list item at position 1 leads to a gallery request for
        // result.
        tile.performClick();
        ((AlertDialog) Fixture.dialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answering the gallery request with the file's Uri makes the host start the crop request
        // read on the next line.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult cropRequest = shadowOf(a).getNextStartedActivityForResult();
        ImgCropActivity crop = Robolectric.buildActivity(ImgCropActivity.class, cropRequest.intent).setup().get();
        // Done is pressed only once the crop view has a drawable, that is, once the photo has
        // loaded.
        waitFor(() -> ((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable() != null);
        crop.findViewById(R.id.buttonDone).performClick();
        waitFor(crop::isFinishing);
        // The crop's own result code and intent are delivered to the host against the crop
        // request, as the system would return them.
        shadowOf(a).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static JsonObject gallery(Pet pet) {
        // The payload holds the pet's images in a "gallary" array and a "certificate" array.
        return Fixture.api("pet-show-image-certificate", "pet_id", String.valueOf(pet.petId)).getAsJsonObject("payload");
    }

    @Test
    public void addPetWithPhotoAndCertificate() throws Exception {
        Fixture.owner(true);
        // Storage permissions are granted up front so the gallery and crop steps do not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bella.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 JPEG, wider than tall, so the square check at the end shows the crop
            // took effect.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AddPetHostActivity a = host(new Intent());
        // Type 2 is Dog and gender 2 is Female; the lower-case "beagle" is saved as "Beagle".
        details(a, "Bella", 2, "beagle", 2);
        // A valid save moves the pager to page 1, the gallery.
        waitFor(() -> ((ViewPager) a.findViewById(R.id.addPetPager)).getCurrentItem() == 1);
        Pet pet = a.getPetObject();
        GridView grid = a.findViewById(R.id.gvGallery);
        View first = grid.getChildAt(0);
        pick(a, first.findViewById(R.id.imgPet), photo);
        // The tapped cell, not the last one bound, takes the photo.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.txtUpload).getVisibility());
        // Polled until the server holds exactly one gallery image for the pet.
        waitFor(() -> gallery(pet).getAsJsonArray("gallary").size() == 1);
        // The certificate goes through the same pick, starting from the certificate tile instead
        // of a grid cell.
        pick(a, a.findViewById(R.id.rlUploadPetCertificate), photo);
        waitFor(() -> gallery(pet).getAsJsonArray("certificate").size() == 1);
        // The photo the first cell shows is still on disk after the next pick.
        String shown = ((PetGalleryFragment.GalleryAdapter) grid.getAdapter()).getItems().get(0).path;
        // The stored path is a file Uri string, and its file must still exist after the
        // certificate pick has run the crop flow again.
        assertTrue(new File(Uri.parse(shown).getPath()).exists());
        ((EditText) a.findViewById(R.id.editDescription)).setText("Loves walks");
        a.findViewById(R.id.btnSubmitGallery).performClick();
        // Submitting the gallery page finishes the host activity.
        waitFor(a::isFinishing);

        JsonObject saved = Fixture.api("pet-details", "pet_id", String.valueOf(pet.petId))
                .getAsJsonObject("payload").getAsJsonArray("pet_list").get(0).getAsJsonObject();
        assertEquals("Bella", saved.get("name").getAsString());
        assertEquals("female", saved.get("gender").getAsString());
        assertEquals("Beagle", saved.get("breed_type").getAsString());
        assertEquals("Loves walks", saved.get("description").getAsString());
        // The photo is served back at its URL, cropped square.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are read, so the size is known without decoding pixels.
        size.inJustDecodeBounds = true;
        try (InputStream in = new URL(saved.get("profile_image").getAsString()).openStream()) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertTrue(size.outWidth > 0);
        // A square answer from a 300 by 200 source shows the crop frame was applied.
        assertEquals(size.outWidth, size.outHeight);
    }

    @Test
    public void detailsRules() throws Exception {
        Fixture.owner(true);
        AddPetHostActivity a = host(new Intent());
        // Each call leaves one field wrong in turn: an empty name, type 0 (none chosen), a Cat
        // with the Beagle breed, then gender 0.
        details(a, "", 2, "Beagle", 1);
        // Fixture.alert answers the message only if that alert is still showing and is not a
        // progress dialog.
        assertEquals(a.getString(R.string.pls_write_pet_name), Fixture.alert());
        details(a, "Bella", 0, "", 1);
        assertEquals(a.getString(R.string.pls_select_pet_type), Fixture.alert());
        // Type 1 is Cat, and Beagle is not found among its breeds, giving the breed-does-not-exist
        // alert.
        details(a, "Bella", 1, "Beagle", 1);
        assertEquals(a.getString(R.string.pet_breed_does_not_exist), Fixture.alert());
        details(a, "Bella", 2, "Beagle", 0);
        assertEquals(a.getString(R.string.pls_specify_pet_gender), Fixture.alert());
    }

    @Test
    public void editPet() throws Exception {
        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        // The edit extras carry the pet, its owner and for_edit_pet, the same flag the mate-making
        // list sends.
        AddPetHostActivity a = host(new Intent().putExtra("pet", rex).putExtra("pet_owner", owner).putExtra("for_edit_pet", true));
        // Idles 300 ms so the form is filled from the passed pet before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        EditText name = a.findViewById(R.id.editPetName);
        assertEquals("Rex", name.getText().toString());
        assertEquals("Beagle", ((EditText) a.findViewById(R.id.actPetBreed)).getText().toString());
        name.setText("Rex Junior");
        EditText weight = a.findViewById(R.id.editPetWeight);
        weight.setText("13.4");
        // Its digit after the point can be typed over.
        weight.getText().replace(3, 4, "5");
        assertEquals("13.5", weight.getText().toString());
        a.findViewById(R.id.btnSavePet).performClick();
        waitFor(() -> ((ViewPager) a.findViewById(R.id.addPetPager)).getCurrentItem() == 1);
        // Two back presses: after the first leaves the gallery page, the second ends the activity
        // with RESULT_OK and the edited pet.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Rex Junior", ((Pet) shadowOf(a).getResultIntent().getSerializableExtra("pet")).name);
        JsonObject saved = Fixture.api("pet-details", "pet_id", String.valueOf(rex.petId))
                .getAsJsonObject("payload").getAsJsonArray("pet_list").get(0).getAsJsonObject();
        assertEquals("Rex Junior", saved.get("name").getAsString());
        // The server keeps the weight with two decimals, so 13.5 comes back as "13.50".
        assertEquals("13.50", saved.get("weight").getAsString());
    }

    @Test
    public void petDetails() throws Exception {
        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        // The screen shows the server's record, not the older copy it is opened with.
        rex.weight = "0.00";
        rex.neuteredSpayed = "0";
        PetDetailActivity a = Robolectric.buildActivity(PetDetailActivity.class,
                new Intent().putExtra("pet", rex).putExtra("pet_owner", owner)).setup().get();
        // A filled name field shows the record has loaded.
        waitFor(() -> ((EditText) a.findViewById(R.id.editPetName)).getText().length() > 0);
        // Each field's texts end in "|", so the five fields join into this one string.
        assertEquals("Rex|Male|Beagle|12.5 KG|Yes|", text(a, R.id.editPetName) + text(a, R.id.editPetGender)
                + text(a, R.id.editPetBreed) + text(a, R.id.editPetWeight) + text(a, R.id.editPetNuetryed));
        // Only the year of 2020-01-02 is required, so any date format on screen passes.
        assertTrue(text(a, R.id.editPetDOB).contains("2020"));
        assertEquals(owner.name + "|", text(a, R.id.txtPetOwnerName));
        a.findViewById(R.id.rlEditPet).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPetHostActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("for_edit_pet", false));
    }

    private static String text(Activity a, int id) {
        // Joins every TextView text under the view, each followed by "|"; a view with no text
        // inside gives an empty string.
        return Fixture.texts(a.findViewById(id));
    }
}
