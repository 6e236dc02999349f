/*
 * Covers the suggestion deck and the detail screen for Rex, with three female pets placed around
 * his owner, of which only Bella is expected on the deck. A card click opens MMPetDetailActivity.
 * One instance built from that intent checks that the back control finishes the screen. A second
 * instance records a like, and its result is replayed onto PetSuggestionActivity. The test then
 * checks the toast, the emptied deck, Bella's request list on the server, the receive notification
 * for her owner, and that a direct server search for Rex now counts no pets.
 */
package com.tellanor.droid.matemaking;

import static com.tellanor.droid.TestSupport.waitFor;
import static com.tellanor.droid.matemaking.MateFixture.pets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daprlabs.aaron.swipedeck.SwipeDeck;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.matemaking.MMPetDetailActivity;
import com.tellanor.droid.controller.matemaking.PetSuggestionActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Suggestions: the pets near by, the pet's details, and a like that becomes a mating request. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void likeOnThePetsDetailsSendsAMatingRequest() throws Exception {
        double lat = MateFixture.place();
        PetOwner me = MateFixture.owner(lat);
        Pet rex = MateFixture.pet(me, "Rex", "male", "0", true);
        // 0.02 degrees of latitude is about 111.2 km × 0.02 ≈ 2.22 km, which the card shows as
        // "2.2 Km".
        PetOwner near = MateFixture.owner(lat + 0.02);
        Pet bella = MateFixture.pet(near, "Bella", "female", "0", true);
        // Coco sits at Bella's place but has "1" in the fourth argument, and the deck below holds
        // Bella only.
        MateFixture.pet(near, "Coco", "female", "1", true);
        // 0.5 degrees of latitude is about 55.6 km away, far past Bella's 2.2 km, and Luna is not
        // on the deck either.
        MateFixture.pet(MateFixture.owner(lat + 0.5), "Luna", "female", "0", true);
        MateFixture.login(me);

        PetSuggestionActivity a = Robolectric.buildActivity(PetSuggestionActivity.class,
                new Intent().putExtra("pet", rex)).setup().get();
        SwipeDeck deck = a.findViewById(R.id.swipe_deck);
        waitFor(() -> deck.getChildCount() > 0);
        // Exactly one card, checked after waiting for the first one to appear.
        assertEquals(1, deck.getChildCount());
        View card = deck.getChildAt(0);
        assertEquals("Bella", ((TextView) card.findViewById(R.id.txtPetName)).getText().toString());
        assertEquals("2.2 Km", ((TextView) card.findViewById(R.id.txtDistance)).getText().toString());

        card.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MMPetDetailActivity.class.getName(), detail.getComponent().getClassName());
        // This instance only shows that the back control finishes the screen; a fresh instance
        // from the same intent is used for the like.
        MMPetDetailActivity back = Robolectric.buildActivity(MMPetDetailActivity.class, detail).setup().get();
        back.findViewById(R.id.rlMateMakingBack).performClick();
        assertTrue(back.isFinishing());
        MMPetDetailActivity d = Robolectric.buildActivity(MMPetDetailActivity.class, detail).setup().get();
        assertEquals("Bella", ((TextView) d.findViewById(R.id.txtPetName)).getText().toString());
        d.findViewById(R.id.imgLike).performClick();
        // The like reaches the suggestion screen by replaying the detail screen's result intent on
        // it, as the system would on return.
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, shadowOf(d).getResultIntent());

        assertEquals(a.getString(R.string.requested), ShadowToast.getTextOfLatestToast());
        // The liked card leaves the deck once the result is handled.
        assertEquals(0, deck.getChildCount());
        // The server's request list is polled rather than read once, and it must end with exactly
        // Rex's request.
        waitFor(() -> pets("pet-request-list", bella).size() == 1);
        assertEquals(rex.petId.intValue(), pets("pet-request-list", bella).get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals("pet_owner_mate_making_recieve_request,", MateFixture.notifications(near));
        // A direct pet-list-mate-making query for Rex with distance 10, page 1 and limit 15 now
        // counts zero, so no pet, Bella included, is left to suggest.
        assertEquals(0, MateFixture.api("pet-list-mate-making", "pet_id", String.valueOf(rex.petId), "distance", "10",
                "pageNumber", "1", "limit", "15", "breed_type_id", "11").getAsJsonObject("payload").get("count").getAsInt());
    }
}
