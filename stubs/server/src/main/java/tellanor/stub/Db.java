package tellanor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * The server's data, in memory: tables of JSON objects keyed as the app reads them. Handlers run one at a time
 * (Server synchronises on Db.class), so plain collections serve.
 */
public class Db {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final AtomicLong SEQ = new AtomicLong(100);
    private static final Map<String, List<JsonObject>> TABLES = new HashMap<>();

    /** A new id, unique across tables. */
    static String id() {
        return String.valueOf(SEQ.incrementAndGet());
    }

    static synchronized List<JsonObject> all(String table) {
        return TABLES.computeIfAbsent(table, t -> new ArrayList<>());
    }

    static synchronized JsonObject insert(String table, JsonObject row) {
        all(table).add(row);
        return row;
    }

    static synchronized List<JsonObject> where(String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(table)) {
            if (p.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    static List<JsonObject> where(String table, String key, String value) {
        return where(table, o -> value.equals(s(o, key)));
    }

    static JsonObject first(String table, String key, String value) {
        List<JsonObject> l = where(table, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    static synchronized boolean remove(String table, JsonObject row) {
        return all(table).remove(row);
    }

    /** The string value of a key, "" when absent or null. */
    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Copies the request's fields (those named) into the row as strings. */
    static JsonObject put(JsonObject row, Req req, String... keys) {
        for (String k : keys) {
            if (req.fields.containsKey(k)) {
                row.addProperty(k, req.f(k));
            }
        }
        return row;
    }

    static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }
}
