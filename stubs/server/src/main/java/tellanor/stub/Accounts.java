package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Accounts: vet registration and profile, sign-in and sign-out of vets and pet owners, passwords, the owner's
 * OTP step and profile, devices. Rows of "vets" are Vet JSON, rows of "owners" PetOwner JSON; both also keep
 * the password and the last device (device_id, device_token) of the account.
 */
public class Accounts {
    private static final Random RANDOM = new Random();

    static void register() {
        Server.API.put("vet-mobile-registration", Accounts::registerVet);
        Server.API.put("validate-email-mobile", Accounts::validateEmailMobile);
        Server.API.put("vet-mobile-login", req -> login(req, "vets"));
        Server.API.put("pet-owner-mobile-login", req -> login(req, "owners"));
        Server.API.put("vet-forgot-password", Accounts::forgotPassword);
        Server.API.put("vet-mobile-logout", Accounts::logout);
        Server.API.put("vet-edit-profile-password", Accounts::editVet);
        Server.API.put("pet-owner-edit-profile-password-otp", Accounts::editOwner);
        Server.API.put("qualification-predective", req -> Resp.ok(Resp.payload("predictive_qualification",
                Catalogue.data.get("qualifications"))));
        Server.API.put("vet-details", req -> {
            JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
            return vet == null ? Resp.fail("Not found", "This vet is not registered.")
                    : Resp.ok(Resp.payload("vet", shown(vet)));
        });
        Server.API.put("update-device", Accounts::updateDevice);
    }

