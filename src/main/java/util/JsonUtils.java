/*
 * Small JSON and string helpers: one trims a domain off an address, and one turns a JSON list of
 * ICE candidates into seven-column string rows that getPriorityFor reads.
 */
package util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class JsonUtils {


    /**
     * Example: "1001@host" gives "1001"; null or empty gives an empty string; text without @ is
     * returned as is.
     */
    public static final String stripDomain(String phone) {
        if (TextUtils.isEmpty(phone)) return "";
        if (phone.contains("@"))
            return phone.substring(0, phone.indexOf("@"));
        else return phone;
    }


    public static String[][] parseIceCandidates(String iceServerJson, String key) {
        JSONArray jsonData = null;
        JSONObject jsonObject = null;
        // A side with no list gives no rows, and a field a candidate lacks is left empty.
        String[][] candidates = new String[0][7];
        int index;

        try {
            jsonObject = new JSONObject(iceServerJson);
            jsonData = jsonObject.getJSONArray(key);
            // If an element is not an object, rows already read keep their values and later rows
            // keep seven null entries.
            candidates = new String[jsonData.length()][7];
            for (index = 0; index < jsonData.length(); index++) {

                jsonObject = jsonData.getJSONObject(index);
                candidates[index] = new String[]{
                        jsonObject.optString("address"),
                        jsonObject.optString("protocol"),
                        jsonObject.optString("port"),
                        jsonObject.optString("foundation"),
                        jsonObject.optString("priority"),
                        jsonObject.optString("type"),
                        jsonObject.optString("component")
                };

            }

        } catch (JSONException e) {
            // Errors are only printed, so callers always get an array back.
            e.printStackTrace();
        }
        return candidates;
    }

}
