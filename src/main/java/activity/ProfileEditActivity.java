/*
 * Lets the signed-in user edit their own profile: it shows the ContactDetail passed in the launch
 * intent, lets the user change the mobile number, birthday and avatar, and on Done sends only what
 * differs from the passed-in values. Tapping the avatar opens CaptureCameraActivity, and a
 * received avatar broadcast marks the avatar as changed and reloads the cropped image file. Done
 * may start two requests at once: one for mobile and birthday, and one that uploads the picture
 * and then updates the profile. Each callback sets its own done flag, and the progress dialog
 * closes and the final outcome is chosen only once both flags are true.
 */
package activity;

import api.AvatarUploadErrorListener;
import api.AvatarUploadSuccessListener;
import api.ServerCheck;
import api.SubscriberApi;
import api.BoolErrorListener;
import api.BoolResponseListener;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import network.JsonRequestSender;
import network.PostRequestSender;

import application.AppController;
import util.CallState;
import util.CallUtils;
import util.DateUtil;
import util.DialogUtil;
import util.JsonUtils;
import util.PhoneNumbers;
import util.image.BitmapUtils;

import application.LocaleContextWrapper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import widget.CleanableEditText;

/**
 * Acts as the single click listener for the avatar image, the change-avatar button, the mobile
 * row, the birthday row and the Done button, and onClick dispatches on the view id.
 */
