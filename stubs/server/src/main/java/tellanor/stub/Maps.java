package tellanor.stub;

/** Stand-in for the map web services: geocoding and directions. */
public class Maps {
    static String answer(String name, Req req) {
        return "{\"status\":\"ZERO_RESULTS\",\"results\":[],\"routes\":[]}";
    }
}
