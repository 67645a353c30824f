/*
 * Tests the contacts tab: the server directory with online dots and call buttons, a contact picked
 * by email on start being highlighted, favourites, the device phone book filtered by typing,
 * server search by text and by speech, and the detail screen. openContacts logs in, opens tab 1
 * and keeps home and the list for the test. Rows are read with row and rows, and the server is
 * watched through its request log and device map.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.view.ViewPager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import activity.CallingActivity;
import activity.DetailContactActivity;
import activity.HomeActivity;
import data.Account;
import support.AppTestBase;
import support.PhoneBook;
import util.CallState;
import util.CallUtils;
import widget.recyclerview.SuperRecyclerView;

public class ContactsTest extends AppTestBase {

    private HomeActivity home;
    /**
     * Assigned inside a lambda, which is why it is a field rather than a local.
     */
    private Intent detailIntent;
    private SuperRecyclerView list;

    private void openContacts() throws Exception {
        home = loggedInHome();
        openTab(home, 1);
        list = home.findViewById(R.id.list);
    }

    /**
     * Reads the contact name of one row through seenText.
     */
    private static String name(View row) {
        return seenText(row.findViewById(R.id.txt_name_contact));
    }

    private static String number(View row) {
        return seenText(row.findViewById(R.id.txt_number_contact));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void directoryListsTheServersSubscribersAndCallsThem() throws Exception {
        openContacts();
        // The online dot depends on the server knowing the user's device, so the directory is
        // opened only after registration reaches it.
        idleUntil(() -> server.devices.containsKey("0912000001"));  // registered: the user is online
        home.findViewById(R.id.btn_contactFPT).performClick();
        // The directory holds four subscribers. Row 0 is the logged-in user, whose dot is drawn in
        // the online colour.
        idleUntil(() -> rows(list) == 4);
        assertEquals(home.getString(R.string.contact_speech_hint),
                seenText(((ViewGroup) home.findViewById(R.id.layout_speech)).getChildAt(0)));
        assertEquals("an.nguyen", name(row(list, 0)));
        assertEquals(0x43A047, colourSeen(row(list, 0).findViewById(R.id.img_online)));  // bg_online: the user is on
        assertEquals(0x9E9E9E, colourSeen(row(list, 1).findViewById(R.id.img_online)));  // bg_offline
        assertEquals(home.getString(R.string.label_call), word(row(list, 1).findViewById(R.id.btn_call)));
        assertFalse(row(list, 2).findViewById(R.id.btn_ip_phone).isShown());  // cuong.le has no IP phone
        // The call button dials the subscriber's mobile and the IP-phone button dials the IP
        // phone, both through CallingActivity.
        row(list, 1).findViewById(R.id.btn_call).performClick();
        assertEquals("0912000002", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
        row(list, 1).findViewById(R.id.btn_ip_phone).performClick();
        assertEquals("1002", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
    }

    @Test
    public void contactNamedByEmailKeyIsHighlighted() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        // email_key given to the splash screen is carried through to Home. There the matching row,
        // row 3, shows its highlight, while the other rows keep it GONE.
        Robolectric.buildActivity(activity.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("email_key", "dung.pham@fcall.example")).setup();
        start(nextStarted());
        page("onReady", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeActivity home = start(started(HomeActivity.class));
        page("onRegistered", "['sip:0912000001@sip.example','sip.example','call-1']");
        page("onChangeStatus", "[true]");
        SuperRecyclerView list = home.findViewById(R.id.list);
        idleUntil(() -> rows(list) == 4);
        seen(row(list, 3).findViewById(R.id.layoutHighLight));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.layoutHighLight).getVisibility());
    }

    @Test
    public void favouritesComeFromTheServer() throws Exception {
        openContacts();
        home.findViewById(R.id.btn_contactFavourite).performClick();  // the tab opened on them: a second load
        // Waiting until no request is unanswered keeps the first load's rows from being counted as
        // the favourites.
        idleUntil(() -> unanswered[0] == 0 && rows(list) == 2);
        assertEquals("0912000002", number(row(list, 0)));
        assertEquals("0912000003", number(row(list, 1)));
    }

    @Test
    public void phoneBookShowsTheDeviceContactsFilteredAsTyped() throws Exception {
        // Registers PhoneBook as the provider for the contacts authority, so the phone book list
        // reads its four rows.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        openContacts();
        home.findViewById(R.id.btn_contactPhone).performClick();
        idleUntil(() -> rows(list) == 4);
        ((EditText) home.findViewById(R.id.edt_search)).setText("an");
        // Typing narrows the four device contacts to three matches.
        assertEquals(3, rows(list));
        // The name that starts with the input first, then the others by name: Anh Hai, Alan, Bank.
        assertEquals("0987000004", number(row(list, 0)));
        assertEquals("0987000002", number(row(list, 1)));
        assertEquals("0987000003", number(row(list, 2)));
    }

    @Test
    public void searchAsksTheServerAndSaysWhenNothingMatches() throws Exception {
        openContacts();
        home.findViewById(R.id.btn_contactFPT).performClick();
        idleUntil(() -> rows(list) == 4);
        EditText search = home.findViewById(R.id.edt_search);
        search.setText("Cường");
        // Typed text is sent to the search endpoint, and the accented query matches one
        // subscriber.
        idleUntil(() -> server.requests.contains("GET /subscriber/search") && rows(list) == 1);
        assertEquals("cuong.le", name(row(list, 0)));
        // The mic: the device's recognizer hears a name.
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // The heard text is put under the key SpeechRecognizer uses and passed straight to the
        // fragment's onResults. It fills the search box, and that search goes to the
        // search-by-name endpoint.
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("tran thi")));
        ((ContactFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactFragment).findFirst().get()).onResults(heard);
        assertEquals("tran thi", search.getText().toString());
        idleUntil(() -> server.requests.contains("GET /subscriber/search-by-name") && rows(list) == 1);
        assertEquals("binh.tran", name(row(list, 0)));
        search.setText("nobody");
        // No match empties the list and shows the no-result text in the list's empty view.
        idleUntil(() -> rows(list) == 0);
        assertEquals(home.getString(R.string.contact_no_result), seenText(list.findViewById(R.id.txtEmpty)));
    }

    @Test
    public void directoryRowOpensTheContactsDetail() throws Exception {
        openContacts();
        home.findViewById(R.id.btn_contactFPT).performClick();
        idleUntil(() -> rows(list) == 4);
        row(list, 1).performClick();
        // A row click first fetches the contact from the server; the detail screen starts only
        // after that reply.
        idleUntil(() -> server.requests.contains("GET /subscriber/get-contact"));
        idleUntil(() -> (detailIntent = started(DetailContactActivity.class)) != null);
        DetailContactActivity detail = start(detailIntent);
        assertEquals("Tran Thi Binh", seenText(detail.findViewById(R.id.toolbar_title)));
        seen(detail.findViewById(R.id.toolbar_subtitle));
        assertEquals("0912345672", seenText(detail.findViewById(R.id.txtMobile)));
        assertEquals("F-Call", seenText(detail.findViewById(R.id.txtCompany)));
        detail.findViewById(R.id.ll_Mobile).performClick();
        assertEquals("0912345672", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
        // A long press on the IP-phone entry copies the number to the clipboard and shows a toast.
        detail.findViewById(R.id.ll_IPPhone).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
