package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        String script = shadowOf((WebView) FCallActivity.webView.getView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:login('0912000001','secret1',"));
    }

    @Test
    public void splashImageNamedBySettingsLoadsFromTheServer() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        start(nextStarted());
        idleUntil(() -> server.requests.contains("GET /images/splash.png"));
        WebViewActivity web = (WebViewActivity) FCallActivity.webView.getContext();
        idleUntil(() -> ((ImageView) web.findViewById(R.id.splashscreen)).getDrawable() != null);
        assertNotNull(PrefsWriter.getString(web, "laucher_url", null));
    }
}
