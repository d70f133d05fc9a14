/*
 * Every method parses the text again, reads or changes one key and serialises the result, so each
 * chained put in EMMAgent costs a full parse.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** One key of a JSON object's text; a text that isn't one counts as an empty object. */
public class AppCanString {

    public static String getString(String json, String key) {
        // A missing key or unparsable text gives "".
        return parse(json).optString(key);
    }

    public static String putString(String json, String key, String value) {
        try {
            return parse(json).put(key, value).toString();
        } catch (JSONException e) {
            // put throws only on a null key; the input then comes back as it was.
            return json;
        }
    }

    public static String remove(String json, String key) {
        JSONObject object = parse(json);
        object.remove(key);
        return object.toString();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
