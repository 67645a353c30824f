/*
 * Checks four helpers against fixed inputs: the mobile number rule, the two-minute online window,
 * the server override in AppController.rewriteUrl, and reading ICE candidates per side.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import application.AppController;
import support.AppTestBase;

public class RulesTest extends AppTestBase {

    @Test
    public void mobileNumbersAreTenOrElevenDigitsFromZero() {
        // Cases sit on both sides of each limit: nine and twelve digits fail, as do a leading 1, a
        // letter and the empty string.
        assertTrue(PhoneNumbers.isValidPhoneNumber("0912345678"));
        assertTrue(PhoneNumbers.isValidPhoneNumber("09123456789"));
        assertFalse(PhoneNumbers.isValidPhoneNumber("091234567"));
        assertFalse(PhoneNumbers.isValidPhoneNumber("091234567890"));
        assertFalse(PhoneNumbers.isValidPhoneNumber("1912345678"));
        assertFalse(PhoneNumbers.isValidPhoneNumber("09123a5678"));
        assertFalse(PhoneNumbers.isValidPhoneNumber(""));
    }

    @Test
    public void onlineMeansSeenWithinTwoMinutes() {
        long now = 1_700_000_000L;
        // Times are in seconds and the bound is strict: 119 seconds back counts, exactly 120 does
        // not.
        assertTrue(CallUtils.isWithinTwoMinutes(String.valueOf(now - 119), now));
        assertFalse(CallUtils.isWithinTwoMinutes(String.valueOf(now - 120), now));
        assertFalse(CallUtils.isWithinTwoMinutes("", now));
    }

    @Test
    public void theServerSettingReplacesOnlySchemeAndHost() {
        // With the property cleared the URL comes back as sent; once it is set, the port changes
        // too (8081 to 9) while the path, '@' included, is kept.
        System.clearProperty("fcall.server");
        assertEquals("https://api.example/subscriber/search?key=a", AppController.rewriteUrl("https://api.example/subscriber/search?key=a"));
        System.setProperty("fcall.server", "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/mk_r", AppController.rewriteUrl("http://203.0.113.2:8081/mk_r"));
        assertEquals("http://127.0.0.1:9/img_fcall/a@b.png.png", AppController.rewriteUrl("http://203.0.113.10/img_fcall/a@b.png.png"));
    }

    @Test
    public void iceCandidatesAreReadPerSide() {
        // A side absent from the JSON gives an empty array, not null; index 1 of a row is the
        // protocol.
        String json = "{'Local':[{'address':'10.0.0.5','protocol':'udp','port':'5000','foundation':'1','priority':'9','type':'host','component':'1'}]}";
        String[][] local = JsonUtils.parseIceCandidates(json, "Local");
        assertEquals(1, local.length);
        assertEquals("udp", local[0][1]);
        assertEquals(0, JsonUtils.parseIceCandidates(json, "Remote").length);
    }
}
