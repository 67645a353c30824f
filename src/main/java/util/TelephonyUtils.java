/*
 * Reads the SIM state from the TelephonyManager system service.
 */
package util;

import android.content.Context;
import android.telephony.TelephonyManager;

@SuppressWarnings("unused")
public final class TelephonyUtils {

    /**
     * Whether a SIM card is present.
     */
    public static boolean isSimReady(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final int simState = telephonyManager.getSimState();
        // Any state but absent counts, so unknown, locked or not-ready SIMs also return true.
        return simState != TelephonyManager.SIM_STATE_ABSENT;
    }
}
