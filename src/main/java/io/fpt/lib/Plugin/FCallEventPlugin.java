/*
 * Receives calls from the page's JavaScript through Cordova's exec bridge and turns each action
 * name into a call on FCallCallbacks. execute stores the callback context and takes the hosting
 * FCallActivity from the web view's context as the listener. It then matches the action against
 * the PluginEvents names, reads that event's positional arguments from the JSON array and replies
 * with success or error. toMapList converts the array payload of the list and history events into
 * maps of text values.
 */
package io.fpt.lib.Plugin;

import io.fpt.lib.FCallActivity;
import io.fpt.lib.callback.FCallCallbacks;
import io.fpt.lib.events.LongParser;
import io.fpt.lib.events.PluginEvents;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FCallEventPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call, so it holds only the context of the latest call.
     */
    public CallbackContext callbackContext;

    /**
     * Set again on each execute call rather than once.
     */
    FCallCallbacks listener;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // The cast requires the web view to be hosted by an FCallActivity; any other context makes
        // it throw ClassCastException before any action is matched.
        listener = (FCallActivity)this.webView.getContext();

        // At most one branch below runs for a given call; an action none of them names fails.
        if (action.equals(PluginEvents.readyEvent)) {
            listener.onReady();
        } else if (action.equals(PluginEvents.logoutEvent)) {
            listener.onLogout();
        } else if (action.equals(PluginEvents.rejectedEvent)) {
            // Arguments are read by position. getInt also accepts numeric text such as "3", but a
            // missing index or an unconvertible value throws JSONException out of execute, and the
            // success reply below is then never sent.
            int cause = args.getInt(0);
            String msg = args.getString(1);
            listener.onRejected(cause);
        } else if (action.equals(PluginEvents.progressEvent)) {
            String status = args.getString(0);
            String msg = args.getString(1);
            listener.onProgress(status);
        } else if (action.equals(PluginEvents.byeEvent)) {
            String msg = args.getString(0);
            listener.onBye();
        } else if (action.equals(PluginEvents.failedEvent)) {
            String cause = args.getString(0);
            String msg = args.getString(1);
            listener.onFailed();
        } else if (action.equals(PluginEvents.terminatedEvent)) {
            String flag = args.getString(0);
            String cause = args.getString(1);
            listener.onTerminated(flag, cause);
        } else if (action.equals(PluginEvents.acceptedEvent)) {
            String msg = args.getString(0);
            listener.onAccepted(msg);
        } else if (action.equals(PluginEvents.registeredEvent)) {
            String status = args.getString(0);
            String session = args.getString(1);
            String msg = args.getString(2);
            listener.onRegistered(status, session, msg);
        } else if (action.equals(PluginEvents.changeStatusEvent)) {
            // getBoolean takes a JSON boolean or the text "true" or "false" in any case; anything
            // else throws JSONException.
            boolean connected = args.getBoolean(0);
            listener.onChangeStatus(connected);
        } else if (action.equals(PluginEvents.unregisteredEvent)) {
            listener.onUnregistered();
        } else if (action.equals(PluginEvents.registrationFailedEvent)) {
            String cause = args.getString(0);
            listener.onRegistrationFailed(cause);
        } else if (action.equals(PluginEvents.connectedEvent)) {
            listener.onConnected();
        } else if (action.equals(PluginEvents.disconnectedEvent)) {
            listener.onDisconnected();
        } else if (action.equals(PluginEvents.connectingEvent)) {
            listener.onConnecting();
        } else if (action.equals(PluginEvents.inviteEvent)) {
            String callerID = args.getString(0);
            String status = args.getString(1);
            String msg = args.getString(2);
            listener.onInvite(callerID, status, msg);
        } else if (action.equals(PluginEvents.messageEvent)) {
            listener.onMessage();
        } else if (action.equals(PluginEvents.lostConnectEvent)) {
            listener.onLostConnect();
        } else if (action.equals(PluginEvents.statsUpdateEvent)) {
            // Counts may come as numbers or text; LongParser makes anything else 0.
            listener.onStatsUpdate(LongParser.toLongOrZero(args.getString(0)), LongParser.toLongOrZero(args.getString(1)),
                    LongParser.toLongOrZero(args.getString(2)), LongParser.toLongOrZero(args.getString(3)));
        } else if (action.equals(PluginEvents.timeUpdateEvent)) {
            // getString turns a JSON number into text, so 12 and "12" both give 12. A value like
            // 12.5 or "abc" fails parsing and arrives as 0, while a missing index still throws.
            listener.onTimeUpdate(LongParser.toLongOrZero(args.getString(0)), LongParser.toLongOrZero(args.getString(1)));
        } else if (action.equals(PluginEvents.listReceivedEvent)) {
            // The candidate lists come as one array of objects whose values are read as text.
            listener.onListReceived(toMapList(args.getJSONArray(0)));
        } else if (action.equals(PluginEvents.historyReceivedEvent)) {
            // Same payload shape as the list event; an element that is not a JSON object makes
            // toMapList throw.
            listener.onHistoryReceived(toMapList(args.getJSONArray(0)));
        } else {
            // For an unknown action, the JavaScript error callback gets this message, and
            // returning false tells Cordova the action was not handled.
            this.callbackContext.error("Invalid action: " + action);
            return false;
        }
        // Reached only after the listener call returns, so the page hears success only once the
        // event has been delivered.
        this.callbackContext.success();
        return true;
    }

    /**
     * Builds one map per array element, in array order, and coerces every value to text with
     * getString. For example [{"id": 5}] becomes a list holding one map with id mapped to "5"; an
     * empty array gives an empty list.
     */
    private static ArrayList<HashMap<String, String>> toMapList(JSONArray array) throws JSONException {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            // The keys are copied in the object's own order, which the HashMap does not keep.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            list.add(map);
        }
        return list;
    }
}
