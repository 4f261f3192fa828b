package net.obrarex.qualitypulse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import net.obrarex.qualitypulse.proxy.BackgroundCacher;
import net.obrarex.qualitypulse.proxy.CookieJar;
import net.obrarex.qualitypulse.proxy.DiskCache;
import net.obrarex.qualitypulse.proxy.GaugeListenerServer;
import net.obrarex.qualitypulse.proxy.OfflinePostQueue;
import net.obrarex.qualitypulse.proxy.SyncEngine;
import net.obrarex.qualitypulse.proxy.TailnetMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standins.AppLauncher;
import standins.StandIns;
import standins.UpstreamStandIn;

/** Launches MainActivity against the stand-ins as a fresh app process for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PROXY = "http://127.0.0.1:8347";
    protected static final String UPSTREAM = "https://public-upstream.example";
    protected static final String PAGE_LIST = "/qualitypulse/api/proxy/pages";

    protected ActivityController<MainActivity> app;
    protected UpstreamStandIn upstream;

    /** An HTTP reply as the test read it. */
    protected static class Reply {
        public int code;
        public String body;
        public HttpURLConnection conn;
    }

    @Before
    public void launch() throws Exception {
        StandIns.start();
        upstream = StandIns.upstream;
        upstream.reset();
        AppLauncher.installWebView();
        launchApp();
    }

    @After
    public void shutDown() throws Exception {
        if (OfflinePostQueue.shared() != null) OfflinePostQueue.shared().clearAll();
        if (app != null) app.pause().stop().destroy();
        StandIns.start();
    }

    /** Builds MainActivity as a new process would: the app's singletons start empty. */
    protected void launchApp() throws Exception {
        for (Class<?> c : new Class<?>[]{DiskCache.class, CookieJar.class, OfflinePostQueue.class,
                TailnetMonitor.class, SyncEngine.class, BackgroundCacher.class}) {
            field(c, "INSTANCE").set(null, null);
        }
        // FileProvider keeps the paths of the first test's data dir; each test has its own.
        ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        field(GaugeListenerServer.class, "s_gaugeKey").set(null, "");
        // The launch's own cacher run (on resume) finds no page list, so each test starts with an empty cache.
        upstream.failNext(PAGE_LIST, 1);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        waitFor("the launch's cacher run", () -> !cacherRunning());
    }

    /** A private field of the app's or a library's class, made accessible. */
    protected static java.lang.reflect.Field field(Class<?> c, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static boolean cacherRunning() {
        try {
            return field(BackgroundCacher.class, "isCaching").getBoolean(BackgroundCacher.shared());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the app as the system would and launches it again on the same app data. */
    protected void relaunch() throws Exception {
        app.pause().stop().destroy();
        launchApp();
    }

    protected MainActivity activity() { return app.get(); }

    protected WebView webView() { return app.get().getBridge().getWebView(); }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits up to 15 s for the condition, running the main looper meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppLauncher.runLooper(50);
        }
    }

    /** Stops the upstream stand-in and lets TailnetMonitor's probes see it fail three times. */
    protected void goOffline() throws Exception {
        upstream.stop();
        waitFor("offline", () -> {
            TailnetMonitor.shared().checkUpstream();
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            return !TailnetMonitor.shared().isReachable();
        });
        idle();
    }

    /** Starts the upstream stand-in again and lets one probe succeed. */
    protected void goOnline() throws Exception {
        StandIns.start();
        TailnetMonitor.shared().checkUpstream();
        waitFor("online", () -> TailnetMonitor.shared().isReachable());
        idle();
    }

    protected static Reply request(String method, String url, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Connection", "close");
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        Reply r = new Reply();
        r.conn = c;
        r.code = c.getResponseCode();
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        return r;
    }

    protected static Reply get(String path, String... headers) throws Exception {
        return request("GET", path.startsWith("http") ? path : PROXY + path, null, headers);
    }

    protected static Reply post(String path, String body, String... headers) throws Exception {
        return request("POST", PROXY + path, body, headers);
    }

    /** How many requests the upstream stand-in received for this method and uri (with any query). */
    protected int received(String method, String uri) {
        int n = 0;
        for (UpstreamStandIn.Received r : upstream.requests()) if (r.method.equals(method) && (r.uri.equals(uri) || r.uri.startsWith(uri + "?"))) n++;
        return n;
    }
}
