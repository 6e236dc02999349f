package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Operator calls (/admin/name?query), what an operator does outside the app. Answers are plain JSON: the row
 * acted on, or {"error": "..."}.
 */
public class Admin {
    static void register() {
        // Approves a waiting vet, by e-mail.
        Server.ADMIN.put("approve-vet", req -> set(Db.first("vets", "email", req.f("email")), "is_approved", "1"));
        // Deactivates a vet or an owner, by e-mail.
        Server.ADMIN.put("deactivate", req -> set(Accounts.byEmail(req.f("email")), "is_active", "0"));
        // Makes an owner as a vet adding them would: email, mobile, name, password, is_otp_verified, created_by.
        Server.ADMIN.put("create-owner", req -> {
            if (Accounts.byEmail(req.f("email")) != null) {
                return error("email already registered");
            }
            JsonObject o = Accounts.newOwner(req.f("name"), req.f("email"), req.f("mobile"), req.f("password"),
                    req.f("created_by"));
            return set(o, "is_otp_verified", req.has("is_otp_verified") ? req.f("is_otp_verified") : "0");
        });
        // The stored vet or owner row with this e-mail, password and device included.
        Server.ADMIN.put("user", req -> {
            JsonObject row = Accounts.byEmail(req.f("email"));
            return row == null ? error("no such user") : row;
        });
        // The mails the server has sent (table "mails": to, subject, body), to one address or all.
        Server.ADMIN.put("mails", req -> {
            JsonArray out = new JsonArray();
            Db.where("mails", o -> !req.has("to") || Db.s(o, "to").equalsIgnoreCase(req.f("to"))).forEach(out::add);
            return out;
        });
    }

    /** Keeps a mail the server sends, for the operator call "mails". */
    static void mail(String to, String subject, String body) {
        JsonObject m = new JsonObject();
        m.addProperty("id", Db.id());
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("body", body);
        Db.insert("mails", m);
    }

    private static JsonObject set(JsonObject row, String key, String value) {
        if (row == null) {
            return error("no such user");
        }
        row.addProperty(key, value);
        return row;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
