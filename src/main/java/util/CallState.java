/*
 * Holds call, login, registration and contact-list state in public static fields that any class
 * reads or writes directly, with no accessors and no required order of calls. Each field starts
 * with a plain default: an empty string, false, zero or an empty list. Readers see that default
 * until other code assigns a value.
 */
package util;

import android.content.Context;

import data.CallHistoryItem;
import data.ContactDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide mutable state held in unsynchronized static fields. DialogUtil reads userLogin for
 * the rating request and clears ratingShown when the rating dialog closes.
 */
public final class CallState {
    /**
     * These fields start with fixed string values, unlike the empty-string fields below, but they
     * are not final, so one assignment changes the value for every reader.
     */
    public static String userNameKey = "name_user";
    public static String outCallKey = "keyoutcall";
    /**
     * Unlike the booleans, these two ints have no initialiser, so they start at 0.
     */
    public static int callState;
    public static int callDirection;
    public static boolean callActive = false;
    public static boolean isCallMuted = false;
    public static boolean isSpeakerOn = false;
    public static boolean isVideoEnabled = false;
    public static boolean isCameraOn = false;
    public static String callerNumber = "";
    public static String callerName = "";
    public static String callerAvatar = "";
    public static String inviteAction = "invite";
    /**
     * DialogUtil posts this unchecked as the rating's username, so an empty value is sent as an
     * empty string.
     */
    public static String userLogin = "";
    public static String displayName = "";
    public static boolean ratingShown = false;
    public static String sipUser = "";
    public static String userPassword = "";
    public static String sipServer = "";
    public static boolean registered = false;
    public static boolean networkConnected = false;
    public static boolean isReady = false;
    public static String incomingKey = "key_incoming";
    public static String callId = "";
    public static String gcmToken = "";
    public static String registrationState = "";
    public static String registrationError = "";
    public static boolean loginHandled = false;
    public static boolean onLoginScreen = false;
    public static boolean pendingFinish = false;
    public static boolean pendingRating = false;
    public static boolean lostConnection = false;
    public static boolean speechFirstRun = false;
    public static String department = "";
    /**
     * Holds the platform constant Context.MODE_PRIVATE, which is 0.
     */
    public static int prefsMode = Context.MODE_PRIVATE;
    public static String accessToken = "";
    public static String sessionId = "";
    public static String deviceToken = "";
    public static String userId = "";
    /**
     * Each list starts empty and is a mutable ArrayList shared by the whole process, so a change
     * made through one reference is seen by every reader of the field.
     */
    public static ArrayList<ContactDetail> contactList = new ArrayList<>();
    public static ArrayList<CallHistoryItem> recentList = new ArrayList<>();
    /**
     * Arrays.asList gives a fixed-size list of 25 entries. set works, but add or remove throws
     * UnsupportedOperationException, and final only stops the field being reassigned.
     */
    public static final List<Integer> colorPalette = Arrays.asList(-14575885, -14445077, -14314013, -14117670, -13986606, -13855542, -13724734, -13593926, -13462862, -13266518, -13135455, -13004391, -12873327, -12742263, -12611455, -12480392, -12284048, -12153240, -12022176, -11891112, -11760304, -11629240, -11432897, -11302089, -11171025);
    public static ArrayList<ContactDetail> phoneContacts = new ArrayList<>();
    public static ArrayList<ContactDetail> directoryContacts = new ArrayList<>();
    public static ArrayList<ContactDetail> favouriteContacts = new ArrayList<>();
}
