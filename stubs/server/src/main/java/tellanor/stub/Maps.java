/*
 * Answers geocoding and directions requests from the server's own data, not from the public Google
 * Geocoding and Directions APIs. A geocode gives the latitude and longitude stored on a vet with
 * that address, or a fixed point worked out from the address text. A route is a single straight
 * step between the two points, and its distance is the great-circle length on a 6371 km sphere,
 * where the real services follow roads.
 */
package tellanor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Stand-in for the map web services. Geocoding (?address=...) answers the coordinates the server holds for a vet
 * with that address (the vet row's latitude/longitude), else a fixed point derived from the address text.
 * Directions (?origin=lat,lng&destination=lat,lng) answers a straight route between the two points as an encoded
 * polyline, in the Directions answer's shape.
 */
public class Maps {
    static String answer(String name, Req req) {
        JsonObject o = req.fields.containsKey("address") ? geocode(req.f("address"))
                : directions(req.f("origin"), req.f("destination"));
        return o.toString();
    }

    private static JsonObject geocode(String address) {
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        o.add("results", results);
        if (address.isEmpty()) {
            o.addProperty("status", "ZERO_RESULTS");
            return o;
        }
        double lat;
        double lng;
        List<JsonObject> vets = Db.where("vets", v -> v.has("user_address") && v.get("user_address").isJsonObject()
                && Db.s(v.getAsJsonObject("user_address"), "address").trim().equalsIgnoreCase(address)
                && !Db.s(v, "latitude").isEmpty() && !Db.s(v, "longitude").isEmpty());
        try {
            lat = Double.parseDouble(Db.s(vets.get(0), "latitude"));
            lng = Double.parseDouble(Db.s(vets.get(0), "longitude"));
        } catch (Exception e) {
            // No stored point: one derived from the text, the same each time, within 8..32 N, 70..90 E.
            int h = address.toLowerCase().replaceAll("\\s+", " ").hashCode();
            lat = 8 + Math.floorMod(h, 24000) / 1000.0;
            lng = 70 + Math.floorMod(h / 24000, 20000) / 1000.0;
        }
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", address);
        result.add("geometry", geometry);
        results.add(result);
        o.addProperty("status", "OK");
        return o;
    }

    private static JsonObject directions(String origin, String destination) {
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        o.add("routes", routes);
        double[] a = point(origin);
        double[] b = point(destination);
        if (a == null || b == null) {
            o.addProperty("status", "INVALID_REQUEST");
            return o;
        }
        String line = encode(a, b);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", line);
        JsonObject distance = new JsonObject();
        long metres = Math.round(metres(a, b));
        distance.addProperty("value", metres);
        distance.addProperty("text", String.format(java.util.Locale.US, "%.1f km", metres / 1000.0));
        JsonObject step = new JsonObject();
        step.add("polyline", polyline);
        step.add("distance", distance);
        step.add("start_location", latLng(a));
        step.add("end_location", latLng(b));
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        leg.add("distance", distance);
        leg.add("start_location", latLng(a));
        leg.add("end_location", latLng(b));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        o.addProperty("status", "OK");
        return o;
    }

    private static double[] point(String s) {
        try {
            String[] p = s.split(",");
            double lat = Double.parseDouble(p[0].trim());
            double lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline of the points: each coordinate in 1e-5 degrees, as a delta from the one before. */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
