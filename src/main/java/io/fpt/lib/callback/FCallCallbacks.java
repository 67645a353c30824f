/*
 * Declares the call and registration events that FCallEventPlugin delivers from JavaScript and
 * that FCallActivity implements. Each method matches the PluginEvents action with the same name.
 * The plugin parses the arguments first: numeric counters become longs (0 for text that does not
 * parse), and list payloads become maps of strings.
 */
package io.fpt.lib.callback;

import java.util.ArrayList;
import java.util.HashMap;

public interface FCallCallbacks {

    void onReady();

    void onRejected(int code);

    void onTimeUpdate(long session_time, long call_time);

    void onStatsUpdate(long in_bytes, long out_bytes, long in_packets, long out_packets);

    void onRegistrationFailed(String cause);

    void onTerminated(String flag, String cause);

    void onRegistered(String status, String session, String msg);

    void onListReceived(ArrayList<HashMap<String, String>> list);

    void onChangeStatus(boolean connected);

    void onUnregistered();

    void onProgress(String microphoneStatus);

    void onInvite(String callerID, String status, String msg);

    void onHistoryReceived(ArrayList<HashMap<String, String>> list);

    void onConnected();

    void onAccepted(String status);

    void onDisconnected();

    void onConnecting();

    void onMessage();

    void onLogout();

    void onBye();

    void onFailed();

    void onLostConnect();
}
