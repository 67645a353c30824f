/*
 * Asks the server to place a call from a room to a set of numbers and reports the outcome through
 * a BoolCallback. callTo puts the room and numbers into form parameters, wraps the callback in a
 * string listener and an error listener, and hands all of it to a StringRequestSender, which is
 * constructed and not kept.
 */
package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import network.StringRequestSender;

import java.util.HashMap;
import java.util.Map;

public final class CallApi {
  public Context context;

  public CallApi(Context context) {
    this.context = context;
  }

  /**
   * Callback shape taken by CallToSuccessListener and CallToErrorListener, which pass the raw
   * response string or null as the message.
   */
  public interface MessageCallback {
    void onResult(boolean ok, String message);
  }

  public void callTo(String roomId, String numbers, final BoolCallback callback) {
    Response.Listener listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // Any body other than the exact string "0" counts as success, including an empty body.
        if (!response.equals("0")) {
          callback.onResult(true);
        } else {
          callback.onResult(false);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callback.onResult(false);
      }
    };

    Map<String, String> params = new HashMap<>();
    params.put("room", roomId);
    params.put("call_to", numbers);

    // Passes null headers and false for the dialog flag, unlike the SubscriberApi requests, which
    // send User-Login and Call-ID.
    new StringRequestSender(context, URL_CALL_TO,
        null, params, listener, errorListener, false, TAG_CALL_TO);
  }

  public interface BoolCallback {
    void onResult(boolean ok);
  }

  private static String TAG_CALL_TO = "call_to";
  private static String URL_CALL_TO = "http://203.0.113.10:8081/call_to";
}
