/*
 * Fetches app settings over Volley. loadSettings wraps the caller's SettingsCallback in a success
 * listener and an error listener, then hands both to StringRequestSender with the endpoint and a
 * single form parameter. Every outcome reaches the callback either as true with four strings or as
 * false with nulls. VersionCallback is declared here for the version listeners.
 */
package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import network.StringRequestSender;

public final class SettingsLoader {

    public Context context;

    public SettingsLoader(Context mContext) {
        this.context = mContext;
    }

    public interface SettingsCallback {
        void onSettingsResult(boolean isSuccess, String bgUrl, String launcherUrl, String hAndroid, String last_updated);
    }

    /**
     * The callback is final so that the anonymous listeners below can capture it.
     */
    public final void loadSettings(final SettingsCallback callback) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // All four keys are read before calling back, so a code 200 body missing any
                    // of them fails through the JSONException path rather than giving a partial
                    // success.
                    if (data.getInt("code") == 200) {
                        String bgUrl = data.getString("bg_url");
                        String launcherUrl = data.getString("laucher_url");
                        String h_android = data.getString("h_android");
                        String last_updated = data.getString("last_updated");
                        callback.onSettingsResult(true, bgUrl, launcherUrl, h_android, last_updated);
                    } else {
                        callback.onSettingsResult(false, null, null, null, null);   //Failed
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onSettingsResult(false, null, null, null, null); //Failed
                }
            }
        };

        // Network or HTTP errors skip parsing entirely and report failure with nulls.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onSettingsResult(false, null, null, null, null);   //Failed
            }
        };

        String url = "https://api.example/app/get-setting";
        String tag = "get-setting";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("key", "0");
        new StringRequestSender(this.context, url, null, parameters, listener, errorListener, false, tag);
    }

    /**
     * VersionListener and VersionErrorListener take a SettingsLoader and report through this
     * interface.
     */
    public interface VersionCallback {
        void onVersionResult(boolean isSuccess, String versionCode);
    }
}
