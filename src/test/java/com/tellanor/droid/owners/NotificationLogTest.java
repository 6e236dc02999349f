/*
 * Exercises the owner's notification log against the test server. A reminder notification opens
 * the reminders screen at the right group and is marked read. On returning to the log, the list
 * reloads from the first page. The tests also cover the empty state and loading a second page once
 * the first forty rows are scrolled through. Data is seeded through Fixture and the admin hooks
 * before each activity is built, and waitFor polls because loading is asynchronous.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.notification.NotificationLogActivity;
import com.tellanor.droid.controller.reminder.RemindersActivity;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The notification log: list, paging, mark read, open the notification's screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLogTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Reads one notification's status straight from the server's list API for page 1 with a limit
     * of 40, so index 0 is that page's first entry. Gson throws if the page has fewer entries than
     * index + 1.
     */
    private static String status(PetOwner owner, int index) {
        return Fixture.api("notification-list", "user_id", owner.id, "user_type", "pet_owner", "pageNumber", "1", "limit", "40")
                .getAsJsonObject("payload").getAsJsonArray("notification_list").get(index).getAsJsonObject().get("status").getAsString();
    }

    @Test
    public void reminderNotificationOpensItsReminders() throws Exception {
        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        Fixture.reminder(owner, rex, "Rabies booster", "10:30");
        // Fires the admin hook for reminders due at 09:45 tomorrow, with %20 encoding the space,
        // which gives the one row the list waits for.
        Fixture.admin("reminders-due", "pet_owner_id=" + owner.id + "&at=" + Fixture.TOMORROW + "%2009:45:00");
        ActivityController<NotificationLogActivity> controller = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        NotificationLogActivity a = controller.get();
        RecyclerView list = a.findViewById(R.id.rvNotificationList);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertTrue(Fixture.texts(row).contains("Rabies booster"));
        row.findViewById(R.id.rlContainer).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(rex.petId, ((Pet) opened.getSerializableExtra("pet")).petId);
        // Group index 1 is the group the reminders screen opens on. It is the same index
        // RemindersTest opens to find its vaccination row.
        assertEquals(1, opened.getIntExtra("reminder_group_index", -1));
        // The server marks the notification read after the tap, so its status is polled.
        waitFor(() -> status(owner, 0).equals("read"));

        // Back from the reminders, the log shows what came meanwhile, from the first page.
        Fixture.api("end-consultation", "pet_id", String.valueOf(rex.petId));
        // Walks the activity through pause, stop and restart as a return from another screen
        // would. That return must reload the first page.
        controller.pause().stop().restart().start().resume();
        // Both the adapter count and the laid-out children must reach 2, since the adapter can
        // update before layout does.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertTrue(Fixture.texts(list.getChildAt(1)).contains("consultation of Rex has ended"));
    }

    @Test
    public void pagesAndEmptyLog() throws Exception {
        Fixture.owner(true);
        // A fresh owner with nothing sent yet shows the empty-state text.
        NotificationLogActivity a = Robolectric.buildActivity(NotificationLogActivity.class).setup().get();
        View none = a.findViewById(R.id.txtNoNotificationAvailable);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No notifications yet.|", Fixture.texts(none));

        PetOwner owner = Fixture.owner(true);
        Pet rex = Fixture.pet(owner, "Rex");
        // 41 ended consultations make one more notification than the 40 that page 1 is asked for,
        // so a second page is needed.
        for (int i = 0; i < 41; i++) {
            Fixture.api("end-consultation", "pet_id", String.valueOf(rex.petId));
        }
        RecyclerView list = Robolectric.buildActivity(NotificationLogActivity.class).setup().get().findViewById(R.id.rvNotificationList);
        waitFor(() -> list.getAdapter().getItemCount() >= 40);
        // Scrolling to the 40th row (index 39) is expected to load the next page, which brings in
        // the one remaining entry.
        list.scrollToPosition(39);
        waitFor(() -> list.getAdapter().getItemCount() == 41);
    }
}
