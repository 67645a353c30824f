/*
 * Shows a splash image, refreshes it from remote settings when the timestamp or URL changes,
 * ensures a push token exists, and turns private service broadcasts into JavaScript calls run in
 * the page through ScriptRunner. FCallActivity callbacks for registration, connection and call
 * events update the static CallState fields and are passed on as broadcasts to other screens. For
 * each call, onAccepted resets the per-call statistics, onStatsUpdate collects samples and reports
 * them in batches of ten, and onTimeUpdate and the candidate callbacks fill in the quality data.
 * onTerminated then reports the totals, stores a detail row and clears everything. After the page
 * signals ready, onReady waits out the splash delay and opens the home or login screen.
 */
package activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import api.CallHistoryErrorListener;
import api.CallHistoryResponseListener;
import api.EmptyErrorListener;
import api.EmptyResponseListener;
import api.SettingsLoader;
import api.SubscriberApi;

import application.ActivityLifecycleTracker;
import application.AppController;

import app.database.CallHistoryDao;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import data.Account;
import data.CallDetail;

import io.fpt.lib.FCallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import network.JsonRequestSender;
import network.StringRequestSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receiver.NetworkReceiver;
import receiver.PhoneStateReceiver;

import service.RegistrationIntentService;
import service.WebRTCService;

import util.CallState;
import util.AccountStoreListener;
import util.CallUtils;
import util.DialogUtil;
import util.PrefsWriter;
import util.WakeLockHelper;

public class WebViewActivity extends FCallActivity {

    /**
     * Static flag set by onReady and cleared by onDestroy; while false, the action receiver drops
     * every broadcast it gets.
     */
    public static boolean isActive = false;


    /**
     * Assigned only when the splash is not forced; the settings callback draws into it.
     */
    ImageView splashImage;

    /**
     * Display size in pixels, read in onCreate and passed to Glide so splash loads are scaled to
     * the full screen.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Set only on the non-forced splash path; onReady subtracts it from the current time to
     * measure how long the splash has been shown.
     */
    private long startTime;
    /**
     * Main-looper handler for the delayed handoff in onReady; it is cleared before each new post
     * and in onDestroy, so at most one handoff is pending.
     */
    private Handler handler;


    // Broadcast to communicate with WebView
    private BroadcastReceiver actionReceiver;

    // Device properties
    private String vendor, deviceVersion;

    /**
     * Built once in onCreate and used in onRegistered as the owner of the device-info request
     * listeners.
     */
    private SubscriberApi deviceInfoApi;

    /**
     * True from onAccepted until onTerminated; it decides whether stats samples are collected and
     * whether a call summary is written.
     */
    private boolean inCall;

    /**
     * Id from onAccepted, used as the label of the quality tracking events and sent with the
     * accept broadcast.
     */
    private String callId;
    /**
     * Batch report: CallID, then Seq, Bitrate and Packet as each batch of samples is sent.
     */
    private JSONObject callStats;
    /**
     * Summary report: CallID, SentPacketLost and RecvPacketLost, then Mos and Candidate added in
     * onTerminated.
     */
    private JSONObject qualityStats;
    /**
     * Holds the Local and Remote candidate arrays; onAccepted does not reset it, so candidates
     * that arrive before the call is accepted stay in it.
     */
    private JSONObject candidateStats;


    /**
     * Samples of the current batch only; they are replaced with empty arrays after each batch is
     * reported.
     */
    private JSONArray sentBitrates;
    private JSONArray recvBitrates;
    private JSONArray sentPackets;
    private JSONArray recvPackets;

    /**
     * Database helper; onTerminated writes the call detail row through its db field.
     */
    private CallHistoryDao callStore;

    /**
     * Text form of the call length, built in onTerminated from hour, minute and second parts.
     */
    private String callDuration;
    private String mos;
    /**
     * Comma-terminated lists with one entry per stats sample, for example "12,15,9,"; onTerminated
     * treats the number of entries as the call length in seconds.
     */
    private String sentBitrateLog;
    private String recvBitrateLog;
    private String sentPacketLog;
    private String recvPacketLog;

    /**
     * Latest lost-packet counts from onTimeUpdate, kept as strings for the stored row.
     */
    private String packetsLostSent;
    private String packetsLostRecv;


    /**
     * JSON text of candidateStats, captured when the call ends.
     */
    private String candidateLog;

    /**
     * Number of samples per reported batch of call statistics.
     */
    private final int batchSize = 10;
    /**
     * Samples taken in the current call; it drives the batch Seq number and the points at which
     * batches are sent.
     */
    private int sampleCount = 0;


    /**
     * Wall-clock time at which the call was accepted; it is stored as the row's start time.
     */
    private long callStartTime = 0;

