/*
 * Volley error handler for a quota request: any network or server error is reported to the
 * QuotaCallback as a failure with null quota values.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class QuotaErrorListener implements Response.ErrorListener {
    final QuotaLoader loader;
    final QuotaLoader.QuotaCallback callback;

    public QuotaErrorListener(QuotaLoader loader, QuotaLoader.QuotaCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onQuotaResult(false, null, null); //Failed
    }
}
