package tellanor.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Catalogue data the app only reads (pet types, vaccinations, medicines, plans ...), from catalogue.json. */
public class Catalogue {
    static JsonObject data = new JsonObject();

    static void load() throws Exception {
        try (InputStreamReader r = new InputStreamReader(Catalogue.class.getResourceAsStream("/catalogue.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
