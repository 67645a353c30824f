package activity;

import api.CallApi;

import android.text.TextUtils;

/**
 * Runs after the server replies. A failure or an empty id places no call.
 */
final class DetailGroupActivity$5 implements CallApi.MessageCallback {

    final DetailGroupActivity activity;

    DetailGroupActivity$5(DetailGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean callSuccess, String sipId) {
        if (callSuccess && !TextUtils.isEmpty(sipId)) {
            activity.callId = sipId;
            StringBuilder strBuilder = new StringBuilder();
            int memberSize = activity.members.size();
            // Joins member numbers with "_" and no trailing separator, giving "101_102_103" for
            // three members.
            for (int index = 0; index < memberSize; index++) {
                String comma = "";
                if (index != memberSize - 1) {
                    comma = "_";
                }
                strBuilder.append(String.valueOf(
                        activity.members.get(index).numberRegister.trim()));
                strBuilder.append(comma);
                }
            activity.callHelper.callTo(activity.callId, strBuilder.toString(),
                    new DetailGroupActivity$3(activity));
        }
    }
}
