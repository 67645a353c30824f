/*
 * Hosts five tab fragments in a pager and turns the launch intent, and any later intent sent to
 * the running instance, into tab switches and calls. The Contacts fragment gets the email extra as
 * its argument. Both kinds of intent go through handleExtras, which stores a number to call in
 * pendingCall. placePendingCall dials it only while CallState reports the network connected, and
 * clears it first. The status receiver retries that same method on each ACTION_STATUS broadcast,
 * so a call asked for while offline goes out at the first status broadcast that finds the
 * connection up.
 */
package activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.fpt.radvideovoicecall.v5.R;

import fragment.ContactFragment;
import fragment.GroupFragment;
import fragment.KeyPadFragment;
import fragment.RecentCallFragment;
import fragment.SettingFragment;
import application.AppController;
import util.CallState;
import util.CallUtils;

/**
 * The main screen: keypad, contacts, groups, recent calls and settings in tabs. The extras "call"
 * (place a call to that number), "email_key" (open Contacts on that contact) and "action_key" =
 * "recent" (open Recent) choose what it shows. A call asked for before the page has connected is
 * placed once it reports the connection (ACTION_STATUS).
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Indexes into the tabs array below, so they must follow its order: keypad 0, contacts 1,
     * groups 2, recent 3, settings 4.
     */
    private static final int TAB_CONTACTS = 1;
    private static final int TAB_RECENT = 3;

    private ViewPager pager;
    private String pendingCall;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            placePendingCall();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Bundle contactArgs = new Bundle();
        String email = getIntent().getStringExtra("email_key");
        if (!TextUtils.isEmpty(email)) {
            contactArgs.putString("email_key", email);
        }
        final Fragment[] tabs = {KeyPadFragment.newInstance(new Bundle()), ContactFragment.newInstance(contactArgs),
                GroupFragment.newInstance(new Bundle()), RecentCallFragment.newInstance(new Bundle()),
                SettingFragment.newInstance(new Bundle())};
        // Indexed by position like tabs, so the string array needs at least five entries or
        // getPageTitle throws for the later pages.
        final String[] titles = getResources().getStringArray(R.array.home_tabs);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Registered after the pager exists and before handleExtras runs, so a status broadcast
        // can already find a pendingCall set from the launch intent; onDestroy unregisters it.
        AppController.registerPrivateReceiver(this, statusReceiver, new IntentFilter("ACTION_STATUS"));
        handleExtras(getIntent());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the extras just handled.
        setIntent(intent);
        handleExtras(intent);
    }

    private void handleExtras(Intent intent) {
        if (!TextUtils.isEmpty(intent.getStringExtra("email_key"))) {
            pager.setCurrentItem(TAB_CONTACTS);
        }
        // Checked after email_key, so an intent carrying both extras ends on the Recent tab.
        if ("recent".equals(intent.getStringExtra("action_key"))) {
            pager.setCurrentItem(TAB_RECENT);
        }
        String number = intent.getStringExtra("call");
        if (!TextUtils.isEmpty(number)) {
            // A new number overwrites any call still waiting, so only the latest request is kept.
            pendingCall = number;
            placePendingCall();
        }
    }

    /** Places the asked-for call once the page is connected, and only once. */
    private void placePendingCall() {
        if (CallState.networkConnected && pendingCall != null) {
            String number = pendingCall;
            // Cleared before dialing so a status broadcast arriving during or after the call
            // cannot place the same call a second time.
            pendingCall = null;
            CallUtils.callNumber(this, number, "", null);
        }
    }
}
