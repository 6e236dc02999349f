package com.tellanor.droid.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.TestSupport;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Accounts, owners and pets made on the replacement server for the billing tests, and what a test looks at. */
final class Setup {
    static final String PASSWORD = "secret1";
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000) + 300000);

    private Setup() {
    }

    static int unique() {
        return SEQ.incrementAndGet();
    }

    /** A form-encoded API call of the replacement server (key, value, ...). */
    static JsonObject api(String name, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/api/" + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** An approved vet (consultation fee 300), signed in as the app keeps it. */
    static Vet vet() throws Exception {
        int n = unique();
        String email = "billvet" + n + "@test.example";
        api("vet-mobile-registration", "name", "Vera " + n, "email", email, "mobile", String.valueOf(6000000000L + n),
                "password", PASSWORD, "clinic_name", "Clinic " + n, "address", "1 Main Road",
                "qualification", "[{\"qualification_id\":\"1\"}]", "consultation_fee", "300", "all_days", "1");
        StubServer.admin("approve-vet", "email=" + email);
        return login(email);
    }

    /** The vet as the next sign-in gives it. */
    static Vet login(String email) throws Exception {
        Vet vet = new Gson().fromJson(api("vet-mobile-login", "email_mobile", email, "password", PASSWORD)
                .getAsJsonObject("payload").get("vet"), Vet.class);
        vet.password = PASSWORD;
        return vet;
    }

    /** A pet owner the vet adds. */
    static PetOwner owner(Vet vet) throws Exception {
        int n = unique();
        return new Gson().fromJson(api("pet-owner-add", "vet_id", vet.userId, "name", "Olive " + n,
                "email", "billowner" + n + "@test.example", "mobile", String.valueOf(5000000000L + n))
                .getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
    }

    static Pet pet(Vet vet, PetOwner owner) throws Exception {
        return new Gson().fromJson(api("pet-add", "pet_owner_id", owner.id, "name", "Rex", "pet_type_id", "1",
                "breed_type_id", "11", "gender", "male", "created_by", "vet", "vet_id", vet.userId)
                .getAsJsonObject("payload").get("pet"), Pet.class);
    }

    /** Saves the signed-in user the way SignInActivity does. */
    static void session(Object user) {
        AppPrefManager prefs = AppPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLoggedUserType(user instanceof Vet ? UserType.vet : UserType.petOwner);
        prefs.saveLoggedUserInstance(user);
    }

    static Object savedUser() {
        return AppPrefManager.getInstance(RuntimeEnvironment.getApplication()).getLoggedUserInstance();
    }

    /** Runs the main looper, letting time pass, until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The message of the alert on screen (not a progress dialog), or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks the positive button of the alert on screen. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog shown (an AppCompat dialog, a bottom sheet ...). */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog on screen that holds this view. */
    static Dialog shown(int id) {
        until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null);
        return dialog();
    }

    static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next activity the given one started (consumed), or null. */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
