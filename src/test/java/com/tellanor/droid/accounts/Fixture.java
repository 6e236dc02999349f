package com.tellanor.droid.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Accounts made on the replacement server for the tests of this package, and what they look at on screen. */
final class Fixture {
    static final String PASSWORD = "secret1";
    static final String DEVICE_ID = "robo-device-1";
    static final String TOKEN = "robo-token-1";
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    private Fixture() {
    }

    /** A unique number for e-mails and mobiles. */
    static int unique() {
        return SEQ.incrementAndGet();
    }

    /** An API call of the replacement server with form fields (key, value, key, value ...). */
    static JsonObject api(String name, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/api/" + name);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The server's row of the account with this e-mail. */
    static JsonObject user(String email) throws Exception {
        return StubServer.admin("user", "email=" + email).getAsJsonObject();
    }

    /** A vet registered through the server, approved or waiting, as the app keeps it (with its password). */
    static Vet vet(boolean approved) throws Exception {
        int n = unique();
        String email = "vet" + n + "@test.example";
        Vet vet = new Gson().fromJson(api("vet-mobile-registration", "name", "Vera " + n, "email", email,
                "mobile", String.valueOf(7000000000L + n), "password", PASSWORD, "clinic_name", "Clinic " + n,
                "address", "1 Main Road", "work_experience", "4 Years", "education", "College",
                "qualification", "[{\"qualification_id\":\"1\"}]", "consultation_fee", "300", "all_days", "1", "close_day", "0",
                "working_hours", "[{\"start_hour\":\"09:00\",\"end_hour\":\"18:00\"}]", "user_type", "vet",
                "device_id", DEVICE_ID, "device_token", TOKEN)
                .getAsJsonObject("payload").get("vet"), Vet.class);
        if (approved) {
            StubServer.admin("approve-vet", "email=" + email);
            vet.isApproved = "1";
        }
        vet.password = PASSWORD;
        return vet;
    }

    /** A pet owner made as a vet adding them would, past the OTP step, as the app keeps them after sign-in. */
    static PetOwner owner() throws Exception {
        int n = unique();
        String email = "owner" + n + "@test.example";
        StubServer.admin("create-owner", "email=" + email + "&mobile=" + (8000000000L + n) + "&name=Olive" + n
                + "&password=" + PASSWORD + "&is_otp_verified=1");
        PetOwner owner = new Gson().fromJson(api("pet-owner-mobile-login", "email_mobile", email, "password", PASSWORD,
                "user_type", "pet_owner", "device_id", DEVICE_ID, "device_token", TOKEN)
                .getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
        owner.password = PASSWORD;
        return owner;
    }

    /** Saves the signed-in user the way SignInActivity does, on a device with the push token TOKEN. */
    static void saveSession(Object user) {
        AppPrefManager prefs = AppPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLoggedUserType(user instanceof Vet ? UserType.vet : UserType.petOwner);
        prefs.saveLoggedUserInstance(user);
        prefs.saveDeviceTokenInPreferences(TOKEN);
    }

    /** The phone permission the sign-in screens ask for, and the device id it gives. */
    static void grantPhone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** The message of the alert on screen (not a progress dialog), or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        boolean alert = d != null && !(d instanceof ProgressDialog) && d.isShowing();
        return alert ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** Clicks OK on the alert on screen (the dialog hands the click on through the main looper). */
    static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the next activity the given one started, or null. */
    static String started(android.app.Activity activity) {
        Intent i = shadowOf(activity).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }
}
