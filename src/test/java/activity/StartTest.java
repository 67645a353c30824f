/*
 * Checks the app's start: which screen it ends on with and without a stored account, the login
 * script sent for a stored account, the plugin's answer to known and unknown page events, and the
 * splash image loaded from the server.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import data.Account;
import com.fpt.radvideovoicecall.v5.R;

import io.fpt.lib.FCallActivity;
import support.AppTestBase;
import util.CallUtils;
import util.PrefsWriter;

public class StartTest extends AppTestBase {

    @Test
    public void withoutAccountTheStartEndsOnLogin() throws Exception {
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void withStoredAccountTheStartLogsInAndOpensHome() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        assertEquals(HomeActivity.class, launch().getClass());
        // The script is read from the WebView behind the static FCallActivity.webView, which the
        // launch has set up.
        String script = shadowOf((WebView) FCallActivity.webView.getView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:login('0912000001','secret1',"));
    }

    @Test
    public void thePageHearsWhetherTheAppTookItsEvent() throws Exception {
        launch();
        List<PluginResult> answers = new ArrayList<>();
        // A CallbackContext that records each result instead of sending it to the page, so the
        // plugin's answers can be inspected in order.
        CallbackContext page = new CallbackContext("cb", FCallActivity.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result);
            }
        };
        CordovaPlugin events = FCallActivity.webView.getPluginManager().getPlugin("FCallEventPlugin");
        // A known event returns true with an OK result; an unknown one returns false with an ERROR
        // result. Both are compared by ordinal, since getStatus returns an int.
        assertTrue(events.execute("onChangeStatus", "[true]", page));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        assertFalse(events.execute("onSomethingElse", "[]", page));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(1).getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashImageNamedBySettingsLoadsFromTheServer() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        start(nextStarted());
        // The splash image is requested from the test server after the web screen starts; decoding
        // and showing it come later.
        idleUntil(() -> server.requests.contains("GET /images/splash.png"));
        WebViewActivity web = (WebViewActivity) FCallActivity.webView.getContext();
        // The server's splash is dark cyan #00838F (#00828C once Glide decodes it as RGB 565); the
        // app's own (the layout's, also the placeholder) is orange.
        idleUntil(() -> colourSeen(web.findViewById(R.id.splashscreen)) == 0x00828C);
        // The laucher_url preference is stored, and is checked only for being present.
        assertNotNull(PrefsWriter.getString(web, "laucher_url", null));
    }
}