    /** A new owner row, with the defaults an owner added by a vet starts with. */
    static JsonObject newOwner(String name, String email, String mobile, String password, String createdBy) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Db.id());
        o.addProperty("name", name);
        o.addProperty("email", email);
        o.addProperty("mobile", mobile);
        o.addProperty("password", password);
        o.addProperty("is_otp_verified", "0");
        o.addProperty("otp", "");
        o.addProperty("created_by", createdBy);
        o.addProperty("is_blocked", "0");
        o.addProperty("show_all_breeds", "0");
        o.addProperty("last_visited", "");
        o.addProperty("is_active", "1");
        o.addProperty("is_mate_making_show", "1");
        o.addProperty("is_expired", "0");
        o.addProperty("distance", "10");
        return Db.insert("owners", o);
    }

    /** The vet or owner row with this e-mail (case ignored), vets first; null when none. */
    static JsonObject byEmail(String email) {
        for (String table : new String[]{"vets", "owners"}) {
            List<JsonObject> l = Db.where(table, o -> Db.s(o, "email").equalsIgnoreCase(email));
            if (!l.isEmpty()) {
                return l.get(0);
            }
        }
        return null;
    }

    static String tableOf(String userType) {
        return "pet_owner".equals(userType) ? "owners" : "vets";
    }

    /** A row as the app is answered: without the password and device. */
    static JsonObject shown(JsonObject row) {
        JsonObject o = Db.copy(row);
        o.remove("password");
        o.remove("device_id");
        o.remove("device_token");
        o.remove("device_type");
        return o;
    }

    private static boolean taken(String table, String key, String value, String exceptId) {
        return !Db.where(table, o -> Db.s(o, key).equalsIgnoreCase(value) && !Db.s(o, "id").equals(exceptId)).isEmpty();
    }

    private static Object registerVet(Req req) {
        for (String k : new String[]{"name", "email", "mobile", "password"}) {
            if (!req.has(k)) {
                return Resp.fail("Registration failed", "The " + k + " is required.");
            }
        }
        if (taken("vets", "email", req.f("email"), "")) {
            return Resp.fail("Registration failed", "This email is already registered.");
        }
        if (taken("vets", "mobile", req.f("mobile"), "")) {
            return Resp.fail("Registration failed", "This mobile number is already registered.");
        }
        JsonObject vet = new JsonObject();
        vet.addProperty("id", Db.id());
        Db.put(vet, req, "email", "password", "latitude", "longitude");
        vet.addProperty("is_approved", "0");
        vet.addProperty("is_active", "1");
        vet.add("vet_subordinates_list", new JsonArray());
        setProfile(vet, req);
        setDevice(vet, req);
        Db.insert("vets", vet);
        return Resp.ok(Resp.payload("vet", shown(vet)), "Registered",
                "Your account has been created and awaits approval.");
    }

    /** The profile fields of registration and of the profile edit. */
    private static void setProfile(JsonObject vet, Req req) {
        Db.put(vet, req, "name", "clinic_name", "education", "mobile");
        JsonObject address = new JsonObject();
        address.addProperty("address", req.f("address"));
        vet.add("user_address", address);
        // The app sends the spinner's label ("4 Years", "50+ Years") and reads a number back.
        vet.addProperty("work_experience", req.f("work_experience").replaceAll("^\\D*(\\d+).*$", "$1"));
        double fee = 0;
        try {
            fee = Double.parseDouble(req.f("consultation_fee"));
        } catch (NumberFormatException e) {
            // no fee
        }
        vet.addProperty("consultation_fee", String.format(Locale.US, "%.2f", fee));
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonElement e : array(req.f("qualification"))) {
            String id = Db.s(e.getAsJsonObject(), "qualification_id");
            for (JsonElement q : Catalogue.data.getAsJsonArray("qualifications")) {
                if (Db.s(q.getAsJsonObject(), "id").equals(id) && !ids.contains(id)) {
                    ids.add(id);
                    names.add(Db.s(q.getAsJsonObject(), "name"));
                }
            }
        }
        vet.addProperty("qualification", String.join(",", names));
        vet.addProperty("qualification_id", String.join(",", ids));
        int closeDay = "1".equals(req.f("all_days")) ? 0 : parseInt(req.f("close_day"));
        vet.addProperty("close_day", closeDay);
        // The slots hold for every open day, Monday (1) to Sunday (7), grouped by day.
        JsonArray hours = new JsonArray();
        for (int day = 1; day <= 7; day++) {
            if (day == closeDay) {
                continue;
            }
            for (JsonElement e : array(req.f("working_hours"))) {
                JsonObject slot = new JsonObject();
                slot.addProperty("start_hour", Db.s(e.getAsJsonObject(), "start_hour") + ":00");
                slot.addProperty("end_hour", Db.s(e.getAsJsonObject(), "end_hour") + ":00");
                slot.addProperty("day", String.valueOf(day));
                slot.addProperty("is_closed", "0");
                hours.add(slot);
            }
        }
        vet.add("working_hours", hours);
    }

    private static JsonArray array(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void setDevice(JsonObject row, Req req) {
        Db.put(row, req, "device_id", "device_token", "device_type");
    }

    private static Object validateEmailMobile(Req req) {
        String kind = "mobile".equals(req.f("action_type")) ? "mobile" : "email";
        if (!req.has("email_mobile")) {
            return Resp.fail("Invalid " + kind, "The " + kind + " is required.");
        }
        if (taken(tableOf(req.f("user_type")), kind, req.f("email_mobile"), "")) {
            return Resp.fail("Already registered", "mobile".equals(kind)
                    ? "This mobile number is already registered." : "This email is already registered.");
        }
        return Resp.ok(null);
    }

    private static Object login(Req req, String table) {
        String who = req.f("email_mobile");
        List<JsonObject> l = Db.where(table, o -> !who.isEmpty()
                && (Db.s(o, "email").equalsIgnoreCase(who) || Db.s(o, "mobile").equals(who)));
        if (l.isEmpty() || !Db.s(l.get(0), "password").equals(req.f("password"))) {
            return Resp.fail("Login failed", "The email/mobile or the password is not correct.");
        }
        JsonObject row = l.get(0);
        setDevice(row, req);
        if (table.equals("owners")) {
            if (!"1".equals(Db.s(row, "is_otp_verified"))) {
                row.addProperty("otp", String.format("%04d", RANDOM.nextInt(10000)));
            }
            return Resp.ok(Resp.payload("pet_owner", shown(row)));
        }
        if ("0".equals(Db.s(row, "is_approved"))) {
            return Resp.ok(Resp.payload("vet", shown(row)), "Approval pending",
                    "Your account is waiting for approval. You will be notified once it is approved.");
        }
        return Resp.ok(Resp.payload("vet", shown(row)));
    }

    /** Sets a new password and mails it to the account's e-mail. */
    private static Object forgotPassword(Req req) {
        String email = req.f("email");
        List<JsonObject> l = Db.where(tableOf(req.f("user_type")), o -> Db.s(o, "email").equalsIgnoreCase(email));
        if (email.isEmpty() || l.isEmpty()) {
            return Resp.fail("Not registered", "No account is registered with this email.");
        }
        String password = String.format("%08d", RANDOM.nextInt(100000000));
        l.get(0).addProperty("password", password);
        Admin.mail(Db.s(l.get(0), "email"), "Your new password", "Your new password is " + password);
        return Resp.ok(null, "Password sent", "A new password has been sent to your email.");
    }

    private static Object logout(Req req) {
        JsonObject row = Db.first(tableOf(req.f("user_type")), "id", req.f("id"));
        if (row == null) {
            return Resp.fail("Logout failed", "This account is not registered.");
        }
        if (Db.s(row, "device_token").equals(req.f("device_token"))) {
            row.addProperty("device_token", "");
        }
        return Resp.ok(null, "Logged out", "You have been logged out.");
    }

    private static Object changePassword(JsonObject row, String key, Req req) {
        if (!Db.s(row, "password").equals(req.f("old_password"))) {
            return Resp.fail("Wrong password", "The current password is not correct.");
        }
        if (req.f("new_password").length() < 6) {
            return Resp.fail("Invalid password", "The new password must have at least 6 characters.");
        }
        row.addProperty("password", req.f("new_password"));
        return Resp.ok(Resp.payload(key, shown(row)), "Password changed", "Your password has been changed.");
    }

    private static Object editVet(Req req) {
        JsonObject vet = Db.first("vets", "id", req.f("vet_id"));
        if (vet == null) {
            return Resp.fail("Not found", "This vet is not registered.");
        }
        if ("password".equals(req.f("action_type"))) {
            return changePassword(vet, "vet", req);
        }
        if (!req.has("name") || !req.has("mobile")) {
            return Resp.fail("Update failed", "The name and the mobile number are required.");
        }
        if (taken("vets", "mobile", req.f("mobile"), Db.s(vet, "id"))) {
            return Resp.fail("Update failed", "This mobile number is already registered.");
        }
        setProfile(vet, req);
        return Resp.ok(Resp.payload("vet", shown(vet)), "Profile updated", "Your profile has been updated.");
    }

    private static Object editOwner(Req req) {
        JsonObject owner = Db.first("owners", "id", req.f("pet_owner_id"));
        if (owner == null) {
            return Resp.fail("Not found", "This pet owner is not registered.");
        }
        switch (req.f("action_type")) {
            case "password":
                return changePassword(owner, "pet_owner", req);
            case "otp":
                owner.addProperty("is_otp_verified", "1");
                owner.addProperty("otp", "");
                return Resp.ok(Resp.payload("pet_owner", shown(owner)), "Verified", "Your account has been verified.");
            default:
                if (!req.has("name") || !req.has("mobile")) {
                    return Resp.fail("Update failed", "The name and the mobile number are required.");
                }
                if (taken("owners", "mobile", req.f("mobile"), Db.s(owner, "id"))) {
                    return Resp.fail("Update failed", "This mobile number is already registered.");
                }
                Db.put(owner, req, "name", "mobile", "distance", "show_all_breeds");
                return Resp.ok(Resp.payload("pet_owner", shown(owner)), "Profile updated",
                        "Your profile has been updated.");
        }
    }

    /** A refreshed push token: every account last signed in on this device gets it. */
    private static Object updateDevice(Req req) {
        if (!req.has("device_id") || !req.has("device_token")) {
            return Resp.fail("Update failed", "The device id and token are required.");
        }
        for (String table : new String[]{"vets", "owners"}) {
            for (JsonObject row : Db.where(table, "device_id", req.f("device_id"))) {
                row.addProperty("device_token", req.f("device_token"));
            }
        }
        return Resp.ok(null);
    }
}
