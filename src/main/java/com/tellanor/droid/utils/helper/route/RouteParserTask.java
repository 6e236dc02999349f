package com.tellanor.droid.utils.helper.route;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tellanor.droid.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a Google Directions answer off the main thread into the polyline of its first route.
 * The path is the concatenation of the steps' polylines of every leg, or the route's
 * overview_polyline when the route has no step polylines. The callback is called exactly once,
 * on the main thread, with null when the answer holds no route (empty text, bad JSON, a status
 * other than OK, no points).
 */
public class RouteParserTask extends AsyncTask<String, Integer, PolylineOptions> {
    private static final String TAG = RouteParserTask.class.getSimpleName();

    private final int mLineWidth;
    private final OnRouteParsingCallback mCallback;

    /**
     * @param lineWidth width of the drawn route in pixels.
     */
    public RouteParserTask(int lineWidth, OnRouteParsingCallback callback) {
        this.mLineWidth = lineWidth;
        this.mCallback = callback;
    }

    @Override
    protected PolylineOptions doInBackground(String... jsonData) {
        try {
            List<LatLng> points = parseRoute(jsonData[0]);
            if (points == null || points.isEmpty()) {
                return null;
            }
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(points);
            lineOptions.width(mLineWidth);
            lineOptions.color(Color.BLUE);
            return lineOptions;
        } catch (Exception e) {
            AppLogger.error(TAG, false, "Route parsing failed => " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(PolylineOptions polylineOptions) {
        super.onPostExecute(polylineOptions);
        if (mCallback != null) {
            mCallback.onRouteParsingCompleted(polylineOptions);
        }
    }

    /**
     * @return the points of the first route, or null when there is none.
     */
    static List<LatLng> parseRoute(String json) throws Exception {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        JSONObject root = new JSONObject(json);
        String status = root.optString("status", "OK");
        if (!"OK".equalsIgnoreCase(status)) {
            return null;
        }
        JSONArray routes = root.optJSONArray("routes");
        if (routes == null || routes.length() == 0) {
            return null;
        }
        JSONObject route = routes.getJSONObject(0);

        List<LatLng> path = new ArrayList<>();
        JSONArray legs = route.optJSONArray("legs");
        if (legs != null) {
            for (int i = 0; i < legs.length(); i++) {
                JSONArray steps = legs.getJSONObject(i).optJSONArray("steps");
                if (steps == null) {
                    continue;
                }
                for (int j = 0; j < steps.length(); j++) {
                    JSONObject polyline = steps.getJSONObject(j).optJSONObject("polyline");
                    if (polyline != null) {
                        path.addAll(decodePolyline(polyline.optString("points", "")));
                    }
                }
            }
        }
        if (path.isEmpty()) {
            JSONObject overview = route.optJSONObject("overview_polyline");
            if (overview != null) {
                path.addAll(decodePolyline(overview.optString("points", "")));
            }
        }
        return path;
    }

    /**
     * Decodes a polyline in Google's encoded polyline format.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            if (index >= len) {
                break;
            }
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
