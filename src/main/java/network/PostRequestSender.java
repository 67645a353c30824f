/*
 * Sends a POST with a raw byte body built on BaseRequest and hands the caller the whole
 * NetworkResponse, so the status code, headers and raw data all reach the listener. The
 * constructor builds, configures and queues the request in one step through AppController. The
 * body array is given back unchanged by getBody, so the caller chooses its encoding. No progress
 * dialog is shown, and the request allows up to 200 seconds with no retry.
 */
package network;

import application.AppController;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import util.DialogUtil;

public final class PostRequestSender
{
    // url: Url to send HTTP Request
    // headers: Headers required to send request properly
    // body: Body data in bytes
    // listener:
    //      onResponse(NetworkResponse) -> Returns result of request
    // errorListener:
    //      onErrorResponse(VolleyError) -> Returns error of request
    // TAG: Tag under which the request is queued
    public PostRequestSender(
            String url,
            final Map<String, String> headers,
            final byte[] body,
            final Response.Listener<NetworkResponse> listener,
            final Response.ErrorListener errorListener,
            final String TAG)
    {
        // Both values are fixed. With the flag false neither callback touches the progress dialog,
        // and with params null getParams always defers to BaseRequest.
        final boolean progressEnabled = false;
        final Map<String, String> params = null;
        BaseRequest stringRequest = new BaseRequest(url,
                new Response.Listener<NetworkResponse>()
                {
                    @Override
                    public void onResponse(NetworkResponse response)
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
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                if (params == null)
                    return super.getParams();
                else
                {
                    return params;
                }
            }

            // Null headers defer to BaseRequest's own headers; otherwise the given map is used
            // whole.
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

            // The same array is returned by reference each time Volley asks for it, so changing
            // its contents before the request is sent changes what goes out.
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                return body;
            }
        };
        // A 200000 ms (200 s) timeout with zero retries: a timed-out upload is reported once to
        // errorListener rather than resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                200000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        AppController.getInstance().addToRequestQueue(stringRequest, TAG);
    }
}
