/*
 * Dial-pad screen that builds a number from digit taps or voice input, shows a contact name for
 * it, and places calls through CallUtils together with whatever contact is held in selectedContact
 * at that moment. Each edit of the number field clears selectedContact and looks the number up
 * again, first locally and then through SubscriberApi. A mic tap starts an in-process
 * SpeechRecognizer and also queues a delayed launch of the system recognition activity, which
 * onReadyForSpeech cancels. Both routes end in handleResults, which either dials a spoken number
 * or searches contacts by a spoken name. onResume loads a background image from a cached URL and
 * refreshes it when SettingsLoader reports a newer timestamp or a different URL. Three Handlers
 * hold the delayed tasks, and onDestroyView clears them.
 */
package fragment;

import api.SettingsLoader;
import api.SubscriberApi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.AppController;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import util.CallState;
import util.CallUtils;
import util.JsonUtils;
import util.PrefsWriter;

import java.util.ArrayList;
import java.util.List;

public class KeyPadFragment extends Fragment implements RecognitionListener {

    /**
     * Created anew on every mic tap, with this fragment as its listener.
     */
    SpeechRecognizer speechRecognizer = null;
    /**
     * Built once in onCreateView and shared by the in-process recognizer and the
     * startActivityForResult fallback.
     */
    Intent recognizerIntent;
    /**
     * Holds the pending launch of the recognition activity; onReadyForSpeech removes it when the
     * in-process recognizer gets ready first.
     */
    Handler recognizerHandler;

    /**
     * Each button appends its own label text to the number, so each label must be exactly its
     * digit.
     */
    private Button digitButton1, digitButton2, digitButton3, digitButton4, digitButton5,
            digitButton6, digitButton7, digitButton8, digitButton9, digitButton0;

    private ImageButton micButton, micActiveButton;

    /**
     * numberCallHandler holds the 500 ms auto-dial after a voice result; micTimeoutHandler stops
     * listening 5000 ms after the recognizer is ready.
     */
    private Handler numberCallHandler, micTimeoutHandler;

    ImageButton removeButton;

    /**
     * Used only to give all ten digit buttons the same click listener.
     */
    private ArrayList<Button> digitButtons;

    EditText numberInput;

    TextView contactNameView;

    /**
     * Buffer that digit taps append to and then copy into the field, so a tap after text was set
     * by voice replaces that text unless the remove button has first synced the buffer from the
     * field.
     */
    private String dialedNumber;

    private View rootView;

    private SettingsLoader configLoader;

    private final String logTag = "KEYPAD";

    ImageView callButton;

    /**
     * The screen size minus the tab bar height is the target size for the background bitmap.
     */
    int screenWidth, screenHeight, tabLayoutHeight;

    /**
     * Set from setUserVisibleHint; speech results and error toasts are handled only while this is
     * true.
     */
    private boolean userVisible = true;

    Context context;

    LinearLayout bodyNumberLayout;

    ContactDetail selectedContact;

    /**
     * When false, the next text change skips the lookup once and sets this back to true, so a
     * contact chosen by voice is not cleared by its own setText.
     */
    boolean lookupEnabled = true;

