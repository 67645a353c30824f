/*
 * Sends a Volley POST to the given URL and hands the unparsed NetworkResponse, with its status,
 * headers and body bytes, to the listener on success, while failures go to the error listener. The
 * cache entry is derived from the response headers through HttpHeaderParser.
 */
package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A POST request that delivers the server's raw response.
 */
public class BaseRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;

    public BaseRequest(String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
