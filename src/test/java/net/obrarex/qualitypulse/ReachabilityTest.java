/*
 * Checks TailnetMonitor's offline threshold: two failed probes keep the app reachable, the third
 * marks it offline, and a single success brings it back. Each state change must reach the page as
 * evaluated JavaScript and reach the status endpoint.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.obrarex.qualitypulse.proxy.TailnetMonitor;

import org.json.JSONObject;
import org.junit.Test;

import standins.AppLauncher;
import standins.StandIns;

/** Job 8: TailnetMonitor's probes, three failures to go offline and one success back, and the page told. */
public class ReachabilityTest extends AppTestBase {

    /**
     * The probe runs asynchronously, so a 300 ms sleep gives it time to finish before the state is
     * read.
     */
    private static void probe() throws Exception {
        TailnetMonitor.shared().checkUpstream();
        Thread.sleep(300);
    }

    @Test
    public void threeFailedProbesGoOfflineAndOneSuccessComesBack() throws Exception {
        upstream.stop();
        probe();
        probe();
        assertTrue(TailnetMonitor.shared().isReachable());
        probe();
        assertFalse(TailnetMonitor.shared().isReachable());
        idle();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.__qpProxyOnline = false;"));
        assertTrue(js.contains("classList.toggle('qp-offline', true)"));
        assertTrue(js.contains("new Event('offline')"));
        assertFalse(new JSONObject(get("/qualitypulse/_proxy/status").body).getBoolean("online"));

        // This starts the upstream server again, because it is no longer alive after stop().
        StandIns.start();
        probe();
        assertTrue(TailnetMonitor.shared().isReachable());
        idle();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.__qpProxyOnline = true;"));
    }

    @Test
    public void thePollerProbesTheLoginPageEveryTwoSeconds() throws Exception {
        // reset() empties the upstream's request log, so only the HEAD requests sent during this
        // test are counted.
        upstream.reset();
        AppLauncher.runLooper(4500);
        int heads = received("HEAD", "/qualitypulse/login");
        // 4.5 s at a 2 s interval normally gives 2 probes; the range up to 4 allows for timing in
        // the real-time looper.
        assertTrue("probes: " + heads, heads >= 2 && heads <= 4);
    }
}
