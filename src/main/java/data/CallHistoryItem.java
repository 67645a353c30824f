package data;

import java.io.Serializable;

/**
 * One row of the recent-call history. name is the caller's SIP address or email, which is also the
 * avatar key; number is the phone number. callCount counts the merged repeats of the row.
 */
public final class CallHistoryItem implements Serializable {
    public int id;
    public int type;
    public String name;
    public String number;
    public String date;
    public String time;
    public String callId = "";
    public int callCount = 1;
    public boolean selected;
    public String duration;

    public CallHistoryItem() {
    }

    public CallHistoryItem(String name, String number, String date, String time, String callId) {
        this.name = name;
        this.number = number;
        this.date = date;
        this.time = time;
        this.callId = callId;
    }
}
