package util;

import data.ContactDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide mutable state held in unsynchronized static fields. DialogUtil reads username for
 * the rating request and clears ratingShown when the rating dialog closes.
 */
public final class CallState {
    public static String userNameKey = "name_user";
    public static String outCallKey = "keyoutcall";
    public static int callState;
    public static int callDirection;
    public static boolean isCallActive = false;
    public static boolean isCallMuted = false;
    public static boolean isSpeakerOn = false;
    public static boolean isVideoEnabled = false;
    public static boolean isCameraOn = false;
    public static String callerNumber = "";
    public static String callerName = "";
    public static String callerAvatar = "";
    public static String inviteAction = "invite";
    public static String username = "";
    public static String displayName = "";
    public static boolean ratingShown = false;
    public static String sipAccount = "";
    public static String sipPassword = "";
    public static String sipServer = "";
    public static boolean isRegistered = false;
    public static boolean isConnected = false;
    public static boolean isReady = false;
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<Integer> colorPalette = Arrays.asList(-14575885, -14445077, -14314013, -14117670, -13986606, -13855542, -13724734, -13593926, -13462862, -13266518, -13135455, -13004391, -12873327, -12742263, -12611455, -12480392, -12284048, -12153240, -12022176, -11891112, -11760304, -11629240, -11432897, -11302089, -11171025);
    public static ArrayList<ContactDetail> pendingCalls = new ArrayList<>();
    public static ArrayList<ContactDetail> missedCalls = new ArrayList<>();
    public static ArrayList<ContactDetail> activeCalls = new ArrayList<>();
}
