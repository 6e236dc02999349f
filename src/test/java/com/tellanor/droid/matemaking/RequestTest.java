/*
 * Checks the received-requests screen end to end. Three owners are made at one latitude, and Rex
 * and Max each send Bella a like through the pet-like-dislike API before Bella's owner signs in
 * and opens PetRequestListActivity for her. Denying Max removes his row. Accepting Rex starts
 * ChatActivity with Rex as recipient and Bella as sender. Afterwards the server shows no pending
 * requests, Rex in the accepted list and an accept notification for Rex's owner.
 */
package com.tellanor.droid.matemaking;

import static com.tellanor.droid.TestSupport.waitFor;
import static com.tellanor.droid.matemaking.MateFixture.pets;
import static com.tellanor.droid.matemaking.MateFixture.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.controller.matemaking.PetRequestListActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;


/** Received mating requests: deny one, accept another, which opens the chat with that pet. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void acceptedRequestOpensTheChatAndDeniedOneGoes() throws Exception {
        // The same latitude is passed to all three owners, so their pets share one place.
        double lat = MateFixture.place();
        PetOwner rexOwner = MateFixture.owner(lat);
        Pet rex = MateFixture.pet(rexOwner, "Rex", "male", "0", true);
        Pet max = MateFixture.pet(MateFixture.owner(lat), "Max", "male", "0", false);
        PetOwner me = MateFixture.owner(lat);
        Pet bella = MateFixture.pet(me, "Bella", "female", "0", true);
        // The likes go straight to the server, Rex first and then Max, and both are sent before
        // Bella's owner is signed in.
        for (Pet suitor : new Pet[]{rex, max}) {
            MateFixture.api("pet-like-dislike", "sender_pet_id", String.valueOf(suitor.petId),
                    "receiver_pet_id", String.valueOf(bella.petId), "action_type", "like");
        }
        MateFixture.login(me);

        PetRequestListActivity a = Robolectric.buildActivity(PetRequestListActivity.class,
                new Intent().putExtra("pet", bella)).setup().get();
        RecyclerView rv = a.findViewById(R.id.rcPetRequestList);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Max is expected in the second row, after Rex.
        assertEquals("Max", ((TextView) row(rv, 1).findViewById(R.id.txtPetName)).getText().toString());
        row(rv, 1).findViewById(R.id.imgDeny).performClick();
        // The deny has taken effect once the list shrinks to one row, which leaves Rex at position
        // 0.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);

        row(rv, 0).findViewById(R.id.imgAccept).performClick();
        // Each poll advances the main looper by 50 ms and only peeks, so the chat intent stays in
        // place for getNextStartedActivity below.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(rex.petId, ((Pet) chat.getSerializableExtra("recipient")).petId);
        assertEquals(bella.petId, ((Pet) chat.getSerializableExtra("sender")).petId);

        // The request list for Bella is empty, so the denied request is gone along with the
        // accepted one.
        assertEquals(0, pets("pet-request-list", bella).size());
        assertEquals(rex.petId.intValue(), pets("pet-accepted-list", bella).get(0).getAsJsonObject().get("id").getAsInt());
        // Rex's owner holds exactly one notification, the accept type, in the string form
        // MateFixture.notifications returns.
        assertEquals("pet_owner_mate_making_accept_request,", MateFixture.notifications(rexOwner));
    }
}
