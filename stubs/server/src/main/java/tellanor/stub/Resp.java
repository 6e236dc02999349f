package tellanor.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The envelope every API answer comes in: success, error{title,message}, message{title,message}, payload{...}. */
public class Resp {
    static JsonObject ok(JsonObject payload) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("payload", payload == null ? new JsonObject() : payload);
        return o;
    }

    /** A successful answer with a message the app shows (message.msg / message.title). */
    static JsonObject ok(JsonObject payload, String title, String message) {
        JsonObject o = ok(payload);
        o.add("message", pair(title, message));
        return o;
    }

    static JsonObject fail(String title, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("error", pair(title, message));
        return o;
    }

    /** A payload holding one key. */
    static JsonObject payload(String key, JsonElement value) {
        JsonObject p = new JsonObject();
        p.add(key, value);
        return p;
    }

    private static JsonObject pair(String title, String message) {
        JsonObject m = new JsonObject();
        m.addProperty("title", title);
        m.addProperty("message", message);
        return m;
    }
}
