/*
 * Shows three contact lists behind three tab buttons, favourites and a directory fetched from the
 * subscriber server and contacts read from the device, with a text box and a microphone to search
 * them. A tab tap in onClick sets currentTab, shows the cached list from CallState at once, then
 * refreshes it by a request or a background read. Each refresh callback redraws only while the
 * fragment is added and still on that tab. Typing runs afterTextChanged, which filters the phone
 * cache locally or sends a debounced server search. Speech goes through an in-process
 * SpeechRecognizer with a timed fallback to the recognizer activity, and both paths feed
 * handleSpeechResults, which writes the text into the search box. The timers held in
 * searchHandler, voiceHandler and stopHandler, the recognizer and the status receiver are all
 * released in onDestroyView.
 */
package fragment;

import api.ContactListErrorListener;
import api.ContactListResponseListener;
import api.ContactNameErrorListener;
import api.ContactNameResponseListener;
import api.ContactSearchErrorListener;
import api.ContactSearchResponseListener;
import api.SubscriberApi;

import activity.DetailContactActivity;

import adapter.ContactAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.AppController;

import com.bumptech.glide.Glide;
import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import network.StringRequestSender;

import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import util.VietnameseChars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widget.recyclerview.SuperRecyclerView;

/**
 * Acts as the speech recognizer's listener, the click listener of the three tab buttons and the
 * row-click listener of ContactAdapter, so all three kinds of events arrive as methods of this one
 * object and share its fields.
 */
public class ContactFragment extends Fragment implements RecognitionListener, OnClickListener, ContactAdapter.ContactViewHolder.OnItemClickListener {
    private final String TAG = ContactFragment.class.getSimpleName();

    /**
     * The single list view shared by all tabs; each tab change or search result clears the
     * adapter's items, adds new ones and sets the adapter on this view again.
     */
    SuperRecyclerView contactList;
    private Context context;

    private View rootView;

    private ImageButton micButton;
    private ImageButton micClickedButton;
    /**
     * searchLayout holds the text box and is hidden on the favourites tab; speechLayout holds the
     * microphone and is shown only on the directory tab while the box is empty.
     */
    private RelativeLayout searchLayout;
    private RelativeLayout speechLayout;

    /**
     * Its text drives every search; setting it from code, as onClick and handleSpeechResults do
     * after onCreateView has added the watcher, runs the same watcher as typing.
     */
    private EditText searchInput;

    private Button phoneButton, directoryButton, favouriteButton;
    /**
     * 0 means no tab has been chosen yet. The field outlives the view, so onCreateView restores
     * the last tab from it. The switch statements in onCreateView and onResume test the literals
     * 1, 2 and 3, which must stay equal to the three tab values below.
     */
    int currentTab = 0;
    int tabFavourite = 1;
    int tabDirectory = 2;
    int tabPhone = 3;

    /**
     * Created anew in each onCreateView and handed to the adapter; onItemClick and the email
     * scroll read rows from it by position.
     */
    ArrayList<ContactDetail> contacts;
    ContactAdapter adapter;

    /**
     * visibleToUser gates speech result handling and error toasts. initialized makes onCreateView
     * read the email argument only on the first view creation, so an email already emptied after
     * its highlight is not read back from the arguments.
     */
    private boolean visibleToUser = false, initialized;
    /**
     * Email of a contact to open the directory tab on and highlight; it is emptied after the first
     * highlight.
     */
    String email;

    private SubscriberApi contactLoader;

    /**
     * Holds the 500 ms delayed server search; on each keystroke the pending callback is removed
     * and a new handler is created.
     */
    private Handler searchHandler;

    /**
     * Set only when the fragment starts before login; it unregisters itself once login is seen, or
     * onDestroyView unregisters it.
     */
    private BroadcastReceiver statusReceiver = null;

    /**
     * Recreated on each microphone tap and destroyed on tab change, on page visibility change and
     * when the view is destroyed.
     */
    SpeechRecognizer speechRecognizer = null;
    Intent speechIntent;
    /**
     * voiceHandler runs the fallback to the recognizer activity; stopHandler ends listening 5
     * seconds after the recognizer reports it is ready.
     */
    Handler voiceHandler, stopHandler;

