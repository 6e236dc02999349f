/*
 * Exercises the two push services. In the first test, a waiting vet is on the verify screen when a
 * vet_account_verify push is handed straight to the messaging service. That push must show its
 * title and message in an alert whose OK opens the vet home. In the second test, a token refresh
 * on the instance-id service must store the new token both on a registered vet's server row and in
 * the app preferences.
 */
package com.tellanor.droid.accounts;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.fcm.MyFirebaseInstanceIDService;
import com.tellanor.droid.controller.fcm.MyFirebaseMessagingService;
import com.tellanor.droid.controller.signup.VerifyVetActivity;
import com.tellanor.droid.controller.vet.VetHomeActivity;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** A push shown in-app and routed to its screen; a refreshed push token sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() {
        // Granted before each test, because the application shadow and its permissions are fresh
        // for every test.
        Fixture.grantPhone();
    }

    @Test
    public void approvalPushTakesWaitingVetHome() throws Exception {
        Vet vet = Fixture.vet(false);
        Fixture.saveSession(vet);
        VerifyVetActivity a = Robolectric.buildActivity(VerifyVetActivity.class).setup().get();
        // The server marks the vet approved after the verify screen opened and before the push
        // arrives, so anything fetched after the push finds the vet approved.
        StubServer.admin("approve-vet", "email=" + vet.email);

        Map<String, String> data = new HashMap<>();
        data.put("notify_type", "vet_account_verify");
        data.put("title", "Account verified");
        data.put("message", "Your account has been approved.");
        // The service is created through Robolectric and given a data-only message directly
        // through onMessageReceived.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The alert may appear after the call returns, so the test polls for its message.
        waitFor(() -> "Your account has been approved.".equals(Fixture.alert()));
        assertEquals("Account verified", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        Fixture.clickOk();
        // OK leads from the verify screen to the vet home; the poll waits for any start, then the
        // assertion names the screen.
        waitFor(() -> Fixture.started(a) != null);
        assertEquals(VetHomeActivity.class.getName(), Fixture.started(a));
    }

    @Test
    public void refreshedTokenReachesServer() throws Exception {
        Vet vet = Fixture.vet(true);
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // Whatever token the instance reports after the refresh is the value expected on the
        // server and in the preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The upload is polled for, since it may finish after onTokenRefresh returns.
        waitFor(() -> {
            try {
                return token.equals(Fixture.user(vet.email).get("device_token").getAsString());
            } catch (Exception e) {
                // Checked exceptions from the HTTP call are rethrown as an AssertionError, so the
                // lambda needs no throws clause and the test fails with the cause.
                throw new AssertionError(e);
            }
        });
        assertEquals(token, AppPrefManager.getInstance(RuntimeEnvironment.getApplication())
                .getDeviceTokenForPushNotification());
    }
}
