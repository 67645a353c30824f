/*
 * Client for the subscriber directory service. Each request method wraps the caller's callback in
 * a Volley success listener and error listener, collects parameters plus User-Login and Call-ID
 * headers taken from CallState, and hands everything to a StringRequestSender or JsonRequestSender
 * that is constructed and not kept. Most methods first call cancelRequests with their own tag, so
 * a new call replaces a pending one of the same kind. A completed request reaches its callback
 * with a success flag, and failures carry null data; a cancelled request, in Volley, delivers to
 * neither listener.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

import application.AppController;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.CallHistoryItem;
import data.Contact;
import data.ContactDetail;

import network.JsonRequestSender;
import network.StringRequestSender;

import util.CallState;
import util.DateUtil;
import util.DialogUtil;
import util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context handed to each sender; the header values come from CallState statics read
 * at call time.
 */
public final class SubscriberApi {
  public Context context;

  public SubscriberApi(Context context) {
    this.context = context;
  }

  /**
   * success is true only for code 200, with a non-null and possibly empty list; otherwise
   * resultList is null.
   */
  public interface ContactListCallback {
    void onResult(boolean success, ArrayList<ContactDetail> resultList);
  }

  /**
   * Searches contacts by name. Because any pending search-by-name request is cancelled first, only
   * the newest search's result reaches a callback.
   */
  public void searchByName(final String name, boolean useDialog, final ContactListCallback callback) {
    final String TAG_REQUEST = "search-by-name";
    // cancelRequests also dismisses the progress dialog before the new request may show it again.
    cancelRequests(TAG_REQUEST);

    Response.Listener listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject root = new JSONObject(response);
          int code = root.getInt("code");
          if (code == 200) {
            long ts = root.getLong("time_now");
            JSONArray users = root.getJSONArray("result");
            ArrayList<ContactDetail> resultList = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
              JSONObject u = users.getJSONObject(i);
              ContactDetail cd = new ContactDetail();
              // This endpoint keys the email as "email_address", unlike the "email" key read by
              // ContactListResponseListener and ContactSearchResponseListener.
              cd.userName = JsonUtils.stripDomain(u.getString("email_address"));
              cd.emailAddress = u.getString("email_address");
              cd.numberRegistered = u.getString("number_registered");
              cd.ipPhone = u.getString("ip_phone");
              cd.lastAccess = u.getString("last_access");
              // The top-level server time is copied into each entry so all share one reference.
              cd.timeNow = ts;
              resultList.add(cd);
            }
            callback.onResult(true, resultList);
          } else {
            callback.onResult(false, null);
          }

        } catch (JSONException e) {
          e.printStackTrace();
          callback.onResult(false, null);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
      }
    };

    // The name is percent-encoded before it enters the params map; for example "Ann Lee" becomes
    // "Ann+Lee". UTF-8 is always available in Java, so the catch only logs, and a null name throws
    // NullPointerException before any request is sent.
    String q = name;
    try {
      q = URLEncoder.encode(q, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    Map<String, String> params = new HashMap<>();
    params.put("name", q);

    Map<String, String> headers = new HashMap<>();
    // The map captures the CallState values as they are when this method runs.
    headers.put("User-Login", CallState.userLogin);
    headers.put("Call-ID",CallState.callId);

    // The sender is not kept. Its tag is the only handle cancelRequests has on this request.
    new StringRequestSender(context, URL_SEARCH_BY_NAME, headers, params, listener, errorListener, useDialog, TAG_REQUEST);
  }

  /**
   * Receives true only for a 200 code via BoolResponseListener, and false from BoolErrorListener
   * on any failure.
   */
  public interface BoolCallback {
    void onResult(boolean ok);
  }

  /**
   * contact is non-null only when success is true.
   */
  public interface ContactCallback {
    void onResult(boolean success, ContactDetail contact);
  }

  /**
   * Fetches one contact's full profile, sending the email as the "username" parameter, after
   * cancelling any earlier get-contact request.
   */
  public void getContact(String email, boolean useDialog, final ContactCallback callback) {
    final String TAG_REQUEST = "get-contact";
    cancelRequests(TAG_REQUEST);

    Response.Listener listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject root = new JSONObject(response);
          int code = root.getInt("code");
          if (code == 200) {
            JSONObject user = root.getJSONObject("result");
            ContactDetail cd = new ContactDetail();
            cd.companyName = user.getString("company");
            cd.department = user.getString("department");
            // Here userName holds the full name, not a stripped email as in the list endpoints.
            cd.userName = user.getString("full_name");
            cd.emailAddress = user.getString("email");
            cd.numberRegistered = user.getString("number_registered");
            cd.ipPhone = user.getString("ip_phone");
            cd.phoneNumber = user.getString("mobile");
            cd.avatar = user.getString("icon_avatar");
            cd.employeeId = user.getString("MANV");
            cd.lastAccess = user.getString("last_access");
            // For this endpoint "time_now" sits inside the user object, not at the top level.
            cd.timeNow = user.getLong("time_now");
            // Birthday arrives as yyyy-MM-dd and is stored as dd/MM/yyyy, the form updateMobile
            // expects back.
            String bDate = user.getString("birthday");
            if (!TextUtils.isEmpty(bDate)) {
              Calendar cal = DateUtil.parseDate("yyyy-MM-dd", bDate);
              bDate = DateUtil.formatDate(cal, "dd/MM/yyyy");
            } else {
              // An empty birthday stays empty instead of being parsed.
              bDate = "";
            }
            cd.birthday = bDate;
            callback.onResult(true, cd);
          } else {
            callback.onResult(false, null);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onResult(false, null);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
      }
    };

    Map<String, String> params = new HashMap<>();
    params.put("username", email);
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Login", CallState.userLogin);
    headers.put("Call-ID", CallState.callId);
    new StringRequestSender(context, URL_GET_CONTACT, headers, params, listener, errorListener, useDialog, TAG_REQUEST);
  }

  /**
   * message carries the server's "msg" on a non-200 reply and is null on network failure or bad
   * JSON.
   */
  public interface MessageCallback {
    void onResult(boolean success, String message);
  }

  /**
   * Posts a JSON body with the logged-in user, the new mobile number and the birthday. Unlike the
   * other request methods it does not cancel earlier requests with its tag, so overlapping updates
   * can both complete and both call back.
   */
  public void updateMobile(final String mobile, String bDate, boolean useDialog, final MessageCallback callback) {
    final String TAG_REQUEST = "update-mobile";
    com.android.volley.Response.Listener listener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          int code = response.getInt("code");
          if (code == 200) {
            callback.onResult(true, null);
          } else {
            String msg = response.getString("msg");
            callback.onResult(false, msg);
          }

        } catch (JSONException e) {
          e.printStackTrace();
          callback.onResult(false, null);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
      }
    };

    // The reverse of getContact: dd/MM/yyyy comes in and yyyy-MM-dd goes out. An empty string is
    // sent as given, and a null one makes org.json's put drop the "birthday" key.
    if (!TextUtils.isEmpty(bDate)) {
      Calendar c = DateUtil.parseDate("dd/MM/yyyy", bDate);
      bDate = DateUtil.formatDate(c, "yyyy-MM-dd");
    }

    JSONObject obj = new JSONObject();
    // A JSON error here is only logged; the request is still sent with whatever fields were set.
    try {
      obj.put("username", CallState.userLogin);
      obj.put("mobile", mobile);
      obj.put("birthday", bDate);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Map<String, String> headers = new HashMap<>();
    headers.put("User-Login", CallState.userLogin);
    headers.put("Call-ID", CallState.callId);
    // JsonRequestSender hands the success listener a parsed JSONObject rather than a string.
    new JsonRequestSender(context, URL_UPDATE_MOBILE, headers, obj, listener, errorListener, useDialog, TAG_REQUEST);
  }

  /**
   * resultList is null whenever success is false.
   */
  public interface SubscriberListCallback {
    void onResult(boolean success, ArrayList<Contact> resultList);
  }

  /**
   * Searches subscribers by a free-text key without a progress dialog; a newer search cancels a
   * pending one.
   */
  public void searchSubscriber(String query, final SubscriberListCallback callback) {
    final String TAG_REQUEST = "search";
    cancelRequests(TAG_REQUEST);

    Response.Listener listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject root = new JSONObject(response);
          int code = root.getInt("code");
          if (code == 200) {
            JSONArray users = root.getJSONArray("result");
            ArrayList<Contact> resultList = new ArrayList<>();
            for (int i = 0; i < users.length(); ++i) {
              JSONObject user = users.getJSONObject(i);
              Contact sub = new Contact();
              // Only the stripped email and the registered number are kept for each subscriber.
              sub.email = JsonUtils.stripDomain(user.getString("email"));
              sub.numberRegister = user.getString("number_registered");
              resultList.add(sub);
            }
            callback.onResult(true, resultList);
          } else {
            callback.onResult(false, null);
          }

        } catch (JSONException e) {
          e.printStackTrace();
          callback.onResult(false, null);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
      }
    };

    Map<String, String> params = new HashMap<>();
    // Unlike searchByName, the query goes into the params map without URL-encoding.
    params.put("key", query);

    Map<String, String> headers = new HashMap<>();
    headers.put("User-Login", CallState.userLogin);
    headers.put("Call-ID",CallState.callId);

    new StringRequestSender(context, URL_SEARCH_SUBSCRIBER, headers, params, listener, errorListener, false, TAG_REQUEST);
  }

  /**
   * Filled by CallHistoryResponseListener; resultList is null whenever success is false.
   */
  public interface CallHistoryCallback {
    void onResult(boolean success, ArrayList<CallHistoryItem> resultList);
  }

  /**
   * Marker type with no methods, so a listener holding one has nothing to report back through it.
   */
  public interface EmptyCallback {
  }

  /** Hides the progress dialog and cancels pending requests with the given tag. */
  public static void cancelRequests(String tagRequest) {
    DialogUtil.dismissProgress();
    // Volley delivers no response for a cancelled request, so the callbacks of requests cancelled
    // here are not called.
    AppController.getInstance().getRequestQueue().cancelAll(tagRequest);
  }

  private static String URL_SEARCH_SUBSCRIBER = "https://api.example/subscriber/search";

  private static String URL_UPDATE_MOBILE = "https://api.example/subscriber/update-mobile";

  private static String URL_GET_CONTACT = "https://api.example/subscriber/get-contact";

  private static String URL_SEARCH_BY_NAME = "https://api.example/subscriber/search-by-name";
}
