package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Mate-making: suggestions of other owners' pets within the owner's radius (from the owners' last locations,
 * table "locations"), likes and dislikes, mating requests and their answers, matches, and reports of a chat
 * partner. Table "mate_requests" {request_id, sender_pet_id, receiver_pet_id, status pending|accepted|rejected|
 * disliked}, table "mate_flags" (the pet-flag-generate fields). A like and an accepted request leave a
 * notification for the other owner (Owners.notify).
 */
public class MateMaking {
    private static final String REQUEST_TYPE = "pet_owner_mate_making_recieve_request";
    private static final String ACCEPT_TYPE = "pet_owner_mate_making_accept_request";

    static void register() {
        Server.API.put("pet-list-mate-making", MateMaking::suggestions);
        Server.API.put("pet-like-dislike", MateMaking::likeDislike);
        Server.API.put("pet-request-list", req -> pets(Db.where("mate_requests", o -> is(o, "receiver_pet_id",
                req.f("pet_id")) && is(o, "status", "pending")), req.f("pet_id")));
        Server.API.put("pet-accept-reject-request", MateMaking::acceptReject);
        Server.API.put("pet-accepted-list", req -> pets(accepted(req.f("pet_id")), req.f("pet_id")));
        Server.API.put("pet-flag-generate", MateMaking::flag);
    }

    /** A pet row's id, under whichever key the row keeps it. */
    static String petId(JsonObject pet) {
        for (String k : new String[]{"id", "pet_id", "petId"}) {
            if (!Db.s(pet, k).isEmpty()) {
                return Db.s(pet, k);
            }
        }
        return "";
    }

    /** The owner id of a pet, "" when the pet is unknown. */
    static String ownerOf(String petId) {
        return Db.s(Owners.pet(petId), "pet_owner_id");
    }

