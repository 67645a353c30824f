/*
 * Sets up process-wide services when the app starts and gives access to them through a static
 * instance. onCreate stores the instance, registers the lifecycle tracker, initializes analytics
 * and routes Glide's URL loads through rewriteUrl. getRequestQueue builds the Volley queue lazily
 * with the same rewriting, so image requests and data requests go to the same server. onTrimMemory
 * and ActivityLifecycleTracker share the static hiddenBroadcastSent flag to send the hidden and
 * register broadcasts in turn.
 */
package application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.InputStream;

import data.Account;
import util.CallState;
import util.CallUtils;

public class AppController extends Application {

    public BroadcastReceiver phoneStateReceiver;
    public boolean receiversRegistered = false;
    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue requestQueue;

    private static AppController instance;

    public BroadcastReceiver networkReceiver;
    public static boolean hiddenBroadcastSent = false;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // AnalyticsTrackers.initialize throws on a second call, so this must stay its only caller.
        // onCreate runs once per process.
        AnalyticsTrackers.initialize(this);
        // Asking for the tracker here creates it at startup instead of at the first screen or
        // event.
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
        // Image loads go through rewriteUrl, as the request queue's do.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new HttpUrlGlideUrlLoader.Factory() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new HttpUrlGlideUrlLoader() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                        return super.getResourceFetcher(new GlideUrl(rewriteUrl(model.toStringUrl())), width, height);
                    }
                };
            }
        });
    }

    /**
     * The server every request goes to instead of the host its URL names: the system property
     * "fcall.server", such as http://127.0.0.1:8089. Unset, the URL stands as given.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty("fcall.server");
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Registers a receiver for the app's own broadcasts so that no other app can reach it: not
     * exported from API 33 on, and behind the app's signature permission before that.
     */
    public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.PRIVATE_BROADCAST", null);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Account account = CallUtils.loadAccount(this);

        // The hidden broadcast goes out only when the UI has just been hidden, no call is active,
        // a phone is stored in the account and the broadcast has not already been sent. The flag
        // blocks repeats until a resume clears it.
        if (!CallState.callActive && !hiddenBroadcastSent && !TextUtils.isEmpty(account.phone)
                && level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Intent hiddenIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
            hiddenIntent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_HIDDEN");
            sendBroadcast(hiddenIntent);
            hiddenBroadcastSent = true;
        }

        // Glide's memory caches are trimmed at every level, whatever the broadcast check decided.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops all of Glide's in-memory images. The images reload from the disk cache or the
        // network when next shown.
        Glide.get(this).clearMemory();
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.e(TAG, "attachBaseContext");
        super.attachBaseContext(base);
    }

    private synchronized Tracker getTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }

    public final void trackScreen(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Screen views are dispatched at once. trackEvent below leaves its hits to the normal
        // dispatch schedule.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    public final void trackEvent(String category, String action, String label) {
        Tracker tracker = getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public final RequestQueue getRequestQueue() {
        // Built on the first call and reused afterwards. start launches the queue's cache and
        // network threads, and the cache lives in a "volley" folder under the app's cache
        // directory.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
                        @Override
                        public String rewriteUrl(String originalUrl) {
                            return AppController.rewriteUrl(originalUrl);
                        }
                    })));
            requestQueue.start();
        }
        return requestQueue;
    }

    public final <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, so untagged requests can still be cancelled
        // together by cancelling TAG on the queue.
        String requestTag = TextUtils.isEmpty(tag) ? TAG : tag;
        request.setTag(requestTag);
        this.getRequestQueue().add(request);
    }
}
