package com.tellanor.droid.matemaking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.chat.socketconnection.SocketInstance;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Owners, pets and matches made on the replacement server for the mate-making and chat tests. */
public final class MateFixture {
    public static final String PASSWORD = "secret1";
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    private MateFixture() {
    }

    /** A latitude of its own for each test's owners, 11 km from any other test's (the radius is 10 km). */
    public static double place() {
        return -50 - (SEQ.incrementAndGet() % 300) * 0.1;
    }

    /** An API call (form fields key, value ...) of the replacement server; chat ones go to the chat port's /apis/. */
    public static JsonObject api(String name, String... kv) {
        return post("http://127.0.0.1:" + StubServer.PORT + "/api/" + name, kv, false);
    }

    public static JsonObject chatApi(String name, String... kv) {
        return post("http://127.0.0.1:" + StubServer.CHAT_PORT + "/apis/" + name, kv, false);
    }

    private static JsonObject post(String url, String[] kv, boolean withImage) {
        RequestBody body;
        if (withImage) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int i = 0; i < kv.length; i += 2) {
                form.addFormDataPart(kv[i], kv[i + 1]);
            }
            body = form.addFormDataPart("image", "pet.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < kv.length; i += 2) {
                form.add(kv[i], kv[i + 1]);
            }
            body = form.build();
        }
        try (Response r = HTTP.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An OTP-verified owner at (lat, 20), on the free plan, as the app keeps them after sign-in (with the password). */
    public static PetOwner owner(double lat) throws Exception {
        int n = SEQ.incrementAndGet();
        String email = "mate" + n + "@test.example";
        String id = StubServer.admin("create-owner", "email=" + email + "&mobile=" + (6000000000L + n) + "&name=Mia" + n
                + "&password=" + PASSWORD + "&is_otp_verified=1").getAsJsonObject().get("id").getAsString();
        api("subscription-payment-card", "payment_id", "0", "user_type", "pet_owner", "user_id", id,
                "subscription_id", "1", "amount", "0", "cgst", "0", "sgst", "0", "transaction_fee", "0");
        PetOwner o = new Gson().fromJson(api("pet-owner-mobile-login", "email_mobile", email, "password", PASSWORD,
                "user_type", "pet_owner", "device_id", "robo-device", "device_token", "robo-token")
                .getAsJsonObject("payload").get("pet_owner"), PetOwner.class);
        o.password = PASSWORD;
        api("location-update", "user_id", o.id, "user_type", "pet_owner", "latitude", String.valueOf(lat),
                "longitude", "20");
        return o;
    }

    /** A beagle of the owner, with a photo when asked; neutered "1" or "0". */
    public static Pet pet(PetOwner owner, String name, String gender, String neutered, boolean photo) {
        JsonObject p = post("http://127.0.0.1:" + StubServer.PORT + "/api/pet-add", new String[]{"pet_owner_id", owner.id,
                "name", name, "date_of_birth", "2020-01-01", "pet_type_id", "1", "breed_type_id", "11", "weight", "12",
                "neutered_spayed", neutered, "gender", gender, "created_by", "pet_owner", "vet_id", ""}, photo);
        return new Gson().fromJson(p.getAsJsonObject("payload").get("pet"), Pet.class);
    }

    /** Saves the signed-in owner the way SignInActivity does. */
    public static void login(PetOwner owner) {
        AppPrefManager prefs = AppPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLoggedUserType(UserType.petOwner);
        prefs.saveLoggedUserInstance(owner);
        prefs.saveDeviceTokenInPreferences("robo-token");
    }

    /** a likes b and b's owner accepts: the two pets are matched. */
    public static void match(Pet a, Pet b) {
        api("pet-like-dislike", "sender_pet_id", String.valueOf(a.petId), "receiver_pet_id", String.valueOf(b.petId),
                "action_type", "like");
        String request = api("pet-request-list", "pet_id", String.valueOf(b.petId)).getAsJsonObject("payload")
                .getAsJsonArray("pet_list").get(0).getAsJsonObject().get("request_id").getAsString();
        api("pet-accept-reject-request", "request_id", request, "pet_id", String.valueOf(b.petId), "status", "accept");
    }

    /** The pets of a mate-making list endpoint for a pet (pet-request-list, pet-accepted-list). */
    public static com.google.gson.JsonArray pets(String endpoint, Pet pet) {
        return api(endpoint, "pet_id", String.valueOf(pet.petId)).getAsJsonObject("payload").getAsJsonArray("pet_list");
    }

    /** The notification types in an owner's log, newest first, joined by ",". */
    public static String notifications(PetOwner owner) {
        StringBuilder sb = new StringBuilder();
        api("notification-list", "user_id", owner.id, "pageNumber", "1", "limit", "40").getAsJsonObject("payload")
                .getAsJsonArray("notification_list").forEach(n -> sb.append(n.getAsJsonObject().get("notify_type").getAsString()).append(','));
        return sb.toString();
    }

    /** The partner pet as own's accepted list gives it (what the chat screen is opened with). */
    public static Pet partner(Pet own) {
        return new Gson().fromJson(api("pet-accepted-list", "pet_id", String.valueOf(own.petId))
                .getAsJsonObject("payload").getAsJsonArray("pet_list").get(0), Pet.class);
    }

    /** The adapter row at a position, laid out, for clicking. */
    public static android.view.View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 7680);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The class name of the next activity the given one started, or null. */
    public static String started(Activity activity) {
        Intent i = shadowOf(activity).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** Ends the app's chat socket of a test and drops the test's chat listeners, so the next test starts clean. */
    public static void closeAppSocket() {
        Socket socket = SocketInstance.getSocketInstance();
        for (String event : new String[]{"message", "friend_unfriend", "typing", "stop_typing", "read_message",
                "friend_online_status"}) {
            socket.off(event);
        }
        socket.disconnect();
    }

    /** The other owner's side of a chat: a plain socket.io client registered for that owner. */
    public static final class Peer implements AutoCloseable {
        public final Socket socket;
        public final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        public final BlockingQueue<JSONObject> reads = new LinkedBlockingQueue<>();

        public Peer(PetOwner owner) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket("http://127.0.0.1:" + StubServer.CHAT_PORT, options);
            socket.on("message", args -> messages.add((JSONObject) args[0]));
            socket.on("read_message", args -> reads.add((JSONObject) args[0]));
            socket.connect();
            socket.emit("register_user", new JSONObject().put("user_id", owner.id).put("socket_id", "peer")
                    .put("username", owner.name));
        }

        /** Sends a text from one pet to another and answers the server's message id. */
        public String send(Pet from, Pet to, String text) throws Exception {
            BlockingQueue<JSONObject> ack = new ArrayBlockingQueue<>(1);
            socket.emit("message", new JSONObject().put("pet_owner_id", to.petOwnerId).put("sender_id", from.petId)
                    .put("receiver_id", to.petId).put("message_type", "text").put("message", text)
                    .put("sender_name", from.name).put("time_interval", "2024-01-01T00:00:00.000Z"),
                    (Ack) args -> ack.add((JSONObject) args[0]));
            return ack.poll(10, TimeUnit.SECONDS).getString("message_id");
        }

        /** Whether the server holds a socket of the pet's owner. */
        public boolean online(Pet pet) {
            try {
                BlockingQueue<JSONObject> ack = new ArrayBlockingQueue<>(1);
                socket.emit("get_user_online_status", new JSONObject().put("user_id", pet.petId),
                        (Ack) args -> ack.add((JSONObject) args[0]));
                return "1".equals(ack.poll(10, TimeUnit.SECONDS).getString("is_online"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void close() {
            socket.disconnect();
        }
    }
}
