/*
 * Drives the pet owner's home screen under Robolectric against a server started once per class.
 * The tests cover the pet list, the unread badge, the date filter's checks and results, the
 * location reported at launch, and where tapping a pet leads with and without a plan. Each test
 * seeds its data through Fixture before building the activity, because the screen loads its list
 * as it starts. The helpers home, filter and openFirstPet wrap the shared steps. waitFor polls
 * because the list and the server calls finish after setup returns.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Owner home (pets, badge, date filter), the location fix sent, and a pet opened behind the subscription check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs once before any test in the class, so every activity built here has a server to load
     * from.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Builds and fully sets up the home activity, then blocks until every named pet shows in the
     * list. Names are upper-cased before matching because the list shows them that way, so Rex
     * must appear as REX. With no names, the wait passes at once.
     */
    private static PetOwnerHomeActivity home(String... pets) {
        PetOwnerHomeActivity a = Robolectric.buildActivity(PetOwnerHomeActivity.class).setup().get();
        waitFor(() -> {
            String shown = Fixture.texts(a.findViewById(R.id.rcPetList));
            for (String pet : pets) {
                if (!shown.contains(pet.toUpperCase())) {
                    return false;
                }
            }
            return true;
        });
        return a;
    }

    @Test
    public void homeShowsPetsAndUnreadBadge() throws Exception {
        // The owner has a plan and two pets. Ending one consultation for Rex is what the badge
        // count of 1 below expects.
        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        Fixture.pet(owner, "Milo");
        Fixture.api("end-consultation", "pet_id", String.valueOf(rex.petId));
        PetOwnerHomeActivity a = home("Rex", "Milo");
        View badge = a.findViewById(R.id.txtNotificationCount);
        // The count arrives after the screen is up, so the badge is polled for visibility before
        // its text is read.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // Fixture.texts ends each view's text with a '|', which is stripped so the badge reads
        // just 1.
        assertEquals("1", Fixture.texts(badge).replace("|", ""));
    }

    /** Applies the filter sheet with these dates ("dd MMM yyyy" as the pickers write them). */
    private static void filter(PetOwnerHomeActivity a, String from, String to) {
        // Clears Robolectric's recorded dialogs, so Fixture.alert only sees an alert raised by
        // this apply and not one left over from an earlier call.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.imgOnFilter).performClick();
        // The filter sheet opened by the click is fetched as the current dialog.
        Dialog sheet = Fixture.dialog();
        ((EditText) sheet.findViewById(R.id.editFromDate)).setText(from);
        ((EditText) sheet.findViewById(R.id.editToDate)).setText(to);
        sheet.findViewById(R.id.btnApply).performClick();
        // Apply either raises a validation alert or closes the sheet. Waiting for either one lets
        // callers check the alert or the refiltered list.
        waitFor(() -> Fixture.alert() != null || !sheet.isShowing());
    }

    @Test
    public void dateFilterRules() throws Exception {
        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        Fixture.pet(owner, "Milo");
        Fixture.api("end-consultation", "pet_id", String.valueOf(rex.petId));
        PetOwnerHomeActivity a = home("Rex", "Milo");
        // Three rejected cases come first: a From date without a To date, a To date without a From
        // date, and a From date after the To date. Each one raises its own alert.
        filter(a, "01 Jan 2020", "");
        assertEquals(a.getString(R.string.pls_enter_to_date), Fixture.alert());
        filter(a, "", "01 Jan 2020");
        assertEquals(a.getString(R.string.pls_enter_from_date), Fixture.alert());
        // 2 Jan to 1 Jan is rejected, while the same day for both ends passes the check below.
        filter(a, "02 Jan 2020", "01 Jan 2020");
        assertEquals(a.getString(R.string.to_date_must_be_greater_than_from_date_msg), Fixture.alert());
        // Rex was seen today, outside the range; Milo, never seen, stays.
        filter(a, "01 Jan 2020", "01 Jan 2020");
        String shown = Fixture.texts(a.findViewById(R.id.rcPetList));
        assertTrue(shown.contains("MILO") && !shown.contains("REX"));
        // A range that runs up to 2099 takes in today, so Rex is listed again.
        filter(a, "01 Jan 2020", "31 Dec 2099");
        assertTrue(Fixture.texts(a.findViewById(R.id.rcPetList)).contains("REX"));
    }

    @Test
    public void locationFixIsSent() throws Exception {
        PetOwner owner = Fixture.owner(true);
        // Location permissions are granted before the activity starts, so it can read the last
        // known fix without being refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.57);
        fix.setLongitude(88.36);
        fix.setTime(System.currentTimeMillis());
        // Seeds the GPS provider's last known location. The home screen is expected to send these
        // coordinates to the server when it starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Robolectric.buildActivity(PetOwnerHomeActivity.class).setup();
        // The owner's stored location is polled through the admin lookup until a latitude appears,
        // since the send finishes after setup returns.
        waitFor(() -> Fixture.admin("location", "user_id=" + owner.id).getAsJsonObject().has("latitude"));
        JsonObject kept = Fixture.admin("location", "user_id=" + owner.id).getAsJsonObject();
        // Values are compared as strings, so 22.57 must come back exactly as written.
        assertEquals("22.57", kept.get("latitude").getAsString());
        assertEquals("88.36", kept.get("longitude").getAsString());
    }

    /**
     * Taps the first pet row's parent layout and returns the intent that tap started, or null if
     * it started none. Callers must first wait for the list to have a row.
     */
    private static Intent openFirstPet(PetOwnerHomeActivity a) {
        RecyclerView list = a.findViewById(R.id.rcPetList);
        list.getChildAt(0).findViewById(R.id.rlPetParent).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void petOpensOnlyWithAPlan() throws Exception {
        // An owner made with false has a pet but, as the redirect checked below shows, no plan.
        Fixture.pet(Fixture.owner(false), "Rex");
        PetOwnerHomeActivity refused = home("Rex");
        // Without a plan, tapping a pet starts the subscription plan screen instead of the pet's
        // own screen.
        assertEquals(CurrentSubsPlanActivity.class.getName(), openFirstPet(refused).getComponent().getClassName());
        ShadowAlertDialog.reset();
        // Adding a pet is refused the same way, but with an alert instead of a new screen.
        refused.findViewById(R.id.imgAddPet).performClick();
        assertEquals(refused.getString(R.string.pls_select_subscription_plan_to_unlock_feature), Fixture.alert());

        // Creating a second owner, this one with a plan, switches the home screen to that owner,
        // as the pet_owner extra checked below shows.
        PetOwner owner = Fixture.owner(true);
        Pet milo = Fixture.pet(owner, "Milo");
        Intent opened = openFirstPet(home("Milo"));
        assertEquals(PetMedicineActivity.class.getName(), opened.getComponent().getClassName());
        // The medicine screen receives both the pet and its owner as serializable extras, keyed
        // pet and pet_owner.
        assertEquals(milo.petId, ((Pet) opened.getSerializableExtra("pet")).petId);
        assertEquals(owner.id, ((PetOwner) opened.getSerializableExtra("pet_owner")).id);
        // The allowed path raises no alert.
        assertNull(Fixture.alert());
    }
}
