/*
 * Shows the logged-in user's name and an online or offline status, and turns taps on the settings
 * rows into navigation. The status text and indicator come from CallState.networkConnected, read
 * when the view is created and again on each ACTION_STATUS broadcast. That broadcast arrives
 * through a receiver registered in onCreateView and removed in onDestroyView. The logout row asks
 * for confirmation before logging out. The user row loads the user's own contact detail before
 * opening the profile.
 */
package fragment;

import api.SubscriberApi;

import activity.AboutActivity;
import activity.ProfileActivity;
import activity.SupportActivity;
import activity.UserGuideActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import util.CallState;
import util.CallUtils;
import util.DialogUtil;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private TextView usernameText;
    private TextView statusText;
    private LinearLayout userLayout, userGuideLayout, aboutLayout, logoutLayout, supportLayout;
    private SubscriberApi contactLoader;
    private IntentFilter intentFilter;

    private BroadcastReceiver receiver;
    private View statusIndicator;


    public static SettingFragment newInstance(Bundle args) {
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        usernameText = (TextView) rootView.findViewById(R.id.txt_user);
        statusText = (TextView) rootView.findViewById(R.id.txt_status);
        userLayout = (LinearLayout) rootView.findViewById(R.id.ll_user);
        userGuideLayout = (LinearLayout) rootView.findViewById(R.id.ll_userGuide);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.ll_about);
        logoutLayout = (LinearLayout) rootView.findViewById(R.id.ll_logout);
        supportLayout = (LinearLayout) rootView.findViewById(R.id.ll_support);
        statusIndicator = rootView.findViewById(R.id.view_status);

        userLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        userGuideLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        supportLayout.setOnClickListener(this);
        // Shows the login name held in CallState when the view is created; the name is not
        // refreshed afterwards.
        usernameText.setText(CallState.userLogin);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STATUS");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Exceptions from the refresh are discarded, so a status broadcast that cannot be
                // applied leaves the current display as it was.
                try {
                    updateStatus();
                } catch (Exception e) {

                }
            }
        };
        AppController.registerPrivateReceiver(getActivity(), receiver, intentFilter);
        // Sets the initial status, because the receiver reacts only to later broadcasts.
        updateStatus();
        // Used only when the user row is tapped.
        contactLoader = new SubscriberApi(getActivity());
        return rootView;
    }

    /**
     * Picks the online or offline text and the matching circle drawable from
     * CallState.networkConnected. Each view is updated only if it has been bound. Any exception is
     * swallowed, for example when getActivity() returns null while the fragment is detached.
     */
    private void updateStatus() {
        try {
            if (statusText != null) {
                if (CallState.networkConnected) {
                    statusText.setText(getActivity().getResources().getString(R.string.settings_status_online));
                } else {
                    statusText.setText(getActivity().getResources().getString(R.string.settings_status_offline));
                }
            }
            if (statusIndicator != null) {
                if (CallState.networkConnected) {
                    statusIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_drawable));
                } else {
                    statusIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_drawable_unre));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().trackScreen("Screen: Settings");
        AppController.getInstance().trackEvent("Settings", "view settings", "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onCreateView.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Each settings row is matched by its view id; any other id does nothing.
        switch (v.getId()) {
            case R.id.ll_about:
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.ll_logout:
                String title = getString(R.string.settings_title_logout_dialog);
                String msg = getString(R.string.settings_msg_logout_dialog);
                String positiveLabel = getString(R.string.settings_btn_ok);
                String negativeLabel = getString(R.string.settings_btn_cancle);
                // The tap itself only opens the dialog; logout happens in the listener passed to
                // it.
                DialogUtil.showTwoButtonDialog(title, msg, positiveLabel, negativeLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallUtils.logout(getActivity());
                            }
                        }, getActivity());
                break;
            case R.id.ll_support:
                Intent supportIntent = new Intent(getActivity(), SupportActivity.class);
                startActivity(supportIntent);
                break;
            case R.id.ll_user:
                // The profile opens only when the lookup of the user's own login succeeds;
                // otherwise the tap has no visible effect.
                contactLoader.getContact(CallState.userLogin, true, new SubscriberApi.ContactCallback() {
                    @Override
                    public void onResult(boolean success, ContactDetail detail) {
                        if (success) {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            intent.putExtra("ContactDetail", detail);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.ll_userGuide:
                Intent intent = new Intent(getActivity(), UserGuideActivity.class);
                startActivity(intent);
                break;
            default:break;
        }
    }
}
