/*
 * Parses a contact search response string into ContactDetail entries for a
 * SubscriberApi.ContactListCallback. Code 200 yields one entry per "result" element, each stamped
 * with the top-level "time_now"; any other code, or any JSON error, yields false with a null list.
 */
package api;

import com.android.volley.Response;

import data.ContactDetail;

import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactSearchResponseListener implements Response.Listener<String> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.ContactListCallback callback;

    public ContactSearchResponseListener(SubscriberApi subscriberApi, SubscriberApi.ContactListCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 200) {
                // Read before the loop, so a response without "time_now" fails even when "result"
                // is empty.
                long timeNow = root.getLong("time_now");
                JSONArray users = root.getJSONArray("result");
                ArrayList<ContactDetail> resultList = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    ContactDetail cd = new ContactDetail();

                    // userName is the email after JsonUtils.stripDomain; the full value goes into
                    // emailAddress.
                    String username = JsonUtils.stripDomain(u.getString("email"));
                    cd.userName = username;
                    cd.emailAddress = u.getString("email");
                    cd.numberRegistered = u.getString("number_registered");
                    cd.ipPhone = u.getString("ip_phone");
                    cd.lastAccess = u.getString("last_access");

                    cd.timeNow = timeNow;
                    resultList.add(cd);
                }
                // An empty "result" array is a success with an empty list, not a failure.
                callback.onResult(true, resultList);
            } else {
                callback.onResult(false, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }
    }
}
