/*
 * Merges top-level keys of each present catalogue/<area>.json into one shared object; later areas
 * overwrite.
 */
package tellanor.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Catalogue data the app only reads (pet types, vaccinations, medicines, plans ...), from catalogue/*.json, one file an area. */
public class Catalogue {
    static JsonObject data = new JsonObject();

    static void load() throws Exception {
        for (String area : new String[]{"accounts", "records", "billing", "owners", "matemaking"}) {
            InputStream in = Catalogue.class.getResourceAsStream("/catalogue/" + area + ".json");
            if (in == null) {
                continue;
            }
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
            }
        }
    }
}
