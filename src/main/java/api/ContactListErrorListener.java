/*
 * Reports a failed contact-list request as false with a null list, the same signal the response
 * listener gives for a non-200 code or bad JSON.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ContactListErrorListener implements Response.ErrorListener {
  final SubscriberApi subscriberApi;
  final SubscriberApi.ContactListCallback callback;

  public ContactListErrorListener(SubscriberApi subscriberApi, SubscriberApi.ContactListCallback callback) {
    this.subscriberApi = subscriberApi;
    this.callback = callback;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    callback.onResult(false, null);
  }
}
