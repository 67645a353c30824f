/*
 * Sends one high-priority JSON POST through the app-wide Volley queue held by AppController, and
 * does all of its work in the constructor. An optional progress dialog is shown before the request
 * is queued. It is dismissed in whichever callback fires, before the caller's success or error
 * listener runs. Custom headers replace Volley's defaults when given, and the request times out
 * after ten seconds with no retry.
 */
package network;

import android.content.Context;

import application.AppController;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import util.DialogUtil;

import java.util.Map;

import org.json.JSONObject;

public final class JsonRequestSender
{
    /**
     * POSTs body as JSON.
     */
    public JsonRequestSender(Context context,
                             String url,
                             final Map<String, String> headers,
                             JSONObject body,
                             final Response.Listener<JSONObject> listener,
                             final Response.ErrorListener errorListener,
                             final boolean progressEnabled,
                             final String TAG)
    {
        // showProgress and the two dismissProgress calls test the same flag, so with
        // progressEnabled false no dialog is touched at all.
        if (progressEnabled)
            DialogUtil.showProgress(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        if (progressEnabled)
                            DialogUtil.dismissProgress();
                        listener.onResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (progressEnabled)
                            DialogUtil.dismissProgress();
                        errorListener.onErrorResponse(error);
                    }
                })
        {
            // A null map falls back to Volley's default headers. A non-null map is sent whole, so
            // it must hold every header the server needs.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                if (headers == null)
                    return super.getHeaders();
                else
                {
                    return headers;
                }
            }

            @Override
            public Priority getPriority()
            {
                return Priority.HIGH;
            }
        };
        // A 10000 ms timeout with zero retries means a slow POST fails once instead of being
        // resent, so the body is not submitted a second time.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        // Queuing comes last, so the retry policy and overrides are already in place before Volley
        // can start the request.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, TAG);
    }
}
