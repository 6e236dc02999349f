/*
 * Reads the top-level "title" string from JSON text. It returns an empty string when the text is
 * null, cannot be parsed or lacks that key.
 */
package com.tellanor.droid.chat.chatserveroperations;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /*** get title from json response **/
    public static String getTitle(String Json) {
        JSONObject mainObject;
        String status = "";
        // getString throws JSONException on a missing key, and the empty catch keeps the ""
        // default.
        try {
            if (Json != null) {
                mainObject = new JSONObject(Json);
                status = mainObject.getString("title");

            }


        } catch (JSONException ex) {
        }
        return status;
    }
}
