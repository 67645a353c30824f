/*
 * Parses the version response and reports the version_code inside the android_5 object to the
 * VersionCallback. No status code is checked, only that the keys are present.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionListener implements Response.Listener<String> {
    final SettingsLoader loader;
    final SettingsLoader.VersionCallback callback;

    public VersionListener(SettingsLoader loader, SettingsLoader.VersionCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject data = new JSONObject(response);
            JSONObject data2 = data.getJSONObject("android_5");
            // Fails the parse when the version name is missing
            data2.getString("version_name");
            // For {"android_5":{"version_name":"1.2","version_code":"12"}} the callback receives
            // true and "12".
            String versionCode = data2.getString("version_code");
            callback.onVersionResult(true, versionCode);
        } catch (JSONException e) {
            // A missing android_5 object, a missing key or an unparsable body ends here with false
            // and null.
            e.printStackTrace();
            callback.onVersionResult(false, null);
        }
    }
}
