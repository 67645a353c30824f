/*
 * Parses a contact-list response string into ContactDetail entries for a
 * SubscriberApi.ContactListCallback. On code 200 each element of "result" becomes one entry, and
 * the top-level server time is stamped on all of them; other codes and any JSON error give false
 * and null.
 */
package api;

import com.android.volley.Response;

import data.ContactDetail;

import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactListResponseListener implements Response.Listener<String> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.ContactListCallback callback;

    public ContactListResponseListener(SubscriberApi subscriberApi, SubscriberApi.ContactListCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 200) {
                // Read once at the top level and copied into every entry, so all entries share one
                // reference time.
                long timeNow = root.getLong("time_now");
                JSONArray users = root.getJSONArray("result");
                ArrayList<ContactDetail> resultList = new ArrayList<>();
                // A missing key in any element throws JSONException, which drops the whole list,
                // not just that entry.
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    ContactDetail cd = new ContactDetail();
                    // userName is the "email" value passed through JsonUtils.stripDomain, while
                    // emailAddress keeps it unchanged.
                    cd.userName = JsonUtils.stripDomain(u.getString("email"));
                    cd.emailAddress = u.getString("email");
                    cd.numberRegistered = u.getString("number_registered");
                    cd.ipPhone = u.getString("ip_phone");
                    cd.lastAccess = u.getString("last_access");
                    cd.timeNow = timeNow;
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
}
