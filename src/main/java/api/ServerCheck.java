/*
 * Holds a Context and declares the boolean callback through which the upload listeners report
 * outcomes.
 */
package api;

import android.content.Context;

public final class ServerCheck {
    public Context context;

    public ServerCheck(Context context) {
        this.context = context;
    }

    public interface ServerCheckCallback {
        void onResult(boolean success);
    }
}
