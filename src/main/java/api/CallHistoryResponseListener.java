/*
 * Parses a call-history JSON string into CallHistoryItem objects for a
 * SubscriberApi.CallHistoryCallback. A code of 200 turns each element of the "result" array into
 * one item; any other code, or any JSON error while parsing, gives false with a null list. Nothing
 * is handed back until every element has been read, so one bad element drops the whole list.
 */
package api;

import com.android.volley.Response;

import data.CallHistoryItem;

import util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallHistoryResponseListener implements Response.Listener<String> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.CallHistoryCallback callback;

    public CallHistoryResponseListener(SubscriberApi subscriberApi, SubscriberApi.CallHistoryCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            int code = resp.getInt("code");
            if (code == 200) {
                JSONArray chArr = resp.getJSONArray("result");
                ArrayList<CallHistoryItem> result = new ArrayList<>();
                for (int i = 0; i < chArr.length(); i++) {
                    JSONObject ch = chArr.getJSONObject(i);
                    CallHistoryItem chi = new CallHistoryItem();

                    String t = ch.getString("time");
                    // The server time is read as MM/dd/yy HH:mm:ss and split into a dd/MM/yyyy
                    // date and a 12-hour time; a server time of 15:05:00 becomes "03:05 PM" in an
                    // English locale.
                    Calendar c = DateUtil.parseDate("MM/dd/yy HH:mm:ss", t);
                    String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(c.getTimeInMillis()));
                    String time = new SimpleDateFormat("hh:mm aa").format(new Date(c.getTimeInMillis()));

                    String name = ch.getString("username");
                    String email = ch.getString("email");

                    // Fields are crossed over: the server's username fills number and its email
                    // fills name.
                    chi.number = name;
                    chi.date = date;
                    chi.time = time;
                    chi.name = email;
                    // Every item gets type 3 and an empty duration, since neither is read from the
                    // response.
                    chi.type = 3;
                    chi.duration = "";
                    result.add(chi);
                }

                // An empty "result" array still reports true, with an empty list.
                callback.onResult(true, result);
            } else {
                callback.onResult(false, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }
    }
}
