/*
 * Drives one voice-call screen, incoming or outgoing, by exchanging broadcasts with a separate
 * call service: it sends dial, accept and end-call actions and reacts to status, accept, end,
 * missed-call, phone-state, headset and Bluetooth broadcasts. onCreate registers the receivers and
 * reads the call extras, then either dials through makeCall or rings the device. Later, the accept
 * broadcast starts a chronometer and a one-second traffic timer that rates network quality. Audio
 * state (speaker, Bluetooth SCO, audio mode, media player and vibrator) is shared by the receivers
 * and reset by stopAudio and cleanup. The endCallSent and cleanedUp flags keep the end-call
 * broadcast, the history write and receiver unregistration from running twice. After an unanswered
 * outgoing call the screen stays open with redial buttons filled from contact details looked up
 * through SubscriberApi.
 */
package activity;

import api.SubscriberApi;
import api.CallApi;

import app.database.CallHistoryDao;

import data.CallHistoryItem;
import data.Contact;
import data.ContactDetail;
import data.ServerInfo;

import application.AppController;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import util.ImageUtils;
import util.JsonUtils;
import util.WakeLockHelper;
import util.audio.AudioFocusListener;
import util.audio.AudioFocusManager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fpt.radvideovoicecall.v5.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CallingActivity extends AppCompatActivity implements View.OnClickListener, AudioFocusListener {
    private ImageView acceptButton;
    ImageView addCallButton;
    ImageView volumeButton;
    ImageView keypadButton;
    private ImageView endButton;
    ImageView fcallButton;
    ImageView ipPhoneButton;
    ImageView mobileButton;
    private ImageView avatarImage;
    private Button cancelButton;
    LinearLayout actionLayout, acceptedLayout, callLayout, recallLayout, networkStatusLayout, reFcallLayout, reIpPhoneLayout, reMobileLayout, keypadLayout, infoLayout;
    private View rootView;

    TextView timeText;
    TextView trafficText;
    TextView statusText;
    private TextView nameText;
    TextView networkStatusText;
    private TextView hideKeypadText;

    /**
     * For outgoing calls this comes from the outCallKey extra; for incoming calls it comes from
     * key_number_incoming with any SIP scheme and domain removed. It is later used for the
     * IP-phone icon check, contact lookups, the history row and as the call id for adding group
     * members.
     */
    String phoneNumber = null;
    private String displayName = "";
    /**
     * Taken from the userNameKey extra, or replaced by the email address a successful contact
     * lookup returns. It is stored in the history row and passed along when redialing.
     */
    private String sipAddress = "";
    /**
     * Captured once when the screen opens, so the history row records when the call started, not
     * when it ended.
     */
    private String dateString;
    private String timeString;

    SubscriberApi contactLoader;
    private int screenWidth;
    private int screenHeight;


    private CallHistoryDao callStore;

    /**
     * Kilobits counted in the last one-second timer tick. They are written on the Timer thread and
     * read inside the runOnUiThread block that the tick posts.
     */
    long rxKbps;
    long txKbps;
    long rxDelta;
    long txDelta;
    Timer callTimer;
    /**
     * Set only by the accept broadcast. It decides whether a missed-call broadcast, onResume or a
     * headset event still applies, and which history type cleanup records.
     */
    boolean callAnswered = false;
    /**
     * Makes the phone-state receiver act on the first off-hook broadcast only.
     */
    boolean phoneCallInterrupted;

    /**
     * Byte counters for this app's UID at the previous tick. Each tick subtracts them to get the
     * bytes moved in the last second.
     */
    long rxBaseline = 0;
    long txBaseline = 0;
    /**
     * Read from the incomingKey extra and defaults to false. It selects the ring-or-dial branch in
     * onCreate and the history type in cleanup.
     */
    boolean isIncoming = false;
    boolean callEnded;

    BroadcastReceiver endedReceiver;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver missCallReceiver;
    private BroadcastReceiver phoneStateReceiver;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver acceptReceiver;
    private BroadcastReceiver endCallReceiver;

    AudioManager audioManager;
    /**
     * The speaker choice the user last made. It is re-applied after the call is answered or the
     * ringing tone stops, and is kept when a headset is unplugged.
     */
    boolean speakerOn = false;

    MediaPlayer mediaPlayer;
    /**
     * Wall-clock time used by the end button, which ignores presses in the first two seconds.
     */
    private long callStartTime;

    private ArrayList<Contact> groupMembers;
    ServerInfo group;

    /**
     * Counts timer ticks from 1 to 5 and is reset to 0 after the fifth, so the quality rating
     * works in five-tick windows.
     */
    int tickCount = 0;
    /**
     * The lower of the receive and transmit rates, and within a window the lowest such value seen
     * so far.
     */
    long qualityValue = 0;
    /**
     * Both stay 0 until onCreate sets them to 10 and 20 Kbit/s. A quality below the first is poor,
     * below the second is fair, otherwise good.
     */
    long poorThreshold = 0;
    long fairThreshold = 0;
    String callId = "";

    ContactDetail contactDetail;

    /**
     * Uptime when the call was accepted. Zero means the chronometer has not started, which lets a
     * repeated accept broadcast leave a running clock alone.
     */
    long callStartUptime = 0;
    Handler handler = new Handler();
    /**
     * The display only shows whole seconds, so refreshing every 200 ms keeps it within a fifth of
     * a second of the real elapsed time.
     */
    private static final int TIME_TO_UPDATE = 200;

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: 3725 s elapsed gives 62 minutes and 1 hour; the modulo steps reduce this to
            // 2 minutes and 5 seconds, so the text reads 01:02:05.
            int seconds = (int) ((SystemClock.uptimeMillis() - callStartUptime) / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;

            minutes = minutes % 60;
            seconds = seconds % 60;

            timeText.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

            // Reposts itself for as long as the call runs. cleanup removes the callback to stop
            // the loop.
            handler.postDelayed(this, TIME_TO_UPDATE);
        }
    };

    /**
     * Cleared when onCreate exits early. In that case cleanup stops after resetting audio, so it
     * writes no history row and unregisters no receivers, none having been registered.
     */
    private boolean ready = true;
    /**
     * Set by endCall before it broadcasts the end action. It also stops status text updates and
     * sends the end-call receiver straight to finish.
     */
    boolean endCallSent = false;
    private Vibrator vibrator;
    /**
     * Set at the end of cleanup. The second call that onDestroy makes after cleanup(true) then
     * only repeats the audio reset.
     */
    private boolean cleanedUp = false;
    /**
     * Call progress as this class tracks it: -1 before any status, 0 while dialing or ringing in,
     * 1 after the user taps accept, and 3 once answered. Status broadcasts overwrite it;
     * playFailTone treats 4 and 5 specially.
     */
    int callStatus = -1;

    /**
     * Stays null below API 21, when the proximity level is unsupported, or when power-save mode is
     * on. acquireWakeLocks and cleanup skip it in those cases.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private WifiManager.WifiLock wifiLock;
    AudioFocusManager audioFocusManager = null;

    /**
     * Called when the activity is first created.
     *
     * @param bundle Application Bundle Info
     */
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Handles contact lookups by number for the caller name, avatar and redial details.
        contactLoader = new SubscriberApi(this);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The call service is driven through broadcasts that WebViewActivity receives, so without
        // it running the screen closes at once.
        if (!WebViewActivity.isActive) {
            // no call can be handled while WebViewActivity is not active
            ready = false;
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return;
        }
        // Cleared here and set again only when the call is answered.
        CallState.pendingRating = false;
        callAnswered = false;

        //------------------------- Broadcast listener ----------------
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("ACTION_STATUS_CALLING");

        statusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any status arrives here, including ones outside the switch below. -1 means
                    // the extra was missing, and the broadcast is then ignored.
                    callStatus = intent.getIntExtra("status", -1);

                    if (callStatus == -1) {
                        return;
                    }
                    // Status 2 also unlocks the volume button that makeCall disabled. The audio
                    // extra chooses between playing the local waiting tone and switching to the
                    // voice stream.
                    if (callStatus == 2) {
                        Bundle bundle = intent.getExtras();
                        // A missing audio extra counts as true, so the local waiting tone plays.
                        if (bundle.getBoolean("audio", true)) {
                            playWaitingTone();
                        } else {
                            stopAudio();
                            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                            setSpeaker(speakerOn);
                        }
                        actionLayout.setVisibility(View.VISIBLE);
                        volumeButton.setEnabled(true);
                        volumeButton.setAlpha(1f);
                        keypadButton.setAlpha(1f);
                    }
                    // Once the user has ended the call, later status broadcasts update audio and
                    // buttons but no longer change the status text.
                    if (endCallSent) {
                        return;
                    }
                    switch (callStatus) {
                        case 2:
                            statusText.setText(getString(R.string.calling_ringing));
                            break;
                        case 3:
                            statusText.setText(getString(R.string.calling_accepted));
                            break;
                        case 4:
                            statusText.setText(getString(R.string.calling_may_be_offline));
                            break;
                        case 5:
                            statusText.setText(getString(R.string.calling_call_ended));
                            break;
                        case 6:
                            statusText.setText(getString(R.string.calling_busy));
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
        };

        AppController.registerPrivateReceiver(this, statusReceiver, statusFilter);

        // ---------------------------miss call -----------------
        IntentFilter missFilter = new IntentFilter("ACTION_MISS_CALL");
        missCallReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only an unanswered call is torn down. After an answer the broadcast is ignored.
                if (!callAnswered) {
                    endCall();
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    // Clears the flag here so that onResume does not end the call a second time.
                    CallState.pendingFinish = false;
                }
            }

        };
        AppController.registerPrivateReceiver(this, missCallReceiver, missFilter);
        // ------------------------ miss cal end -------------------------

        //--------------------phone state----------------------------
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction("CALL_STATE_OFFHOOK");
        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends the call and leaves the screen when another phone call goes off-hook.
                if (!phoneCallInterrupted) {
                    phoneCallInterrupted = true;
                    endCall();

                    Toast toast = Toast
                            .makeText(context, getString(R.string.calling_msg_phone_call), Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
            }
        };
        AppController.registerPrivateReceiver(this, phoneStateReceiver, phoneStateFilter);


        //---------------headset-------------------------
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.i("receiverHeadphone", intent.getAction());
                if (!callAnswered) {
                    return;
                }
                // A missing state reads as -1. Any state other than 1 falls through to the
                // speaker-off call unless the user has the speaker on, so an unplug keeps the
                // speaker choice.
                int state = intent.getIntExtra("state", -1);
                // a plugged headset always turns the speaker off
                switch (state) {
                    default:
                        if (speakerOn) {
                            break;
                        }
                    case 1:
                        setSpeaker(false);
                }
            }
        };
        // Headset plug events are system broadcasts, so this uses the plain Context registration
        // rather than the app's private one.
        registerReceiver(headsetReceiver, headsetFilter);

        // --------------------ended receiver----------
        IntentFilter endedFilter = new IntentFilter();
        endedFilter.addAction("ACTION_ENDED_CALL");
        endedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Compares the key_data extra of the intent that opened this screen with the one
                // in the broadcast. If either is empty the broadcast is ignored, so only the
                // matching call is closed.
                String ownCallKey = getIntent().getStringExtra("key_data");
                String endedCallKey = intent.getStringExtra("key_data");
                if (TextUtils.isEmpty(ownCallKey) || TextUtils.isEmpty(endedCallKey)) {
                    return;
                }
                if (ownCallKey.equals(endedCallKey)) {
                    if (!endCallSent) {
                        endCall();

                        Toast toast = Toast.makeText(context, getString(R.string.calling_msg_call_missed), Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                        // Unregisters itself and clears the field so that cleanup does not try to
                        // unregister it again.
                        if (endedReceiver != null) {
                            unregisterReceiver(endedReceiver);
                        }
                        endedReceiver = null;
                    }
                }
            }
        };
        AppController.registerPrivateReceiver(this, endedReceiver, endedFilter);

        // bluetooth
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // If audio already goes to a Bluetooth A2DP device, switch to SCO before the call so the
        // voice uses the Bluetooth link.
        if (audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A2DP and headset events are handled the same way. Both read the shared profile
                // state key that BluetoothHeadset.EXTRA_STATE names.
                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    Log.i("receiverBluetooth", "" + action + " " + state);
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            if (audioManager == null) {
                                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            }

                            // When a Bluetooth device connects, start SCO and turn the speaker off
                            // so the call moves to the device.
                            if (!audioManager.isBluetoothScoOn()) {
                                Log.i("receiverBluetooth", "setBluetoothScoOn");
                                audioManager.setBluetoothScoOn(true);
                                audioManager.startBluetoothSco();
                                setSpeaker(false);
                            }
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            if (audioManager == null) {
                                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            }

                            // After a disconnect, the earpiece routing is re-applied unless the
                            // user chose the speaker.
                            if (!speakerOn) {
                                setSpeaker(false);
                            }

                        default:
                            break;
                    }
                }

                // Same handling as the A2DP branch above, for headset-profile connection changes.
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    Log.i("receiverBluetooth", "" + action + " " + state);
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            if (audioManager == null) {
                                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            }

                            if (!audioManager.isBluetoothScoOn()) {
                                Log.i("receiverBluetooth", "setBluetoothScoOn");
                                audioManager.setBluetoothScoOn(true);
                                audioManager.startBluetoothSco();
                                setSpeaker(false);
                            }
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            if (audioManager == null) {
                                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            }

                            if (!speakerOn) {
                                setSpeaker(false);
                            }

                        default:
                            break;
                    }
                }
            }
        };
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        setContentView(R.layout.activity_calling);

        rootView = findViewById(R.id.main_view);
        // Kept hidden until the views are looked up and the date is formatted a few steps below.
        rootView.setVisibility(View.INVISIBLE);

        //Acquire a wake lock for proximity sensors
        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // isWakeLockLevelSupported and isPowerSaveMode exist only from API 21, so older devices
        // get no proximity lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // these PowerManager checks need API 21
        {
            if (mPowerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                if (!mPowerManager.isPowerSaveMode()) // not while power save mode is on
                {
                    proximityWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mProximityWakeLock");
                }
            }
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi fully awake during the call. acquireWakeLocks takes the lock and cleanup
        // releases it.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // Passes this activity as the listener, so onFocusLost runs when another app takes audio
        // focus.
        audioFocusManager = new AudioFocusManager(getApplicationContext(), this);

        // Clears any open app dialogs so they cannot sit on top of the call screen.
        DialogUtil.dismissAllDialogs();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            locked = true;
        } else {
            locked = false;
        }
        Intent informIntent = this.getIntent();

        callStore = new CallHistoryDao(this);

        rootView.setVisibility(View.VISIBLE);

        // get date time
        long time = System.currentTimeMillis();
        // Both strings go into the history row. The 12-hour pattern with an AM/PM marker matches
        // how the history shows times.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        dateString = format.format(new Date(time));

        time = System.currentTimeMillis();

        format = new SimpleDateFormat("hh:mm aa");
        timeString = format.format(new Date(time));

        // Everything below needs the launching intent's extras. Without an intent only the window
        // flags at the end are applied.
        if (informIntent != null) {
            timeText = (TextView) findViewById(R.id.tv_time_call);
            timeText.setText("");
            statusText = (TextView) findViewById(R.id.tv_type_call);
            trafficText = (TextView) findViewById(R.id.tv_traffic);
            networkStatusText = (TextView) findViewById(R.id.txt_status_network);
            trafficText.setText(getString(R.string.calling_received) + ": 0 Kbit/s, " + getString(R.string.calling_transfered) + ": 0 Kbit/s");

            nameText = (TextView) findViewById(R.id.tv_name_outcoming);

            // Marks a call as active app-wide. endCall, cleanup and the end-call receiver clear
            // it.
            CallState.callActive = true;
            callStartTime = System.currentTimeMillis();

            // --------------------define
            volumeButton = (ImageView) findViewById(R.id.img_volume);
            keypadButton = (ImageView) findViewById(R.id.img_keyNumber);
            acceptButton = (ImageView) findViewById(R.id.img_accepted);
            endButton = (ImageView) findViewById(R.id.img_endcall);
            addCallButton = (ImageView) findViewById(R.id.img_addCall);
            fcallButton = (ImageView) findViewById(R.id.btnFcall);
            ipPhoneButton = (ImageView) findViewById(R.id.btnIPPhone);
            mobileButton = (ImageView) findViewById(R.id.btnMobile);
            cancelButton = (Button) findViewById(R.id.btnCancel);
            avatarImage = (ImageView) findViewById(R.id.imgAvatar);

            // ------------------set click
            volumeButton.setOnClickListener(this);
            keypadButton.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            endButton.setOnClickListener(this);
            addCallButton.setOnClickListener(this);
            fcallButton.setOnClickListener(this);
            ipPhoneButton.setOnClickListener(this);
            mobileButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            acceptedLayout = (LinearLayout) findViewById(R.id.ll_accepted);
            actionLayout = (LinearLayout) findViewById(R.id.ll_action);
            callLayout = (LinearLayout) findViewById(R.id.ll_call);
            recallLayout = (LinearLayout) findViewById(R.id.ll_recall);
            networkStatusLayout = (LinearLayout) findViewById(R.id.ll_network_status);

            reFcallLayout = (LinearLayout) findViewById(R.id.ll_re_fcall);
            reIpPhoneLayout = (LinearLayout) findViewById(R.id.ll_re_ipphone);
            reMobileLayout = (LinearLayout) findViewById(R.id.ll_re_mobile);

            keypadLayout = (LinearLayout) findViewById(R.id.ll_keypad);
            hideKeypadText = (TextView) findViewById(R.id.txtHideKeypad);
            hideKeypadText.setOnClickListener(this);

            infoLayout = (LinearLayout) findViewById(R.id.ll_information);

            try {
                // Missing extras throw, and the catch keeps the defaults: phoneNumber null and
                // sipAddress empty.
                phoneNumber = informIntent.getExtras().getString(CallState.outCallKey, null);
                sipAddress = informIntent.getExtras().getString(CallState.userNameKey, "");
                if (!TextUtils.isEmpty(sipAddress)) {
                    displayName = JsonUtils.stripDomain(sipAddress);
                }

                contactDetail = (ContactDetail) informIntent.getExtras().get("ContactDetail");
            } catch (Exception e) {
            }

            // An avatar is fetched only for a full SIP address. A bare number gets one later, if
            // bindCallee's lookup returns an email address.
            if (!TextUtils.isEmpty(sipAddress)) {
                if (sipAddress.contains("@")) {
                    loadAvatar(sipAddress);
                }
            }

            try {
                isIncoming = informIntent.getExtras().getBoolean(CallState.incomingKey, false);
            } catch (Exception e) {
            }

            if (!isIncoming) {
                // ---------------for out going call -----------------
                if (TextUtils.isEmpty(phoneNumber)) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                    return;
                }

                // Screen-off by proximity and the Wi-Fi lock are taken before dialing. Incoming
                // calls take them only when answered.
                acquireWakeLocks();
                makeCall(phoneNumber, displayName);

            } else {// On incoming call
                phoneNumber = informIntent.getExtras().getString("key_number_incoming", null);

                // keep only the user part of a SIP URI
                if (phoneNumber.contains(":")) {
                    if (phoneNumber.contains("@")) {
                        String[] splitNumber = phoneNumber.split(":");
                        String valueAfterScheme = splitNumber[1];
                        phoneNumber = valueAfterScheme.split("@")[0];
                    }
                }
                // 0 marks an incoming call that is still ringing and has not been accepted yet.
                callStatus = 0;
                acceptedLayout.setVisibility(View.VISIBLE);
                statusText.setText(getResources().getString(R.string.calling_incoming_call));

                try {
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    }

                    if (audioFocusManager != null) {
                        // Focus is dropped before the mode change and then requested for the ring
                        // stream. Any earlier player is released before a new one is made.
                        audioFocusManager.abandonFocus();
                    }
                    AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.ring);

                    // Wait 0 ms, vibrate 1000 ms, pause 2000 ms; repeat index 0 loops this until
                    // stopAudio cancels the vibrator.
                    long[] pattern = {0, 1000, 2000};
                    if (vibrator == null) {
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(pattern, 0);
                    // Ringtone mode makes the ring play through the ring stream and speaker
                    // instead of the earpiece.
                    audioManager.setMode(AudioManager.MODE_RINGTONE);

                    if (audioFocusManager != null) {
                        audioFocusManager.requestFocus(AudioManager.STREAM_RING);
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
                    } catch (Exception ex) {
                        // The app's own ring plays when the device ringtone can't be used.
                        mediaPlayer.reset();
                        // The player is reset first because the failed setDataSource may have left
                        // it in an error state.
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getDeclaredLength());
                    }

                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.setLooping(true);
                    // prepare runs before the descriptor is closed and playback starts. Any
                    // failure here is caught below, and the phone then rings without sound.
                    mediaPlayer.prepare();
                    afd.close();
                    mediaPlayer.start();
                } catch (Exception e) {
                }

                // Shows the caller's name and starts the same contact lookup an outgoing call
                // uses.
                bindCallee(phoneNumber, displayName);
            }

            // Reads the first character, so phoneNumber must be non-empty here. The outgoing
            // branch returns earlier when it is empty.
            String numberFormat = String.valueOf(phoneNumber.toCharArray()[0]);

            poorThreshold = 10;
            fairThreshold = 20;

            // numbers starting with 9 are IP phone numbers
            if (numberFormat.equals("9")) {
                Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_ip_phone_36dp);
                int iconSize = (int) getResources().getDimension(R.dimen.padding_030);
                img.setBounds(0, 0, iconSize, iconSize);
                nameText.setCompoundDrawables(img, null, null, null);
            }

            // A GroupID extra marks a group call. Its stored member list is kept so that
            // onActivityResult can work out who was newly added.
            if (informIntent.getExtras() != null) {
                int groupId = informIntent.getIntExtra("GroupID", -1);
                if (groupId != -1) {
                    group = callStore.loadGroup(groupId);
                    if (group != null) {
                        groupMembers = callStore.loadGroupMembers(group.groupId);
                    }
                }
            }

            IntentFilter endCallFilter = new IntentFilter();
            endCallFilter.addAction("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_END_CALL");

            // Runs on the UI thread and picks one of three ends: a lost connection, a call that
            // was answered, incoming or ended by the user, or an unanswered outgoing call that
            // leaves the redial panel on screen.
            endCallReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionLayout.setVisibility(View.INVISIBLE);

                            // Shows the ended state and plays the fail tone, then closes the
                            // screen after three seconds and broadcasts ACTION_LOST_CONNECTION.
                            if (callEnded) {
                                networkStatusLayout.setVisibility(View.GONE);
                                trafficText.setVisibility(View.INVISIBLE);
                                timeText.setVisibility(View.GONE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(getString(R.string.calling_call_ended));
                                CallState.callActive = false;

                                playFailTone();

                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                                        Intent setAvailable = new Intent("ACTION_LOST_CONNECTION");
                                        sendBroadcast(setAvailable);
                                    }
                                }, 3000);


                            } else {
                                // These calls just close. Their history row and teardown come from
                                // onDestroy's cleanup.
                                if (callAnswered || isIncoming || endCallSent) {
                                    //finish call
                                    CallState.callActive = false;
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                } else {
                                    // Only the dialing or ringing text is replaced, so a busy or
                                    // offline message stays visible under the redial panel.
                                    if (statusText.getText().equals(getString(R.string.calling_outcoming_call))
                                            || statusText.getText().equals(getString(R.string.calling_ringing))) {
                                        statusText.setText(getString(R.string.calling_call_ended));
                                    }

                                    // Plays the fail tone (the offline tone when status is 4),
                                    // writes the history row and unregisters receivers now. The
                                    // screen stays open for redial, and onDestroy's later cleanup
                                    // will not repeat these steps.
                                    cleanup(true);

                                    // Each redial button is enabled only when its number is
                                    // non-empty and not the literal text null. A disabled button's
                                    // row is dimmed to half opacity.
                                    if (contactDetail != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                infoLayout.setVisibility(View.VISIBLE);
                                                keypadLayout.setVisibility(View.GONE);
                                                callLayout.setVisibility(View.GONE);
                                                recallLayout.setVisibility(View.VISIBLE);

                                                if (TextUtils.isEmpty(contactDetail.numberRegistered) || contactDetail.numberRegistered.equals("null")) {
                                                    fcallButton.setEnabled(false);
                                                    reFcallLayout.setAlpha(0.5f);
                                                } else {
                                                    fcallButton.setEnabled(true);
                                                    reFcallLayout.setAlpha(1f);
                                                }

                                                if (TextUtils.isEmpty(contactDetail.ipPhone) || contactDetail.ipPhone.equals("null")) {
                                                    ipPhoneButton.setEnabled(false);
                                                    reIpPhoneLayout.setAlpha(0.5f);
                                                } else {
                                                    ipPhoneButton.setEnabled(true);
                                                    reIpPhoneLayout.setAlpha(1f);
                                                }

                                                if (TextUtils.isEmpty(contactDetail.phoneNumber) || contactDetail.phoneNumber.equals("null")) {
                                                    mobileButton.setEnabled(false);
                                                    reMobileLayout.setAlpha(0.5f);
                                                } else {
                                                    mobileButton.setEnabled(true);
                                                    reMobileLayout.setAlpha(1f);
                                                }
                                            }
                                        });

                                        return;
                                    }

                                    // With no stored details, look the number up again. Example:
                                    // 91234 is looked up as 1234.
                                    String number = phoneNumber;

                                    // drop the leading 9 before the lookup
                                    if (number.startsWith("9")) {
                                        number = number.substring(1);
                                    }

                                    contactLoader.getContact(number, false, new SubscriberApi.ContactCallback() {
                                        @Override
                                        public void onResult(boolean success, ContactDetail contactInfo) {
                                            // A result that arrives after the screen has started
                                            // finishing is dropped.
                                            if (!isFinishing()) {
                                                if (success) {
                                                    contactDetail = contactInfo;
                                                } else {
                                                    // Lookup failed, so only the dialed number is
                                                    // offered. Example: 91234 becomes the IP-phone
                                                    // entry, which leaves just the IP-phone redial
                                                    // button enabled.
                                                    contactDetail = new ContactDetail();

                                                    // unknown callee: keep the number as IP phone or mobile number
                                                    if (phoneNumber.startsWith("9")) {
                                                        contactDetail.ipPhone = phoneNumber;
                                                    } else {
                                                        contactDetail.phoneNumber = phoneNumber;
                                                    }
                                                }

                                                if (contactDetail != null) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            infoLayout.setVisibility(View.VISIBLE);
                                                            keypadLayout.setVisibility(View.GONE);
                                                            callLayout.setVisibility(View.GONE);
                                                            recallLayout.setVisibility(View.VISIBLE);

                                                            if (TextUtils.isEmpty(contactDetail.numberRegistered) || contactDetail.numberRegistered.equals("null")) {
                                                                fcallButton.setEnabled(false);
                                                                reFcallLayout.setAlpha(0.5f);
                                                            } else {
                                                                fcallButton.setEnabled(true);
                                                                reFcallLayout.setAlpha(1f);
                                                            }

                                                            if (TextUtils.isEmpty(contactDetail.ipPhone) || contactDetail.ipPhone.equals("null")) {
                                                                ipPhoneButton.setEnabled(false);
                                                                reIpPhoneLayout.setAlpha(0.5f);
                                                            } else {
                                                                ipPhoneButton.setEnabled(true);
                                                                reIpPhoneLayout.setAlpha(1f);
                                                            }

                                                            if (TextUtils.isEmpty(contactDetail.phoneNumber) || contactDetail.phoneNumber.equals("null")) {
                                                                mobileButton.setEnabled(false);
                                                                reMobileLayout.setAlpha(0.5f);
                                                            } else {
                                                                mobileButton.setEnabled(true);
                                                                reMobileLayout.setAlpha(1f);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            };
            AppController.registerPrivateReceiver(this, endCallReceiver, endCallFilter);

            IntentFilter acceptFilter = new IntentFilter();
            acceptFilter.addAction("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_ACCEPT");
            // Marks the call as answered. It switches audio to the voice stream, shows the in-call
            // controls and starts the clock and the traffic timer.
            acceptReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, final Intent intent) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The service's call id is stored in the history row that cleanup
                            // writes.
                            callId = intent.getStringExtra("callid");

                            // Set again only here, once the call is actually answered.
                            CallState.pendingRating = true;
                            callAnswered = true;

                            // Incoming calls take the proximity and Wi-Fi locks here. For outgoing
                            // calls the check inside makes the repeat a no-op.
                            acquireWakeLocks();
                            stopAudio();

                            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                            setSpeaker(speakerOn);
                            actionLayout.setVisibility(View.VISIBLE);
                            volumeButton.setAlpha(1f);
                            keypadButton.setAlpha(1f);

                            // The add-call button is shown at full opacity only for group calls,
                            // which are the only case onClick acts on.
                            if (group != null) {
                                addCallButton.setAlpha(1f);
                            }

                            networkStatusLayout.setVisibility(View.VISIBLE);
                            acceptedLayout.setVisibility(View.GONE);

                            trafficText.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.GONE);
                            timeText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.calling_accepted_upper));

                            callStatus = 3;

                            // ----------timer ----------
                            if (callStartUptime == 0) {
                                // The start time is set only if it is still zero, so a second
                                // accept broadcast does not restart the clock.
                                callStartUptime = SystemClock.uptimeMillis();
                                handler.removeCallbacks(timerRunnable);
                                handler.post(timerRunnable);
                            }

                            //--------------time
                            if (callTimer != null) {
                                callTimer.cancel();
                            }
                            // Starting from the current counters makes the first tick count only
                            // traffic since the call was accepted.
                            rxBaseline = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                            txBaseline = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                            callTimer = new Timer();
                            // Runs on the Timer's own thread every 1000 ms, so each delta is
                            // roughly bytes per second.
                            callTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i("Out comingActivity", "timer schedule");

                                    rxDelta = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid()) - rxBaseline;
                                    txDelta = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid()) - txBaseline;
                                    // Bytes times 8 gives bits, and dividing by 1024 gives Kbit.
                                    // Example: 5120 bytes in a tick is 40 Kbit/s.
                                    rxKbps = (rxDelta * 8) / 1024;
                                    txKbps = (txDelta * 8) / 1024;

                                    Log.i("traffic", "RX:" + rxDelta + "byte/s TX: " + txDelta + "byte/s");

                                    rxBaseline = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                                    txBaseline = TrafficStats.getUidTxBytes(android.os.Process.myUid());

                                    // Views and tickCount are touched only on the UI thread. The
                                    // rate fields are written on the timer thread just before.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tickCount += 1;

                                            trafficText.setText(getString(R.string.calling_received) + ": "
                                                    + rxKbps + " Kbit/s, "
                                                    + getString(R.string.calling_transfered) + ": "
                                                    + txKbps + " Kbit/s");

                                            // rate on the first tick, then every fifth tick
                                            // with the lowest rate seen in between.
                                            if (tickCount == 1) {
                                                // get the smaller one
                                                if (rxKbps > txKbps) {
                                                    qualityValue = txKbps;
                                                } else {
                                                    qualityValue = rxKbps;
                                                }

                                                // Example: rx 30 and tx 15 give a quality of 15,
                                                // which is not below 10 but is below 20, so it reads
                                                // fair.
                                                if (qualityValue < poorThreshold) {
                                                    networkStatusText.setText(getString(R.string.rate_poor));
                                                } else if (qualityValue < fairThreshold) {
                                                    networkStatusText.setText(getString(R.string.rate_fair));
                                                } else {
                                                    networkStatusText.setText(getString(R.string.rate_good));
                                                }
                                            } else {
                                                // Later ticks keep the window's minimum. Example:
                                                // after 15, a tick with rx 8 and tx 12 lowers the
                                                // quality to 8.
                                                if (rxKbps > txKbps) {
                                                    if (qualityValue > txKbps) {
                                                        qualityValue = txKbps;
                                                    }
                                                } else {
                                                    if (qualityValue > rxKbps) {
                                                        qualityValue = rxKbps;
                                                    }
                                                }
                                            }

                                            // On the fifth tick the window's minimum is rated and
                                            // the count reset. The next tick, back at 1, starts a
                                            // new window from that tick's own value.
                                            if (tickCount == 5) {
                                                if (qualityValue < poorThreshold) {
                                                    networkStatusText.setText(getString(R.string.rate_poor));
                                                } else if (qualityValue < fairThreshold) {
                                                    networkStatusText.setText(getString(R.string.rate_fair));
                                                } else {
                                                    networkStatusText.setText(getString(R.string.rate_good));
                                                }

                                                tickCount = 0;
                                            }
                                        }
                                    });
                                }
                            }, 1000, 1000);// start after 1s

                        }
                    });

                }
            };
            AppController.registerPrivateReceiver(this, acceptReceiver, acceptFilter);
        }

        // Lets the call screen show over the lock screen, wake the display and dismiss the
        // keyguard.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private boolean locked;

    /**
     * Safe to call more than once: the isHeld checks keep it from taking a lock twice. Either lock
     * may be missing.
     */
    final void acquireWakeLocks() {
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }

        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Calling Activity", "onNewIntent");

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // An invite for a new call replaces this screen: it closes and reopens with the
                // new intent, so onCreate runs again with the new extras.
                if (intent.getBooleanExtra("onInvite", false)) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * Handles user-interface events
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_accepted:
                // Only asks the service to accept. The answered state arrives through the accept
                // broadcast.
                Intent i = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                i.putExtra("action_key", "fcall.webrtcservice.action.ACTION_ACCEPT");
                sendBroadcast(i);

                acceptedLayout.setVisibility(View.GONE);
                statusText.setText(getString(R.string.calling_waiting));
                // 1 marks the gap between tapping accept and the service confirming the answer.
                callStatus = 1;
                break;

            case R.id.img_volume:
                setSpeaker(!speakerOn);
                break;
            case R.id.img_keyNumber:
                infoLayout.setVisibility(View.INVISIBLE);
                keypadLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.txtHideKeypad:
                keypadLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        android.R.anim.fade_in);
                animation.setDuration(700);
                infoLayout.startAnimation(animation);
                break;
            case R.id.img_endcall:
                // Presses in the first 2000 ms are ignored. Example: a tap 1.5 s after the screen
                // opened does nothing.
                if (System.currentTimeMillis() > callStartTime + 2000) {
                    endCall();
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }

                break;
            case R.id.img_addCall:
                if (group != null) {
                    Intent intent = new Intent(this, UpdateGroupActivity.class);
                    intent.putExtra("GroupID", group.groupId);
                    // Request code 100 is matched in onActivityResult, which calls any newly added
                    // members.
                    startActivityForResult(intent, 100);
                }
                break;
            case R.id.btnFcall: {
                // The redial buttons are visible only after the end-call receiver has filled
                // contactDetail, so it is non-null here.
                String fcallNumber = contactDetail.numberRegistered;

                if (!TextUtils.isEmpty(fcallNumber)) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                    // call to fcall number
                    CallUtils.callNumber(CallingActivity.this, fcallNumber, sipAddress, contactDetail);
                }
            }
            break;

            case R.id.btnIPPhone: {
                String ipNumber = contactDetail.ipPhone;

                if (!TextUtils.isEmpty(ipNumber)) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                    // call to ip phone number
                    CallUtils.callNumber(CallingActivity.this, ipNumber, sipAddress, contactDetail);
                }
            }
            break;

            case R.id.btnMobile: {
                String mobileNumber = contactDetail.phoneNumber;

                if (!TextUtils.isEmpty(mobileNumber)) {
                    finish();
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                    // call to mobile number
                    CallUtils.callNumber(CallingActivity.this, mobileNumber, sipAddress, contactDetail);
                }
            }
            break;

            case R.id.btnCancel:
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                break;

            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs when the activity is destroyed. After an earlier cleanup(true) only the
        // audio reset repeats.
        cleanup(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingFinish asks an unanswered call to end the next time this screen resumes.
        if (CallState.pendingFinish && !callAnswered) {
            CallState.pendingFinish = false;
            endCall();
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    /**
     * Ends the current call once and tells the call service about it
     */
    final void endCall() {
        // The endCallSent flag makes a second call a no-op, so the back key, the end button and
        // the receivers can all call this safely.
        if (!endCallSent) {
            CallState.callActive = false;
            stopAudio();
            endCallSent = true;
            Intent i = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
            i.putExtra("action_key", "fcall.webrtcservice.action.ACTION_END_CALL");
            sendBroadcast(i);
        }
    }


    /**
     * @param keyCode event key code
     * @param event   event object
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the call and closes the screen. The key is still passed on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            endCall();
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases wake lock, audio manager, unregisters receivers and stops tone
     * Play a "call failed" tone if appropriate.
     */
    private void cleanup(boolean playSound) {
        // Audio is reset on every call, even after an earlier cleanup, so the device leaves call
        // mode and Bluetooth SCO whatever happened before.
        stopAudio();
        setVolumeControlStream(Integer.MIN_VALUE);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();

        // Everything below runs at most once.
        if (cleanedUp) {
            return;
        }

        // An activity that closed in onCreate never registered receivers or started a call, so
        // there is nothing more to tear down or record.
        if (!ready) {
            return;
        }

        if (playSound) {
            playFailTone();
        }

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        WakeLockHelper.acquireWakeLocks(getApplicationContext());

        // ----------------FOR CHRONOMETER -------------
        try {
            if (handler != null) {
                handler.removeCallbacks(timerRunnable);
            }
            // Resetting to 0 lets a later accept start a fresh clock.
            callStartUptime = 0;
        } catch (Exception e) {
        }
        //clear timer
        if (callTimer != null) {
            callTimer.cancel();
        }

        // insert to call history db
        CallHistoryItem history = new CallHistoryItem(sipAddress, phoneNumber, dateString, timeString, callId);

        // Type 2 is an outgoing call, 3 an unanswered incoming call and 1 an answered incoming
        // call.
        if (!isIncoming) {
            // outgoing call
            history.type = 2;
        } else {
            if (!callAnswered) {
                // incoming call that was not answered
                history.type = 3;
            } else {
                // answered incoming call
                history.type = 1;
            }
        }
        callStore.insertCall(history);

        // Cleared after the history type is chosen, because that choice reads it.
        callAnswered = false;
        CallState.callActive = false;

        //------------un register receiver ---------------
        try {
            // Each receiver is unregistered only if its field is set. endedReceiver may already
            // have unregistered itself, and the surrounding catch swallows any failure.
            if (statusReceiver != null) {
                unregisterReceiver(statusReceiver);
            }
            if (missCallReceiver != null) {
                unregisterReceiver(missCallReceiver);
            }
            if (phoneStateReceiver != null) {
                unregisterReceiver(phoneStateReceiver);
            }
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }
            if (endedReceiver != null) {
                unregisterReceiver(endedReceiver);
            }
            if (acceptReceiver != null) {
                unregisterReceiver(acceptReceiver);
            }
            if (endCallReceiver != null) {
                unregisterReceiver(endCallReceiver);
            }
            if (bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);
            }
        } catch (Exception e) {
        }

        cleanedUp = true;
    }


    /**
     * Shows the outgoing call screen and asks the call service to dial the number.
     */
    private void makeCall(String number, String name) {
        // Puts the screen in the dialing state, with the volume button disabled until the ringing
        // status enables it. It then asks the service to place the call.
        callStatus = 0;
        statusText.setText(getResources().getString(R.string.calling_outcoming_call));
        networkStatusLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        volumeButton.setEnabled(false);
        keypadButton.setAlpha(1f);
        trafficText.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);

        bindCallee(number, name);

        // ask the call service to start the call
        Intent intent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");

        // The service dials the number it receives in the number_key extra.
        intent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_CALL");
        intent.putExtra("number_key", number);
        sendBroadcast(intent);
    }

    /**
     * Shows the name, or the number when there is no name. It looks the callee up only when there
     * is no name or no full SIP address, trying the device contacts first and then the subscriber
     * lookup.
     */
    private void bindCallee(String number, final String name) {
        if (TextUtils.isEmpty(name)) {
            nameText.setText(number);
        } else {
            nameText.setText(JsonUtils.stripDomain(name));
        }

        String phone = number;

        // drop the leading 9 before the lookup
        if (phone.startsWith("9")) {
            phone = phone.substring(1);
        }

        // Example: number 91234 with no name shows 91234, checks the device contacts, then asks
        // the subscriber lookup for 1234.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(sipAddress) || !sipAddress.contains("@")) {
            String phoneName = CallUtils.getContactName(CallingActivity.this, number);
            if (!TextUtils.isEmpty(phoneName)) {
                displayName = phoneName;
                nameText.setText(displayName);
            }

            contactLoader.getContact(phone, false, new SubscriberApi.ContactCallback() {
                @Override
                public void onResult(boolean success, final ContactDetail contactInfo) {
                    if (!isFinishing()) {
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactDetail = contactInfo;
                                    // A name passed in by the caller is kept. The email address
                                    // replaces it only when none was given.
                                    if (!TextUtils.isEmpty(contactInfo.emailAddress) && TextUtils.isEmpty(name)) {
                                        displayName = JsonUtils.stripDomain(contactInfo.emailAddress);
                                        sipAddress = contactInfo.emailAddress;
                                        nameText.setText(displayName);
                                    }

                                    // Runs after every successful lookup, even when the returned
                                    // email address is empty.
                                    loadAvatar(contactInfo.emailAddress);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Drops audio focus, stops and releases any tone or ringtone player, and cancels vibration. It
     * runs at answer, at end and from every tone method.
     */
    final void stopAudio() {
        Log.i("Audio", "stop audio");
        if (audioFocusManager != null) {
            audioFocusManager.abandonFocus();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // The field is cleared so the tone methods and onFocusLost never touch a released player.
        mediaPlayer = null;

        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Plays one short tone on the voice stream through the earpiece. Any error is swallowed, so a
     * failure here never blocks teardown.
     */
    final void playFailTone() {
        try {

            // Status 5 means the service already reported the call ended, so no fail tone is
            // played.
            if (callStatus == 5) {
                return;
            }

            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioFocusManager != null) {
                audioFocusManager.abandonFocus();
            }
            int res;
            // Status 4 gets the offline tone; any other status, such as busy or no answer, gets
            // the generic failure tone.
            if (callStatus == 4) {
                res = R.raw.offline;
            } else {
                res = R.raw.call_failed;
            }
            AssetFileDescriptor afd = this.getResources().openRawResourceFd(res);

            // In-call mode with the voice stream makes the tone play through the earpiece, like
            // call audio.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (audioFocusManager != null) {
                audioFocusManager.requestFocus(AudioManager.STREAM_VOICE_CALL);
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            audioManager.setSpeakerphoneOn(false);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            afd.close();

            mediaPlayer.start();

        } catch (Exception e) {
        }
    }

    /**
     * Turns the speaker phone on or off.
     */
    final void setSpeaker(boolean on) {
        // Sets communication mode every time, even when the speaker state is already as requested.
        // In that case speakerOn and the icon are left as they are.
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // If the system speaker already matches, nothing else runs.
            if (audioManager.isSpeakerphoneOn() == on) {
                return;
            }

            audioManager.setSpeakerphoneOn(on);
            if (!on) {
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                // When the speaker goes off while A2DP is active, SCO starts so the voice goes to
                // the Bluetooth device rather than the earpiece.
                if (audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
            }

            // Updated only after the system speaker state changes, so the icon follows the real
            // routing.
            speakerOn = on;
            if (speakerOn) {
                volumeButton.setImageResource(R.drawable.volume_selected);
            } else {
                volumeButton.setImageResource(R.drawable.volume);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request from the add-call button. Only a confirmed edit of a group call
        // leads to dialing.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (group != null) {
                    // update member list
                    ArrayList<Contact> newMembers = callStore.loadGroupMembers(group.groupId);
                    // find members that were added.
                    ArrayList<String> previousMembers = new ArrayList<String>();
                    ArrayList<String> newMembersPhone = new ArrayList<String>();
                    // Registered numbers are trimmed so that stray spaces do not make an existing
                    // member look new.
                    for (int i = 0; i < groupMembers.size(); i++) {
                        previousMembers.add(groupMembers.get(i).numberRegister.trim());
                    }

                    for (int i = 0; i < newMembers.size(); i++) {
                        newMembersPhone.add(newMembers.get(i).numberRegister.trim());
                    }

                    // delete existed members from new members in order to get different joins.
                    for (int i = 0; i < previousMembers.size(); i++) {
                        // Removes one match for each previous member. Example: previous A,B and
                        // new A,B,C,D leave C,D.
                        if (newMembersPhone.indexOf(previousMembers.get(i)) != -1) {
                            newMembersPhone.remove(newMembersPhone.indexOf(previousMembers.get(i)));
                        }
                    }

                    int size = newMembersPhone.size();

                    StringBuilder callTo = new StringBuilder();
                    // Joins the new numbers with underscores, with none after the last: C and D
                    // become C_D.
                    for (int i = 0; i < size; i++) {
                        String endString = "";
                        if (i != size - 1) {
                            endString = "_";
                        }

                        callTo.append(newMembersPhone.get(i).trim() + endString);
                    }

                    // The current call's number serves as the call id, so the new members join
                    // this call.
                    String callId = phoneNumber;

                    // call to new member
                    CallApi callApi = new CallApi(this);
                    callApi.callTo(callId, callTo.toString(), new CallApi.BoolCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (!success) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_failed_add_group), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Reloads the group so that the next edit is compared against the members now
                    // in the call.
                    group = callStore.loadGroup(group.groupId);
                    groupMembers = callStore.loadGroupMembers(group.groupId);
                }
            }
        }
    }

    /**
     * Loads the callee's picture as a circular avatar, and a darkened blurred copy of it as the
     * screen background.
     */
    private void loadAvatar(String sipaddress) {
        String avatarUrl = "http://203.0.113.10/avatars/" + sipaddress + ".png.png";

        // The cache signature changes once per minute (milliseconds divided by 60000), so a
        // changed picture shows within a minute. The image is scaled to the screen size so the
        // blurred background fills it.
        Glide.with(this)
                .load(avatarUrl)
                .asBitmap()
                .signature(new StringSignature(System.currentTimeMillis() / (60 * 1000) + "")) // refresh cache every minute
                .dontAnimate()
                .override(screenWidth, screenHeight)
                .dontAnimate()
                .into(new BitmapImageViewTarget(avatarImage) {
                    @Override
                    protected void setResource(final Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                roundedDrawable.setCircular(true);
                                avatarImage.setImageDrawable(roundedDrawable);

                                // Blurs the picture with a semi-transparent black tint. When
                                // blurring fails and returns null, the old background stays.
                                Bitmap blurBitmap = ImageUtils.blurBitmap(CallingActivity.this, bitmap, Color.argb(128, 0, 0, 0), screenWidth, screenHeight);
                                if (blurBitmap != null) {
                                    Drawable d = new BitmapDrawable(getResources(), blurBitmap);
                                    rootView.setBackground(d);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Stops a playing tone or ringtone when another app takes audio focus. The player is released
     * later by stopAudio.
     */
    @Override
    public void onFocusLost() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

            if (audioFocusManager != null) {
                audioFocusManager.abandonFocus();
            }
        }
    }

    /**
     * Loops the ringback tone on the voice stream through the earpiece until the answer or end
     * path calls stopAudio. Errors are swallowed, leaving the call silent.
     */
    private void playWaitingTone() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioFocusManager != null) {
                audioFocusManager.abandonFocus();
            }

            int res = R.raw.call_waiting;
            AssetFileDescriptor afd = this.getResources().openRawResourceFd(res);

            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (audioFocusManager != null) {
                audioFocusManager.requestFocus(AudioManager.STREAM_VOICE_CALL);
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            audioManager.setSpeakerphoneOn(false);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            afd.close();

            mediaPlayer.start();

        } catch (Exception e) {
        }
    }
}
