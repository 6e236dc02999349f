package com.tellanor.droid.records;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A vet, owners and pets made on the replacement server for this package's tests, and what the tests look at. */
public final class Fixture {
    static final String TODAY = LocalDate.now().toString();
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    private Fixture() {
    }

    /** An API call of the replacement server with form fields (key, value, key, value ...). */
    static JsonObject api(String name, String... kv) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return post(name, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A multipart API call as the app's uploads make it: form fields and a file part "image". */
    static JsonObject upload(String name, String fileName, byte[] file, String... kv) {
        String boundary = "records" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i])
                    .append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"image\"; filename=\"")
                .append(fileName).append("\"\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[start.length + file.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(file, 0, body, start.length, file.length);
        System.arraycopy(end, 0, body, start.length + file.length, end.length);
        return post(name, "multipart/form-data; boundary=" + boundary, body);
    }

    private static JsonObject post(String name, String type, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/api/" + name).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first item of a list in an API answer's payload, as the app's class. */
    static <T> T first(JsonObject answer, String key, Class<T> type) {
        JsonElement e = answer.getAsJsonObject("payload").get(key);
        return new Gson().fromJson(e.isJsonArray() ? e.getAsJsonArray().get(0) : e, type);
    }

    /** An approved vet, signed in the way SignInActivity keeps a vet after the login answer. */
    static Vet vet() throws Exception {
        int n = SEQ.incrementAndGet();
        String email = "rvet" + n + "@test.example";
        api("vet-mobile-registration", "name", "Vera " + n, "email", email, "mobile", String.valueOf(6000000000L + n),
                "password", "secret1", "clinic_name", "Paws " + n, "education", "College");
        StubServer.admin("approve-vet", "email=" + email);
        Vet vet = first(api("vet-mobile-login", "email_mobile", email, "password", "secret1"), "vet", Vet.class);
        vet.password = "secret1";
        AppPrefManager prefs = AppPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLoggedUserType(UserType.vet);
        prefs.saveLoggedUserInstance(vet);
        return vet;
    }

    /** An owner the vet added. */
    static PetOwner owner(Vet vet, String name) throws Exception {
        int n = SEQ.incrementAndGet();
        return first(api("pet-owner-add", "vet_id", vet.userId, "name", name, "email", "rowner" + n + "@test.example",
                "mobile", String.valueOf(5000000000L + n)), "pet_owner", PetOwner.class);
    }

    /** A male Beagle of the owner, added by the vet. */
    static Pet pet(Vet vet, PetOwner owner, String name) throws Exception {
        return first(api("pet-add", "pet_owner_id", owner.id, "name", name, "date_of_birth", "2020-05-01", "pet_type_id", "1",
                "breed_type_id", "11", "weight", "12", "neutered_spayed", "1", "gender", "male", "created_by", "vet",
                "vet_id", vet.userId), "pet", Pet.class);
    }

    /** A medicine the vet prescribes today for the pet (added to today's prescription). */
    static JsonObject medicine(Vet vet, Pet pet, String name) {
        return api("prescription-add", "vet_id", vet.userId, "pet_owner_id", pet.petOwnerId, "pet_id", pet.petId + "",
                "action_type", "medicine", "medicine_type", "new", "medicine_name", name, "dose_quantity", "1",
                "doses", "tablet", "per_day_dose", "2", "frequency", "5", "meal", "after", "description", "",
                "prescription_date", TODAY, "created_by", "vet");
    }

    /** A vaccination dose the vet records for the pet (type and name ids of the catalogue, dates yyyy-MM-dd). */
    static void vaccination(Vet vet, Pet pet, String typeId, String nameId, String given, String due) {
        api("prescription-vaccination-add", "vet_id", vet.userId, "pet_owner_id", pet.petOwnerId, "pet_id", pet.petId + "",
                "vaccination_type_id", typeId, "vaccination_name_id", nameId, "enter_date", given, "due_date", due);
    }

    /** Every text shown under the view, joined by "|", after a layout pass. */
    static String texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Lays the screen out and lets the main looper run what the app posts for the next moments. */
    static void settle(Activity activity) {
        texts(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        texts(activity.getWindow().getDecorView());
    }

    /** Chooses an item of a spinner as a user's tap does, the app's selection listener included. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        texts(spinner.getRootView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The dialog on screen that is not a progress dialog, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                return d;
            }
        }
        return null;
    }

    /** The texts of the dialog on screen ("" when none). */
    static String dialogTexts() {
        Dialog d = dialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /** Clicks a view of the dialog on screen, what the app posted before and upon the tap run. */
    static void click(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the positive button (OK, Yes) of the alert on screen; its listener runs. */
    static void clickPositive() {
        Dialog d = dialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item with this title of the popup menu on screen. */
    static void clickPopupItem(String title) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            AbsListView list = find(windows.get(w), AbsListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The class name of the next activity the given one started, or null. */
    static String started(Activity activity) {
        Intent i = shadowOf(activity).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /**
     * A device with its shared storage: mounted, the storage permissions granted, and MediaStore's file scan (which
     * the platform runs on a camera intent's file Uri) answering with the same file.
     */
    public static void storageReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** MediaStore as far as the camera intent needs it: a scanned file keeps its file Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the camera (a picture into the file the app names) and the crop screen, answering the app. */
    static void takePhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** The bytes served at a URL the server answered. */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
