package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pet owners: the notification log, the owner's location, the owner's vets, a pet's gallery and certificate, and
 * reminders (which add a notification for the owner when their alert time comes).
 * Tables: "notifications" (NotificationLog JSON with the owner's pet_owner_id, and is_seen: the badge counts the rows
 * not yet seen), "locations" {user_id, user_type, latitude, longitude}, "galleries" (Gallery JSON; type "image" or
 * "certificate"), "reminders" (MedicationReminder / NonMedicationReminder JSON with pet_id and pet_owner_id).
 * A pet row keeps a copy of its images under "gallary" and the first of them as "profile_image".
 */
public class Owners {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    private static final String[] KINDS = {"vaccination", "follow_up", "deworming"};
    /** Reminder alerts already turned into notifications: reminder id + "@" + alert time. */
    private static final Set<String> FIRED = Collections.synchronizedSet(new HashSet<>());

    static void register() {
        Server.API.put("notification-list", Owners::notificationList);
        Server.API.put("notification-change-status", Owners::notificationRead);
        Server.API.put("notification-change-status-complete", req -> {
            for (JsonObject n : Db.where("notifications", o -> ownerOf(o).equals(req.f("user_id")))) {
                n.addProperty("is_seen", "1");
            }
            return Resp.ok(null);
        });
        Server.API.put("location-update", Owners::locationUpdate);
        Server.API.put("vet-associate-list", Owners::vetList);
        Server.API.put("pet-show-image-certificate", Owners::showGallery);
        Server.API.put("pet-upload-image-certificate", Owners::uploadImage);
        Server.API.put("pet-edit-image-certificate", Owners::editImage);
        Server.API.put("pet-edit-image-rank", Owners::editRanks);
        Server.API.put("reminder-list", Owners::reminderList);
        Server.API.put("reminder-add", req -> saveReminder(req, null));
        Server.API.put("reminder-edit", req -> saveReminder(req, reminder(req)));
        Server.API.put("reminder-add-medication", req -> saveMedication(req, null));
        Server.API.put("reminder-edit-medication", req -> saveMedication(req, reminder(req)));
        Server.API.put("reminder-delete", Owners::deleteReminder);
        // The reminder clock: turns every reminder alert due at `at` ("yyyy-MM-dd HH:mm:ss", default now) into a
        // notification for the pet's owner (one owner with pet_owner_id). notification-list does the same for its
        // owner at the current time.
        Server.ADMIN.put("reminders-due", req -> {
            LocalDateTime at = req.has("at") ? LocalDateTime.parse(req.f("at"), STAMP) : LocalDateTime.now();
            JsonArray added = new JsonArray();
            fireReminders(req.has("pet_owner_id") ? req.f("pet_owner_id") : null, at).forEach(added::add);
            return added;
        });
        // The location kept for a user (table "locations"), by user_id.
        Server.ADMIN.put("location", req -> {
            JsonObject row = Db.first("locations", "user_id", req.f("user_id"));
            return row == null ? new JsonObject() : row;
        });
    }

    /**
     * Adds a notification to an owner's log: payload is the JSON array the app opens the screen with (its first
     * element the pet). Other areas call this when an event for the owner happens.
     */
    static JsonObject notify(String ownerId, String notifyType, String title, String message, JsonArray payload) {
        JsonObject n = new JsonObject();
        n.addProperty("id", Db.id());
        n.addProperty("pet_owner_id", ownerId);
        n.addProperty("title", title);
        n.addProperty("message", message);
        n.addProperty("notify_type", notifyType);
        n.addProperty("payload", payload == null ? "[]" : payload.toString());
        n.addProperty("status", "unread");
        n.addProperty("timestamp", LocalDateTime.now().format(STAMP));
        n.addProperty("is_seen", "0");
        return Db.insert("notifications", n);
    }

    /** The pet row by its id; null when none. */
    static JsonObject pet(String petId) {
        return petId.isEmpty() ? null : Db.first("pets", "id", petId);
    }

