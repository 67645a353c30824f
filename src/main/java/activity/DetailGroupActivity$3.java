package activity;

import api.CallApi;

import android.content.Intent;
import android.widget.Toast;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import util.CallState;

/**
 * Receives the result of placing the group call. On success it opens CallingActivity with the
 * server call id and the group port, and on failure it shows a toast.
 */
final class DetailGroupActivity$3 implements CallApi.BoolCallback {

    final DetailGroupActivity activity;

    DetailGroupActivity$3(DetailGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean callSuccess) {
        if (callSuccess) {
            Intent intent = new Intent(this.activity, CallingActivity.class);
            intent.putExtra(CallState.outCallKey, activity.callId);
            intent.putExtra("GroupID", activity.group.port);
            activity.startActivity(intent);
            AppController.getInstance().trackEvent("Group", "call group", activity.callId);
            return;
        }
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity.getApplicationContext(),
                this.activity.getResources().getString(R.string.toast_call_yours), 1)
                .show();
    }
}
