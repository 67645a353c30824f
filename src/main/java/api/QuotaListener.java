/*
 * Parses a quota request's JSON response body and reports the outcome to the QuotaCallback.
 * Success requires code 200 and both quota strings; any other outcome reports failure with nulls.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuotaListener implements Response.Listener<String> {
    final QuotaLoader loader;
    final QuotaLoader.QuotaCallback callback;

    public QuotaListener(QuotaLoader loader, QuotaLoader.QuotaCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject data = new JSONObject(response);
            // A body like {"code":200,"result":{"Quota":"10","QuotaNow":"3"}} yields true, "10"
            // and "3"; any other code yields false.
            if (data.getInt("code") == 200) {
                JSONObject result = data.getJSONObject("result");
                String quota = result.getString("Quota");
                String quota_now = result.getString("QuotaNow");
                callback.onQuotaResult(true, quota, quota_now); //Success
            } else {
                callback.onQuotaResult(false, null, null); //Failed
            }
        } catch (JSONException e) {
            // Missing keys or a malformed body land here, so the callback still fires once with a
            // failure.
            e.printStackTrace();
            callback.onQuotaResult(false, null, null); //Failed
        }
    }
}
