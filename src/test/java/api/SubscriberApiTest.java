/*
 * Calls SubscriberApi.getContact against the test server and checks the callback. A known number
 * yields a contact whose fields match the server's record, with the birthday shown day first. An
 * unknown id yields false with a null contact.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import data.ContactDetail;
import support.AppTestBase;

public class SubscriberApiTest extends AppTestBase {

    @Test
    public void getContactReachesTheServerAndItsReplyComesBack() throws Exception {
        ContactDetail[] found = new ContactDetail[1];
        // One slot per call, so each wait sees only its own callback; null means not answered yet.
        Boolean[] ok = new Boolean[2];
        SubscriberApi api = new SubscriberApi(RuntimeEnvironment.getApplication());
        api.getContact("0912000004", false, (success, contact) -> { ok[0] = success; found[0] = contact; });
        idleUntil(() -> ok[0] != null);
        assertEquals("Pham Thi Dung", found[0].userName);
        assertEquals("0912000004", found[0].numberRegistered);
        assertEquals("1004", found[0].ipPhone);
        assertEquals("31/12/1988", found[0].birthday);  // the birthday, shown day first

        api.getContact("nobody", false, (success, contact) -> { ok[1] = success; found[0] = contact; });
        idleUntil(() -> ok[1] != null);
        assertFalse(ok[1]);
        assertNull(found[0]);
    }
}
