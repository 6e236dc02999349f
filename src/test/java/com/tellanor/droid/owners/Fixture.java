package com.tellanor.droid.owners;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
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
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

/** A vet, an owner of theirs and pets made on the replacement server for the owner's tests, and screen helpers. */
final class Fixture {
    static final String PASSWORD = "secret1";
    static final String TOMORROW = LocalDate.now().plusDays(1).toString();
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000) + 50000);
    static String vetId;
    static String vetEmail;

    private Fixture() {
    }

    /** An API call of the replacement server with form fields (key, value, ...), answering its envelope. */
    static JsonObject api(String name, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/api/" + name).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An operator call of the replacement server. */
    static JsonElement admin(String name, String query) {
        try {
            return StubServer.admin(name, query);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static PetOwner owner(boolean subscribed) throws Exception {
        return owner(subscribed, true);
    }

    /**
     * A new owner added by a new vet (clinic at 22.55, 88.35), on the free plan or without a plan, OTP verified or
     * not, signed in on the device as SignInActivity leaves them.
     */
    static PetOwner owner(boolean subscribed, boolean verified) throws Exception {
        int n = SEQ.incrementAndGet();
        vetEmail = "ovet" + n + "@test.example";
        vetId = api("vet-mobile-registration", "name", "Vera " + n, "email", vetEmail, "mobile", String.valueOf(7100000000L + n),
                "password", PASSWORD, "clinic_name", "Paws " + n, "address", n + " Park Street, Kolkata", "latitude", "22.55",
                "longitude", "88.35", "work_experience", "6 Years", "consultation_fee", "300", "all_days", "1",
                "working_hours", "[{\"start_hour\":\"09:00\",\"end_hour\":\"18:00\"}]")
                .getAsJsonObject("payload").getAsJsonObject("vet").get("id").getAsString();
        String email = "owner" + n + "@test.example";
        String id = admin("create-owner", "email=" + email + "&mobile=" + (8100000000L + n) + "&name=Olive"
                + n + "&password=" + PASSWORD + "&is_otp_verified=" + (verified ? 1 : 0) + "&created_by=" + vetId).getAsJsonObject().get("id").getAsString();
        if (subscribed) {
            api("subscription-payment-card", "payment_id", "0", "user_type", "pet_owner", "user_id", id,
                    "subscription_id", "1", "amount", "0", "cgst", "0", "sgst", "0", "transaction_fee", "0");
        }
        PetOwner owner = new Gson().fromJson(api("pet-owner-mobile-login", "email_mobile", email, "password", PASSWORD,
                "user_type", "pet_owner", "device_id", "robo-device", "device_token", "robo-token")
                .getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
        owner.password = PASSWORD;
        AppPrefManager prefs = AppPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLoggedUserType(UserType.petOwner);
        prefs.saveLoggedUserInstance(owner);
        prefs.saveDeviceTokenInPreferences("robo-token");
        return owner;
    }

    /** A pet of the owner added through the server: a male Beagle born 2020-01-02, 12.5 kg, neutered. */
    static Pet pet(PetOwner owner, String name) throws Exception {
        return new Gson().fromJson(api("pet-add", "pet_owner_id", owner.id, "name", name, "date_of_birth", "2020-01-02",
                "pet_type_id", "1", "breed_type_id", "11", "weight", "12.5", "neutered_spayed", "1", "gender", "male",
                "created_by", "pet_owner", "vet_id", "").getAsJsonObject("payload").get("pet"), Pet.class);
    }

    /** A vaccination reminder of the pet for tomorrow at the given time, alerted an hour before; answers its id. */
    static String reminder(PetOwner owner, Pet pet, String name, String time) throws Exception {
        return api("reminder-add", "type", "vaccination", "pet_id", String.valueOf(pet.petId), "name", name,
                "start_date", TOMORROW, "alert_before", "1", "alert_time", time, "description", "",
                "created_by", "pet_owner", "created_by_id", owner.id, "vet_id", vetId, "pet_owner_id", owner.id)
                .getAsJsonObject("payload").getAsJsonObject("reminder").get("id").getAsString();
    }

    /** Every text shown under the view, joined by "|". */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The message of the alert on screen (not a progress dialog), or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The dialog on screen, which is not a progress dialog, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    /** The class name of the next activity the given one started, or null. */
    static String started(Activity activity) {
        Intent i = shadowOf(activity).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }
}
