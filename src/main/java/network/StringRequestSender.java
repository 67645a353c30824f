/*
 * Sends a GET whose query string is built from a parameter map and delivers the response text
 * through AppController's Volley queue. A success with a non-empty body goes to listener, while an
 * empty body is turned into an error. On failure, any error body the server returned is decoded as
 * UTF-8 and also passed to listener, so server error messages arrive on the success path and
 * callers must inspect the text themselves. Only failures without a response body reach
 * errorListener.
 */
package network;

import android.content.Context;
import android.text.TextUtils;

import application.AppController;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import util.DialogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class StringRequestSender
{
    public StringRequestSender(
            Context context,
            String url,
            final Map<String, String> headers,
            final Map<String, String> params,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener,
            final boolean progressEnabled,
            final String TAG)
    {
        if(progressEnabled) DialogUtil.showProgress(context);
        // Keys follow the map's iteration order. For example, {id=7, page=2} on "/items" gives
        // "/items?id=7&page=2". Values are concatenated exactly as given.
        if(params != null)//Append params to URL
        {
            boolean isFirst = true;
            for(String key : params.keySet())
            {
                if(isFirst)
                {
                    url += "?" + key + "=" + params.get(key);
                    isFirst = false;
                }
                else
                    url += "&" + key + "=" + params.get(key);
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)//Success case
                    {
                        if (progressEnabled)
                            DialogUtil.dismissProgress();
                        // TextUtils.isEmpty treats both null and "" as empty. Such a response goes
                        // to errorListener as a new VolleyError with no networkResponse, so by
                        // that field it looks the same as a connection failure.
                        if(!TextUtils.isEmpty(response))
                            listener.onResponse(response);
                        else //Returns empty
                            errorListener.onErrorResponse(new VolleyError());
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)//Error case
                    {

                        if (progressEnabled)
                            DialogUtil.dismissProgress();

                        // For example, a 404 with an HTML body reaches listener as that HTML
                        // string. A failure with no response, such as no connection, goes to
                        // errorListener.
                        if(error.networkResponse != null)//Try to get error data if any
                        {
                            byte[] htmlBodyBytes = error.networkResponse.data;
                            if (htmlBodyBytes != null && htmlBodyBytes.length > 0)
                            {
                                // UTF-8 is assumed whatever charset the response declares.
                                String errorResponse = new String(htmlBodyBytes, StandardCharsets.UTF_8);
                                listener.onResponse(errorResponse);
                            }
                            else // Couldnt receive error data from network
                                errorListener.onErrorResponse(error);
                        }
                        else //Network error
                            errorListener.onErrorResponse(error);
                    }
                })
        {
            // Null headers fall back to StringRequest's defaults; a non-null map replaces them
            // entirely.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                if(headers == null)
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
        // A 10000 ms timeout with zero retries, the same policy as the JSON sender.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        AppController.getInstance().addToRequestQueue(stringRequest, TAG);
    }
}
