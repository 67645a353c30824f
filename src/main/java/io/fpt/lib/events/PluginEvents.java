/*
 * Names the actions that the page's JavaScript passes to FCallEventPlugin.execute, each matching
 * the FCallCallbacks method of the same name. The plugin compares them with equals, so the texts
 * must match exactly, including case.
 */
package io.fpt.lib.events;

public final class PluginEvents {
    /**
     * The fields are not final, so any code that assigns one changes which action text the plugin
     * matches from then on.
     */
    public static String readyEvent = "onReady";

    public static String logoutEvent = "onLogout";

    public static String rejectedEvent = "onRejected";

    public static String progressEvent = "onProgress";

    public static String byeEvent = "onBye";

    public static String failedEvent = "onFailed";

    public static String terminatedEvent = "onTerminated";

    public static String acceptedEvent = "onAccepted";

    public static String registeredEvent = "onRegistered";

    public static String changeStatusEvent = "onChangeStatus";

    public static String unregisteredEvent = "onUnregistered";

    public static String registrationFailedEvent = "onRegistrationFailed";

    public static String connectedEvent = "onConnected";

    public static String connectingEvent = "onConnecting";

    public static String disconnectedEvent = "onDisconnected";

    public static String inviteEvent = "onInvite";

    public static String messageEvent = "onMessage";

    public static String lostConnectEvent = "onLostConnect";

    public static String statsUpdateEvent = "onStatsUpdate";

    public static String timeUpdateEvent = "onTimeUpdate";

    public static String listReceivedEvent = "onListReceived";

    public static String historyReceivedEvent = "onHistoryReceived";
}
