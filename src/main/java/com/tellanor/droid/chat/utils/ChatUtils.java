package com.tellanor.droid.chat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.util.Log;

import com.tellanor.droid.utils.TellanorApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatUtils {

    private static final String TAG = "ChatUtils";

    /**
     * Shows a dialog with an OK button. A dialog needs an activity, so a non-activity context
     * falls back to the activity in front; with none, nothing is shown.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        Activity activity = context instanceof Activity ? (Activity) context
                : TellanorApplication.getInstance() != null ? TellanorApplication.getInstance().getCurrentActivity() : null;
        if (activity == null || activity.isFinishing()) {
            ChatLogUtils.printLog(Log.WARN, TAG, "no activity to show: " + message);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * @return the reverse-geocoding URL of a point; the maps host is read from the system
     * property tellanor.maps.url
     */
    public static String getLocationInfo(double latitude, double longitude) {
        return System.getProperty("tellanor.maps.url", "https://maps.googleapis.com")
                + "/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true";
    }

    /**
     * Fetches a geocoding URL and returns its results as addresses, with the formatted address as
     * address line 0; null when the call fails. Must run off the main thread.
     */
    public static List<Address> getAddrByWeb(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            JSONArray results = new JSONObject(body.toString()).getJSONArray("results");
            List<Address> addresses = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, result.getString("formatted_address"));
                JSONObject location = result.optJSONObject("geometry") != null
                        ? result.getJSONObject("geometry").optJSONObject("location") : null;
                if (location != null) {
                    address.setLatitude(location.getDouble("lat"));
                    address.setLongitude(location.getDouble("lng"));
                }
                addresses.add(address);
            }
            return addresses;
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
