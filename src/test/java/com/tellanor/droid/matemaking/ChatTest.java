/*
 * Checks the chat screen from the side of Rex's owner. openChat() builds both owners, matches Rex
 * with Bella and signs in. When asked, it also connects the app socket and a peer socket for
 * Bella's owner, and then opens the chat. Bella exists twice: bellaOwn as created, used when the
 * peer speaks for her, and bella as Rex's accepted list returns her, used as the screen's
 * recipient. stored() reads the conversation back from the device database.
 */
package com.tellanor.droid.matemaking;

import static com.tellanor.droid.TestSupport.waitFor;
import static com.tellanor.droid.matemaking.MateFixture.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.controller.vet.PetMedicineActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Chat with a matched pet, reporting the partner, and the partner pet's record. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Pet rex;
    private Pet bella;
    private Pet bellaOwn;
    private MateFixture.Peer peer;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @After
    public void tearDown() {
        // Only tests opened online have a peer.
        if (peer != null) {
            peer.close();
        }
        MateFixture.closeAppSocket();
    }

    /** Rex (the signed-in owner's) matched with Bella; with the partner's side online when asked. */
    private ChatActivity openChat(boolean online) throws Exception {
        double lat = MateFixture.place();
        PetOwner me = MateFixture.owner(lat);
        rex = MateFixture.pet(me, "Rex", "male", "0", true);
        PetOwner other = MateFixture.owner(lat);
        bellaOwn = MateFixture.pet(other, "Bella", "female", "0", true);
        MateFixture.match(rex, bellaOwn);
        // Taken after the match, so Rex's accepted list already includes Bella.
        bella = MateFixture.partner(rex);
        MateFixture.login(me);
        if (online) {
            SocketRegistration.socketRegistration(RuntimeEnvironment.getApplication());
            peer = new MateFixture.Peer(other);
            // Waits until the server sees Rex's owner online, so the peer's messages can reach the
            // app.
            waitFor(() -> peer.online(rex));
        }
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("recipient", bella).putExtra("sender", rex)).setup().get();
    }

    private ArrayList<ChatMessage> stored() {
        DatabaseOperations db = new DatabaseOperations(RuntimeEnvironment.getApplication());
        db.open();
        // Opens and closes its own connection on each call, so waitFor can keep polling it for
        // rows the app writes.
        ArrayList<ChatMessage> list = db.fetchChatMessageList(rex.petId, bella.petId, 1);
        db.close();
        return list;
    }

    @Test
    public void messagesGoBothWaysWithDeliveryAndReadReceipts() throws Exception {
        ChatActivity a = openChat(true);
        // The header shows the partner owner's name in capitals.
        assertEquals(bella.petOwnerName.toUpperCase(), ((TextView) a.findViewById(R.id.txtPetOwnerName)).getText().toString());
        ((EditText) a.findViewById(R.id.edtTextMessage)).setText("Hello Bella");
        a.findViewById(R.id.rLayoutSend).performClick();
        // poll returns null if no message arrives within ten seconds, and the getString call then
        // fails the test.
        JSONObject got = peer.messages.poll(10, TimeUnit.SECONDS);
        assertEquals("Hello Bella", got.getString("message"));
        assertEquals(bellaOwn.petOwnerId, got.getString("pet_owner_id"));
        // The stored sent message ends up with the id the peer received.
        waitFor(() -> stored().get(0).messageId.equals(got.optString("message_id")));

        String id = peer.send(bellaOwn, rex, "Hi Rex");
        RecyclerView rv = a.findViewById(R.id.rcChatList);
        // The reply lands at position 2, below the sent message at position 1.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("Hi Rex", ((TextView) row(rv, 2).findViewById(R.id.txtViewReceiverMessage)).getText().toString());
        // The sent message shows its read state.
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.imgViewReadBox).getVisibility());
        // The app reports reading the reply to the peer, and the server records it as the last
        // message Rex has seen from Bella.
        assertEquals(id, peer.reads.poll(10, TimeUnit.SECONDS).getString("message_id"));
        assertEquals(id, MateFixture.chatApi("last_seen_message", "sender_id", String.valueOf(bella.petId),
                "receiver_id", String.valueOf(rex.petId)).getAsJsonObject("payload").getAsJsonObject("message")
                .get("last_message_id").getAsString());
        assertEquals(2, stored().size());
    }

    @Test
    public void partnerIsReportedOnceTheChatHasAMessage() throws Exception {
        ChatActivity a = openChat(true);
        // With no messages, reporting answers with the empty-chat toast.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.actionFlag));
        assertEquals(a.getString(R.string.nothing_reported_empty_chat), ShadowToast.getTextOfLatestToast());

        peer.send(bellaOwn, rex, "Rude words");
        waitFor(() -> stored().size() == 1);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.actionFlag));
        // Once a message is stored, reporting asks for confirmation, and the positive button sends
        // the report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !flagEnabled(a));
        // The server now returns Bella with reportedFlag "1".
        assertEquals("1", MateFixture.partner(rex).reportedFlag);
    }

    /** Whether the report item of the chat's menu, as the screen builds it now, is enabled. */
    private static boolean flagEnabled(ChatActivity a) {
        // A fresh menu is built on each call, so the answer reflects the screen's current state
        // and can be polled.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.actionFlag).isEnabled();
    }

    @Test
    public void partnersRecordOpensReadOnly() throws Exception {
        // Opening the partner's record needs no socket.
        ChatActivity a = openChat(false);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.actionViewReport));
        Intent record = shadowOf(a).getNextStartedActivity();
        assertEquals(PetMedicineActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(bella.petId, ((Pet) record.getSerializableExtra("pet")).petId);
        PetMedicineActivity m = Robolectric.buildActivity(PetMedicineActivity.class, record).setup().get();
        // Opened for the partner's pet, the record hides its add-prescription button.
        assertEquals(View.GONE, m.findViewById(R.id.imgAddPrescriptionReport).getVisibility());
    }
}