public class ProfileEditActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    TextView birthdayText;
    private ContactDetail contactDetail;
    private SubscriberApi subscriberApi;
    /**
     * Set true only by a successful mobile/birthday response; Done resets it to false before
     * sending.
     */
    private boolean mobileUpdateSucceeded;
    private boolean avatarUpdateSucceeded;
    /**
     * True when either the mobile number or the birthday differs from the passed-in ContactDetail,
     * so it also covers a birthday-only edit.
     */
    private boolean mobileChanged;
    /**
     * Done flags start true so that a request which is not sent never blocks the joint completion
     * check; each request sets its own flag false before sending and true again in its callback.
     */
    private boolean mobileRequestDone;
    ImageView avatarImage;
    private boolean avatarRequestDone;
    /**
     * Set by the avatar broadcast receiver and cleared after a successful profile update; Done
     * reads it to decide whether to upload.
     */
    boolean avatarChanged;
    private ImageView changeAvatarButton;
    private TextView nameText;
    private TextView employeeIdText;
    private TextView quotaText;
    private TextView departmentText;
    private TextView emailText;
    TextView mobileText;
    /**
     * Birthday text in day/month/year order; it starts as the stored value and is replaced by the
     * date picker.
     */
    String birthday;
    private Button doneButton;
    private LinearLayout birthdayRow;
    private LinearLayout mobileRow;
    /**
     * The empty default is overwritten by the "quote" extra, which is null when that extra is
     * absent.
     */
    private String quota = "";
    private BroadcastReceiver uploadReceiver;
    private TextView toolbarTitle;
    /**
     * Pending mobile number; it starts as the stored number and changes only when the dialog
     * accepts valid input, so Done can compare it with the stored one.
     */
    String editedMobile;

    /**
     * Fills every view from the passed ContactDetail, starts the avatar load and registers the
     * avatar receiver, or ends early when no contact came in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // Get ContactDetail intent
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                contactDetail = (ContactDetail) intent.getExtras().get("ContactDetail");
                quota = intent.getStringExtra("quote");
            }
        }

        // With no contact there is nothing to show or compare against, so the screen closes before
        // any view or receiver is set up; the return stops the rest of onCreate from running.
        if (contactDetail == null) {
            finish();
            return;
        }

        subscriberApi = new SubscriberApi(this);

        // Add a toolbar to the activity
        toolbar = (Toolbar) findViewById(R.id.tToolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.profile_title));
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        avatarImage = (ImageView) findViewById(R.id.img_contact);
        avatarImage.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.txt_name);
        employeeIdText = (TextView) findViewById(R.id.txt_msnv);
        mobileText = (TextView) findViewById(R.id.txt_mobile);
        quotaText = (TextView) findViewById(R.id.txt_quota);
        birthdayText = (TextView) findViewById(R.id.txt_birthday);
        emailText = (TextView) findViewById(R.id.txt_email);
        departmentText = (TextView) findViewById(R.id.txt_department);

        mobileRow = (LinearLayout) findViewById(R.id.ll_mobile);
        mobileRow.setOnClickListener(this);


        birthdayRow = (LinearLayout) findViewById(R.id.ll_birthday);
        birthdayRow.setOnClickListener(this);

        changeAvatarButton = (ImageView) findViewById(R.id.btn_change_avatar);
        changeAvatarButton.setOnClickListener(this);

        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);

        // Falls back to the email address passed through JsonUtils.stripDomain when the name is
        // null or empty.
        if (!TextUtils.isEmpty(contactDetail.userName)) {
            nameText.setText(contactDetail.userName);
        } else {
            nameText.setText(JsonUtils.stripDomain(contactDetail.emailAddress));
        }
        emailText.setText(contactDetail.emailAddress);
        mobileText.setText(contactDetail.phoneNumber);
        departmentText.setText(contactDetail.department);
        employeeIdText.setText(contactDetail.employeeId);
        quotaText.setText(quota);
        birthdayText.setText(contactDetail.birthday);

        // Working copies start equal to the stored values, so pressing Done with no edits finds
        // nothing changed.
        editedMobile = contactDetail.phoneNumber;
        birthday = contactDetail.birthday;

        String userLogin = contactDetail.emailAddress;

        // The avatar address is built from the user's email address; the same file name, with its
        // doubled extension, is used for the upload and for the profile update in onClick.
        String url = "http://203.0.113.10/img_fcall/" + userLogin + ".png.png";

        Glide.with(this)
                .load(url)
                .asBitmap()
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .dontAnimate()
                .into(new BitmapImageViewTarget(avatarImage) {
                    @Override
                    protected void setResource(final Bitmap bitmap) {
                        // Wraps the bitmap in a circular drawable, posted to the UI thread so the
                        // view is updated there whichever thread delivers the resource.
                        ProfileEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoundedBitmapDrawable drawableAvatar;
                                drawableAvatar = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                drawableAvatar.setCircular(true);
                                avatarImage.setImageDrawable(drawableAvatar);
                            }
                        });
                    }
                });

        // Register Broadcast Receive to receive action avatar change
        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction("fcall.profile.update.avatar");
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent uploadIntent) {
                ProfileEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the avatar as changed before reloading, so Done uploads the
                        // cropped file even if this image load fails.
                        avatarChanged = true;
                        Glide.with(ProfileEditActivity.this)
                                .load(BitmapUtils.getImageFile(CallState.userLogin + "_croped"))
                                .asBitmap()
                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                .dontAnimate()
                                .into(new BitmapImageViewTarget(avatarImage) {
                                    @Override
                                    protected void setResource(final Bitmap bitmap) {
                                        ProfileEditActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RoundedBitmapDrawable drawableAvatar;
                                                drawableAvatar = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                                drawableAvatar.setCircular(true);
                                                avatarImage.setImageDrawable(drawableAvatar);
                                            }
                                        });
                                    }
                                });
                    }
                });
            }
        };
        // Paired with the unregister call in onDestroy.
        AppController.registerPrivateReceiver(this, uploadReceiver, uploadFilter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in an en-US locale, so resources on this screen use that locale
        // whatever the device setting.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale("en", "US")));
    }

    /**
     * Single dispatcher for the five clickable views; the mobile and birthday dialogs only change
     * local state, and only Done sends anything to the server.
     */
    @Override
    public void onClick(View v) {
        // Held as a final Context so the anonymous callbacks below can pass it to toasts and
        // dialogs.
        final Context that = this;

        switch (v.getId()) {
            case R.id.ll_mobile:
                // Skips the dialog once the activity is finishing.
                if (!isFinishing()) {
                    View content = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_update_mobile, null, false);
                    final CleanableEditText mobileEditText = (CleanableEditText) content.findViewById(R.id.et_mobile);
                    // Pre-fills the field with the number currently shown, which may already be an
                    // unsaved edit.
                    mobileEditText.setText(mobileText.getText());
                    final AlertDialog dialog = new AlertDialog.Builder(that)
                            .setView(content)
                            .setTitle(R.string.update_mobile_title)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            mobileEditText.requestFocus();
                            // getButton returns the button only after the dialog has been shown,
                            // which is why this is done in the show listener.
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Validate mobile
                                    String mobile = mobileEditText.getText().toString().trim();
                                    // Input is trimmed first, so a field of spaces counts as
                                    // empty; a valid number updates both editedMobile and the
                                    // shown text, and nothing is sent until Done.
                                    if (!TextUtils.isEmpty(mobile)) {
                                        if (PhoneNumbers.isValidPhoneNumber(mobile)) {
                                            editedMobile = mobile;
                                            mobileText.setText(editedMobile);
                                            dialog.dismiss();
                                        } else {
                                            mobileEditText.setError(getString(R.string.update_mobile_mobile_invalid));
                                            mobileEditText.requestFocus();
                                        }
                                    } else {
                                        mobileEditText.setError(getString(R.string.update_mobile_mobile_empty));
                                        mobileEditText.requestFocus();
                                    }
                                }
                            });
                        }
                    });
                    // Asks for the soft keyboard to be visible when the dialog opens.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
                break;

            case R.id.ll_birthday:
                // Opens the picker on the current birthday, parsed as day/month/year; Calendar
                // months are zero-based, which is what DatePickerDialog expects.
                Calendar c = DateUtil.parseDate("dd/MM/yyyy", birthday);
                DatePickerDialog datePickerDialog = new DatePickerDialog(that, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1, and nothing is zero-padded: 5
                        // March 1990 becomes 5/3/1990.
                        birthday = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                        birthdayText.setText(birthday);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // Future dates cannot be picked.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
                break;

            case R.id.btn_change_avatar:
            case R.id.img_contact:
                // Started without a result request, so the new picture arrives through the
                // broadcast receiver registered in onCreate.
                Intent i = new Intent(that, CaptureCameraActivity.class);
                ProfileEditActivity.this.startActivity(i);
                break;

            case R.id.btnDone:
                // Both done flags start true and both success flags false; only a request that is
                // actually sent sets its done flag to false, so a Done that sends one request
                // completes when that one callback runs.
                mobileRequestDone = true;
                avatarRequestDone = true;
                avatarUpdateSucceeded = false;
                mobileUpdateSucceeded = false;
                // Either difference counts. For example, if the stored birthday is 1/1/1990 and
                // 2/1/1990 is picked, mobileChanged is true and updateMobile is sent even though
                // the number is unchanged.
                mobileChanged = !editedMobile.equals(contactDetail.phoneNumber) || !birthday.equals(contactDetail.birthday);
                // Nothing differs from the stored values, so only a toast is shown and no request
                // is made.
                if (!mobileChanged && !avatarChanged) {
                    Toast.makeText(that, getString(R.string.update_profile_update_nothing), Toast.LENGTH_LONG).show();
                } else {
                    // Check network.
                    boolean isNetworkConnected = CallUtils.isNetworkAvailable(that);

                    // With no network neither request is sent, and the flags stay as set above.
                    if (!isNetworkConnected) {
                        Toast.makeText(that, getResources().getString(R.string.toast_no_internet), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Change mobile and date of birth
                        if (mobileChanged) {
                            mobileRequestDone = false;
                            // Each request shows the progress dialog; it is dismissed once, when
                            // both done flags are true.
                            DialogUtil.showProgress(that);
                            subscriberApi.updateMobile(editedMobile, birthday, false, new SubscriberApi.MessageCallback() {
                                @Override
                                public void onResult(boolean isSuccess, String message) {
                                    // A failure leaves mobileUpdateSucceeded false, which the
                                    // checks below turn into a failure toast.
                                    if (isSuccess) {
                                        mobileUpdateSucceeded = true;
                                    }
                                    mobileRequestDone = true;

                                    if (mobileRequestDone && avatarRequestDone) {
                                        DialogUtil.dismissProgress();
                                    }

                                    // Picks one outcome: both failed, mobile failed, avatar
                                    // failed, or success, which sets RESULT_OK and finishes. While
                                    // the avatar request is still running, avatarRequestDone is
                                    // false, so only the mobile-failure branch can fire and
                                    // success waits for the later callback.
                                    if (mobileRequestDone && avatarRequestDone &&
                                            !mobileUpdateSucceeded && !avatarUpdateSucceeded &&
                                            mobileChanged && avatarChanged) {
                                        //both changed and both is failed.
                                        Toast.makeText(that, getString(R.string.update_profile_update_unsucess), Toast.LENGTH_LONG).show();
                                    } else if (!mobileUpdateSucceeded && mobileChanged && mobileRequestDone) {
                                        // Mobile changed but request fail.
                                        Toast.makeText(that, getString(R.string.update_profile_mobile_update_unsucess), Toast.LENGTH_LONG).show();
                                    } else if (!avatarUpdateSucceeded && avatarChanged && avatarRequestDone) {
                                        // Avatar changed but request fail.
                                        Toast.makeText(that, getString(R.string.update_profile_avatar_update_unsucess), Toast.LENGTH_LONG).show();
                                    } else if (mobileRequestDone && avatarRequestDone) {
                                        // SUCCESSFULL
                                        setResult(Activity.RESULT_OK);
                                        Toast.makeText(that, getString(R.string.update_profile_update_sucess), Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            });
                        }
                        // The avatar goes in two steps: the PNG bytes are posted first, and the
                        // upload listeners, built with serverCheck and the callback below, pass a
                        // serverAvailable flag that decides whether the profile update naming the
                        // file is sent.
                        if (avatarChanged) {
                            avatarRequestDone = false;
                            DialogUtil.showProgress(that);
                            // Decodes the cropped file loaded by the broadcast receiver, then
                            // scales it to exactly 200 by 200 pixels whatever its aspect ratio.
                            Bitmap croppedBitmap = BitmapUtils.decodeSampledBitmap(BitmapUtils.getImageFile(CallState.userLogin + "_croped").getPath());
                            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 200, 200, true);

                            ServerCheck serverCheck = new ServerCheck(that);
                            ServerCheck.ServerCheckCallback callback = new ServerCheck.ServerCheckCallback() {
                                @Override
                                public void onResult(boolean serverAvailable) {
                                    if (serverAvailable) {
                                        // The same name as the uploaded file and as the avatar
                                        // address loaded in onCreate.
                                        String avatarName = contactDetail.emailAddress + ".png.png";
                                        SubscriberApi.BoolCallback callback = new SubscriberApi.BoolCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    avatarUpdateSucceeded = true;
                                                    // The file is deleted only after the profile update
                                                    // succeeds, so a failed attempt can be retried with
                                                    // the same file.
                                                    BitmapUtils.deleteRecursive(BitmapUtils.getImageFile(CallState.userLogin + "_croped"));
                                                    // The new avatar is stored and its file gone,
                                                    // so a later Done sends it no more.
                                                    avatarChanged = false;
                                                }
                                                avatarRequestDone = true;

                                                if (mobileRequestDone && avatarRequestDone) {
                                                    DialogUtil.dismissProgress();
                                                }

                                                // Same outcome chain as in the mobile callback, run
                                                // by whichever request finishes last.
                                                if (mobileRequestDone && avatarRequestDone &&
                                                        !mobileUpdateSucceeded && !avatarUpdateSucceeded &&
                                                        mobileChanged && avatarChanged) {
                                                    //both changed and both is failed.
                                                    Toast.makeText(that, getString(R.string.update_profile_update_unsucess), Toast.LENGTH_LONG).show();
                                                } else if (!mobileUpdateSucceeded && mobileChanged && mobileRequestDone) {
                                                    // Mobile changed but request fail.
                                                    Toast.makeText(that, getString(R.string.update_profile_mobile_update_unsucess), Toast.LENGTH_LONG).show();
                                                } else if (!avatarUpdateSucceeded && avatarChanged && avatarRequestDone) {
                                                    // Avatar changed but request fail.
                                                    Toast.makeText(that, getString(R.string.update_profile_avatar_update_unsucess), Toast.LENGTH_LONG).show();
                                                } else if (mobileRequestDone && avatarRequestDone) {
                                                    // SUCCESSFULL
                                                    setResult(Activity.RESULT_OK);
                                                    Toast.makeText(that, getString(R.string.update_profile_update_sucess), Toast.LENGTH_LONG).show();
                                                    finish();
                                                }
                                            }
                                        };
                                        // The response and error listeners both report to the same
                                        // BoolCallback, which updates the flags above.
                                        BoolResponseListener successListener = new BoolResponseListener(subscriberApi, callback);
                                        BoolErrorListener errorListener = new BoolErrorListener(subscriberApi, callback);
                                        JSONObject avatar = new JSONObject();
                                        // avatarName is a non-null String, so put does not throw
                                        // here and the catch only prints the trace.
                                        try {
                                            avatar.put("avatar", avatarName);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Map<String, String> params = new HashMap<>();
                                        // Request parameters come from CallState's current login
                                        // and call id.
                                        params.put("User-Login", CallState.userLogin);
                                        params.put("Call-ID", CallState.callId);
                                        // The sender is created without keeping a reference; the
                                        // outcome arrives only through the two listeners.
                                        new JsonRequestSender(
                                                subscriberApi.context, "https://api.example/subscriber/update-userprofile",
                                                params, avatar, successListener, errorListener,
                                                false, "update-userprofile");
                                    } else {
                                        // An unavailable server counts as a finished avatar
                                        // request with avatarUpdateSucceeded still false, so the
                                        // avatar-failure toast can show.
                                        avatarRequestDone = true;

                                        if (mobileRequestDone && avatarRequestDone) {
                                            DialogUtil.dismissProgress();
                                        }

                                        if (mobileRequestDone && avatarRequestDone &&
                                                !mobileUpdateSucceeded && !avatarUpdateSucceeded &&
                                                mobileChanged && avatarChanged) {
                                            //both changed and both is failed.
                                            Toast.makeText(that, getString(R.string.update_profile_update_unsucess), Toast.LENGTH_LONG).show();
                                        } else if (!mobileUpdateSucceeded && mobileChanged && mobileRequestDone) {
                                            // Mobile changed but request fail.
                                            Toast.makeText(that, getString(R.string.update_profile_mobile_update_unsucess), Toast.LENGTH_LONG).show();
                                        } else if (!avatarUpdateSucceeded && avatarChanged && avatarRequestDone) {
                                            // Avatar changed but request fail.
                                            Toast.makeText(that, getString(R.string.update_profile_avatar_update_unsucess), Toast.LENGTH_LONG).show();
                                        } else if (mobileRequestDone && avatarRequestDone) {
                                            // SUCCESSFULL
                                            setResult(Activity.RESULT_OK);
                                            Toast.makeText(that, getString(R.string.update_profile_update_sucess), Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    }
                                }
                            };
                            // Both upload listeners wrap serverCheck and the callback above.
                            AvatarUploadSuccessListener uploadSuccessListener = new AvatarUploadSuccessListener(serverCheck, callback);
                            AvatarUploadErrorListener uploadErrorListener = new AvatarUploadErrorListener(serverCheck, callback);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Compress image to lower quality scale 1 - 100
                            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                            byte[] image = baos.toByteArray();
                            Map<String, String> headers = new HashMap<>();
                            // The filename in Content-Disposition matches avatarName, so the
                            // uploaded file and the profile field agree.
                            headers.put("Content-Disposition", "attachment; filename=\"" + contactDetail.emailAddress + ".png.png\"");
                            // Only the upload is started here; everything after it happens in the
                            // listeners.
                            new PostRequestSender(
                                    "http://203.0.113.10/fcall/upload-avatar", headers, image, uploadSuccessListener, uploadErrorListener, "upload-avatar");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Back, so no result is set and any edits not yet sent are
            // dropped.
            super.onBackPressed(); // close this activity and return to preview activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is still null when onCreate ended early for a missing contact, so the check
        // skips unregistering in that case.
        if (uploadReceiver != null) {
            unregisterReceiver(uploadReceiver);
        }
    }
}
