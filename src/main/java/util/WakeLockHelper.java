/*
 * Turns the screen on for up to 10 seconds when the device is not interactive, holding a full wake
 * lock that wakes the screen plus a partial lock for the CPU. Locks held from an earlier call are
 * released and dropped first, so repeated calls never stack.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public abstract class WakeLockHelper {
    private static PowerManager.WakeLock fullWakeLock;
    private static PowerManager.WakeLock cpuWakeLock;

    public static void acquireWakeLocks(Context context) {
        if ((fullWakeLock != null) && fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        fullWakeLock = null;

        if ((cpuWakeLock != null) && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        cpuWakeLock = null;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20, KITKAT_WATCH, and older versions use isScreenOn. When
        // the screen is already on, no lock is taken.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? (!powerManager.isInteractive()) : (!powerManager.isScreenOn())) {
            fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                    PowerManager.ON_AFTER_RELEASE, "MyFullWakeLock");
            // Each lock releases itself after 10000 ms. ON_AFTER_RELEASE keeps the screen on a
            // little longer after that.
            fullWakeLock.acquire(10000L);
            
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuWakeLock");
            cpuWakeLock.acquire(10000L);
        }
    }
}
