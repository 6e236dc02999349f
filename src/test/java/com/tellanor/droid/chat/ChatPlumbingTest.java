/*
 * Exercises the chat plumbing between the app and the stub server's socket, using two matched
 * pets. Bella's owner's side is driven by a Peer that can send messages and see whether Rex is
 * online. The helpers set up the match and sign in the device owner, build the owner home with a
 * request key, and read the Rex–Bella messages from the local database. Tests cover being online
 * from login until logout, restoring messages sent while away, notifications, network loss and
 * recovery, and the chat screens opened directly. Each test closes the peer and the app socket
 * afterwards, so the next one starts disconnected.
 */
package com.tellanor.droid.chat;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.gcm.LocalNotification;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.socketconnection.SocketRegistration;
import com.tellanor.droid.chat.utils.ChatConstant;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.chatactivities.chatlist.ChatFragment;
import com.tellanor.droid.controller.chatactivities.chatlist.blockeduser.BlockedUserActivity;
import com.tellanor.droid.controller.chatactivities.chatroom.ChatRoomActivity;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.matemaking.ChatActivity;
import com.tellanor.droid.controller.petowner.PetOwnerHomeActivity;
import com.tellanor.droid.matemaking.MateFixture;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The chat socket's registration, message restore and sync, background messages, network changes, old screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatPlumbingTest {
    /**
     * me, rex, bella and peer are set by matched(); peer stays null if a test fails before it is
     * made.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PetOwner me;
    private Pet rex;
    private Pet bella;
    private MateFixture.Peer peer;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @After
    public void tearDown() {
        // Closing only a peer that exists keeps a failure in matched() from turning into a second
        // error here.
        if (peer != null) {
            peer.close();
        }
        MateFixture.closeAppSocket();
    }

    /** Rex, of the owner signed in on the device, matched with Bella, whose owner's side is online. */
    private void matched() throws Exception {
        // Both owners are created at the one latitude that place() returns.
        double lat = MateFixture.place();
        me = MateFixture.owner(lat);
        rex = MateFixture.pet(me, "Rex", "male", "0", true);
        PetOwner other = MateFixture.owner(lat);
        bella = MateFixture.pet(other, "Bella", "female", "0", true);
        MateFixture.match(rex, bella);
        // The device owner signs in before the peer opens Bella's owner's side, and the peer
        // watches whether Rex is online.
        MateFixture.login(me);
        peer = new MateFixture.Peer(other);
    }

    /** The owner home as sign-in (REQUEST_KEY_LOGIN) or a tapped notification opens it. */
    private PetOwnerHomeActivity home(int requested) {
        // The request key is what tells the home screen which way it was opened.
        return Robolectric.buildActivity(PetOwnerHomeActivity.class,
                new Intent().putExtra(BaseActivity.REQUESTED_KEY, requested)).setup().get();
    }

    /**
     * Each call opens and closes its own connection, so it sees whatever the app has written so
     * far.
     */
    private List<ChatMessage> stored() {
        DatabaseOperations db = new DatabaseOperations(app);
        db.open();
        ArrayList<ChatMessage> list = db.fetchChatMessageList(rex.petId, bella.petId, 1);
        db.close();
        return list;
    }

    @Test
    public void ownerIsOnTheChatFromFirstLoginUntilLogout() throws Exception {
        matched();
        PetOwnerHomeActivity home = home(BaseActivity.REQUEST_KEY_LOGIN);
        // Opening home after login brings Rex online. Logging out from the menu and confirming
        // must take him offline again.
        waitFor(() -> peer.online(rex));
        home.findViewById(R.id.imgMenu).performClick();
        home.findViewById(R.id.imgLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !peer.online(rex));
    }

    @Test
    public void messagesSentWhileAwayAreRestoredAtLogin() throws Exception {
        matched();
        // Both messages are sent before the app starts. The login restore must store them in
        // sending order, marked as received.
        String first = peer.send(bella, rex, "Are you there?");
        peer.send(bella, rex, "Hello?");
        home(BaseActivity.REQUEST_KEY_LOGIN);
        waitFor(() -> stored().size() == 2);
        assertEquals(first, stored().get(0).messageId);
        assertEquals("received", stored().get(1).source);
        assertEquals("Hello?", stored().get(1).message);
    }

    @Test
    public void messagesAreRestoredAtTheFirstStartAfterAnUpdate() throws Exception {
        matched();
        peer.send(bella, rex, "Are you there?");
        // The stored app version differs from this one, as after an update.
        home(BaseActivity.REQUEST_KEY_SPLASH);
        waitFor(() -> stored().size() == 1);
    }

    @Test
    public void messageWithTheChatClosedIsStoredAndNotified() throws Exception {
        matched();
        peer.send(bella, rex, "Earlier");
        home(BaseActivity.REQUEST_KEY_LOGIN);
        // Once the login restore has stored the earlier message, it cannot race the live one.
        waitFor(() -> stored().size() == 1 && peer.online(rex));
        peer.send(bella, rex, "Hi Rex");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Message from (Bella): \nHi Rex", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Hi Rex", stored().get(1).message);

        // Tapping the notification opens the owner home with the notification request key.
        // Building that screen clears the notification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PetOwnerHomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(BaseActivity.REQUEST_KEY_NOTIFICATION, tap.getIntExtra(BaseActivity.REQUESTED_KEY, 0));
        Robolectric.buildActivity(PetOwnerHomeActivity.class, tap).setup();
        assertEquals(0, shadowOf(nm).size());

        // A photo keeps its attachment's address.
        new LocalNotification().setNotification(app, new JSONObject().put("message_id", "900000000001").put("message", "")
                .put("receiver_id", rex.petId).put("sender_id", bella.petId).put("pet_owner_id", me.id).put("sender_name", "Bella")
                .put("message_type", "image").put("attachment_url", "uploads/bella.jpg").toString(), "Tellanor");
        // The image is the third stored message, and its attachment path is joined to the chat
        // server URL.
        assertEquals(ChatConstant.CHAT_SERVER_URL + "/uploads/bella.jpg", stored().get(2).attachmentUrl);
    }

    @Test
    public void networkChangeIsBroadcastAndTheChatCatchesUp() throws Exception {
        matched();
        // The socket is registered directly, without the home screen, before the chat screen is
        // built.
        SocketRegistration.socketRegistration(app);
        waitFor(() -> peer.online(rex));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("recipient", MateFixture.partner(rex)).putExtra("sender", rex)).setup().get();
        List<Boolean> changes = new ArrayList<>();
        // Records the networkConnected flag of each networkChange broadcast the app sends.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getBooleanExtra("networkConnected", false));
            }
        }, new IntentFilter("networkChange"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later.
        NetworkInfo wifi = cm.getActiveNetworkInfo();

        // Reporting WiFi as disconnected must produce one false change and take Rex offline on the
        // peer's side. It must also grey the send area.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> changes.size() == 1 && !peer.online(rex));
        assertEquals(false, changes.get(0));
        assertEquals(Color.parseColor("#CCCCCC"), ((ColorDrawable) chat.findViewById(R.id.rLayoutSend).getBackground()).getColor());
        // This message is sent while the app is offline.
        peer.send(bella, rex, "While you were away");

        // Restoring the network must produce a true change and bring Rex back online. The chat
        // must catch up to two items, and the send area turns white with a fully opaque send icon.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RecyclerView rv = chat.findViewById(R.id.rcChatList);
        waitFor(() -> changes.size() == 2 && rv.getAdapter().getItemCount() == 2 && peer.online(rex));
        assertEquals(true, changes.get(1));
        assertEquals(Color.WHITE, ((ColorDrawable) chat.findViewById(R.id.rLayoutSend).getBackground()).getColor());
        assertEquals(255, ((ImageView) chat.findViewById(R.id.imgViewSend)).getImageAlpha());
        assertEquals("While you were away", stored().get(0).message);
    }

    @Test
    public void olderChatScreensOpenWhenStartedDirectly() throws Exception {
        matched();
        DatabaseOperations db = new DatabaseOperations(app);
        db.open();
        // The message and the friend are written straight into the database, so these screens have
        // data without any socket traffic.
        db.insertMessage("1", "Old times", "text", "2020-03-05T12:00:00.000Z", "Bella", bella.petId, 1, rex.petId,
                "received", "12:00PM", "05/03/2020", null, null, null, 0, 0);
        db.insertFriend(bella.petId, "Bella", "", 0, Integer.parseInt(me.id));
        db.close();

        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class,
                new Intent().putExtra("recipient", bella).putExtra("sender", rex)).setup().get();
        assertEquals("Bella", ((TextView) room.findViewById(R.id.txtViewUserName)).getText().toString());
        // The room screen shows Bella's name and the one stored message.
        assertEquals(1, ((RecyclerView) room.findViewById(R.id.recyclerViewMessages)).getAdapter().getItemCount());

        BlockedUserActivity blocked = Robolectric.buildActivity(BlockedUserActivity.class).setup().get();
        // The blocked-user list holds one entry after the single friend insert.
        assertEquals(1, ((ListView) blocked.findViewById(R.id.lstViewBlockedUser)).getAdapter().getCount());

        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatFragment fragment = new ChatFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the check below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getView().findViewById(R.id.lstViewChatList));
        // A message pushed to the chat list for the signed-in owner is stored.
        fragment.setNewMessage(new JSONObject().put("message_id", "2").put("message", "New times").put("receiver_id", me.id)
                .put("sender_id", bella.petId).put("sender_name", "Bella").put("message_type", "text").toString(), null);
        db.open();
        // The pushed message must be stored under its id.
        assertTrue(db.checkIsMessageAlreadyInDBorNot("2"));
        db.close();
    }
}