    /** The pets matched with this one (an accepted request either way). */
    static List<JsonObject> matches(String petId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : accepted(petId)) {
            JsonObject other = Owners.pet(other(r, petId));
            if (other != null) {
                out.add(other);
            }
        }
        return out;
    }

    private static List<JsonObject> accepted(String petId) {
        return Db.where("mate_requests", o -> is(o, "status", "accepted")
                && (is(o, "sender_pet_id", petId) || is(o, "receiver_pet_id", petId)));
    }

    private static String other(JsonObject request, String petId) {
        return is(request, "sender_pet_id", petId) ? Db.s(request, "receiver_pet_id") : Db.s(request, "sender_pet_id");
    }

    private static boolean is(JsonObject o, String key, String value) {
        return Db.s(o, key).equals(value);
    }

    /** The owner's last known location, null when none. */
    private static JsonObject location(String ownerId) {
        List<JsonObject> l = Db.where("locations", "user_id", ownerId);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Kilometres between two owners' locations, -1 when either is unknown. */
    private static double distance(String ownerA, String ownerB) {
        JsonObject a = location(ownerA);
        JsonObject b = location(ownerB);
        if (a == null || b == null) {
            return -1;
        }
        double lat1 = Math.toRadians(num(Db.s(a, "latitude"))), lat2 = Math.toRadians(num(Db.s(b, "latitude")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(num(Db.s(b, "longitude")) - num(Db.s(a, "longitude")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A pet as the mate-making screens read it: with its owner's name, distance, report flag and gallery. */
    private static JsonObject shown(JsonObject pet, String viewerPetId) {
        JsonObject o = Db.copy(pet);
        String owner = Db.s(pet, "pet_owner_id");
        o.addProperty("pet_owner_name", Db.s(Db.first("owners", "id", owner), "name"));
        double d = distance(ownerOf(viewerPetId), owner);
        o.addProperty("distance", String.format(Locale.US, "%.2f", Math.max(d, 0)));
        o.addProperty("flag", Db.where("mate_flags", f -> is(f, "reported_by_pet_id", viewerPetId)
                && is(f, "reported_to_pet_id", petId(pet))).isEmpty() ? "0" : "1");
        if (!(o.get("gallary") instanceof JsonArray)) {
            o.add("gallary", Owners.gallery(petId(pet)));
        }
        return o;
    }

    /** The other pets of requests, with the request's id and status, as pet_list. */
    private static JsonObject pets(List<JsonObject> requests, String petId) {
        if (Owners.pet(petId) == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject r : requests) {
            JsonObject other = Owners.pet(other(r, petId));
            if (other != null) {
                JsonObject o = shown(other, petId);
                o.addProperty("request_id", Db.s(r, "request_id"));
                o.addProperty("status", Db.s(r, "status"));
                list.add(o);
            }
        }
        return Resp.ok(Resp.payload("pet_list", list));
    }

    /**
     * Other owners' pets of the same type within the radius (distance, km) of the pet's owner, of the pet's breed
     * unless breed_type_id is empty (all breeds), not neutered, not yet liked or disliked by the pet nor matched
     * with it; nearest first, page pageNumber of limit, with the total as count.
     */
    private static Object suggestions(Req req) {
        JsonObject me = Owners.pet(req.f("pet_id"));
        if (me == null) {
            return Resp.fail("Not found", "This pet is not registered.");
        }
        String myId = petId(me);
        String owner = Db.s(me, "pet_owner_id");
        double radius = req.has("distance") ? num(req.f("distance")) : 50;
        List<String> seen = new ArrayList<>();
        Db.where("mate_requests", o -> is(o, "sender_pet_id", myId)).forEach(o -> seen.add(Db.s(o, "receiver_pet_id")));
        accepted(myId).forEach(o -> seen.add(other(o, myId)));
        List<JsonObject> found = Db.where("pets", p -> !is(p, "pet_owner_id", owner)
                && is(p, "pet_type_id", Db.s(me, "pet_type_id")) && !is(p, "neutered_spayed", "1")
                && (!req.has("breed_type_id") || is(p, "breed_type_id", req.f("breed_type_id")))
                && !seen.contains(petId(p)) && distance(owner, Db.s(p, "pet_owner_id")) >= 0
                && distance(owner, Db.s(p, "pet_owner_id")) <= radius);
        found.sort(Comparator.comparingDouble(p -> distance(owner, Db.s(p, "pet_owner_id"))));
        int limit = Math.max(1, (int) num(req.f("limit")));
        int from = Math.max(0, (int) num(req.f("pageNumber")) - 1) * limit;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + limit); i++) {
            list.add(shown(found.get(i), myId));
        }
        JsonObject payload = Resp.payload("pet_list", list);
        payload.addProperty("count", found.size());
        return Resp.ok(payload);
    }

    /** A like makes a pending request to the other pet and tells its owner; a dislike is only kept. */
    private static Object likeDislike(Req req) {
        JsonObject sender = Owners.pet(req.f("sender_pet_id"));
        JsonObject receiver = Owners.pet(req.f("receiver_pet_id"));
        String action = req.f("action_type");
        if (sender == null || receiver == null || !(action.equals("like") || action.equals("dislike"))) {
            return Resp.fail("Not sent", "The pets or the action are not valid.");
        }
        if (!Db.where("mate_requests", o -> is(o, "sender_pet_id", petId(sender))
                && is(o, "receiver_pet_id", petId(receiver))).isEmpty()) {
            return Resp.ok(null);
        }
        JsonObject r = new JsonObject();
        r.addProperty("request_id", Db.id());
        r.addProperty("sender_pet_id", petId(sender));
        r.addProperty("receiver_pet_id", petId(receiver));
        r.addProperty("status", action.equals("like") ? "pending" : "disliked");
        Db.insert("mate_requests", r);
        if (action.equals("like")) {
            notify(Db.s(receiver, "pet_owner_id"), REQUEST_TYPE, "Mating request",
                    Db.s(sender, "name") + " has sent a mating request to " + Db.s(receiver, "name") + ".", receiver);
            return Resp.ok(null, "Requested", "Your mating request has been sent.");
        }
        return Resp.ok(null);
    }

    private static Object acceptReject(Req req) {
        JsonObject r = Db.first("mate_requests", "request_id", req.f("request_id"));
        String status = req.f("status");
        if (r == null || !is(r, "receiver_pet_id", req.f("pet_id")) || !is(r, "status", "pending")
                || !(status.equals("accept") || status.equals("reject"))) {
            return Resp.fail("Not found", "This mating request is no longer open.");
        }
        r.addProperty("status", status.equals("accept") ? "accepted" : "rejected");
        if (status.equals("accept")) {
            JsonObject sender = Owners.pet(Db.s(r, "sender_pet_id"));
            JsonObject receiver = Owners.pet(Db.s(r, "receiver_pet_id"));
            notify(Db.s(sender, "pet_owner_id"), ACCEPT_TYPE, "Mating request accepted",
                    Db.s(receiver, "name") + " has accepted the mating request of " + Db.s(sender, "name") + ".", sender);
            return Resp.ok(null, "Accepted", "The mating request has been accepted.");
        }
        return Resp.ok(null, "Rejected", "The mating request has been rejected.");
    }

    private static Object flag(Req req) {
        JsonObject by = Owners.pet(req.f("reported_by_pet_id"));
        JsonObject to = Owners.pet(req.f("reported_to_pet_id"));
        if (by == null || to == null) {
            return Resp.fail("Not reported", "The pets are not valid.");
        }
        if (!Db.where("mate_flags", f -> is(f, "reported_by_pet_id", petId(by))
                && is(f, "reported_to_pet_id", petId(to))).isEmpty()) {
            return Resp.fail("Already reported", "You have already reported this pet.");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", Db.id());
        f.addProperty("reported_by_pet_id", petId(by));
        f.addProperty("reported_by_pet_owner_id", Db.s(by, "pet_owner_id"));
        f.addProperty("reported_to_pet_id", petId(to));
        f.addProperty("reported_to_pet_owner_id", Db.s(to, "pet_owner_id"));
        f.addProperty("last_message_id", req.f("last_message_id"));
        f.addProperty("created_on", ChatServer.now());
        Db.insert("mate_flags", f);
        return Resp.ok(null, "Reported", "The pet owner has been reported.");
    }

    /** A notification for an owner; its payload is the owner's own pet, as the notification's screen opens it. */
    private static void notify(String ownerId, String type, String title, String message, JsonObject ownPet) {
        JsonArray payload = new JsonArray();
        payload.add(Db.copy(ownPet));
        Owners.notify(ownerId, type, title, message, payload);
    }
}