    /** A pet's images in rank order, as the app's Gallery list. */
    static JsonArray gallery(String petId) {
        JsonArray out = new JsonArray();
        Db.where("galleries", o -> Db.s(o, "pet_id").equals(petId) && Db.s(o, "type").equals("image")).stream()
                .sorted(Comparator.comparing(o -> Db.s(o, "rank"))).forEach(out::add);
        return out;
    }

    /**
     * A pet's photo given with the pet (pet-add, pet-edit "profile_image"): it becomes the first photo of the pet's
     * gallery, which the owner's screens show and edit. Answers the photo's URL.
     */
    static String setProfileImage(JsonObject pet, Upload image) {
        String petId = Db.s(pet, "id");
        Db.where("galleries", o -> Db.s(o, "pet_id").equals(petId) && Db.s(o, "type").equals("image")
                && Db.s(o, "rank").equals("1")).forEach(o -> Db.remove("galleries", o));
        JsonObject g = new JsonObject();
        g.addProperty("id", Db.id());
        g.addProperty("pet_id", petId);
        g.addProperty("pet_owner_id", Db.s(pet, "pet_owner_id"));
        g.addProperty("rank", "1");
        g.addProperty("image_path", Server.saveFile(image));
        g.addProperty("type", "image");
        g.addProperty("is_deleted", "0");
        Db.insert("galleries", g);
        syncPet(pet, petId);
        return Db.s(g, "image_path");
    }

    /** Forgets a deleted pet's photos, certificate and reminders. */
    static void petDeleted(String petId) {
        for (String table : new String[]{"galleries", "reminders"}) {
            Db.where(table, "pet_id", petId).forEach(o -> Db.remove(table, o));
        }
    }

    // ---------------------------------------------------------------- notifications

    private static Object notificationList(Req req) {
        String userId = req.f("user_id");
        if (userId.isEmpty()) {
            return Resp.fail("Not found", "The user is required.");
        }
        fireReminders(userId, LocalDateTime.now());
        List<JsonObject> rows = Db.where("notifications", o -> ownerOf(o).equals(userId));
        rows.sort(Comparator.comparing((JsonObject o) -> Db.s(o, "timestamp"))
                .thenComparing(o -> Long.parseLong("0" + Db.s(o, "id").replaceAll("\\D", ""))).reversed());
        int limit = Math.max(1, parseInt(req.f("limit"), 40));
        int page = Math.max(1, parseInt(req.f("pageNumber"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) {
            JsonObject n = Db.copy(rows.get(i));
            // The app reads payload as a string holding a JSON array.
            if (n.has("payload") && !n.get("payload").isJsonPrimitive() && !n.get("payload").isJsonNull()) {
                n.addProperty("payload", n.get("payload").toString());
            }
            list.add(n);
        }
        JsonObject p = Resp.payload("notification_list", list);
        p.addProperty("count", rows.size());
        p.addProperty("unread_notifications_count", rows.stream().filter(o -> !Db.s(o, "is_seen").equals("1")).count());
        return rows.isEmpty() ? Resp.ok(p, "Notifications", "No notifications yet.") : Resp.ok(p);
    }

    /** The owner a notification row is for. */
    private static String ownerOf(JsonObject n) {
        return n.has("pet_owner_id") ? Db.s(n, "pet_owner_id") : Db.s(n, "user_id");
    }

    private static Object notificationRead(Req req) {
        JsonObject n = Db.first("notifications", "id", req.f("notification_id"));
        if (n == null) {
            return Resp.fail("Not found", "This notification does not exist.");
        }
        n.addProperty("status", "read");
        n.addProperty("is_seen", "1");
        return Resp.ok(null);
    }

    // ---------------------------------------------------------------- location, vets

    private static Object locationUpdate(Req req) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(req.f("latitude"));
            lng = Double.parseDouble(req.f("longitude"));
        } catch (NumberFormatException e) {
            return Resp.fail("Invalid location", "The latitude and longitude must be numbers.");
        }
        if (!req.has("user_id") || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return Resp.fail("Invalid location", "The user and a valid location are required.");
        }
        JsonObject row = Db.first("locations", "user_id", req.f("user_id"));
        if (row == null) {
            row = Db.insert("locations", new JsonObject());
        }
        row.addProperty("user_id", req.f("user_id"));
        row.addProperty("user_type", req.f("user_type"));
        row.addProperty("latitude", req.f("latitude"));
        row.addProperty("longitude", req.f("longitude"));
        return Resp.ok(null);
    }

