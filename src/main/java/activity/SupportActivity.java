/*
 * Shows a support screen with four rows, and tapping a row dials a fixed support line through
 * CallUtils.callNumber. onCreate sets up the toolbar as the action bar and registers the activity
 * as the click listener of every row. onClick then picks the number from the tapped view's id. The
 * toolbar's Up arrow returns to the previous screen.
 */
package activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import util.CallUtils;

public class SupportActivity extends AppCompatActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private LinearLayout fcallLayout, ipPhoneLayout, mobileLayout, centerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.support_title_support));

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden so that only the custom toolbar_title text set above is
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        fcallLayout = (LinearLayout) findViewById(R.id.ll_fcall);
        ipPhoneLayout = (LinearLayout) findViewById(R.id.ll_ipphone);
        mobileLayout = (LinearLayout) findViewById(R.id.ll_mobile);
        centerLayout = (LinearLayout) findViewById(R.id.ll_center);

        // All four rows share this activity as their listener, and onClick tells them apart by
        // view id, so a new row needs both a listener here and a case there.
        fcallLayout.setOnClickListener(this);
        ipPhoneLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        centerLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case dials one fixed number with a label. The first three also log an analytics
        // event with the same category and action and the row name as label, while the center row
        // dials without logging. An id that matches no case does nothing.
        switch (v.getId()) {
            case R.id.ll_fcall:
                AppController.getInstance().trackEvent("Settings", "call support team", "fcall");
                CallUtils.callNumber(this, "10001", "support.one@helpdesk.example", null);
                break;

            case R.id.ll_ipphone:
                AppController.getInstance().trackEvent("Settings", "call support team", "ipphone");
                CallUtils.callNumber(this, "100002", "support.two@helpdesk.example", null);
                break;

            case R.id.ll_mobile:
                AppController.getInstance().trackEvent("Settings", "call support team", "mobile");
                CallUtils.callNumber(this, "0900000001", "support.one@helpdesk.example", null);
                break;

            case R.id.ll_center:
                CallUtils.callNumber(this, "100003", "Center", null);
                break;
        }
    }

    /*
	 * support Home (Up Button)
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, and returning true marks the item as handled; any other
        // item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
