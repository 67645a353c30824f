/*
 * Volley success listener that decodes the NetworkResponse bytes with the platform default charset
 * and reports true if they parse as a JSON object, otherwise it logs the parse error and reports
 * false.
 */
package api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarUploadSuccessListener implements Response.Listener {
    final ServerCheck serverCheck;
    final ServerCheck.ServerCheckCallback callback;

    public AvatarUploadSuccessListener(ServerCheck serverCheck, ServerCheck.ServerCheckCallback callback) {
        this.serverCheck = serverCheck;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Object response) {
        // The cast expects the request to deliver NetworkResponse objects to this listener.
        NetworkResponse networkResponse = ((NetworkResponse) response);
        try {
            String body = new String(networkResponse.data);
            // the body only has to parse as JSON to count as success
            new JSONObject(body);
            this.callback.onResult(true);
            return;
        }
        catch (JSONException e) {
            e.printStackTrace();
            this.callback.onResult(false);
            return;
        }
    }
}
