/*
 * Launches the app through AppTestBase and checks what the launch sets up: the proxy on 8347, the
 * gauge listener on 8348, the WebView's URL and bridge, and the system bar colours. Lifecycle
 * tests drive the ActivityController (pause, resume, destroy) or call activity callbacks directly.
 * They then check that stopped servers restart, that ports are freed, and that the offline POST
 * queue syncs when the window regains focus.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.ValueCallback;

import net.obrarex.qualitypulse.proxy.OfflinePostQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1, the launch, and job 21, the lifecycle. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launchServesStatusLoadsAppAndDestroyFreesPorts() throws Exception {
        assertEquals("http://127.0.0.1:8347/qualitypulse/", shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("AndroidBridge"));
        JSONObject status = new JSONObject(get("/qualitypulse/_proxy/status").body);
        assertTrue(status.getBoolean("online"));
        assertEquals(0, status.getInt("pending"));
        assertEquals(8347, status.getInt("port"));
        // The listener answers only /g/ paths.
        assertEquals(404, get("http://127.0.0.1:8348/nope").code);
        assertEquals(404, get("/qualitypulse/sw.js").code);

        // Clearing app stops shutDown from destroying the activity a second time.
        app.pause().stop().destroy();
        app = null;
        // Binding both ports succeeds only if destroy released them; a BindException fails the
        // test.
        new ServerSocket(8347, 1, InetAddress.getByName("127.0.0.1")).close();
        new ServerSocket(8348).close();
    }

    @Test
    public void proxyThatCannotBindShowsToastAndLoadsDirectUrl() throws Exception {
        app.pause().stop().destroy();
        // Holding 8347 before the launch makes the proxy's bind fail; the try block frees the port
        // again before shutDown.
        try (ServerSocket taken = new ServerSocket(8347, 1, InetAddress.getByName("127.0.0.1"))) {
            launchApp();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Local proxy failed to start"));
            assertEquals("https://app-portal.example/qualitypulse/", shadowOf(webView()).getLastLoadedUrl());
        }
    }

    @Test
    public void resumeRestartsDeadServersAndTheCacher() throws Exception {
        // Stops both servers behind the activity's back so that resume finds them dead.
        for (String name : new String[]{"proxyServer", "gaugeListener"}) {
            ((fi.iki.elonen.NanoHTTPD) field(MainActivity.class, name).get(activity())).stop();
        }
        app.pause().resume();
        assertEquals(200, get("/qualitypulse/_proxy/status").code);
        assertEquals("OK", get("http://127.0.0.1:8348/g/abc").body);
        // Two page-list requests: the launch's failed one and the one from the run that resume
        // starts.
        waitFor("cacher run on resume", () -> received("GET", PAGE_LIST) == 2 && !cacherRunning());
    }

    @Test
    public void focusSyncsTheQueueAndReloadsABlankPage() throws Exception {
        upstream.stop();
        // With the upstream down, the XHR POST is queued rather than sent.
        post("/qualitypulse/tests/31/result", "result=80um", "X-Requested-With", "XMLHttpRequest");
        assertEquals(1, OfflinePostQueue.shared().count());
        standins.StandIns.start();
        activity().onWindowFocusChanged(true);
        // On focus the app asks the page for document.readyState and reloads only when the answer
        // shows no loaded document.
        assertEquals("document.readyState", shadowOf(webView()).getLastEvaluatedJavascript());
        ValueCallback<String> readyState = shadowOf(webView()).getLastEvaluatedJavascriptCallback();
        readyState.onReceiveValue("\"complete\"");
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
        // "null" is the answer from a blank page, and it triggers exactly one reload.
        readyState.onReceiveValue("null");
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        waitFor("queue synced", () -> OfflinePostQueue.shared().count() == 0);
        // The synced POST reached the upstream, which stored the result for test 31.
        assertEquals("80um", upstream.testResult(31));
    }

    @Test
    public void systemBarsStayDarkEdgeToEdge() throws Exception {
        int dark = Color.parseColor("#1e293b");
        // Applies the bar colours again, as on a rotation.
        activity().onConfigurationChanged(activity().getResources().getConfiguration());
        idle();
        // Under SDK 35's enforced edge-to-edge the bars are transparent over the dark decor view.
        assertEquals(dark, ((ColorDrawable) activity().getWindow().getDecorView().getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) activity().findViewById(android.R.id.content).getBackground()).getColor());
        assertFalse(activity().getWindow().getDecorView().getFitsSystemWindows());
    }
}
