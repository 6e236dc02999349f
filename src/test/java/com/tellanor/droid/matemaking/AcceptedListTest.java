/*
 * Drives the matches screen end to end against the stub server. matches() creates three owners and
 * pets, matches Bella with Rex and with Luna, and signs in as Bella's owner; openMatches() then
 * reaches the list the way the app does. One test pushes a live message from a peer socket that
 * acts as Rex's owner. The other seeds the device database directly and reads the counts and
 * labels off the laid-out rows. matches() must run before openMatches(), because openMatches()
 * needs the bella field and the saved sign-in.
 */
package com.tellanor.droid.matemaking;

import static com.tellanor.droid.TestSupport.waitFor;
import static com.tellanor.droid.matemaking.MateFixture.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.controller.matemaking.AcceptedPetReqListActivity;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.controller.matemaking.PetSuggestionActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The matches with their last message and unread count, and the rules of those counts and of day labels. */
@RunWith(RobolectricTestRunner.class)
public class AcceptedListTest {
    private PetOwner me;
    private Pet bella;
    private Pet rex;
    private Pet luna;
    private MateFixture.Peer peer;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the class's tests, so every fixture call has a server to reach.
        StubServer.ensureStarted();
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        MateFixture.closeAppSocket();
    }

    /** Bella (the signed-in owner's) matched with Rex and with Luna; answers Rex's owner. */
    private PetOwner matches() throws Exception {
        // One latitude for all three owners keeps them near one another and apart from other
        // tests' owners.
        double lat = MateFixture.place();
        me = MateFixture.owner(lat);
        bella = MateFixture.pet(me, "Bella", "female", "0", true);
        PetOwner rexOwner = MateFixture.owner(lat);
        rex = MateFixture.pet(rexOwner, "Rex", "male", "0", true);
        luna = MateFixture.pet(MateFixture.owner(lat), "Luna", "male", "0", false);
        MateFixture.match(rex, bella);
        // Both matches exist before sign-in, so the accepted list holds two pets when it first
        // loads.
        MateFixture.match(luna, bella);
        MateFixture.login(me);
        return rexOwner;
    }

    /**
     * Bella's matches, opened as the app opens them: from the suggestions screen's chat icon, which stays started.
     * (Started as the app's first screen, the matches screen would also load on coming to the foreground, and that
     * load races the one after the server's answer.)
     */
    private AcceptedPetReqListActivity openMatches() {
        PetSuggestionActivity suggestions = Robolectric.buildActivity(PetSuggestionActivity.class,
                new Intent().putExtra("pet", bella)).setup().get();
        suggestions.findViewById(R.id.imgChatList).performClick();
        // The intent that the suggestions screen started carries the extras the app itself chose
        // for the matches screen.
        return Robolectric.buildActivity(AcceptedPetReqListActivity.class, shadowOf(suggestions).getNextStartedActivity())
                .setup().get();
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // A hidden view reads as an empty string, so an expected "" accepts either a hidden field
        // or an empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void newMessageMovesItsMatchUpWithAnUnreadCount() throws Exception {
        PetOwner rexOwner = matches();
        SocketRegistration.socketRegistration(RuntimeEnvironment.getApplication());
        peer = new MateFixture.Peer(rexOwner);
        // Waits until the server reports Bella's owner online, so the message sent next has a
        // socket to reach.
        waitFor(() -> peer.online(bella));
        AcceptedPetReqListActivity a = openMatches();
        RecyclerView rv = a.findViewById(R.id.rcAcceptedPetList);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        peer.send(rex, bella, "Hi Bella");
        // After the message, Rex's match must sit in row 0, so the wait polls that row until the
        // text shows up.
        waitFor(() -> text(row(rv, 0), R.id.txtLastMessage).equals("Hi Bella"));
        assertEquals("Rex", text(row(rv, 0), R.id.txtPetName));
        assertEquals("1", text(row(rv, 0), R.id.txtUnreadCount));
        assertEquals("", text(row(rv, 1), R.id.txtUnreadCount));

        // Clicking the row opens the chat with Rex as recipient and Bella as sender.
        row(rv, 0).findViewById(R.id.rlParent).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(rex.petId, ((Pet) chat.getSerializableExtra("recipient")).petId);
        assertEquals(bella.petId, ((Pet) chat.getSerializableExtra("sender")).petId);
    }

    /** A stored text between two pets on a day at noon (as the device keeps it). */
    private static void stored(Pet from, Pet to, String source, int seen, LocalDate day) {
        DatabaseOperations db = new DatabaseOperations(RuntimeEnvironment.getApplication());
        db.open();
        // Each row gets an id from System.nanoTime(), a noon UTC timestamp, a 12:00PM display time
        // and the day as dd/MM/yyyy. The seen flag is stored as given.
        db.insertMessage(String.valueOf(System.nanoTime()), "text on " + day, "text", day + "T12:00:00.000Z", from.name,
                from.petId, seen, to.petId, source, "12:00PM", day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                null, null, null, 0, 0);
        db.close();
    }

    @Test
    public void unreadCountsAndDayLabels() throws Exception {
        matches();
        LocalDate today = LocalDate.now();
        LocalDate old = LocalDate.of(2020, 3, 5);
        // Rex leaves 100 unseen messages dated yesterday. Luna's thread holds one seen message
        // from 2020-03-05, one message Bella sent yesterday and two unseen messages today.
        for (int i = 0; i < 100; i++) {
            stored(rex, bella, "received", 0, today.minusDays(1));
        }
        stored(luna, bella, "received", 1, old);
        stored(bella, luna, "sent", 0, today.minusDays(1));
        stored(luna, bella, "received", 0, today);
        stored(luna, bella, "received", 0, today);

        // The list: more than 99 unread shows 99+; the time stamp is Yesterday/Today with the time, else the date.
        AcceptedPetReqListActivity a = openMatches();
        RecyclerView rv = a.findViewById(R.id.rcAcceptedPetList);
        // Waiting on the time stamp as well keeps the assertions from reading a row before its
        // label is filled.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && !text(row(rv, 0), R.id.txtMessageTimeStamp).isEmpty());
        // 100 unread is more than 99, so the count is capped as 99+.
        assertEquals("99+", text(row(rv, 0), R.id.txtUnreadCount));
        assertEquals("Yesterday 12:00 PM", text(row(rv, 0), R.id.txtMessageTimeStamp));
        // Only Luna's two unseen received messages count. The seen one from 2020 and the one Bella
        // sent are left out.
        assertEquals("2", text(row(rv, 1), R.id.txtUnreadCount));
        assertEquals("Today 12:00 PM", text(row(rv, 1), R.id.txtMessageTimeStamp));

        // The chat: one day header a day, named Today, Yesterday or the date.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("recipient", partner("Luna")).putExtra("sender", bella)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.rcChatList);
        // Luna's four stored messages give five adapter items, and the headers are read from
        // position 1 on. The second message of today shows no header.
        waitFor(() -> messages.getAdapter().getItemCount() == 5);
        String[] headers = {"05 Mar 2020", "Yesterday", "Today", ""};
        for (int i = 0; i < headers.length; i++) {
            View header = row(messages, i + 1).findViewById(R.id.rLayoutDateHeader);
            assertEquals(headers[i], header.getVisibility() == View.VISIBLE ? text(header, R.id.txtViewDate) : "");
        }
    }

    /**
     * Finds Luna as Bella's accepted list on the server gives her, which is the form the chat
     * screen receives as its recipient. Returns null if no entry has that name.
     */
    private Pet partner(String name) {
        for (JsonElement e : MateFixture.pets("pet-accepted-list", bella)) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return new Gson().fromJson(e, Pet.class);
            }
        }
        return null;
    }
}
