/*
 * Parses a contact-name lookup response into ContactDetail entries for a
 * SubscriberApi.ContactListCallback. On code 200 each "result" element becomes one entry; any
 * other code or JSON error gives false and null. This endpoint keys the email as "email_address"
 * and sends no server time.
 */
package api;

import com.android.volley.Response;

import data.ContactDetail;

import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactNameResponseListener implements Response.Listener<String> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.ContactListCallback callback;

    public ContactNameResponseListener(SubscriberApi subscriberApi, SubscriberApi.ContactListCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 200) {
                // No "time_now" is read here, so lastAccess and timeNow keep ContactDetail's
                // defaults.
                JSONArray users = root.getJSONArray("result");
                ArrayList<ContactDetail> resultList = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    ContactDetail cd = new ContactDetail();
                    // The email is read twice: once through JsonUtils.stripDomain for userName and
                    // once unchanged for emailAddress.
                    String username = JsonUtils.stripDomain(u.getString("email_address"));
                    cd.userName = username;
                    cd.emailAddress = u.getString("email_address");
                    String name = u.getString("username");
                    // The registered number takes the value of the "username" key.
                    cd.numberRegistered = name;
                    // A missing "ip_phone" on any element throws and discards every entry built so
                    // far.
                    String ip = u.getString("ip_phone");
                    cd.ipPhone = ip;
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
