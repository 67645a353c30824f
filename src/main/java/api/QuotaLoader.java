/*
 * Holds an Android Context and defines QuotaCallback, through which the quota listeners report
 * each parsed result.
 */
package api;

import android.content.Context;

public final class QuotaLoader {
    public Context context;

    public QuotaLoader(Context mContext) {
        this.context = mContext;
    }

    public interface QuotaCallback {
        void onQuotaResult(boolean isSuccess, String quota, String quotaNow);   //If !isSuccess: quota = null, quotaNow = null
    }
}