    /**
     * Minimum time in milliseconds the splash stays up; a forced splash sets it to 0.
     */
    private long splashDelay = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash layout is shown first, and the page has to report ready before onReady moves
        // on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spash_layout);

        // Hides the status bar so the splash image fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Read start up extras
        boolean forceSplash = false;
        // A true force_splash_key extra skips the image work and sets the delay to 0 so the
        // handoff happens at once.
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
            forceSplash = intent.getExtras().getBoolean("force_splash_key", false);

        Log.e("Web Activity", "forceSplash" + forceSplash);

        if (!forceSplash) {

            // Start of the splash interval measured in onReady.
            startTime = System.currentTimeMillis();
            splashImage = (ImageView) findViewById(R.id.splashscreen);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            // "link" is the default that marks no saved URL; only a real saved URL is drawn right
            // away, with memory caching allowed.
            String savedSplashUrl = PrefsWriter.getString(getApplicationContext(), "laucher_url", "link");
            if (!savedSplashUrl.equals("link")) {
                Glide.with(WebViewActivity.this).load(savedSplashUrl).override(screenWidth, screenHeight).skipMemoryCache(false).dontAnimate().into(splashImage);
            }

            // A missing timestamp defaults to "0", so any positive server timestamp counts as
            // newer.
            final String lastUpdated = PrefsWriter.getString(this, "laucher_last_updated", "0");
            // Check for a newer splash image

            SettingsLoader loader = new SettingsLoader(this);
            // The result arrives later and can come after the activity is gone, which is why the
            // callback checks first.
            loader.loadSettings(new SettingsLoader.SettingsCallback() {
                @Override
                public void onSettingsResult(boolean requestSuccess, String keypadUrl, String launcherUrl, String headerUrl, String updatedTime) {

                    // Drawing into a destroyed activity's views with Glide would fail, so late
                    // results are dropped.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    // Read again at callback time because the value may have changed since
                    // onCreate.
                    String savedSplashUrl = PrefsWriter.getString(getApplicationContext(), "laucher_url", "link");
                    if (!requestSuccess) {
                        // Can't load splash screen
                        return;
                    }

                    long newTimestamp = 0;
                    long lastTimestamp = 0;
                    // The parse stops at the first bad value: a bad updatedTime leaves both at 0,
                    // while a bad saved value leaves the last timestamp at 0, so any positive new
                    // one wins.
                    try {
                        newTimestamp = Long.parseLong(updatedTime);
                        lastTimestamp = Long.parseLong(lastUpdated);
                    } catch (NumberFormatException e) {
                    }

                    // Example: saved timestamp 100 and new 120 reloads even with the same URL;
                    // equal timestamps reload only if the URL differs.
                    if (newTimestamp > lastTimestamp || !savedSplashUrl.equals(launcherUrl)) {
                        // Update splash screen if it is newer or its url changed
                        if (TextUtils.isEmpty(launcherUrl)) {
                            // An empty URL leaves both the current image and the saved preferences
                            // unchanged.
                            return;
                        }
                        // The placeholder keeps the current image on screen during the load, and a
                        // time-based signature with no memory cache makes Glide fetch a fresh copy
                        // instead of the cached one.
                        Glide.with(WebViewActivity.this)
                                .load(launcherUrl)
                                .placeholder(splashImage.getDrawable())
                                .signature(new StringSignature("" + System.currentTimeMillis()))
                                .skipMemoryCache(true)
                                .override(screenWidth, screenHeight)
                                .dontAnimate()
                                .into(splashImage);

                        // Save new timestamp
                        PrefsWriter.putString(getApplicationContext(), "laucher_last_updated", updatedTime);
                        // Saved only after a load starts, so the next launch draws this URL and
                        // compares against this timestamp.
                        PrefsWriter.putString(getApplicationContext(), "laucher_url", launcherUrl);
                        PrefsWriter.putString(getApplicationContext(), "keypad_url", keypadUrl);
                        PrefsWriter.putString(getApplicationContext(), "header_url", headerUrl);
                    }
                }
            });
        } else {
            // With no splash to show, onReady posts its handoff with no delay.
            splashDelay = 0;
        }
        // Get GCM token from GCM Service if not stored

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The push token is only fetched when Play services are usable; otherwise a resolution
        // dialog or a log line is the only result.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        boolean hasGooglePlay = false;
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // Shows the platform dialog that lets the user fix the problem; 9000 is the
                // request code passed with it.
                Dialog mDialog = googleAPI.getErrorDialog(this, result, 9000);
                mDialog.show();
            } else {
                Log.i("HomeActivity", "This device is not supported.");
            }
        } else {
            hasGooglePlay = true;
        }
        // A stored token is copied into CallState; if none is stored, the registration service is
        // started to get one.
        if (hasGooglePlay) {
            String gcmToken = PrefsWriter.getString(this, "GCM_token", "");
            if (TextUtils.isEmpty(gcmToken)) {
                requestGcmToken();
            } else {
                CallState.gcmToken = gcmToken;
            }
        }
        // Receiver for WebRTC Service -> WebView

        IntentFilter filter = new IntentFilter();
        // The only action that the page receiver listens for; the actual command travels in the
        // action_key extra.
        filter.addAction("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");

        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                // All handling runs on the UI thread because ScriptRunner and onReady both touch
                // the web view.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String action = intent.getStringExtra("action_key");
                        // An empty action is treated as a ready signal while active; when the
                        // activity is inactive, every action, empty or not, is ignored.
                        if (TextUtils.isEmpty(action) || !isActive) {
                            if (isActive)
                                WebViewActivity.this.onReady();
                            return;
                        }
                        Log.i("WebView Actitvity", action);
                        // Credentials come from the broadcast extras, not from CallState.
                        if (action.equals("fcall.webrtcservice.action.ACTION_LOGIN")) {
                            String userName = intent.getStringExtra("user_key");
                            String password = intent.getStringExtra("pass_key");
                            loginToWebPage(userName, password);
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_REGISTER")) {
                            // Registration reuses the credentials that loginToWebPage last stored
                            // in CallState and is skipped if either one is empty.
                            final String user_login = CallState.userLogin;
                            final String user_password = CallState.userPassword;

                            final String gcmToken = CallState.gcmToken;
                            final String osVendor = vendor;
                            final String osVersion = deviceVersion;

                            if (!TextUtils.isEmpty(user_login) && !TextUtils.isEmpty(user_password)) {
                                // Every value is escaped with jsEscape because it is placed inside
                                // single quotes; the token appears twice, with " ANDROID " between
                                // the two copies.
                                String param = "javascript:" + "registertoserver("
                                        + "'" + jsEscape(user_login) + "'" + "," + "'" + jsEscape(user_password) + "'" + ","
                                        + "'" + jsEscape(gcmToken) + " ANDROID " + jsEscape(gcmToken) + "'"
                                        + "," + "'" + jsEscape(osVendor) + "'" + "," + "'" + jsEscape(osVersion) + "'" + ")";
                                // Already on the UI thread, so runOnUiThread runs the script at
                                // once rather than queueing it.
                                runOnUiThread(new ScriptRunner(WebViewActivity.this, param));
                            }
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_LOGOUT")) {
                            runOnUiThread(new ScriptRunner(WebViewActivity.this, "javascript:logout()"));
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_HIDDEN")) {
                            runOnUiThread(new ScriptRunner(WebViewActivity.this, "javascript:hidden()"));
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_CALL")) {
                            String number = intent.getStringExtra("number_key");
                            final String param = "javascript:" + "call"
                                    + "('" + jsEscape(number) + "')";
                            runOnUiThread(new ScriptRunner(WebViewActivity.this, param));
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_ACCEPT")) {
                            runOnUiThread(new ScriptRunner(WebViewActivity.this, "javascript:accept()"));
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_END_CALL")) {
                            // Ending a call is handed to notifyDestroy rather than sent as a page
                            // script.
                            notifyDestroy();
                        } else if (action.equals("fcall.webrtcservice.action.ACTION_SEND_DTMF")) {
                            // The DTMF digits travel in the same number_key extra that the call
                            // action uses.
                            String dtmf = intent.getStringExtra("number_key");
                            final String param = "javascript:" + "sendDtmf"
                                    + "('" + jsEscape(dtmf) + "')";
                            runOnUiThread(new ScriptRunner(WebViewActivity.this, param));
                        }
                    }

                });

            }
        };
        // Only this app's broadcasts reach it.
        AppController.registerPrivateReceiver(this, actionReceiver, filter);
        // The receivers live on the application object so they outlast any single activity
        // instance.
        AppController appController = AppController.getInstance();

        // receiversRegistered on the application object makes the network and phone-state receivers
        // register once, on the application context. onDestroy unregisters them and clears the
        // flag so the next onCreate registers them again.
        if (!appController.receiversRegistered) {
            // Register network connect and phone status receive
            IntentFilter filterReceiver = new IntentFilter();

            // Connectivity changes go to the NetworkReceiver; registering on the application
            // context ties it to the app rather than to this activity.
            filterReceiver.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            appController.networkReceiver = new NetworkReceiver();
            appController.registerReceiver(appController.networkReceiver, filterReceiver);

            IntentFilter phoneStateFilter = new IntentFilter();
            phoneStateFilter.addAction("android.intent.action.PHONE_STATE");
            appController.phoneStateReceiver = new PhoneStateReceiver();
            appController.registerReceiver(appController.phoneStateReceiver, phoneStateFilter);
            // Set after both receivers are registered so later onCreate calls skip this block.
            appController.receiversRegistered = true;
        }
        // Starts the call service; the page and the service then talk through the broadcasts
        // above.
        startService(new Intent(this, WebRTCService.class));


        // Empty statistics containers so the callbacks never meet null before the first call.
        callStats = new JSONObject();
        qualityStats = new JSONObject();
        candidateStats = new JSONObject();

        sentBitrates = new JSONArray();
        recvBitrates = new JSONArray();
        sentPackets = new JSONArray();
        recvPackets = new JSONArray();

        sampleCount = 0;

        inCall = false;
        callDuration = "";
        mos = "";
        sentBitrateLog = "";
        recvBitrateLog = "";
        sentPacketLog = "";
        recvPacketLog = "";
        packetsLostSent = "";
        packetsLostRecv = "";

        candidateLog = "";

        // Opened once and used by onTerminated for each finished call.
        callStore = new CallHistoryDao(this);

        vendor = Build.MANUFACTURER;
        // Device description sent to the page and to the server, built from the device-type string
        // and the OS release.
        deviceVersion = "Android " + getString(R.string.type_device) + " v" + Build.VERSION.RELEASE;

        deviceInfoApi = new SubscriberApi(this);
    }

    /**
     * Starts the registration service with the GET action; the token is not returned here, and
     * callers read it back from preferences or CallState later.
     */
    private void requestGcmToken() {
        Intent intent = new Intent("fcall.RegistrationIntentService.action.GET", null, this, RegistrationIntentService.class);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending handoff so no screen is started after this activity is gone.
            handler.removeCallbacksAndMessages(null);
        }

        // Ends any active session first, then marks the activity inactive so late broadcasts are
        // ignored.
        notifyDestroy();
        isActive = false;

        // The page receiver was registered on this activity, while the network and phone receivers
        // were registered on the application, so each is unregistered from the object it was
        // registered on.
        if (actionReceiver != null)
            unregisterReceiver(actionReceiver);
        AppController app = AppController.getInstance();
        if (app.receiversRegistered) {
            if (app.networkReceiver != null)
                app.unregisterReceiver(app.networkReceiver);
            if (app.phoneStateReceiver != null)
                app.unregisterReceiver(app.phoneStateReceiver);
            // Cleared so the next onCreate registers the application receivers again.
            app.receiversRegistered = false;
        }
        // Loading a blank page stops the current page's scripts.
        loadUrl("about:blank");
    }

    @Override
    public void onReady() {
        // Marks the page ready; from now on the action receiver acts on broadcasts.
        isActive = true;
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Example: with a 1500 ms delay and ready after 400 ms, the handoff waits 1100 ms; a
        // negative result, as on the forced path, is treated by Handler as no delay.
        long extraTime = splashDelay - elapsedTime;
        if (handler != null) {
            // A repeated ready signal replaces the pending handoff instead of adding a second one.
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Account account = CallUtils.loadAccount(getApplicationContext());
                // A saved phone number means an earlier login succeeded, so the page logs in again
                // and the home screen opens; otherwise the login screen opens.
                if (!TextUtils.isEmpty(account.phone)) {
                    loginToWebPage(account.phone, account.password);

                    // The call and email_key extras from the launching intent are forwarded to the
                    // home screen only when they are not empty.
                    String call = "";
                    Intent intent = getIntent();
                    if (intent != null && intent.getExtras() != null) {
                        call = intent.getExtras().getString("call");
                    }
                    String email = "";
                    Intent intentPhone = getIntent();
                    if (intentPhone != null && intentPhone.getExtras() != null) {
                        email = intentPhone.getExtras().getString("email_key");
                    }
                    Intent i = new Intent(WebViewActivity.this, HomeActivity.class);
                    if (!TextUtils.isEmpty(call)) {
                        i.putExtra("call", call);
                    }
                    if (!TextUtils.isEmpty(email)) {
                        i.putExtra("email_key", email);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                } else {
                    Intent i = new Intent(WebViewActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            }
        }, extraTime);
    }

    @Override
    public void onRegistered(String uri, String server, String callid) {
        CallState.sipUser = uri;
        CallState.sipServer = server;
        CallState.callId = callid;
        CallState.registrationState = "Registered";
        CallState.registered = true;

        Account account = new Account(CallState.userLogin, CallState.userPassword);
        CallUtils.saveAccount(this, account);
        // A Handler without a looper argument uses the calling thread's looper, so the broadcast
        // is sent after this callback returns.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_LOGIN");
                intent.putExtra("login_result_key", true);
                sendBroadcast(intent);
            }
        });

        // Request missed calls

        CallHistoryResponseListener missCallSuccessCallback;
        CallHistoryErrorListener missCallErrorCallback;

        SubscriberApi subscriberApi = new SubscriberApi(this);

        // Missed calls are fetched only for a saved phone number; the listeners get the api and an
        // AccountStoreListener to handle the result.
        Account accountStore = CallUtils.loadAccount(this);
        if (!TextUtils.isEmpty(accountStore.phone)) {
            String phoneNumber = accountStore.phone;
            AccountStoreListener accountStoreListener = new AccountStoreListener(this);

            missCallSuccessCallback = new CallHistoryResponseListener(subscriberApi, accountStoreListener);
            missCallErrorCallback = new CallHistoryErrorListener(subscriberApi, accountStoreListener);


            Map<String, String> params = new HashMap<String, String>();
            params.put("username", phoneNumber);

            Map<String, String> headers = new HashMap<String, String>();
            // The Call-ID header uses the callId set at the start of this method.
            headers.put("User-Login", CallState.userLogin);
            headers.put("Call-ID", CallState.callId);

            // The request carries the user login and the Call-ID set above as headers, with the
            // phone number as the username parameter and get-miss-call as its tag.
            new StringRequestSender(subscriberApi.context, "https://sip.voip.example/subscriber/get-miss-call",
                    headers, params, missCallSuccessCallback, missCallErrorCallback, false, "get-miss-call");

        }

        // Update device information

        EmptyResponseListener deviceInfoSuccessCallback;
        EmptyErrorListener deviceInfoErrorCallback;

        final String gcmToken = CallState.gcmToken;
        final String osVendor = vendor;
        final String osVersion = deviceVersion;

        // An empty callback, so the device-info result is received and not acted on.
        SubscriberApi.EmptyCallback emptyCallback = new SubscriberApi.EmptyCallback() {
        };

        deviceInfoSuccessCallback = new EmptyResponseListener(deviceInfoApi, emptyCallback);
        deviceInfoErrorCallback = new EmptyErrorListener(deviceInfoApi, emptyCallback);

        // The body holds the push token, vendor and OS version; a failing put only logs, and
        // whatever was set before it is still sent.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("token", gcmToken);
            deviceInfo.put("vendor", osVendor);
            deviceInfo.put("version", osVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Login", CallState.userLogin);
        headers.put("Call-ID", CallState.callId);

        // Sent with the same login and Call-ID headers as the missed-call request and tagged
        // update-device-info.
        new JsonRequestSender(deviceInfoApi.context, "https://sip.voip.example/subscriber/update-device-info",
                headers, deviceInfo, deviceInfoSuccessCallback, deviceInfoErrorCallback, false, "update-device-info");
    }

    @Override
    public void onUnregistered() {
        // Only state and flag change; no broadcast is sent.
        CallState.registrationState = "Unregistered";
        CallState.registered = false;
    }

    @Override
    public void onRegistrationFailed(String reason) {
        // An empty reason keeps the previous error text.
        if (!TextUtils.isEmpty(reason)) {
            CallState.registrationError = reason;
        }
        CallState.registrationState = "RegistrationFailed";
        CallState.registered = false;
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // The same login broadcast as onRegistered, but with a false result.
                Intent intent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_LOGIN");
                intent.putExtra("login_result_key", false);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onConnected() {
        // Each connection callback only records its state name in CallState for other screens to
        // read.
        CallState.registrationState = "Connected";
    }

    @Override
    public void onDisconnected() {
        CallState.registrationState = "Disconnected";
    }

    @Override
    public void onConnecting() {
        CallState.registrationState = "Connecting";
    }

    @Override
    public void onMessage() {
        CallState.registrationState = "Message";
    }

    @Override
    public void onChangeStatus(boolean connected) {
        // Regaining the network clears the last registration error; losing it keeps the error.
        if (connected) {
            CallState.registrationError = "";
        }
        CallState.networkConnected = connected;
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Two broadcasts, so listeners for either the network or the status update
                // refresh.
                Intent intentNetwork = new Intent("ACTION_NETWORK");
                sendBroadcast(intentNetwork);
                Intent intentStatus = new Intent("ACTION_STATUS");
                sendBroadcast(intentStatus);
            }
        });
    }

    @Override
    public void onLogout() {
        // A finishing activity skips the restart.
        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Waits 1500 ms, then closes the progress dialog, brings this activity back to
                    // the top with CLEAR_TOP, and opens the login screen above it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissProgress();
                            Intent i = new Intent(WebViewActivity.this, WebViewActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            Intent loginIntent = new Intent(WebViewActivity.this, LoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(loginIntent);
                        }
                    }, 1500);

                }
            });
        }
    }

    @Override
    public void onInvite(final String number, String from, final String data) {
        // The call screen is started from the main looper even if this callback comes on another
        // thread.
        CallState.registrationState = "Invite";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Wake locks make sure the device is on to show the incoming call.
                WakeLockHelper.acquireWakeLocks(getApplicationContext());
                // The tracking event notes whether any activity had been started when the call
                // arrived.
                boolean appStarted = ActivityLifecycleTracker.hasStartedActivity();
                if (!appStarted) {
                    AppController.getInstance().trackEvent("Receive Call", "receive when app not open", number);
                } else {
                    AppController.getInstance().trackEvent("Receive Call", "receive when app running", number);
                }
                Intent intent = new Intent(getApplicationContext(), CallingActivity.class);
                intent.putExtra(CallState.incomingKey, true);
                intent.putExtra("key_number_incoming", number);
                intent.putExtra("key_data", data);
                intent.putExtra("onInvite", true);
                // NEW_TASK is needed because the activity is started from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onProgress(String status) {
        if (Integer.parseInt(status) >= 180 && Integer.parseInt(status) < 199) {
            final String statusCode = status;
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_STATUS_CALLING");
                    intent.putExtra("status", 2);
                    // Example: "180" sends status 2 alone, "183" adds audio false, and "200" sends
                    // nothing.
                    if (Integer.parseInt(statusCode) == 183) {
                        intent.putExtra("audio", false);
                    }
                    sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public void onAccepted(String callid) {
        // Starts a new call record by resetting the per-call fields and tagging both reports with
        // the call id.
        callId = callid;
        inCall = true;

        callStats = new JSONObject();
        qualityStats = new JSONObject();
        sentBitrates = new JSONArray();
        recvBitrates = new JSONArray();
        sentPackets = new JSONArray();
        recvPackets = new JSONArray();

        sampleCount = 0;
        try {
            callStats.put("CallID", callid);
            qualityStats.put("CallID", callid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callDuration = "";
        mos = "";
        sentBitrateLog = "";
        recvBitrateLog = "";
        sentPacketLog = "";
        recvPacketLog = "";
        packetsLostSent = "";
        packetsLostRecv = "";
        candidateLog = "";

        // Kept as the row's start time when the call ends.
        callStartTime = System.currentTimeMillis();
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("ACTION_STATUS_CALLING");
                // Status 3 tells the calling screen the call was answered; a second broadcast
                // carries the call id.
                intent.putExtra("status", 3);
                sendBroadcast(intent);
                Intent callAccept = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_ACCEPT");
                callAccept.putExtra("callid", callId);
                sendBroadcast(callAccept);
            }
        });
    }

    @Override
    public void onRejected(final int cause) {
        // Converts the cause into a calling status: 451 gives 4, 408 gives 5, and every other
        // cause gives 6.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("ACTION_STATUS_CALLING");
                if (cause == 451) {
                    intent.putExtra("status", 4);
                } else if (cause == 408) {
                    intent.putExtra("status", 5);
                } else if (cause == 480 || cause == 486) {
                    intent.putExtra("status", 6);
                } else {
                    intent.putExtra("status", 6);
                }
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onBye() {
        // Both callbacks only log; the end of a call is handled in onTerminated.
        Log.i("WebView Actitvity", "onBye");
    }

    @Override
    public void onFailed() {
        Log.i("WebView Actitvity", "onFailed");
    }

    @Override
    public void onTerminated(final String cause, final String keyData) {
        if (inCall) {
            // Reports the unfinished batch; for example, after 23 samples, batches went out at 10
            // and 20 and the last 3 are sent here.
            if (sentBitrates.length() > 0) {
                try {
                    JSONObject bitrateJson = new JSONObject();
                    bitrateJson.put("Sent", sentBitrates);
                    bitrateJson.put("Recv", recvBitrates);

                    JSONObject packetJson = new JSONObject();
                    packetJson.put("Sent", sentPackets);
                    packetJson.put("Recv", recvPackets);

                    callStats.put("Bitrate", bitrateJson);
                    callStats.put("Packet", packetJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppController.getInstance().trackEvent("Quality_Call_Detail", callId, callStats.toString());
            }

            // The stored score is always "4.5", and it is added to the summary together with the
            // candidates.
            mos = "4.5";
            try {
                qualityStats.put("Mos", mos);
                qualityStats.put("Candidate", candidateStats);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppController.getInstance().trackEvent("Quality_Call", callId, qualityStats.toString());
            // split drops the trailing empty string, so "5,7,9," counts as 3 seconds.
            int callTime = !TextUtils.isEmpty(sentBitrateLog) ? sentBitrateLog.split(",").length : 0;
            // A call with no samples is stored as one second with zero values.
            if (callTime == 0) {
                // Create dummy report item
                sentBitrateLog = "0,";
                recvBitrateLog = "0,";
                sentPacketLog = "0,";
                recvPacketLog = "0,";
                packetsLostSent = "0";
                packetsLostRecv = "0";
                callTime = 1;
            }

            // Example: 3725 seconds gives minute 62, hour 1, then minute 2 and second 5, shown as
            // hour, minute and second parts.
            int minute = callTime / 60;
            int hour = minute / 60;

            minute = minute % 60;
            int second = callTime % 60;

            String hourStr = hour == 0 ? "" : hour + " " + getResources().getQuantityString(R.plurals.group_hours, hour);
            // Minutes are left out only when both hour and minute are 0, so 3605 seconds still
            // shows 0 minutes.
            String minStr = minute == 0 && hour == 0 ? "" : minute + " " + getResources().getQuantityString(R.plurals.group_minutes, minute);
            String secStr = second == 0 ? "" : second + " " + getResources().getQuantityString(R.plurals.group_seconds, second);

            // Parts are joined with single spaces, so an empty part leaves extra spaces in the
            // text.
            callDuration = hourStr + " " + minStr + " " + secStr;
            candidateLog = candidateStats.toString();
            // keyData becomes the stored call id; the column names below must match the call
            // detail table as written.
            final CallDetail callDetail = new CallDetail(keyData, callDuration, mos, sentBitrateLog, recvBitrateLog, sentPacketLog, recvPacketLog, packetsLostSent, packetsLostRecv, candidateLog, callStartTime);
            try {
                // The insert is done in a transaction that is marked successful only after the
                // insert returns.
                callStore.db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("call_id", callDetail.callId);
                values.put("time_call", callDetail.timeCall);
                values.put("mos", callDetail.mos);
                values.put("bitrate_sent", callDetail.bitrateSent);
                values.put("bitrate_recv", callDetail.bitrateRecv);
                values.put("packet_sent", callDetail.packetSent);
                values.put("packet_recv", callDetail.packetRecv);
                values.put("packet_lost_sent", callDetail.packetLostSent);
                values.put("packet_lost_srecv", callDetail.packetLostRecv);
                values.put("candidates", callDetail.candidates);
                values.put("timestart", Long.valueOf(callDetail.timeStart));
                callStore.db.insert("TABLE_DETAIL_CALL", null, values);
                callStore.db.setTransactionSuccessful();
                callStore.db.endTransaction();
            } catch (SQLiteException e) {
            }

        }

        // Resets whether or not a call was active, so the next call starts from empty state.
        inCall = false;
        callStats = new JSONObject();
        qualityStats = new JSONObject();
        candidateStats = new JSONObject();
        sentBitrates = new JSONArray();
        recvBitrates = new JSONArray();
        sentPackets = new JSONArray();
        recvPackets = new JSONArray();
        sampleCount = 0;
        callDuration = "";
        mos = "";
        sentBitrateLog = "";
        recvBitrateLog = "";
        sentPacketLog = "";
        recvPacketLog = "";
        packetsLostSent = "";
        packetsLostRecv = "";
        candidateLog = "";


        // The end cause is passed on to listeners.
        Intent endIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_END_CALL");
        endIntent.putExtra("cause_key", cause);
        sendBroadcast(endIntent);


        if (!TextUtils.isEmpty(keyData)) {
            if (!CallState.callActive) {
                // Outside an active call, ACTION_ENDED_CALL with the key data is sent every 100 ms
                // for 5 seconds.
                new CountDownTimer(5 * 1000, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Intent intent = new Intent("ACTION_ENDED_CALL");
                        intent.putExtra("key_data", keyData);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        }
    }


    @Override
    public void onLostConnect() {
        // A lost connection is recorded only during an active call.
        if (CallState.callActive) {
            CallState.lostConnection = true;
        }
    }

    @Override
    public void onStatsUpdate(long bytesSent, long bytesRecv, long packetsSent, long packetsRecv) {
        // Samples outside a call are not kept; instead all per-call fields are reset.
        if (inCall) {

            // Bytes times 8 divided by 1024; for example 16000 bytes gives 125.
            long currentSent = (bytesSent * 8) / 1024;
            long currentRecv = (bytesRecv * 8) / 1024;

            sentBitrateLog += currentSent + ",";
            recvBitrateLog += currentRecv + ",";
            sentPacketLog += packetsSent + ",";
            recvPacketLog += packetsRecv + ",";

            // Checked before the increment, so samples 0, 10, 20 start batches with Seq 1, 2, 3.
            if (sampleCount % batchSize == 0) {
                try {
                    callStats.put("Seq", sampleCount / batchSize + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sampleCount++;
            sentBitrates.put(currentSent);
            recvBitrates.put(currentRecv);
            sentPackets.put(packetsSent);
            recvPackets.put(packetsRecv);

            // Checked after the increment, so every tenth sample sends the filled batch.
            if (sampleCount % batchSize == 0) {

                try {
                    JSONObject bitrateJson = new JSONObject();
                    bitrateJson.put("Sent", sentBitrates);
                    bitrateJson.put("Recv", recvBitrates);

                    JSONObject packetJson = new JSONObject();
                    packetJson.put("Sent", sentPackets);
                    packetJson.put("Recv", recvPackets);

                    callStats.put("Bitrate", bitrateJson);
                    callStats.put("Packet", packetJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppController.getInstance().trackEvent("Quality_Call_Detail", callId, callStats.toString());
                // New arrays are needed because the JSON objects just sent still hold the old
                // ones.
                sentBitrates = new JSONArray();
                recvBitrates = new JSONArray();
                sentPackets = new JSONArray();
                recvPackets = new JSONArray();
            }
        } else {
            callStats = new JSONObject();
            qualityStats = new JSONObject();
            sentBitrates = new JSONArray();
            recvBitrates = new JSONArray();
            sentPackets = new JSONArray();
            recvPackets = new JSONArray();
            sampleCount = 0;
            callDuration = "";
            mos = "";
            sentBitrateLog = "";
            recvBitrateLog = "";
            sentPacketLog = "";
            recvPacketLog = "";
            packetsLostSent = "";
            packetsLostRecv = "";
            candidateLog = "";
        }
    }

    @Override
    public void onTimeUpdate(long sentLost, long recvLost) {
        // Each update replaces the previous counts, so the last values before the end are the ones
        // stored.
        packetsLostSent = String.valueOf(sentLost);
        packetsLostRecv = String.valueOf(recvLost);
        try {
            qualityStats.put("SentPacketLost", sentLost);
            qualityStats.put("RecvPacketLost", recvLost);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListReceived(ArrayList<HashMap<String, String>> candidateList) {
        // Each candidate map becomes one JSON object of string fields, and the array replaces any
        // earlier Local entry.
        JSONArray localCandidates = new JSONArray();

        for (int i = 0; i < candidateList.size(); i++) {
            HashMap<String, String> hashMap = candidateList.get(i);
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            localCandidates.put(json);
        }
        try {
            candidateStats.put("Local", localCandidates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHistoryReceived(ArrayList<HashMap<String, String>> candidateList) {
        // Same conversion as the local list, stored under Remote.
        JSONArray remoteCandidates = new JSONArray();
        for (int i = 0; i < candidateList.size(); i++) {
            HashMap<String, String> hashMap = candidateList.get(i);
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            remoteCandidates.put(json);
        }

        try {
            candidateStats.put("Remote", remoteCandidates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the credentials in CallState, empty ones included, and only calls the page login when
     * both are present.
     */
    private void loginToWebPage(final String user_login, final String user_password) {
        // Function used to login a user through web page
        CallState.userLogin = user_login;
        CallState.userPassword = user_password;

        if (TextUtils.isEmpty(user_login) || TextUtils.isEmpty(user_password))
            return;

        // Falls back to the saved token, and requests a new one if none exists; the login still
        // goes ahead with whatever token is present now.
        if (TextUtils.isEmpty(CallState.gcmToken)) {
            CallState.gcmToken = PrefsWriter.getString(this, "GCM_token", "");
        }

        if (TextUtils.isEmpty(CallState.gcmToken)) {
            requestGcmToken();
        }

        final String gcmToken = CallState.gcmToken;
        final String osVendor = vendor;
        final String osVersion = deviceVersion;

        if (!TextUtils.isEmpty(user_login) && !TextUtils.isEmpty(user_password)) {
            // Same argument layout as the register script: login, password, the token twice around
            // " ANDROID ", vendor and version, each escaped.
            String param = "javascript:" + "login(" + "'" + jsEscape(user_login) + "'" + "," + "'" + jsEscape(user_password) + "'" + "," + "'" + jsEscape(gcmToken) + " ANDROID " + jsEscape(gcmToken) + "'" + "," + "'" + jsEscape(osVendor) + "'" + "," + "'" + jsEscape(osVersion) + "'" + ")";
            runOnUiThread(new ScriptRunner(this, param));
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsEscape(String value) {
        // Backslashes are escaped first so the backslashes added later are not doubled; for
        // example it's becomes it\'s, and a null value becomes the text null.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