    /** The vets an owner is linked to: the vet who added them, and each vet who linked them or treats their pets. */
    private static Object vetList(Req req) {
        String ownerId = req.f("pet_owner_id");
        JsonObject owner = Db.first("owners", "id", ownerId);
        if (owner == null) {
            return Resp.fail("Not found", "This pet owner is not registered.");
        }
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Db.s(owner, "created_by"));
        for (String table : new String[]{"associations", "vet_owners"}) {
            Db.where(table, "pet_owner_id", ownerId).forEach(o -> ids.add(Db.s(o, "vet_id")));
        }
        JsonArray vets = new JsonArray();
        for (String id : ids) {
            JsonObject vet = Db.first("vets", "id", id);
            if (vet != null) {
                vets.add(Accounts.shown(vet));
            }
        }
        return Resp.ok(Resp.payload("vet_list", vets));
    }

    // ---------------------------------------------------------------- gallery and certificate

    private static Object showGallery(Req req) {
        JsonObject pet = pet(req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        JsonObject p = Resp.payload("gallary", gallery(req.f("pet_id")));
        p.addProperty("description", Db.s(pet, "description"));
        JsonArray certificates = new JsonArray();
        Db.where("galleries", o -> Db.s(o, "pet_id").equals(req.f("pet_id")) && Db.s(o, "type").equals("certificate"))
                .forEach(certificates::add);
        p.add("certificate", certificates);
        return Resp.ok(p);
    }

    private static Object uploadImage(Req req) {
        JsonObject pet = pet(req.f("pet_id"));
        String type = req.f("type");
        if (pet == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        if (req.file("image") == null || !(type.equals("image") || type.equals("certificate"))) {
            return Resp.fail("Upload failed", "An image and its type are required.");
        }
        String petId = req.f("pet_id");
        if (type.equals("image")) {
            int rank = parseInt(req.f("rank"), 0);
            if (rank < 1 || rank > 4 || rank > gallery(petId).size() + 1) {
                return Resp.fail("Upload failed", "Fill the earlier photos first.");
            }
            // A slot holds one image: a new upload for a taken rank replaces it.
            Db.where("galleries", o -> Db.s(o, "pet_id").equals(petId) && Db.s(o, "type").equals("image")
                    && Db.s(o, "rank").equals(String.valueOf(rank))).forEach(o -> Db.remove("galleries", o));
        } else {
            // A pet has one certificate: a new one replaces it.
            Db.where("galleries", o -> Db.s(o, "pet_id").equals(petId) && Db.s(o, "type").equals("certificate"))
                    .forEach(o -> Db.remove("galleries", o));
        }
        JsonObject g = new JsonObject();
        g.addProperty("id", Db.id());
        g.addProperty("pet_id", petId);
        g.addProperty("pet_owner_id", Db.s(pet, "pet_owner_id"));
        g.addProperty("rank", type.equals("image") ? req.f("rank") : "");
        g.addProperty("image_path", Server.saveFile(req.file("image")));
        g.addProperty("type", type);
        g.addProperty("is_deleted", "0");
        Db.insert("galleries", g);
        if (req.has("description")) {
            pet.addProperty("description", req.f("description"));
        }
        syncPet(pet, petId);
        return Resp.ok(Resp.payload("gallary", gallery(petId)), "Uploaded",
                type.equals("image") ? "The photo has been uploaded." : "The certificate has been uploaded.");
    }

    private static Object editImage(Req req) {
        JsonObject g = Db.first("galleries", "id", req.f("gallary_id"));
        if (g == null) {
            return Resp.fail("Not found", "This photo does not exist.");
        }
        if (req.has("type") && !req.f("type").equals(Db.s(g, "type"))) {
            return Resp.fail("Update failed", "This photo is not of type " + req.f("type") + ".");
        }
        if (req.file("image") != null) {
            g.addProperty("image_path", Server.saveFile(req.file("image")));
        }
        syncPet(pet(Db.s(g, "pet_id")), Db.s(g, "pet_id"));
        return Resp.ok(Resp.payload("gallary", gallery(Db.s(g, "pet_id"))), "Updated", "The photo has been updated.");
    }

    private static Object editRanks(Req req) {
        String petId = req.f("pet_id");
        JsonObject pet = pet(petId);
        if (pet == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        JsonArray ranks;
        try {
            ranks = req.has("rank") ? JsonParser.parseString(req.f("rank")).getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            return Resp.fail("Update failed", "The photo order is not readable.");
        }
        for (JsonElement e : ranks) {
            JsonObject r = e.getAsJsonObject();
            JsonObject g = Db.first("galleries", "id", Db.s(r, "gallary_id"));
            if (g == null || !Db.s(g, "pet_id").equals(petId)) {
                return Resp.fail("Update failed", "A photo of this order does not belong to the pet.");
            }
        }
        for (JsonElement e : ranks) {
            JsonObject r = e.getAsJsonObject();
            Db.first("galleries", "id", Db.s(r, "gallary_id")).addProperty("rank", Db.s(r, "rank"));
        }
        pet.addProperty("description", req.f("description"));
        syncPet(pet, petId);
        return Resp.ok(Resp.payload("gallary", gallery(petId)), "Saved", "The pet's gallery has been saved.");
    }

    /** Copies the pet's images into its row: "gallary", and the first image as "profile_image". */
    private static void syncPet(JsonObject pet, String petId) {
        if (pet == null) {
            return;
        }
        JsonArray images = gallery(petId);
        pet.add("gallary", images);
        if (images.size() > 0) {
            pet.addProperty("profile_image", Db.s(images.get(0).getAsJsonObject(), "image_path"));
        }
    }

    // ---------------------------------------------------------------- reminders

    private static JsonObject reminder(Req req) {
        JsonObject r = Db.first("reminders", "id", req.f("reminder_id"));
        return r == null ? new JsonObject() : r;
    }

    private static Object reminderList(Req req) {
        if (pet(req.f("pet_id")) == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        JsonObject p = new JsonObject();
        p.add("medication", new JsonArray());
        for (String kind : KINDS) {
            p.add(kind, new JsonArray());
        }
        Db.where("reminders", "pet_id", req.f("pet_id")).stream()
                .sorted(Comparator.comparing((JsonObject o) -> Db.s(o, "start_date")).thenComparing(o -> Db.s(o, "time")))
                .forEach(r -> p.getAsJsonArray(Db.s(r, "type")).add(r));
        return Resp.ok(p);
    }

    /**
     * Adds (existing == null) or edits a vaccination, follow-up or deworming reminder. The row's time is the alert's
     * own time: with alert_before "1" an hour before the picked time, which the app adds back when it shows it.
     */
    private static Object saveReminder(Req req, JsonObject existing) {
        if (existing != null && existing.size() == 0) {
            return Resp.fail("Not found", "This reminder does not exist.");
        }
        String type = req.f("type");
        if (!List.of(KINDS).contains(type) || (existing != null && !type.equals(Db.s(existing, "type")))) {
            return Resp.fail("Invalid reminder", "Choose vaccination, follow up or deworming.");
        }
        JsonObject pet = existing != null ? pet(Db.s(existing, "pet_id")) : pet(req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        if (!req.has("name")) {
            return Resp.fail("Invalid reminder", "The reminder name is required.");
        }
        if (Db.first("vets", "id", req.f("vet_id")) == null) {
            return Resp.fail("Invalid reminder", "Select the vet.");
        }
        LocalDateTime picked;
        try {
            picked = LocalDate.parse(req.f("start_date")).atTime(LocalTime.parse(req.f("alert_time"), HH_MM));
        } catch (Exception e) {
            return Resp.fail("Invalid reminder", "The date and alert time are required.");
        }
        boolean before = req.f("alert_before").equals("1");
        LocalDateTime alert = before ? picked.minusHours(1) : picked;
        if (existing == null && alert.isBefore(LocalDateTime.now())) {
            return Resp.fail("Invalid reminder", "The alert time must be later than now.");
        }
        JsonObject r = existing != null ? existing : newReminder(req, pet, type);
        Db.put(r, req, "name", "description", "vet_id");
        r.addProperty("alert_before", before ? "1" : "0");
        r.addProperty("start_date", alert.toLocalDate().toString());
        r.addProperty("end_date", alert.toLocalDate().toString());
        r.addProperty("time", alert.format(HH_MM));
        if (existing == null) {
            Db.insert("reminders", r);
        }
        return Resp.ok(Resp.payload("reminder", r), existing == null ? "Added" : "Updated",
                existing == null ? "The reminder has been added." : "The reminder has been updated.");
    }

    /** Adds (existing == null) or edits a medication reminder: per_day_dose times a day for `frequency` days. */
    private static Object saveMedication(Req req, JsonObject existing) {
        if (existing != null && existing.size() == 0) {
            return Resp.fail("Not found", "This reminder does not exist.");
        }
        JsonObject pet = existing != null ? pet(Db.s(existing, "pet_id")) : pet(req.f("pet_id"));
        if (pet == null) {
            return Resp.fail("Not found", "This pet does not exist.");
        }
        String[] medicine = medicine(req, existing);
        if (medicine == null) {
            return Resp.fail("Invalid reminder", "The medicine name is required.");
        }
        int perDay = parseInt(req.f("per_day_dose"), 0);
        int days = parseInt(req.f("frequency"), 0);
        if (!req.has("dose_quantity") || perDay < 1 || perDay > 49 || days < 1) {
            return Resp.fail("Invalid reminder", "The dose, the times a day and the days are required.");
        }
        List<String> times = new ArrayList<>();
        LocalDate start;
        try {
            start = LocalDate.parse(req.f("start_date"));
            for (JsonElement e : JsonParser.parseString(req.f("time_slot")).getAsJsonArray()) {
                times.add(LocalTime.parse(Db.s(e.getAsJsonObject(), "time"), HH_MM).format(HH_MM));
            }
        } catch (Exception e) {
            return Resp.fail("Invalid reminder", "The start date and the times are required.");
        }
        if (times.size() != perDay) {
            return Resp.fail("Invalid reminder", "Give one time for each dose of the day.");
        }
        JsonObject r = existing != null ? existing : newReminder(req, pet, "medication");
        r.addProperty("medicine_id", medicine[0]);
        r.addProperty("medicine_name", medicine[1]);
        Db.put(r, req, "description", "dose_quantity", "per_day_dose", "frequency");
        r.addProperty("doses", req.f("doses").equals("ml") ? "ml" : "tablet");
        r.addProperty("meal", req.f("meal").equals("after") ? "after" : "before");
        r.addProperty("start_date", start.toString());
        r.addProperty("end_date", start.plusDays(days - 1).toString());
        r.addProperty("time", String.join(",", times));
        if (existing == null) {
            Db.insert("reminders", r);
        }
        return Resp.ok(Resp.payload("reminder", r), existing == null ? "Added" : "Updated",
                existing == null ? "The reminder has been added." : "The reminder has been updated.");
    }

    /** {id, name} of the reminder's medicine: a known one by id, or a new one by its typed name; null when neither. */
    private static String[] medicine(Req req, JsonObject existing) {
        String id = req.f("medicine_id");
        if (req.f("medicine_type").equals("exist")) {
            if (existing != null && id.equals(Db.s(existing, "medicine_id"))) {
                return new String[]{id, Db.s(existing, "medicine_name")};
            }
            List<JsonElement> known = new ArrayList<>();
            if (Catalogue.data.has("medicines")) {
                Catalogue.data.getAsJsonArray("medicines").forEach(known::add);
            }
            known.addAll(Db.all("medicines"));
            for (JsonElement m : known) {
                if (!id.isEmpty() && Db.s(m.getAsJsonObject(), "id").equals(id)) {
                    return new String[]{id, Db.s(m.getAsJsonObject(), "name")};
                }
            }
            return null;
        }
        return req.has("medicine_name") ? new String[]{Db.id(), req.f("medicine_name")} : null;
    }

    private static JsonObject newReminder(Req req, JsonObject pet, String type) {
        JsonObject r = new JsonObject();
        r.addProperty("id", Db.id());
        r.addProperty("type", type);
        r.addProperty("pet_id", req.f("pet_id"));
        String owner = Db.s(pet, "pet_owner_id");
        r.addProperty("pet_owner_id", owner.isEmpty() ? req.f("pet_owner_id") : owner);
        r.addProperty("created_by", req.f("created_by"));
        r.addProperty("created_by_id", req.f("created_by_id"));
        r.addProperty("is_active", "1");
        r.addProperty("reminder_alert_time_id", r.get("id").getAsString());
        return r;
    }

    private static Object deleteReminder(Req req) {
        JsonObject r = Db.first("reminders", "id", req.f("reminder_id"));
        if (r == null) {
            return Resp.fail("Not found", "This reminder does not exist.");
        }
        String by = req.f("deleted_by_id");
        if (by.isEmpty() || !(by.equals(Db.s(r, "pet_owner_id")) || by.equals(Db.s(r, "created_by_id")))) {
            return Resp.fail("Not allowed", "Only the pet's owner or the reminder's author can delete it.");
        }
        Db.remove("reminders", r);
        return Resp.ok(null, "Deleted", "The reminder has been deleted.");
    }

    /**
     * Adds a notification for each alert of the owner's reminders (all owners when ownerId is null) that is due by
     * `at` and not yet notified; answers the notifications added.
     */
    private static List<JsonObject> fireReminders(String ownerId, LocalDateTime at) {
        List<JsonObject> added = new ArrayList<>();
        for (JsonObject r : Db.where("reminders", o -> ownerId == null || Db.s(o, "pet_owner_id").equals(ownerId))) {
            List<LocalDateTime> alerts = new ArrayList<>();
            try {
                LocalDate day = LocalDate.parse(Db.s(r, "start_date"));
                LocalDate end = LocalDate.parse(Db.s(r, "end_date"));
                for (; !day.isAfter(end) && !day.isAfter(at.toLocalDate()); day = day.plusDays(1)) {
                    for (String t : Db.s(r, "time").split(",")) {
                        alerts.add(day.atTime(LocalTime.parse(t.trim(), HH_MM)));
                    }
                }
            } catch (Exception e) {
                continue;
            }
            JsonObject pet = pet(Db.s(r, "pet_id"));
            for (LocalDateTime alert : alerts) {
                if (alert.isAfter(at) || pet == null || !FIRED.add(Db.s(r, "id") + "@" + alert)) {
                    continue;
                }
                JsonObject shownPet = Db.copy(pet);
                shownPet.remove("gallary");
                JsonArray payload = new JsonArray();
                payload.add(shownPet);
                String type = Db.s(r, "type");
                String what = type.equals("medication")
                        ? Db.s(r, "medicine_name") + ", " + Db.s(r, "dose_quantity") + " "
                        + (Db.s(r, "doses").equals("ml") ? "ml" : "Tab") + " " + Db.s(r, "meal") + " meal"
                        : Db.s(r, "name");
                String at12 = alert.plusHours(Db.s(r, "alert_before").equals("1") ? 1 : 0)
                        .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
                JsonObject n = notify(Db.s(r, "pet_owner_id"), "pet_owner_reminder_" + type,
                        title(type) + " reminder", "Reminder for " + Db.s(pet, "name") + ": " + what + " at " + at12 + ".",
                        payload);
                n.addProperty("timestamp", alert.format(STAMP));
                added.add(n);
            }
        }
        return added;
    }

    private static String title(String type) {
        return type.equals("follow_up") ? "Follow up" : type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
