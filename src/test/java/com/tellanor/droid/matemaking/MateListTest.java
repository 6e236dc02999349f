/*
 * Drives the mate-making pet list under Robolectric against StubServer. Each test creates an owner
 * and pets through MateFixture, signs the owner in, builds the activity and polls with waitFor
 * until the server's answer fills the RecyclerView. The first test goes from the owner's menu into
 * MMPetListActivity and on to PetSuggestionActivity. The second saves the settings dialog and
 * checks both the server row and the signed-in user kept in AppPrefManager. The third follows the
 * missing-data alert into the edit screen and feeds its result back.
 */
package com.tellanor.droid.matemaking;

import static com.tellanor.droid.TestSupport.waitFor;
import static com.tellanor.droid.matemaking.MateFixture.row;
import static com.tellanor.droid.matemaking.MateFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.matemaking.MMPetListActivity;
import com.tellanor.droid.controller.matemaking.PetSuggestionActivity;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.model.pojo.TellanorDTO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The mate-making pet list from the owner's menu, its settings, and completing a pet's missing data. */
@RunWith(RobolectricTestRunner.class)
public class MateListTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs before any test in the class, so the server is up before the first MateFixture call
        // reaches it.
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() {
        // TellanorDTO is a singleton that outlives a single test, so pets cached by an earlier
        // test are cleared before this one builds its screens.
        TellanorDTO.getInstance().setPets(null);
    }

    /**
     * The owner's home screen and MMPetListActivity both show pets in a view with id rcPetList, so
     * one helper serves both.
     */
    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rcPetList);
    }

    @Test
    public void menuOpensTheListOfPetsFitForMating() throws Exception {
        PetOwner owner = MateFixture.owner(MateFixture.place());
        Pet rex = MateFixture.pet(owner, "Rex", "male", "0", true);
        // Max differs from Rex only in the fourth argument, "1" against "0"; the list below is
        // expected to hold Rex alone.
        MateFixture.pet(owner, "Max", "male", "1", true);
        MateFixture.login(owner);
        PetOwnerHomeActivity home = Robolectric.buildActivity(PetOwnerHomeActivity.class).setup().get();
        // The home screen lists both pets, and waiting for two rows shows the pet load has
        // finished before the menu is used.
        waitFor(() -> list(home).getAdapter() != null && list(home).getAdapter().getItemCount() == 2);
        home.findViewById(R.id.imgMenu).performClick();
        home.findViewById(R.id.txtMateMakingMenu).performClick();
        assertEquals(MMPetListActivity.class.getName(), started(home));

        // Built from the intent the menu click started, so the list gets whatever extras the home
        // screen put there.
        MMPetListActivity a = Robolectric.buildActivity(MMPetListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // One row of the two pets: Max, made with "1", is left out, as in the third test, where a
        // pet drops out once neuteredSpayed is "1".
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        row(list(a), 0).findViewById(R.id.rlPetParent).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PetSuggestionActivity.class.getName(), next.getComponent().getClassName());
        // Compared by petId, so the check holds whether or not the extra is the same Pet object.
        assertEquals(rex.petId, ((Pet) next.getSerializableExtra("pet")).petId);
    }

    @Test
    public void settingsSaveRadiusAndAllBreeds() throws Exception {
        PetOwner owner = MateFixture.owner(MateFixture.place());
        MateFixture.pet(owner, "Rex", "male", "0", true);
        MateFixture.login(owner);
        MMPetListActivity a = Robolectric.buildActivity(MMPetListActivity.class).setup().get();
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        // The item is passed straight to onOptionsItemSelected as a RoboMenuItem carrying only the
        // id, so no menu has to be inflated or opened.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.actionSetting));
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.sbDistance)).setProgress(25);
        ((SwitchCompat) d.findViewById(R.id.swShowAllBreed)).setChecked(true);
        // The label already reads "25KM" before Save, so it follows the seek bar progress
        // directly.
        assertEquals("25KM", ((TextView) d.findViewById(R.id.txtMateMakingDistance)).getText().toString());
        d.findViewById(R.id.btnSaveSetting).performClick();
        waitFor(() -> !d.isShowing());

        // Reads the user row straight from the server by email; both values are compared as
        // strings, with the switch turned on stored as "1".
        JsonObject row = StubServer.admin("user", "email=" + owner.email).getAsJsonObject();
        assertEquals("25", row.get("distance").getAsString());
        assertEquals("1", row.get("show_all_breeds").getAsString());
        // The signed-in user kept in AppPrefManager is updated too, under mateMakingRadius and
        // showAllBreedFlag.
        PetOwner saved = (PetOwner) AppPrefManager.getInstance(a).getLoggedUserInstance();
        assertEquals("25", saved.mateMakingRadius);
        assertEquals("1", saved.showAllBreedFlag);
    }

    @Test
    public void petWithoutPhotoAsksForItsDetailsFirst() throws Exception {
        PetOwner owner = MateFixture.owner(MateFixture.place());
        // With false as the last argument the pet is still listed, but tapping it raises the
        // missing-data alert instead of opening suggestions.
        Pet rex = MateFixture.pet(owner, "Rex", "male", "0", false);
        MateFixture.login(owner);
        MMPetListActivity a = Robolectric.buildActivity(MMPetListActivity.class).setup().get();
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        row(list(a), 0).findViewById(R.id.rlPetParent).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.mate_making_missing_data_alert), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper before reading the started intent, so work queued by the button
        // click has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPetHostActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("for_edit_pet", false));
        assertEquals(rex.petId, ((Pet) edit.getSerializableExtra("pet")).petId);

        // The edit screen answers the pet, now neutered: it is no longer eligible.
        rex.neuteredSpayed = "1";
        // Replays the edit screen's result on the list; with neuteredSpayed now "1" the pet drops
        // out, leaving zero rows and the no-eligible-pets text.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("pet", rex));
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals(a.getString(R.string.no_pet_are_eligible_for_mate_making),
                ((TextView) a.findViewById(R.id.txtNoPetFound)).getText().toString());
    }
}