    /**
     * onCreateView reads an email from these arguments under "email_key", with an empty default.
     */
    public static ContactFragment newInstance(Bundle args) {
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the toasts and string lookups made inside the listeners below.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // On a recreated view email keeps its current value, which the directory callback may
        // already have emptied.
        if (!initialized) {
            Bundle bundle = getArguments();
            email = bundle.getString("email_key", "");
        }
        initialized = true;

        // Every view under the parent except text boxes hides the keyboard when touched.
        attachKeyboardHider(rootView.findViewById(R.id.parent));

        // One intent serves both the in-process recognizer and the fallback activity started with
        // request code 13.
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // At least 5 seconds of input is asked for and 500 ms of silence may end it; up to 3
        // alternatives come back for handleSpeechResults.
        speechIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000);
        speechIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 500);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, context.getString(R.string.voiceLanguage));
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.voicePromptText));
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        contactList = (SuperRecyclerView) rootView.findViewById(R.id.list);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.layout_search);
        speechLayout = (RelativeLayout) rootView.findViewById(R.id.layout_speech);
        searchInput = (EditText) rootView.findViewById(R.id.edt_search);
        // No watcher runs here, since the text watcher is added further down this method.
        searchInput.setText("");

        favouriteButton = (Button) rootView.findViewById(R.id.btn_contactFavourite);
        phoneButton = (Button) rootView.findViewById(R.id.btn_contactPhone);
        directoryButton = (Button) rootView.findViewById(R.id.btn_contactFPT);
        favouriteButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        directoryButton.setOnClickListener(this);

        // Fresh list for the new adapter; CallState keeps the cached lists, so nothing is lost
        // when the view is recreated.
        contacts = new ArrayList<ContactDetail>();

        micButton = (ImageButton) rootView.findViewById(R.id.ib_micro);
        micClickedButton = (ImageButton) rootView.findViewById(R.id.ib_micro_clicked);
        // micClickedButton shows the voice GIF while listening; onReadyForSpeech and
        // resetMicButton swap the two buttons' visibility.
        Glide.with(getActivity()).load(R.raw.voice_gif).asGif().dontAnimate().into(micClickedButton);
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                // An activity for the speech intent and the in-process recognition service must
                // both exist; if either is missing only a toast is shown and nothing starts.
                if (activities.size() == 0 || !SpeechRecognizer.isRecognitionAvailable(getActivity())) {
                    Toast.makeText(context, getString(R.string.VoiceError), Toast.LENGTH_LONG).show();
                } else {
                    // A recognizer left from an earlier tap is destroyed before a new one takes
                    // its place.
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                    }

                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                    speechRecognizer.setRecognitionListener(ContactFragment.this);
                    speechRecognizer.startListening(speechIntent);
                    Log.i(TAG, "speech startListening");
                    // The fallback waits 700 ms, or 3000 ms on the first tap while
                    // CallState.speechFirstRun is false; the flag is then set, so every later tap
                    // waits 700 ms.
                    long time = 700;
                    if (!CallState.speechFirstRun) {
                        time = 3000;
                        CallState.speechFirstRun = true;
                    }
                    // An earlier tap's fallback must not destroy this recognizer.
                    if (voiceHandler != null) {
                        voiceHandler.removeCallbacksAndMessages(null);
                    }
                    voiceHandler = new Handler();
                    // If onReadyForSpeech fires first it removes this callback. Otherwise the
                    // in-process recognizer is destroyed and the recognizer activity is started,
                    // its result coming back through onActivityResult with code 13.
                    voiceHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (speechRecognizer != null) {
                                speechRecognizer.destroy();
                            }
                            startActivityForResult(speechIntent, 13);
                        }
                    }, time);
                }
            }
        });

        adapter = new ContactAdapter(getActivity(), contacts, this);
        // Text the list's empty view shows when a load or search leaves no rows.
        TextView emptyText = (TextView) contactList.getEmptyView().findViewById(R.id.txtEmpty);
        emptyText.setText(getString(R.string.contact_no_result));

        // A grid with one column lays the rows out as a single list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        contactList.setLayoutManager(gridLayoutManager);

        contactLoader = new SubscriberApi(getActivity());

        TextWatcher search = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable searchTerm) {
                // A non-empty box searches; an empty one restores the current tab's full cached
                // list in the else branch below.
                if (!TextUtils.isEmpty(searchTerm.toString())) {
                    speechLayout.setVisibility(View.GONE);
                    if (currentTab == tabPhone) {
                        adapter.clearItems();
                        // Phone contacts are filtered locally, names starting with the input first
                        String input = searchTerm.toString();
                        ArrayList<ContactDetail> finalList = new ArrayList<>();
                        // The match is a case-insensitive substring test on userName. For input
                        // "an" and cache "Lan", "Anh", "Bao", the list holds "Lan" and "Anh", and
                        // the sort then puts "Anh" first because it starts with the input.
                        for (int i = 0; i < CallState.phoneContacts.size(); i++) {
                            if (CallState.phoneContacts.get(i).userName.toLowerCase().contains(input.toLowerCase())) {
                                finalList.add(CallState.phoneContacts.get(i));
                            }
                        }
                        Collections.sort(finalList, new PrefixRankComparator(input));
                        adapter.addItems(finalList);
                    } else {
                        // Each keystroke cancels the pending search, so only text left unchanged
                        // for 500 ms reaches the server; typing "abc" quickly sends one request
                        // for "abc".
                        if (searchHandler != null) {
                            searchHandler.removeCallbacksAndMessages(null);
                        }
                        // Trimmed, so leading or trailing spaces alone do not send a single word
                        // down the name-search branch.
                        final String query = searchTerm.toString().trim();
                        searchHandler = new Handler();
                        searchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A query with no space is normalized and sent to the search
                                // endpoint; a query containing a space goes to searchByName as
                                // typed.
                                if (!query.contains(" ")) {
                                    // Replace accented letters with their plain latin letter
                                    String word = query.toLowerCase();
                                    int charIndex;
                                    String output = "";
                                    VietnameseChars vietnameseChars = new VietnameseChars();

                                    // Each position's character is mapped, and word.replace then
                                    // swaps every occurrence of the original character across the
                                    // whole word, so later positions holding the same character
                                    // are already mapped when reached. Letters a to z map to
                                    // themselves and leave word unchanged.
                                    for (int i = 0; i < word.length(); i++) {
                                        char c = word.charAt(i);

                                        if (c >= 'a' && c <= 'z') {
                                        }
                                        else if (c == ' ') {
                                            c = ' ';
                                        }
                                        else {
                                            // charIndex ends at the first position of c in
                                            // vietnameseChars.allChars, or at its length when c is
                                            // absent.
                                            for (charIndex = 0; charIndex < vietnameseChars.allChars.length(); charIndex++) {
                                                if (vietnameseChars.allChars.charAt(charIndex) == c) {
                                                    break;
                                                }
                                            }

                                            // The position picks the plain letter by range: 0 to
                                            // 16 give 'a', 17 to 27 'e', 28 to 32 'i', 33 to 49
                                            // 'o', 50 to 60 'u', 61 to 65 'y', and 66 gives 'd'.
                                            // Any other position, 67 included, leaves c unchanged.
                                            if (charIndex >= 0 && charIndex <= 67) {
                                                if (charIndex == 66) {
                                                    c = 'd';
                                                }
                                                else if (charIndex >= 0 && charIndex <= 16) {
                                                    c = 'a';
                                                }
                                                else if (charIndex >= 17 && charIndex <= 27) {
                                                    c = 'e';
                                                }
                                                else if (charIndex >= 28 && charIndex <= 32) {
                                                    c = 'i';
                                                }
                                                else if (charIndex >= 33 && charIndex <= 49) {
                                                    c = 'o';
                                                }
                                                else if (charIndex >= 50 && charIndex <= 60) {
                                                    c = 'u';
                                                }
                                                else if (charIndex >= 61 && charIndex <= 65) {
                                                    c = 'y';
                                                }
                                            }
                                        }
                                        if (c != ' ') {
                                            output = word.replace(word.charAt(i), c);
                                            word = output;
                                        }
                                    }
                                    AppController.getInstance().trackEvent("Search", "search acme contacts by text input", query);
                                    // Results are applied only while the fragment is added, the
                                    // directory tab is shown and the box is not empty, so a reply
                                    // arriving after the user cleared the box or changed tab does
                                    // not overwrite that list. A failed search empties the list.
                                    SubscriberApi.ContactListCallback callback = new SubscriberApi.ContactListCallback() {
                                        @Override
                                        public void onResult(boolean result, ArrayList<ContactDetail> contactList) {
                                            if (result) {
                                                if (isAdded() && currentTab == tabDirectory && !TextUtils.isEmpty(searchInput.getText())) {
                                                    adapter.clearItems();
                                                    adapter.addItems(contactList);
                                                    ContactFragment.this.contactList.setAdapter(adapter);
                                                }
                                            } else {
                                                if (isAdded() && currentTab == tabDirectory && !TextUtils.isEmpty(searchInput.getText())) {
                                                    adapter.clearItems();
                                                    ContactFragment.this.contactList.setAdapter(adapter);
                                                }
                                            }
                                        }
                                    };
                                    // Requests still pending under the "search" tag are cancelled
                                    // first; this request is sent under the same tag, so the next
                                    // search cancels it in turn.
                                    SubscriberApi.cancelRequests("search");
                                    ContactSearchResponseListener successListener = new ContactSearchResponseListener(contactLoader, callback);
                                    ContactSearchErrorListener errorListener = new ContactSearchErrorListener(contactLoader, callback);
                                    // The normalized word, not the raw query, is sent as the key.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("key", word);
                                    Map<String, String> headers = new HashMap<>();
                                    // Each server request in this class carries the logged-in user
                                    // and the call id from CallState as headers.
                                    headers.put("User-Login", CallState.userLogin);
                                    headers.put("Call-ID", CallState.callId);
                                    new StringRequestSender(contactLoader.context, "https://sip.provider.example/subscriber/search", headers, params,
                                            successListener, errorListener, false, "search");
                                } else {
                                    AppController.getInstance().trackEvent("Search", "search acme contacts by voice command", query);
                                    // The spaced query is passed unchanged, and the same guard as
                                    // the callback above decides whether the reply reaches the
                                    // list.
                                    contactLoader.searchByName(query, false, new SubscriberApi.ContactListCallback() {
                                        @Override
                                        public void onResult(boolean result, ArrayList<ContactDetail> contactList) {
                                            if (result) {
                                                if (isAdded() && currentTab == tabDirectory && !TextUtils.isEmpty(searchInput.getText())) {
                                                    adapter.clearItems();
                                                    adapter.addItems(contactList);
                                                    ContactFragment.this.contactList.setAdapter(adapter);
                                                }
                                            } else {
                                                if (isAdded() && currentTab == tabDirectory && !TextUtils.isEmpty(searchInput.getText())) {
                                                    adapter.clearItems();
                                                    ContactFragment.this.contactList.setAdapter(adapter);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }, 500);
                    }
                } else {
                    // Only the directory tab shows the microphone; the full cached list of the
                    // current tab then refills the adapter. While currentTab is still 0 no list is
                    // added and the adapter is set empty.
                    if (currentTab == tabDirectory) {
                        speechLayout.setVisibility(View.VISIBLE);
                    } else {
                        speechLayout.setVisibility(View.GONE);
                    }
                    adapter.clearItems();
                    if (currentTab == tabPhone) {
                        adapter.addItems(CallState.phoneContacts);
                    } else if (currentTab == tabDirectory) {
                        adapter.addItems(CallState.directoryContacts);
                    } else if (currentTab == tabFavourite) {
                        adapter.addItems(CallState.favouriteContacts);
                    }
                    ContactFragment.this.contactList.setAdapter(adapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        searchInput.addTextChangedListener(search);
        // Any editor action, such as the keyboard's search key, only hides the keyboard, since
        // searching already follows each change; returning true consumes the action.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                DialogUtil.hideKeyboard(getActivity());
                return true;
            }
        });

        // When the view is recreated with a tab already chosen, that tab's buttons and layouts are
        // restored without sending a request, and the microphone is reset on the tabs that have
        // none.
        switch (currentTab) {
            case 1:
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                resetMicButton();
                searchLayout.setVisibility(View.GONE);
                currentTab = tabFavourite;
                favouriteButton.setBackgroundResource(R.drawable.bg_button_orange);
                directoryButton.setBackgroundResource(R.drawable.bg_button_gray);
                phoneButton.setBackgroundResource(R.drawable.bg_button_gray);
                break;
            case 2:
                speechLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                currentTab = tabDirectory;
                directoryButton.setBackgroundResource(R.drawable.bg_button_orange);
                phoneButton.setBackgroundResource(R.drawable.bg_button_gray);
                favouriteButton.setBackgroundResource(R.drawable.bg_button_gray);
                break;
            case 3:
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                resetMicButton();
                speechLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                currentTab = tabPhone;
                phoneButton.setBackgroundResource(R.drawable.bg_button_orange);
                directoryButton.setBackgroundResource(R.drawable.bg_button_gray);
                favouriteButton.setBackgroundResource(R.drawable.bg_button_gray);
                break;
        }

        // On first creation the tab is picked once login is known: the directory when an email was
        // passed, favourites otherwise.
        if (currentTab == 0) {
            if (CallState.registered) {
                if (!TextUtils.isEmpty(email)) {
                    onClick(directoryButton);
                } else {
                    onClick(favouriteButton);
                }
            } else {
                // Before login the choice waits for an "ACTION_STATUS" broadcast.
                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_STATUS");
                statusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts received before login are ignored. The receiver unregisters
                        // itself after the first one that finds CallState.registered set, and nulls
                        // the field so onDestroyView does not unregister it a second time.
                        if (CallState.registered) {
                            // A tap may have chosen a tab meanwhile; then currentTab is no longer
                            // 0 and the tab is left as it is.
                            if (currentTab == 0) {
                                if (!TextUtils.isEmpty(email)) {
                                    onClick(directoryButton);
                                } else {
                                    onClick(favouriteButton);
                                }
                            }
                            if (statusReceiver != null) {
                                getActivity().unregisterReceiver(statusReceiver);
                            }
                            statusReceiver = null;
                        }
                    }
                };
                AppController.registerPrivateReceiver(getActivity(), statusReceiver, filter);
            }
        }
        return rootView;
    }

    /**
     * Walks the view tree depth first. Every view except an EditText gets a touch listener that
     * requests focus and hides the keyboard; it returns false, so the view still handles the touch
     * and buttons and the list keep working.
     */
    private void attachKeyboardHider(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    v.requestFocus();

                    DialogUtil.hideKeyboard(getActivity());

                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachKeyboardHider(innerView);
            }
        }
    }

    /**
     * Walks the whole tree from view, text boxes included, setting a listener that clears the
     * adapter's highlight and returns false so the touch still proceeds. setOnTouchListener
     * replaces any listener a view had before.
     */
    final void attachSearchReset(View view) {
        //Set up touch listener for views to clear the highlighted contact.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter != null) {
                    adapter.setHighlightedContact("");
                }
                return false;
            }
        });

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachSearchReset(innerView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen of the current tab; while currentTab is 0 nothing is reported.
        switch (currentTab) {
            case 1:
                AppController.getInstance().trackScreen("Screen: Contact Favourite");
                break;
            case 2:
                AppController.getInstance().trackScreen("Screen: Contact ACME");
                break;
            case 3:
                AppController.getInstance().trackScreen("Screen: Contact Phone");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Removes every pending timer callback so none runs against the destroyed views, destroys
        // the recognizer and unregisters the status receiver if it has not removed itself. Fields
        // such as currentTab and email stay for the next onCreateView.
        super.onDestroyView();

        DialogUtil.hideKeyboard(getActivity());
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
        }
        if (stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
        }
        if (voiceHandler != null) {
            voiceHandler.removeCallbacksAndMessages(null);
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        statusReceiver = null;
    }

    @Override
    public void onClick(View v) {
        // Emptying the box first means a tab never opens with a filter typed on another tab;
        // onCreateView and the status receiver also call this method directly to pick the first
        // tab.
        searchInput.setText("");
        switch (v.getId()) {
            case R.id.btn_contactFavourite: {
                AppController.getInstance().trackEvent("Contacts", "view favourite", "");
                // Favourites have no microphone, so a running recognition is stopped and the
                // button put back.
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                resetMicButton();
                searchLayout.setVisibility(View.GONE);
                currentTab = tabFavourite;
                favouriteButton.setBackgroundResource(R.drawable.bg_button_orange);
                directoryButton.setBackgroundResource(R.drawable.bg_button_gray);
                phoneButton.setBackgroundResource(R.drawable.bg_button_gray);
                // Progress is shown before the cached list, and the request below may replace the
                // list again.
                contactList.showProgress();
                // The cached favourites are shown at once. The request below then refreshes
                // CallState.favouriteContacts and the list.
                if (CallState.favouriteContacts.size() > 0 && isAdded() && currentTab == tabFavourite) {
                    adapter.clearItems();
                    adapter.addItems(CallState.favouriteContacts);
                    contactList.setAdapter(adapter);
                }
                // A failed request (result false) leaves both the cache and the list as they were.
                SubscriberApi.ContactListCallback callback = new SubscriberApi.ContactListCallback() {
                    @Override
                    public void onResult(boolean result, ArrayList<ContactDetail> contactList) {
                        if (result) {
                            // Favourites without a name take the name stored on the device for
                            // their registered number, if there is one.
                            for (int i = 0; i < contactList.size(); i++) {
                                if (TextUtils.isEmpty(contactList.get(i).userName)) {
                                    // getContactName looks the number up among the device's
                                    // contacts.
                                    String name = CallUtils.getContactName(getActivity(), contactList.get(i).numberRegistered);
                                    contactList.get(i).userName = name;
                                }
                            }
                            // The cache is replaced even if the user has left the tab, so the next
                            // visit shows the fresh list at once.
                            CallState.favouriteContacts = contactList;
                            if (isAdded() && currentTab == tabFavourite) {
                                adapter.clearItems();
                                adapter.addItems(contactList);
                                ContactFragment.this.contactList.setAdapter(adapter);
                            }
                        }
                    }
                };
                ContactNameResponseListener successListener = new ContactNameResponseListener(contactLoader, callback);
                ContactNameErrorListener errorListener = new ContactNameErrorListener(contactLoader, callback);
                // Favourites are requested for the logged-in user under the "get-favorists" tag.
                Map<String, String> params = new HashMap<>();
                params.put("username", CallState.userLogin);
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Login", CallState.userLogin);
                headers.put("Call-ID", CallState.callId);
                new StringRequestSender(contactLoader.context, "https://sip.provider.example/subscriber/get-favorists", headers, params,
                        successListener, errorListener, false, "get-favorists");
                AppController.getInstance().trackScreen("Screen: Contact Favourite");
                break;
            }
            case R.id.btn_contactFPT: {
                AppController.getInstance().trackEvent("Contacts", "view acme", "");
                speechLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                currentTab = tabDirectory;
                directoryButton.setBackgroundResource(R.drawable.bg_button_orange);
                phoneButton.setBackgroundResource(R.drawable.bg_button_gray);
                favouriteButton.setBackgroundResource(R.drawable.bg_button_gray);
                contactList.showProgress();
                // Same pattern as favourites: the cached directory is shown first, then a request
                // for the user's department refreshes it.
                if (CallState.directoryContacts.size() > 0 && isAdded() && currentTab == tabDirectory) {
                    adapter.clearItems();
                    adapter.addItems(CallState.directoryContacts);
                    contactList.setAdapter(adapter);
                }
                SubscriberApi.ContactListCallback callback = new SubscriberApi.ContactListCallback() {
                    @Override
                    public void onResult(boolean result, ArrayList<ContactDetail> contactList) {
                        if (result) {
                            // The cache is replaced on every successful reply, whichever tab is
                            // shown.
                            CallState.directoryContacts = contactList;
                            if (isAdded() && currentTab == tabDirectory) {
                                adapter.clearItems();
                                adapter.addItems(CallState.directoryContacts);
                                ContactFragment.this.contactList.setAdapter(adapter);
                                // The email passed in arguments is highlighted and scrolled to
                                // once. It is then cleared, and a touch anywhere in the activity
                                // clears the highlight. The row is found by comparing email with
                                // emailAddress in contacts, the list given to the adapter. No match
                                // leaves i at -1 and no scroll happens.
                                if (!TextUtils.isEmpty(email)) {
                                    adapter.setHighlightedContact(email);
                                    int i;
                                    for (i = 0; i < contacts.size(); i++) {
                                        if (email.equals(contacts.get(i).emailAddress)) {
                                            break;
                                        }
                                    }
                                    if (i >= contacts.size()) {
                                        i = -1;
                                    }
                                    if (i != -1) {
                                        ContactFragment.this.contactList.getRecyclerView().scrollToPosition(i);
                                    }
                                    email = "";
                                    attachSearchReset(getActivity().findViewById(android.R.id.content));
                                }
                            }
                        }
                    }
                };
                ContactListResponseListener successListener = new ContactListResponseListener(contactLoader, callback);
                ContactListErrorListener errorListener = new ContactListErrorListener(contactLoader, callback);
                Map<String, String> params = new HashMap<>();
                // The directory is requested for CallState.department under the "get-list" tag.
                params.put("dept", CallState.department);
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Login", CallState.userLogin);
                headers.put("Call-ID", CallState.callId);
                new StringRequestSender(contactLoader.context, "https://sip.provider.example/subscriber/get-list", headers, params,
                        successListener, errorListener, false, "get-list");
                AppController.getInstance().trackScreen("Screen: Contact ACME");
                break;
            }
            case R.id.btn_contactPhone:
                AppController.getInstance().trackEvent("Contacts", "view phone", "");
                // The phone tab has no microphone either, so recognition is stopped here too.
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                resetMicButton();
                speechLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                currentTab = tabPhone;
                phoneButton.setBackgroundResource(R.drawable.bg_button_orange);
                directoryButton.setBackgroundResource(R.drawable.bg_button_gray);
                favouriteButton.setBackgroundResource(R.drawable.bg_button_gray);
                contactList.showProgress();
                // Device contacts are read only while CallState.phoneContacts is empty. After that
                // the cached list is reused and is not re-read.
                if (CallState.phoneContacts.size() == 0) {
                    // The contacts provider is read off the main thread; the list is built in
                    // doInBackground and published in onPostExecute.
                    final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            // Read into a list of its own; onPostExecute makes it the cache.
                            ArrayList<ContactDetail> loaded = new ArrayList<>();
                            try {
                                try {
                                    ContentResolver cr = getActivity().getContentResolver();
                                    // All contacts are queried with every column and no filter, in
                                    // the provider's default order.
                                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                                    if (cur.getCount() > 0) {
                                        while (cur.moveToNext()) {
                                            ContactDetail item = new ContactDetail();
                                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                            // Each phone row overwrites numberRegistered, so a
                                            // contact with several numbers keeps the last one
                                            // returned. Contacts with no number leave
                                            // numberRegistered null and are skipped below.
                                            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                                // One extra query per contact that has numbers,
                                                // selecting its phone rows by CONTACT_ID.
                                                Cursor pCur = cr.query(
                                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                                while (pCur.moveToNext()) {
                                                    item.numberRegistered = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                                                }
                                                pCur.close();
                                            }
                                            item.userName = name;
                                            // For device contacts address holds the provider's
                                            // contact id.
                                            item.address = id;
                                            if (item.numberRegistered != null) {
                                                loaded.add(item);
                                            }
                                        }
                                    }
                                    cur.close();
                                } catch (Exception e) {
                                    // Any failure while reading returns null, so onPostExecute
                                    // keeps the old cache and the next tap reads again.
                                    return null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return loaded;
                        }

                        @Override
                        @SuppressWarnings("unchecked")
                        protected void onPostExecute(Object result) {
                            super.onPostExecute(result);
                            // Set here, on the main thread, and whole. A failed read (null) keeps
                            // the cache empty, so the next open reads again.
                            if (result != null) {
                                CallState.phoneContacts = (ArrayList<ContactDetail>) result;
                            }
                            // The list is shown only if the user is still on the phone tab;
                            // otherwise the cache waits for the next visit.
                            if (isAdded() && currentTab == tabPhone) {
                                adapter.clearItems();
                                adapter.addItems(CallState.phoneContacts);
                                contactList.setAdapter(adapter);
                            }
                        }
                    };
                    // The three null parameters are not read by doInBackground.
                    task.execute(null, null, null);
                } else {
                    // With the cache already filled, the list is shown at once and the device is
                    // not read again.
                    adapter.clearItems();
                    adapter.addItems(CallState.phoneContacts);
                    contactList.setAdapter(adapter);
                }
                AppController.getInstance().trackScreen("Screen: Contact Phone");
                break;
        }
    }

    @Override
    public final void onItemClick(View v, int position) {
        // Rows are read from contacts by position; an empty list or a negative position does
        // nothing.
        if (contacts.size() > 0) {
            if (position >= 0) {
                // A call starts for the call button, the IP-phone button, or any other view of the
                // row when not on the directory tab. On the directory tab any other view of the
                // row opens the detail screen instead.
                if (v.getId() == R.id.btn_call || v.getId() == R.id.btn_ip_phone || (currentTab != tabDirectory && v.getId() != R.id.btn_call && v.getId() != R.id.btn_ip_phone)) {
                    String sipAddress = contacts.get(position).emailAddress;
                    String phoneNumber = contacts.get(position).numberRegistered;
                    if (v.getId() == R.id.btn_ip_phone) {
                        // The IP-phone button dials the ipPhone field instead of numberRegistered.
                        phoneNumber = contacts.get(position).ipPhone;
                    }
                    if (currentTab == tabFavourite) {
                        AppController.getInstance().trackEvent("Call", "call from favourite contacts", phoneNumber);
                    }
                    if (currentTab == tabDirectory) {
                        AppController.getInstance().trackEvent("Call", "call from acme contacts", phoneNumber);
                    }
                    if (currentTab == tabPhone) {
                        AppController.getInstance().trackEvent("Call", "call from phone contacts", phoneNumber);
                    }
                    // The contact's emailAddress goes along as the SIP address, with the number
                    // chosen above to dial.
                    CallUtils.callNumber(getActivity(), phoneNumber, sipAddress, null);
                } else {
                    // The contact is fetched by its registered number, and the detail screen opens
                    // only when the lookup succeeds.
                    contactLoader.getContact(contacts.get(position).numberRegistered, true, new SubscriberApi.ContactCallback() {
                        @Override
                        public void onResult(boolean result, ContactDetail contact) {
                            if (result) {
                                Intent intent = new Intent(getActivity(), DetailContactActivity.class);
                                intent.putExtra("ContactDetail", contact);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called when the pager shows or hides this page. Any running recognition is destroyed and
        // the microphone reset on every change, and the keyboard is hidden when the page is left.
        super.setUserVisibleHint(isVisibleToUser);

        visibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            DialogUtil.hideKeyboard(getActivity());
        }

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        resetMicButton();
    }

    public final void resetMicButton() {
        // The views are touched only while the fragment is added. The pending stop timer is
        // cancelled, so it cannot stop a recognizer that a later tap creates.
        if (isAdded()) {
            micButton.setVisibility(View.VISIBLE);
            micClickedButton.setVisibility(View.INVISIBLE);
            micButton.setEnabled(true);
        }
        if (stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
        }
    }

    /*********************************************************************
     * Speech
     *********************************************************************/
    @Override
    public void onReadyForSpeech(Bundle bundle) {
        // The recognizer is listening now, so the fallback timer is cancelled and the animated
        // button shown. stopHandler caps listening at 5 seconds, then calls stopListening and
        // restores the idle button.
        Log.i(TAG, "onReadyForSpeech");
        if (stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
        }
        if (voiceHandler != null) {
            voiceHandler.removeCallbacksAndMessages(null);
        }
        if (isAdded()) {
            // The box is emptied so the recognized text replaces it rather than being added to it.
            searchInput.setText("");
            micButton.setEnabled(false);
            micButton.setVisibility(View.INVISIBLE);
            micClickedButton.setVisibility(View.VISIBLE);
        }
        stopHandler = new Handler();
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speechRecognizer.stopListening();
                resetMicButton();
            }
        }, 5000);
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i(TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i(TAG, "onRmsChanged: " + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i(TAG, "onBufferReceived : " + buffer);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(TAG, "onEndOfSpeech");
        // The button is reset as soon as speech ends, before any results arrive.
        resetMicButton();
    }

    @Override
    public void onError(int errorCode) {
        Log.i(TAG, "onError: " + errorCode);
        // The button is always reset; a toast for the SpeechRecognizer error code is shown only
        // while the page is visible, with a general message for codes not listed.
        resetMicButton();
        if (visibleToUser) {
            if (errorCode == SpeechRecognizer.ERROR_AUDIO) {
                Toast.makeText(context, getString(R.string.AudioError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_CLIENT) {
                Toast.makeText(context, getString(R.string.ClientError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_NETWORK) {
                Toast.makeText(context, getString(R.string.NetworkError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                Toast.makeText(context, getString(R.string.NetworkTimeoutError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                Toast.makeText(context, getString(R.string.NoMatch), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_SERVER) {
                Toast.makeText(context, getString(R.string.ServerError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                Toast.makeText(context, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                Toast.makeText(context, getString(R.string.BusyError), Toast.LENGTH_LONG).show();
            } else if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                Toast.makeText(context, getString(R.string.NoSpeech), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.DefaultError), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResults(Bundle resultsBundle) {
        Log.i(TAG, "onResults");
        resetMicButton();
        // Results are used only while the page is visible; the bundle holds up to the 3
        // alternatives asked for in the intent.
        if (visibleToUser) {
            List<String> newList = resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            handleSpeechResults(newList);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.i(TAG, "onPartialResults");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.i(TAG, "onEvent: " + eventType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 13 is the fallback recognizer activity started from the microphone tap.
        if (requestCode == 13) {
            if (visibleToUser) {
                // Other result codes without a branch are ignored without a message.
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful result carries alternatives; each listed error code shows
                    // its own toast.
                    List<String> newList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    handleSpeechResults(newList);
                } else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    Toast.makeText(context, getString(R.string.AudioError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    Toast.makeText(context, getString(R.string.ClientError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    Toast.makeText(context, getString(R.string.NetworkError), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    Toast.makeText(context, getString(R.string.NoMatch), Toast.LENGTH_LONG).show();
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    Toast.makeText(context, getString(R.string.ServerError), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Two passes over the alternatives. The first takes the first one that is all digits once
     * spaces are removed, so "090 123 45" becomes "09012345". Failing that, the second takes the
     * first non-empty alternative as heard. The chosen text replaces the search box, which runs
     * the watcher and starts a search.
     */
    private void handleSpeechResults(List<String> newList) {
        boolean hasNumber = false;
        if (!newList.isEmpty()) {
            int i;
            for (i = 0; i < newList.size(); i++) {
                String line = newList.get(i);
                if (!TextUtils.isEmpty(line)) {
                    line = line.replaceAll(" ", "");
                    if (line.matches("^[0-9]+$")) {
                        searchInput.setText("");
                        searchInput.append(line);
                        hasNumber = true;
                        break;
                    }
                }
            }
            if (!hasNumber) {
                for (i = 0; i < newList.size(); i++) {
                    String line = newList.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        searchInput.setText("");
                        searchInput.append(line);
                        // hasNumber records that some text was placed, digits or not, so the toast
                        // below appears only when every alternative is empty.
                        hasNumber = true;
                        break;
                    }
                }
            }
        }
        // An empty alternatives list also ends here and shows the toast.
        if (!hasNumber) {
            Toast.makeText(context, getString(R.string.NoMatchNumberOrName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entries whose userName starts with the prefix, ignoring case, sort before those that do not.
     * Inside each group the order is case-sensitive String.compareTo. With prefix "an", "Anh"
     * comes first, then "Bao" before "Lan".
     */
    public final class PrefixRankComparator implements Comparator {
        String prefix = "";

        public PrefixRankComparator(String _prefix) {
            // The prefix is lowercased once here; compare lowercases each userName, so the test
            // ignores case on both sides.
            prefix = _prefix.toLowerCase();
        }

        @Override
        public final int compare(Object o1, Object o2) {
            ContactDetail a = (ContactDetail) o1;
            ContactDetail b = (ContactDetail) o2;

            // Only a mixed pair returns early: -1 when just a matches, 1 when just b matches.
            if (a.userName.toLowerCase().startsWith(prefix)) {
                if (!b.userName.toLowerCase().startsWith(prefix)) {
                    return -1;
                }
            } else if (b.userName.toLowerCase().startsWith(prefix)) {
                return 1;
            }
            // Both or neither matching fall through to plain compareTo, where uppercase letters
            // sort before lowercase, so "Zoe" precedes "anh".
            return a.userName.compareTo(b.userName);
        }
    }
}
