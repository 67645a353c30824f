/*
 * When the instance ID token is refreshed, clears the stored GCM token and starts
 * RegistrationIntentService with its GET action to fetch and save a new one.
 */
package service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import util.PrefsWriter;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    public MyInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        PrefsWriter.putString(getApplicationContext(), "GCM_token", "");
        final Intent intent = new Intent("fcall.RegistrationIntentService.action.GET", null, this, RegistrationIntentService.class);
        startService(intent);
    }
}
