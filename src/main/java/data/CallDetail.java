package data;

/**
 * The quality record of one call: its duration, MOS, per-second bitrate and packet samples as
 * comma-separated text, packet losses and the ICE candidates as JSON. techInfo is set when the
 * record exists.
 */
public final class CallDetail {
    public String callId;
    public String timeCall;
    public String mos;
    public String bitrateSent;
    public String bitrateRecv;
    public String packetSent;
    public String packetRecv;
    public String packetLostSent;
    public String packetLostRecv;
    public String candidates;
    public long timeStart;
    public String techInfo;

    public CallDetail() {
    }

    public CallDetail(String callId, String timeCall, String mos, String bitrateSent, String bitrateRecv, String packetSent,
                      String packetRecv, String packetLostSent, String packetLostRecv, String candidates, long timeStart) {
        this.callId = callId;
        this.timeCall = timeCall;
        this.mos = mos;
        this.bitrateSent = bitrateSent;
        this.bitrateRecv = bitrateRecv;
        this.packetSent = packetSent;
        this.packetRecv = packetRecv;
        this.packetLostSent = packetLostSent;
        this.packetLostRecv = packetLostRecv;
        this.candidates = candidates;
        this.timeStart = timeStart;
    }
}