    /**
     * Standard factory; the arguments bundle is attached before the fragment is added.
     */
    public static KeyPadFragment newInstance(Bundle args) {
        KeyPadFragment fragment = new KeyPadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used both for the per-keystroke number lookup and for the voice name search.
     */
    SubscriberApi contactSearcher;

    /**
     * Inflates the keypad, builds the speech intent, wires the views and records the sizes used
     * later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_keypad, container, false);

        context = getActivity();

        contactSearcher = new SubscriberApi(getActivity());

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The extras ask for at least 5000 ms of input, treat 500 ms of silence as possibly
        // complete, and return up to three candidates in the language given by the string
        // resource.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getClass().getPackage().getName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 500);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, context.getString(R.string.voiceLanguage));
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.voicePromptText));
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        bodyNumberLayout = (LinearLayout) rootView.findViewById(R.id.ll_body_number);

        digitButtons = new ArrayList<>();

        this.digitButton1 = (Button) rootView.findViewById(R.id.bt_number1);
        this.digitButton2 = (Button) rootView.findViewById(R.id.bt_number2);
        this.digitButton3 = (Button) rootView.findViewById(R.id.bt_number3);
        this.digitButton4 = (Button) rootView.findViewById(R.id.bt_number4);
        this.digitButton5 = (Button) rootView.findViewById(R.id.bt_number5);
        this.digitButton6 = (Button) rootView.findViewById(R.id.bt_number6);
        this.digitButton7 = (Button) rootView.findViewById(R.id.bt_number7);
        this.digitButton8 = (Button) rootView.findViewById(R.id.bt_number8);
        this.digitButton9 = (Button) rootView.findViewById(R.id.bt_number9);
        this.digitButton0 = (Button) rootView.findViewById(R.id.bt_number0);

        digitButtons.add(this.digitButton1);
        digitButtons.add(this.digitButton2);
        digitButtons.add(this.digitButton3);
        digitButtons.add(this.digitButton4);
        digitButtons.add(this.digitButton5);
        digitButtons.add(this.digitButton6);
        digitButtons.add(this.digitButton7);
        digitButtons.add(this.digitButton8);
        digitButtons.add(this.digitButton9);
        digitButtons.add(this.digitButton0);

        callButton = (ImageView) rootView.findViewById(R.id.bt_call_number);
        removeButton = (ImageButton) rootView.findViewById(R.id.ib_remove_number);
        micButton = (ImageButton) rootView.findViewById(R.id.ib_micro);
        micActiveButton = (ImageButton) rootView.findViewById(R.id.ib_micro_clicked);

        // The animated mic image is loaded into the button that stays hidden until recognition is
        // ready.
        Glide.with(getActivity())
                .load(R.raw.voice_gif)
                .asGif()
                .dontAnimate()
                .into(micActiveButton);

        contactNameView = (TextView) rootView.findViewById(R.id.txtEmail);

        numberInput = (EditText) rootView.findViewById(R.id.et_number);
        dialedNumber = "";
        numberInput.setText(dialedNumber);

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the setText calls made by the buttons and by
                // voice handling.
                if (!TextUtils.isEmpty(s.toString()))
                {
                    ((View) removeButton.getParent()).setVisibility(View.VISIBLE);

                    if (lookupEnabled) {

                        // Clears the previous contact first, so the call button never sends the
                        // contact of an older number.
                        selectedContact = null;

                        contactNameView.setText("");

                        String number = s.toString().trim();

                        // The local name is shown at once and is replaced only if the remote
                        // lookup succeeds.
                        String name = CallUtils.getContactName(getActivity(), number);
                        contactNameView.setText(name);

                        // A leading 9 is dropped only for the remote lookup; for 9123 the local
                        // lookup uses 9123 and the remote one uses 123.
                        if (number.startsWith("9"))
                            number = number.substring(1);

                        contactSearcher.getContact(number, false, new SubscriberApi.ContactCallback() {
                            @Override
                            public void onResult(boolean noError, ContactDetail contact) {
                                // Replies are dropped if the fragment is detached, the lookup
                                // failed, or the field was emptied in the meantime.
                                if (!isAdded() || !noError || TextUtils.isEmpty(numberInput.getText()))
                                    return;

                                selectedContact = contact;

                                contactNameView.setText(JsonUtils.stripDomain(contact.emailAddress));
                            }
                        });
                    } else {
                        // Consumes the one-time skip set by the name-voice path.
                        lookupEnabled = true;
                    }
                }
                else
                {
                    ((View) removeButton.getParent()).setVisibility(View.INVISIBLE);
                    contactNameView.setText("");
                }
            }
        });

        this.setupClickListeners();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Read as a pixel value from the dimension resource and subtracted from the screen height
        // for the background size.
        tabLayoutHeight = (int) getResources().getDimension(R.dimen.custom_tab_layout_height);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppController.getInstance().trackScreen("Screen: Keypad");

        // The default "link" means no background URL has been stored yet.
        final String imagePath = PrefsWriter.getPref(getActivity(), "keypad_url", "link");

        if (!imagePath.equals("link")) {
            // Shows the cached image at once, with the memory cache allowed, before the settings
            // request answers.
            Glide.with(getActivity())
                    .load(imagePath)
                    .asBitmap()
                    .skipMemoryCache(false)
                    .override(screenWidth, (screenHeight - tabLayoutHeight))
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                            // The bitmap can arrive after the fragment was detached, when
                            // getResources would fail.
                            if (!isAdded()) {
                                return;
                            }

                            if (bitmap != null) {
                                BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
                                bodyNumberLayout.setBackground(dr);
                            }
                        }
                    });
        }

        // Read before the request, so the comparison uses the timestamp stored at resume time.
        final String lastUpdatedStr = PrefsWriter.getPref(getActivity(), "keypad_last_updated", "0");

        configLoader = new SettingsLoader(getActivity());

        configLoader.loadSettings(new SettingsLoader.SettingsCallback() {
            @Override
            public void onSettingsResult(final boolean noError, final String imgUrl,
                                         final String launcherUrl, final String headerUrl, final String lastUpdated) {
                if (!isAdded()) {
                    return;
                }

                final String prevUrl = PrefsWriter.getPref(getActivity(), "keypad_url", "link");

                // On a failed settings request the current background and preferences are kept.
                if (!noError) {
                    return;
                }

                long lastUpdateServer = 0;
                long lastUpdatePrefs = 0;

                // A value that does not parse leaves 0; if the server value fails, the stored one
                // is never parsed, so both stay 0 and only a URL change causes a reload.
                try {
                    lastUpdateServer = Long.parseLong(lastUpdated);
                    lastUpdatePrefs = Long.parseLong(lastUpdatedStr);
                } catch (NumberFormatException nfe) {

                }

                // For example, server 1700 against stored 0 reloads; equal timestamps reload only
                // when the image URL differs from the stored one.
                if (lastUpdateServer > lastUpdatePrefs || !prevUrl.equals(imgUrl)) {
                    if (!TextUtils.isEmpty(imgUrl)) {
                        Glide.with(getActivity())
                                .load(imgUrl)
                                .asBitmap()
                                .signature(new StringSignature("" + System.currentTimeMillis()))
                                .skipMemoryCache(true)
                                .override(screenWidth, (screenHeight - tabLayoutHeight))
                                .dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                        if (!isAdded()) {
                                            return;
                                        }

                                        if (bitmap != null) {
                                            BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
                                            bodyNumberLayout.setBackground(dr);
                                        }

                                        if (noError) {
                                            // The preferences are written only when the bitmap
                                            // arrives, so a failed download keeps the old
                                            // timestamp and URL, and the next resume tries again.
                                            PrefsWriter.setPref(getActivity(), "keypad_last_updated", lastUpdated);
                                            PrefsWriter.setPref(getActivity(), "laucher_url", launcherUrl);
                                            PrefsWriter.setPref(getActivity(), "keypad_url", imgUrl);
                                            PrefsWriter.setPref(getActivity(), "header_url", headerUrl);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Attaches the handlers for the digit, remove, call and mic buttons; it needs the views found
     * in onCreateView.
     */
    private void setupClickListeners() {
        for (int i = 0; i < digitButtons.size(); i++) {
            Button b = digitButtons.get(i);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button b = (Button) v;
                    // For example, buffer 12 plus a tap on 3 gives 123, and the field is set to
                    // that.
                    dialedNumber += b.getText().toString();
                    numberInput.setText(dialedNumber);
                }
            });
        }
        this.removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field rather than the buffer, so it also trims a number set by voice,
                // then syncs the buffer; 123 becomes 12, and an empty field is left as it is.
                dialedNumber = numberInput.getText().toString();
                if (dialedNumber.length() > 0) {
                    dialedNumber = dialedNumber.substring(0, (dialedNumber.length() - 1));
                    numberInput.setText(dialedNumber);
                }
            }
        });
        this.removeButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press clears the buffer, the field and the shown name, and returning true
                // stops the short click from also firing.
                dialedNumber = "";
                numberInput.setText(dialedNumber);

                contactNameView.setText("");

                return true;
            }
        });
        this.callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dials whatever the field shows, with surrounding spaces removed.
                final String callingNumber = numberInput.getText().toString().trim();

                // With no looked-up contact, the call gets an empty address and a null contact.
                String sipAddress = selectedContact != null ? selectedContact.emailAddress : "";

                // Records the dial as an analytics event with the number as its label.
                AppController.getInstance().trackEvent("Call", "call from keypad", callingNumber);

                CallUtils.callNumber(getActivity(), callingNumber, sipAddress, selectedContact);

                // Cancels a pending voice auto-dial so the same number is not dialled twice.
                if (numberCallHandler != null)
                    numberCallHandler.removeCallbacksAndMessages(null);
            }
        });
        this.micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // test to see if a speech recognizer is supported on this device
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> info = packageManager.queryIntentActivities(new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

                // Voice input is offered only when an activity can handle the intent and the
                // platform reports that recognition is available.
                boolean voiceRecognition = (info.size() != 0) && SpeechRecognizer.isRecognitionAvailable(getActivity());

                if (voiceRecognition) {
                    // Destroys any earlier recognizer, so only one listens at a time and each tap
                    // starts fresh.
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                        speechRecognizer = null;
                    }

                    if (speechRecognizer == null) {
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                    }

                    speechRecognizer.setRecognitionListener(KeyPadFragment.this);
                    speechRecognizer.startListening(recognizerIntent);

                    Log.i(logTag, "speech startListening");

                    // The first use waits 3000 ms for the recognizer to become ready. Once
                    // CallState.speechFirstRun is set, later taps wait 700 ms.
                    long intentDelay = 700;

                    if (!CallState.speechFirstRun) {
                        intentDelay = 3000;
                        CallState.speechFirstRun = true;
                    }

                    // Replaces any fallback launch still pending from an earlier tap.
                    if (recognizerHandler != null)
                        recognizerHandler.removeCallbacksAndMessages(null);

                    recognizerHandler = new Handler();
                    recognizerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Releases the in-process recognizer before handing over to the
                            // activity, whose result returns through onActivityResult with request
                            // code 12.
                            if (speechRecognizer != null)
                                speechRecognizer.destroy();

                            startActivityForResult(recognizerIntent, 12);
                        }
                    }, intentDelay);

                } else {
                    // Shown when neither check passes, so no listening starts.
                    Toast t = Toast.makeText(context, getString(R.string.VoiceError), Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });
    }

    /**
     * Cancels every delayed task and releases the recognizer, so no posted runnable dials or
     * touches views after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (numberCallHandler != null)
            numberCallHandler.removeCallbacksAndMessages(null);

        if (micTimeoutHandler != null)
            micTimeoutHandler.removeCallbacksAndMessages(null);

        if (recognizerHandler != null)
            recognizerHandler.removeCallbacksAndMessages(null);

        if (speechRecognizer != null)
            speechRecognizer.destroy();
    }

    /**
     * Any change of tab visibility stops recognition and restores the idle mic state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;

        if (this.speechRecognizer != null) {
            this.speechRecognizer.destroy();
        }

        this.resetMicButton();
    }

    /**
     * Restores the idle mic button; the view changes are guarded by isAdded, while the timeout is
     * cancelled in every case.
     */
    public final void resetMicButton() {
        if (isAdded()) {
            micButton.setVisibility(View.VISIBLE);
            micActiveButton.setVisibility(View.INVISIBLE);

            micButton.setEnabled(true);
        }

        if (micTimeoutHandler != null)
            micTimeoutHandler.removeCallbacksAndMessages(null);
    }

    // speech
    public void onReadyForSpeech(Bundle params) {
        // Readiness means the in-process path works, so the fallback activity launch and any older
        // timeout are cancelled here.
        Log.i(logTag, "onReadyForSpeech");

        if (micTimeoutHandler != null)
            micTimeoutHandler.removeCallbacksAndMessages(null);

        if (recognizerHandler != null)
            recognizerHandler.removeCallbacksAndMessages(null);

        if (isAdded()) {
            // Clears both the buffer and the field before new speech, and swaps in the animated
            // mic button.
            dialedNumber = "";
            this.numberInput.setText("");

            this.micButton.setEnabled(false);

            this.micButton.setVisibility(View.INVISIBLE);
            this.micActiveButton.setVisibility(View.VISIBLE);
        }

        if (micTimeoutHandler != null)
            micTimeoutHandler.removeCallbacksAndMessages(null);

        // Caps listening at 5000 ms after readiness, after which the mic is reset whatever the
        // recognizer has reported.
        micTimeoutHandler = new Handler();
        micTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speechRecognizer.stopListening();
                resetMicButton();
            }
        }, 5000);

    }

    /**
     * The following callbacks only log, as the listener interface requires them.
     */
    public void onBeginningOfSpeech() {
        Log.i(logTag, "onBeginningOfSpeech");
    }

    public void onRmsChanged(float rmsdB) {
        Log.i(logTag, "onRmsChanged: " + rmsdB);
    }

    public void onBufferReceived(byte[] buffer) {
        Log.i(logTag, "onBufferReceived : " + buffer);
    }

    /**
     * The mic is reset here, before results arrive.
     */
    public void onEndOfSpeech() {
        Log.i(logTag, "onEndOfSpeech");
        this.resetMicButton();
    }

    /**
     * Every error resets the mic, but a toast is shown only while the tab is visible, chosen by
     * the error code.
     */
    public void onError(int error) {
        Log.i(logTag, "onError: " + error);
        this.resetMicButton();
        if (this.userVisible) {
            if (error == SpeechRecognizer.ERROR_AUDIO) {
                Toast.makeText(context, getString(R.string.AudioError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_CLIENT) {
                Toast.makeText(context, getString(R.string.ClientError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_NETWORK) {
                Toast.makeText(context, getString(R.string.NetworkError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                Toast.makeText(context, getString(R.string.NetworkTimeoutError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                Toast.makeText(context, getString(R.string.NoMatchNumberOrName), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_SERVER) {
                Toast.makeText(context, getString(R.string.ServerError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                Toast.makeText(context, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                Toast.makeText(context, getString(R.string.BusyError), Toast.LENGTH_LONG).show();
            } else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                Toast.makeText(context, getString(R.string.NoSpeech), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.DefaultError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Results reach handleResults only while the tab is visible.
     */
    public void onResults(Bundle results) {
        Log.i(logTag, "onResults");
        this.resetMicButton();
        if (this.userVisible) {
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            handleResults(matches);
        }
    }

    public void onPartialResults(Bundle partialResults) {
        Log.i(logTag, "onPartialResults");
    }

    public void onEvent(int eventType, Bundle params) {
        Log.i(logTag, "onEvent: " + eventType);
    }

    /**
     * Receives the outcome of the fallback recognition activity that the mic handler started with
     * code 12.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and results that arrive while the tab is hidden, are ignored.
        if (requestCode == 12 && this.userVisible) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matches = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                handleResults(matches);
            } else {
                // Non-OK codes other than the five listed, such as a user cancel, show nothing.
                if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    Toast.makeText(context, getString(R.string.AudioError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    Toast.makeText(context, getString(R.string.ClientError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    Toast.makeText(context, getString(R.string.NetworkError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    Toast.makeText(context, getString(R.string.NoMatchNumberOrName), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    Toast.makeText(context, getString(R.string.ServerError), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // handle results
    private void handleResults(List<String> results) {
        boolean foundNumber = false;

        if (!results.isEmpty()) {
            for (int x = 0; x < results.size(); x++) {
                String text = results.get(x);

                if (!TextUtils.isEmpty(text)) {
                    // Spaces are removed before the check, so 12 34 5 becomes 12345, while 12-34
                    // fails and falls through to the name search.
                    final String number = text.replaceAll(" ", "");

                    if (number.matches("^[0-9]+$")) {
                        foundNumber = true;

                        // The text watcher's lookup starts here; selectedContact is read only when
                        // the delayed call runs, so a lookup that answers within 500 ms is sent
                        // with the call.
                        this.dialedNumber = "";
                        this.numberInput.setText(number);

                        if (numberCallHandler != null)
                            numberCallHandler.removeCallbacksAndMessages(null);

                        numberCallHandler = new Handler();
                        numberCallHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppController.getInstance().trackEvent("Call", "call from keypad by phone number voice command", number);
                                CallUtils.callNumber(getActivity(), number, "", selectedContact);
                            }
                        }, 500);

                        // The first all-digit candidate wins, and later ones are not checked.
                        break;
                    }
                }
            }

            if (foundNumber == false) {
                // Only the first non-empty candidate is searched by name; the loop breaks once
                // that search is sent.
                for (int x = 0; x < results.size(); x++) {
                    String text = results.get(x);

                    if (!TextUtils.isEmpty(text)) {
                        contactSearcher.searchByName(text, true, new SubscriberApi.ContactListCallback() {
                            @Override
                            public void onResult(boolean noError, ArrayList<ContactDetail> contacts) {
                                // A reply that comes once the fragment is gone is dropped.
                                if (!isAdded())
                                    return;
                                // A failed search or an empty contact list shows its own not-found
                                // toast.
                                if (!noError || contacts == null || contacts.size() <= 0) {
                                    Toast t = Toast.makeText(context, getString(R.string.NotFoundName), Toast.LENGTH_LONG);
                                    t.show();
                                    return;
                                } else {
                                    // When several contacts match, the first one in the list is
                                    // used; the call below keeps it even if typing clears
                                    // selectedContact meanwhile.
                                    final ContactDetail match = contacts.get(0);
                                    selectedContact = match;

                                    // Set before setText, so the text watcher keeps the contact
                                    // chosen here instead of clearing it.
                                    lookupEnabled = false;

                                    dialedNumber = "";
                                    // The contact's registered number is both shown and dialled.
                                    numberInput.setText(selectedContact.numberRegistered);

                                    contactNameView.setText(JsonUtils.stripDomain(selectedContact.emailAddress));

                                    if (numberCallHandler != null)
                                        numberCallHandler.removeCallbacksAndMessages(null);

                                    numberCallHandler = new Handler();
                                    numberCallHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppController.getInstance().trackEvent("Call", "call from keypad by fullname voice command", match.numberRegistered);
                                            CallUtils.callNumber(getActivity(), match.numberRegistered, "", match);
                                        }
                                    }, 500);
                                }
                            }
                        });
                        // Marking the search as sent stops the generic no-match toast below,
                        // because the callback reports the outcome itself.
                        foundNumber = true;
                        break;
                    }
                }
            }
        }

        // Reached with no call or search started only when the list is empty or every candidate is
        // empty.
        if (!foundNumber) {
            Toast t = Toast.makeText(this.context, getString(R.string.NoMatchNumberOrName), Toast.LENGTH_LONG);
            t.show();
        }
    }
}
