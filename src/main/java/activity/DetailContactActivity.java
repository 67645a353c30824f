/*
 * Shows one contact's details, taken from a ContactDetail extra in the starting intent, and closes
 * at once when that extra is absent. onCreate fills the toolbar title and status subtitle, fills
 * each detail row and asks Glide for the avatar. The loaded bitmap reaches the screen through
 * AvatarTarget, which posts a RoundAvatarSetter to the UI thread to draw it as a circle. Taps on
 * the email, registered-number, mobile and IP-phone rows open an email chooser or place a call
 * through CallUtils. Long presses on any of the six rows copy that row's value to the clipboard.
 */
package activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fpt.radvideovoicecall.v5.R;

import application.LocaleContextWrapper;

import data.ContactDetail;

import util.CallUtils;
import util.JsonUtils;

import java.util.Locale;

/**
 * The activity is its own click and long-click listener, so each gesture has one handler that
 * switches on the id of the row that was touched.
 */
@SuppressWarnings("ALL")
public class DetailContactActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Read from the intent extra "ContactDetail". Once onCreate gets past its null check this is
     * non-null, and both click handlers read it without checking again.
     */
    private ContactDetail contactDetail;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    /**
     * RoundAvatarSetter reaches this view through its activity reference when the rounded bitmap
     * is ready.
     */
    ImageView avatar;

    private TextView emailView;
    private TextView ipPhoneView;
    private TextView fCallView;
    private TextView mobileView;
    private TextView companyView;
    private TextView departmentView;
    /**
     * The row containers, not the text views, carry the listeners, so their ids are the values
     * onClick and onLongClick switch on.
     */
    private LinearLayout ipPhoneLayout;
    private LinearLayout fCallLayout;
    private LinearLayout mobileLayout;
    private LinearLayout companyLayout;
    private LinearLayout departmentLayout;
    private LinearLayout emailLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_contact);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                contactDetail = (ContactDetail) getIntent().getExtras().get("ContactDetail");
            }
        }
        // A missing intent, missing extras or a null extra all leave contactDetail null. The
        // return stops the rest of onCreate, so no view lookup or listener setup runs for a
        // finishing screen.
        if (contactDetail == null) {
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.tToolbar);

        // setup toolbar
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is turned off so only the toolbar's own title and subtitle views show
        // text. The up arrow enabled above is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        avatar = (ImageView) findViewById(R.id.imgAvatar);

        emailView = (TextView) findViewById(R.id.txtEmail);
        ipPhoneView = (TextView) findViewById(R.id.txtIPPhone);
        fCallView = (TextView) findViewById(R.id.txtFCall);
        mobileView = (TextView) findViewById(R.id.txtMobile);
        companyView = (TextView) findViewById(R.id.txtCompany);
        departmentView = (TextView) findViewById(R.id.txtDepartment);
        ipPhoneLayout = (LinearLayout) findViewById(R.id.ll_IPPhone);
        fCallLayout = (LinearLayout) findViewById(R.id.ll_FCall);
        emailLayout = (LinearLayout) findViewById(R.id.ll_Email);
        mobileLayout = (LinearLayout) findViewById(R.id.ll_Mobile);
        companyLayout = (LinearLayout) findViewById(R.id.ll_Company);
        departmentLayout = (LinearLayout) findViewById(R.id.ll_Department);

        // When userName is null or empty, the title falls back to emailAddress with its domain
        // stripped.
        if (!TextUtils.isEmpty(contactDetail.userName))
            toolbarTitle.setText(contactDetail.userName);
        else
            toolbarTitle.setText(JsonUtils.stripDomain(contactDetail.emailAddress));

        // Shows "online" when CallUtils reports lastAccess and timeNow within two minutes.
        // Otherwise shows the relative time text, or the "unknown" string when that text is empty.
        if (CallUtils.isWithinTwoMinutes(contactDetail.lastAccess, contactDetail.timeNow)) {
            toolbarSubtitle.setText(getString(R.string.detail_contact_status_online));
        } else {
            if (TextUtils.isEmpty(CallUtils.getRelativeTime(contactDetail.lastAccess,
            contactDetail.timeNow))) {
                // Both non-online branches force the subtitle visible, while the online branch
                // leaves its visibility as the layout set it.
                toolbarSubtitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(getString(R.string.detail_contact_unknown));
            } else {
                toolbarSubtitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(CallUtils.getRelativeTime(
                        contactDetail.lastAccess, contactDetail.timeNow));
            }
        }

        // Every row is filled with whatever its field holds, including null or empty, and stays
        // visible either way.
        emailView.setText(contactDetail.emailAddress);
        ipPhoneView.setText(contactDetail.ipPhone);
        fCallView.setText(contactDetail.numberRegistered);
        mobileView.setText(contactDetail.phoneNumber);
        companyView.setText(contactDetail.companyName);
        departmentView.setText(contactDetail.department);

        // Company and department get only long-click listeners below, so a tap on them does
        // nothing while a long press still copies their text.
        ipPhoneLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        fCallLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);

        ipPhoneLayout.setOnLongClickListener(this);
        mobileLayout.setOnLongClickListener(this);
        fCallLayout.setOnLongClickListener(this);
        emailLayout.setOnLongClickListener(this);
        companyLayout.setOnLongClickListener(this);
        departmentLayout.setOnLongClickListener(this);

        // The avatar file is keyed by emailAddress. The signature below is milliseconds divided by
        // 60000, so 125,000 ms gives "2" and every load within the same minute shares one cache
        // key.
        String avatarUrl = "http://203.0.113.1/img_fcall/" + contactDetail.emailAddress + ".png.png";
        // the signature changes every minute so a cached avatar gets reloaded
        Glide.with(this)
                .load(avatarUrl)
                .asBitmap()
                .signature(new StringSignature(
                        "" + System.currentTimeMillis() / 60000L))
                .dontAnimate()
                .into(new AvatarTarget(this, avatar));
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is attached before onCreate runs, so wrapping it here is what makes
        // this screen's resources and getString calls resolve for the en-US locale rather than the
        // device setting.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale("en", "US")));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every call started from this screen names the contact by its emailAddress.
        String contactName = contactDetail.emailAddress;
        // Each call row dials only its own field and passes the whole contactDetail along. An
        // empty field turns the tap into a no-op rather than a call to an empty number.
        switch (id) {
            case R.id.ll_Email:
                String email = contactDetail.emailAddress;
                // A missing, blank or whitespace-only address opens nothing.
                if (email != null && !TextUtils.isEmpty(email.trim())) {
                    Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                    Uri uri = Uri.fromParts("mailto", email.trim(), null);
                    shareIntent.setData(uri);
                    // When no activity can be started, the exception is swallowed and the tap has
                    // no visible effect.
                    try {
                        startActivity(Intent.createChooser(shareIntent,
                                getString(R.string.detail_contact_send_email)));
                    } catch (ActivityNotFoundException ignored) {

                    }
                }
                break;
            case R.id.ll_FCall:
                String fCall = contactDetail.numberRegistered;
                if (!TextUtils.isEmpty(fCall)) {
                    CallUtils.callNumber(this, fCall, contactName, contactDetail);
                }
                break;
            case R.id.ll_Mobile:
                String mobile = contactDetail.phoneNumber;
                if (!TextUtils.isEmpty(mobile)) {
                    CallUtils.callNumber(this, mobile, contactName, contactDetail);
                }
                break;
            case R.id.ll_IPPhone:
                String ipPhone = contactDetail.ipPhone;
                if (!TextUtils.isEmpty(ipPhone)) {
                    CallUtils.callNumber(this, ipPhone, contactName, contactDetail);
                }
                break;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onLongClick(View v) {
        int id = v.getId();
        // Starting from an empty string means an unmatched id falls through to the empty check
        // below and copies nothing. A null or empty field is skipped the same way.
        String copyText = "";
        switch (id) {
            case R.id.ll_Email:
                copyText = contactDetail.emailAddress;
                break;
            case R.id.ll_FCall:
                copyText = contactDetail.numberRegistered;
                break;
            case R.id.ll_Mobile:
                copyText = contactDetail.phoneNumber;
                break;
            case R.id.ll_IPPhone:
                copyText = contactDetail.ipPhone;
                break;
            case R.id.ll_Department:
                copyText = contactDetail.department;
                break;
            case R.id.ll_Company:
                copyText = contactDetail.companyName;
                break;
        }
        if (!TextUtils.isEmpty(copyText)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    CLIPBOARD_SERVICE);
            // The clip has no label. Setting it as the primary clip replaces whatever was on the
            // clipboard before.
            ClipData clip = ClipData.newPlainText(null, copyText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
        // Returning true for every row, even when nothing was copied, consumes the long press, so
        // no click follows it and a long press on a call row never also dials.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves as back: super.onBackPressed closes this screen
            // instead of navigating to a parent activity.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Glide target that hands each loaded bitmap to RoundAvatarSetter instead of setting it raw.
     * It keeps the activity so the setter can reach its resources and avatar view.
     */
    static final class AvatarTarget extends BitmapImageViewTarget {

        final DetailContactActivity activity;

        AvatarTarget(DetailContactActivity activity, ImageView view) {
            super(view);
            this.activity = activity;
        }

        @Override
        protected final void setResource(Bitmap resource) {
            // This replaces BitmapImageViewTarget's own setResource. runOnUiThread runs the setter
            // immediately when already on the UI thread and posts it otherwise.
            this.activity.runOnUiThread(new RoundAvatarSetter(this, resource));
        }
    }

    /**
     * Runnable that wraps one loaded bitmap in a circular drawable and puts it on the activity's
     * avatar view.
     */
    static final class RoundAvatarSetter implements Runnable {

        final Bitmap bitmap;
        final AvatarTarget target;

        RoundAvatarSetter(AvatarTarget target, Bitmap bitmap) {
            this.target = target;
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(
                    target.activity.getResources(), this.bitmap);
            // setCircular makes the corner radius half the shorter side, so a square avatar shows
            // as a full circle.
            round.setCircular(true);
            // The activity's avatar field is the same view Glide was given in onCreate.
            target.activity.avatar.setImageDrawable(round);
        }
    }
}
