/*
 * Hosts the Cordova web view and receives the call events that FCallEventPlugin forwards from
 * JavaScript through the FCallCallbacks methods. onCreate loads the launch URL and publishes
 * appView in the static webView field. onDestroy clears that field only if it still points at this
 * activity's view. notifyDestroy works in the other direction: it posts a ScriptRunner to the UI
 * thread, which evaluates a script in this activity's web view.
 */
package io.fpt.lib;

import android.os.Bundle;

import io.fpt.lib.callback.FCallCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * Every callback below has an empty body, so an event that reaches this class has no effect here
 * beyond the plugin's success reply; a subclass can override them.
 */
public class FCallActivity extends CordovaActivity implements FCallCallbacks {

    /**
     * This is static so code outside the activity can reach the web view. It is set only in
     * onCreate, and only when appView exists after loadUrl, and cleared when that activity is
     * destroyed.
     */
    public static CordovaWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In Cordova, loadUrl creates appView if it does not exist yet, so the null check comes
        // after this call.
        loadUrl(launchUrl);

        if (appView != null)
            webView = appView;

    }

    @Override
    public void onDestroy() {
        // The comparison is by reference: if a newer instance has already stored its own view, the
        // older instance's destroy leaves that view in place.
        if (webView == appView)
            webView = null;
        super.onDestroy();
    }

    // Gives the runnable below access to the protected web view.
    CordovaWebView getAppView() {
        return appView;
    }

    public static final class ScriptRunner implements Runnable {
        final FCallActivity activity;
        final String script;

        public ScriptRunner(FCallActivity activity, String script) {
            this.activity = activity;
            this.script = script;
        }

        @Override
        public final void run() {
            // The null callback discards the script's result; ScriptRunner is posted through
            // runOnUiThread because web view calls belong on the UI thread.
            this.activity.getAppView().getEngine().evaluateJavascript(this.script, null);
        }
    }

    public final void notifyDestroy() {
        final String script = "javascript:onDestroy()";
        // runOnUiThread runs the script at once when called on the UI thread, and otherwise queues
        // it there.
        runOnUiThread(new ScriptRunner(this, script));
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onRejected(int cause) {

    }

    @Override
    public void onTimeUpdate(long session_time, long call_time) {

    }

    @Override
    public void onStatsUpdate(long in_bytes, long out_bytes, long in_packets, long out_packets) {

    }

    @Override
    public void onRegistrationFailed(String cause) {

    }

    @Override
    public void onTerminated(String flag, String cause) {

    }

    @Override
    public void onRegistered(String status, String session, String msg) {

    }

    @Override
    public void onListReceived(ArrayList<HashMap<String, String>> list) {

    }

    @Override
    public void onChangeStatus(boolean connected) {

    }

    @Override
    public void onUnregistered() {

    }

    @Override
    public void onProgress(String microphoneStatus) {

    }

    @Override
    public void onInvite(String callerID, String status, String msg) {

    }

    @Override
    public void onHistoryReceived(ArrayList<HashMap<String, String>> list) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onAccepted(String status) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onMessage() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onBye() {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onLostConnect() {

    }
}
