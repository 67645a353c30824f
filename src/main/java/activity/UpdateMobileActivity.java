/*
 * Lets the logged-in user change the mobile number on their profile. The field is filled from the
 * mobile extra of the starting intent, or, if still empty, from a contact lookup by
 * CallState.userLogin. Pressing OK checks the trimmed number and sends it with
 * SubscriberApi.updateMobile. On success the number is returned in the result intent under mobile
 * and the screen closes; on failure a toast shows and the screen stays open.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.SubscriberApi;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import util.CallState;
import util.DialogUtil;
import util.PhoneNumbers;

import widget.CleanableEditText;

public class UpdateMobileActivity extends AppCompatActivity implements View.OnClickListener{

    private Toolbar toolbar;
    CleanableEditText mobileInput;
    private Button okButton;

    private SubscriberApi apiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_mobile);
        Intent i = getIntent();
        // Stays empty when the intent has no extras, which leaves the field blank for the lookup
        // below to fill.
        String mobile = "";
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                mobile = extras.getString("mobile");
            }
        }
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.update_mobile_title));

        setSupportActionBar(toolbar);

        // The built-in title is hidden so only the custom toolbar_title text shows, next to an Up
        // arrow that onOptionsItemSelected handles.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mobileInput = (CleanableEditText) findViewById(R.id.et_mobile);

        mobileInput.setText(mobile);

        okButton = (Button) findViewById(R.id.btnOk);

        okButton.setOnClickListener(this);

        apiClient = new SubscriberApi(this);

        // When this lookup succeeds and the field is still empty, it shows the stored mobile
        // number. A prefilled or typed number stays.
        apiClient.getContact(CallState.userLogin, false, new SubscriberApi.ContactCallback() {
            @Override
            public void onResult(boolean isOK, ContactDetail contactDetail) {
                if (isOK && mobileInput.getText().length() == 0) {
                    mobileInput.setText(contactDetail.phoneNumber);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Declared final so the callback can return exactly the value that was sent.
                final String mobile = mobileInput.getText().toString().trim();
                // Empty input and numbers rejected by PhoneNumbers.isValidPhoneNumber each set an
                // error on the field and return early, so no request is sent.
                if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setError(getString(R.string.update_mobile_mobile_empty));
                    mobileInput.requestFocus();
                    return;
                }

                if (!PhoneNumbers.isValidPhoneNumber(mobile)) {
                    mobileInput.setError(getString(R.string.update_mobile_mobile_invalid));
                    mobileInput.requestFocus();
                    return;
                }
                DialogUtil.hideKeyboard(this);
                AppController.getInstance().trackEvent("User profile", "update mobile number", "");
                // The text is trimmed again, which gives the same value as mobile.
                apiClient.updateMobile(mobileInput.getText().toString().trim(), "", true, new SubscriberApi.MessageCallback() {
                    @Override
                    public void onResult(boolean isOK, String msg) {
                        // On success the checked number goes back to the caller as the mobile
                        // extra with RESULT_OK. On failure the server message, when present, is
                        // appended to the toast after a colon.
                        if (isOK) {

                            Toast.makeText(UpdateMobileActivity.this,
                                    getString(R.string.update_mobile_update_sucess),
                                    Toast.LENGTH_LONG).show();

                            Intent result = new Intent();
                            result.putExtra("mobile", mobile);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        } else if (msg != null) {

                            Toast.makeText(UpdateMobileActivity.this,
                                    getString(R.string.update_mobile_update_unsucess) + " : " + msg,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Toast.makeText(UpdateMobileActivity.this,
                                    getString(R.string.update_mobile_update_unsucess),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });


                break;
        }
    }

    /*
	 * support Home (Up Button)
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back and is reported as handled; other items take the default
        // path.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
