/*
 * Shows a contact profile passed in the launching intent's ContactDetail extra, with a circular
 * avatar and a quota figure fetched from a billing endpoint. onCreate finishes at once when no
 * contact arrives; otherwise it binds the views and calls populateProfile, which fills the text
 * fields and loads the avatar. The quota reloads on every onResume with ignoreCache false, and
 * with ignoreCache true when the quota row is tapped. The edit button opens ProfileEditActivity
 * with request code 100. An OK result refetches the contact through SubscriberApi and fills the
 * screen again.
 */
package activity;

import api.QuotaErrorListener;
import api.QuotaListener;
import api.QuotaLoader;
import api.SubscriberApi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fpt.radvideovoicecall.v5.R;

import application.LocaleContextWrapper;

import data.ContactDetail;

import network.StringRequestSender;

import util.CallState;
import util.JsonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set from the intent and replaced after a successful refetch. Every populateProfile call
     * reads it.
     */
    private ContactDetail contact;
    private Toolbar toolbar;
    private ImageView avatarImage;
    private TextView nameText, employeeIdText, mobileText, quotaText, birthdayText, emailText, departmentText, toolbarTitle;
    private LinearLayout changePassLayout, quotaLayout;
    /**
     * Created on the first loadQuota call and reused, so later loads share one QuotaLoader.
     */
    private QuotaLoader quotaService;
    private Button editButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
            contact = (ContactDetail) intent.getExtras().get("ContactDetail");
        // Covers a missing intent, missing extras or a null ContactDetail. The return keeps the
        // rest of onCreate from touching the views with no contact.
        if (contact == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.tToolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.profile_title));
        // The toolbar is installed before the getSupportActionBar calls below configure it. The
        // built-in title is hidden so that toolbarTitle's text is what shows.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        avatarImage = findViewById(R.id.img_contact);
        nameText = findViewById(R.id.txt_name);
        employeeIdText = findViewById(R.id.txt_msnv);
        mobileText = findViewById(R.id.txt_mobile);
        quotaText = findViewById(R.id.txt_quota);
        birthdayText = findViewById(R.id.txt_birthday);
        emailText = findViewById(R.id.txt_email);
        departmentText = findViewById(R.id.txt_department);
        changePassLayout = findViewById(R.id.ll_change_pass);
        changePassLayout.setOnClickListener(this);
        quotaLayout = findViewById(R.id.ll_quota);
        quotaLayout.setOnClickListener(this);
        editButton = findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this);

        populateProfile();
    }

    /**
     * Runs before onCreate, so every resource lookup in this activity uses the en-US
     * configuration, the quota unit string included.
     */
    @Override
    protected void attachBaseContext(Context base) {
        //Override text and change text language don't depended to device language
        super.attachBaseContext(LocaleContextWrapper.wrap(base, new Locale("en", "US")));
    }

    private void populateProfile() {
        // When userName is empty, the name falls back to emailAddress with its domain stripped.
        if (!TextUtils.isEmpty(contact.userName))
            nameText.setText(contact.userName);
        else
            nameText.setText(JsonUtils.stripDomain(contact.emailAddress));

        emailText.setText(contact.emailAddress);
        mobileText.setText(contact.phoneNumber);
        departmentText.setText(contact.department);
        employeeIdText.setText(contact.employeeId);
        birthdayText.setText(contact.birthday);

        // The image name is built from emailAddress, so it has to match the server's file naming.
        String imgUrl = "http://203.0.113.10/img_fcall/" + contact.emailAddress + ".png.png";
        // The signature changes on each call because it is the current time in milliseconds, and
        // the memory cache is skipped. So each populateProfile fetches the avatar again instead of
        // reusing a cached copy, which picks up a new picture after an edit.
        Glide.with(this)
                .load(imgUrl)
                .asBitmap()
                .signature(new StringSignature("" + System.currentTimeMillis()))
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new BitmapImageViewTarget(avatarImage) {
                    // Shows the bitmap as a circular RoundedBitmapDrawable instead of the plain
                    // bitmap, and sets it on avatarImage from the UI thread.
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoundedBitmapDrawable roundBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                roundBitmapDrawable.setCircular(true);
                                avatarImage.setImageDrawable(roundBitmapDrawable);
                            }
                        });
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the quota each time the screen returns to the foreground, with ignoreCache
        // false.
        loadQuota(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_change_pass:
                Intent i = new Intent(ProfileActivity.this, ChangePasswordActivity.class);
                startActivity(i);
                break;

            case R.id.ll_quota:
                loadQuota(true);
                break;

            case R.id.btnEdit:
                Intent editIntent = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                editIntent.putExtra("ContactDetail", contact);
                // The current quota text, for example 30/100 followed by the unit string, goes
                // along as the quote extra. 100 is the request code that onActivityResult checks.
                editIntent.putExtra("quote", quotaText.getText());
                startActivityForResult(editIntent, 100);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like back instead of opening a parent screen.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a callback that writes the quota into quotaText and wraps it in success and error
     * listeners bound to the shared QuotaLoader. Constructing StringRequestSender is the only step
     * taken to issue the request, and the object is not kept.
     */
    private void loadQuota(boolean ignoreCache) {
        if (quotaService == null)
            quotaService = new QuotaLoader(this);
        QuotaLoader.QuotaCallback quotaHandler = new QuotaLoader.QuotaCallback() {
            @Override
            public void onQuotaResult(boolean success, String quota, String used) {
                // The text changes only on success, with both values non-empty and the activity
                // not finishing. For example, used 30 and quota 100 show as 30/100 followed by the
                // unit string. Any other result leaves the previous text in place.
                if (success && !isFinishing() && !TextUtils.isEmpty(quota) && !TextUtils.isEmpty(used)) {
                    quotaText.setText(used + "/" + quota + " " + getString(R.string.settings_money_unit));
                }
            }
        };

        QuotaListener quotaListener = new QuotaListener(quotaService, quotaHandler);
        QuotaErrorListener errorListener = new QuotaErrorListener(quotaService, quotaHandler);
        String quotaUrl = "https://sip.example/billing/get-quota";

        Map<String, String> params = new HashMap<>();
        // The request identifies the logged-in user by CallState.userLogin.
        params.put("username", CallState.userLogin);
        new StringRequestSender(quotaService.context, quotaUrl, null, params, quotaListener, errorListener, ignoreCache, "get-quota");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only the edit screen's OK result triggers a refetch, with true passed as the second
        // argument to getContact. On failure, the old contact stays on screen.
        if (resultCode == RESULT_OK && requestCode == 100) {
            new SubscriberApi(this).getContact(CallState.userLogin, true, new SubscriberApi.ContactCallback() {
                @Override
                public void onResult(boolean success, ContactDetail contact) {
                    if (success) {
                        // Qualified with ProfileActivity.this because the callback parameter has
                        // the same name as the field.
                        ProfileActivity.this.contact = contact;
                        populateProfile();
                    }
                }
            });
        }
    }

}
