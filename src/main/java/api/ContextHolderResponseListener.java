/*
 * Checks that a JSON response for ContextHolder requests carries an integer "code" field; when it
 * does not, the JSONException is printed and the response is otherwise ignored.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextHolderResponseListener implements Response.Listener<JSONObject> {
    final ContextHolder contextHolder;
    final ContextHolder.EmptyCallback callback;

    public ContextHolderResponseListener(ContextHolder contextHolder, ContextHolder.EmptyCallback callback) {
        this.contextHolder = contextHolder;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            response.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
