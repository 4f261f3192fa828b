/*
 * Checks what the app's local proxy does with form and XHR POSTs. Online, a POST is forwarded
 * upstream and drops the cached pages that show the changed data. Offline, or when the upstream
 * fails, it is queued and answered locally. Once the link returns, the queue is replayed. Several
 * tests first fill DiskCache with get() calls, so that cached() can later tell which entries a
 * POST removed. Each test then checks both sides: the proxy through OfflinePostQueue and
 * DiskCache, and the upstream's own state through upstream.testResult.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.obrarex.qualitypulse.proxy.DiskCache;
import net.obrarex.qualitypulse.proxy.OfflinePostQueue;
import net.obrarex.qualitypulse.proxy.TailnetMonitor;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 5, 6 and 7: POSTs forwarded online, queued offline, replayed by SyncEngine. */
public class ProxyPostTest extends AppTestBase {

    /**
     * With the value XMLHttpRequest this header marks a POST as XHR, which gets a JSON reply
     * rather than a 302 redirect, both from the upstream and, offline, from the queue.
     */
    private static final String XHR = "X-Requested-With";

    /**
     * DiskCache keys are full upstream URLs (UPSTREAM + path), not the local proxy's addresses, so
     * a path is looked up under the upstream base.
     */
    private boolean cached(String path) { return DiskCache.shared().has(UPSTREAM + path); }

    @Test
    public void onlinePostIsForwardedAndInvalidatesTheTestAndItsReports() throws Exception {
        get("/qualitypulse/tests/11/view");
        get("/qualitypulse/reports/1");
        get("/qualitypulse/api/report/1/data");
        get("/qualitypulse/jobs");
        // Test 11 belongs to report 1, so this result should drop the test's view, report 1's page
        // and its API data, but not the unrelated jobs list.
        Reply r = post("/qualitypulse/tests/11/result", "result=118um");
        // A plain form POST gets the upstream's 302, and the test expects its Location path to
        // reach the caller unchanged.
        assertEquals(302, r.code);
        assertEquals("/qualitypulse/tests/11/view", r.conn.getHeaderField("Location"));
        assertEquals("118um", upstream.testResult(11));
        assertFalse(cached("/qualitypulse/tests/11/view"));
        assertFalse(cached("/qualitypulse/reports/1"));
        assertFalse(cached("/qualitypulse/api/report/1/data"));
        assertTrue(cached("/qualitypulse/jobs"));
        // Since the report entry was dropped, this GET goes upstream again and sees the new result
        // instead of the stale cached page.
        assertTrue(get("/qualitypulse/reports/1").body.contains("118um"));
    }

    @Test
    public void invalidationFollowsReportAndJobsClientsGauges() throws Exception {
        get("/qualitypulse/reports/1");
        get("/qualitypulse/reports/2");
        get("/qualitypulse/jobs");
        get("/qualitypulse/clients");
        // A note on report 2 must drop report 2 only; report 1 stays cached even though it shares
        // the reports/ prefix.
        assertEquals(200, post("/qualitypulse/reports/2/notes", "note=Blistering", XHR, "XMLHttpRequest").code);
        assertFalse(cached("/qualitypulse/reports/2"));
        assertTrue(cached("/qualitypulse/reports/1"));
        // A new job drops the jobs list but leaves clients alone; the "+" in the form decodes to a
        // space upstream.
        assertEquals(302, post("/qualitypulse/jobs/new", "name=Pier+7").code);
        assertFalse(cached("/qualitypulse/jobs"));
        assertTrue(cached("/qualitypulse/clients"));
        // A failed POST changes nothing upstream and keeps the cache.
        assertEquals(400, post("/qualitypulse/clients/new", "name=").code);
        assertTrue(cached("/qualitypulse/clients"));
    }

    @Test
    public void offlinePostsAreQueuedWithAReplyForXhrAndForForms() throws Exception {
        goOffline();
        Reply xhr = post("/qualitypulse/tests/21/result", "result=pass", XHR, "XMLHttpRequest");
        // The offline XHR reply is JSON with _offline_queued set and _pending equal to the queue
        // size after this POST, here 1.
        JSONObject j = new JSONObject(xhr.body);
        assertTrue(j.getBoolean("_offline_queued"));
        assertEquals(1, j.getInt("_pending"));
        // A queued form POST gets a 200 page that points back, through url=, to the page named in
        // its Referer.
        Reply form = post("/qualitypulse/tests/31/result", "result=75um", "Referer", PROXY + "/qualitypulse/tests/31/view");
        assertEquals(200, form.code);
        assertTrue(form.body.contains("url=" + PROXY + "/qualitypulse/tests/31/view"));
        assertTrue(form.body.contains("Saved offline"));
        // The XHR and the form POST are both counted, giving 2 in the status endpoint and 2
        // through the JavaScript bridge.
        assertEquals(2, new JSONObject(get("/qualitypulse/_proxy/status").body).getInt("pending"));
        assertEquals(2, ((MainActivity.NativeBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge")).pendingPosts());
        assertEquals(0, received("POST", "/qualitypulse/tests/21/result"));
    }

    @Test
    public void postWhileTheUpstreamFailsIsQueued() throws Exception {
        // The app has not marked itself offline yet, so this checks that a POST whose forwarding
        // fails is queued rather than reported as an error.
        upstream.stop();
        JSONObject j = new JSONObject(post("/qualitypulse/tests/12/result", "result=5MPa", XHR, "XMLHttpRequest").body);
        assertTrue(j.getBoolean("_offline_queued"));
        assertEquals(1, OfflinePostQueue.shared().count());
        // The queued entry keeps the local address on port 8347, not the upstream host.
        assertEquals("http://127.0.0.1:8347/qualitypulse/tests/12/result", OfflinePostQueue.shared().getAll().get(0).url);
        // With no Referer header, a queued form POST still gets the "Saved offline" page.
        assertTrue(post("/qualitypulse/tests/31/result", "result=75um").body.contains("Saved offline"));
    }

    @Test
    public void backOnlineTheQueueIsReplayedAndThePageTold() throws Exception {
        goOffline();
        post("/qualitypulse/tests/21/result", "result=pass", XHR, "XMLHttpRequest");
        post("/qualitypulse/jobs/new", "name=Silo+2");
        goOnline();
        // Replay runs asynchronously after goOnline, so the test polls until the queue has
        // drained.
        waitFor("queue replayed", () -> OfflinePostQueue.shared().count() == 0);
        assertEquals("pass", upstream.testResult(21));
        assertTrue(get("/qualitypulse/jobs").body.contains("Silo 2"));
        // After the replay, the page is told through evaluated JavaScript that calls
        // window.OfflineQueue.updateUI.
        waitFor("page told", () -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript())
            .contains("window.OfflineQueue.updateUI"));
    }

    @Test
    public void aReplayThatTheServerSendsToTheLoginPageStaysQueued() throws Exception {
        post("/qualitypulse/login", "username=inspector&password=secret");
        goOffline();
        post("/qualitypulse/tests/21/result", "result=pass", XHR, "XMLHttpRequest");
        // Expiring the session makes the upstream send the replayed POST to the login page instead
        // of storing it.
        upstream.expireSessions();
        goOnline();
        waitFor("page told", () -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript())
            .contains("window.OfflineQueue.updateUI"));
        assertEquals(1, OfflinePostQueue.shared().count());
        // The result stays at the empty string that the upstream's reset() gives every test.
        assertEquals("", upstream.testResult(21));
    }

    @Test
    public void syncKeepsEntriesThatFailAndRetriesThem() throws Exception {
        goOffline();
        post("/qualitypulse/tests/11/result", "result=90um", XHR, "XMLHttpRequest");
        post("/qualitypulse/tests/12/result", "result=6MPa", XHR, "XMLHttpRequest");
        // The upstream answers this path with 404, so the POST can never succeed.
        post("/qualitypulse/nowhere", "x=1", XHR, "XMLHttpRequest");
        // This starts the upstream server if it is not running, so that the probe below can
        // succeed.
        standins.StandIns.start();
        // The first replay of test 12 gets one 503; a later pass must then succeed.
        upstream.failNext("/qualitypulse/tests/12/result", 1);
        // A successful probe starts the sync without waiting for the poller.
        TailnetMonitor.shared().checkUpstream();
        waitFor("first pass", () -> "90um".equals(upstream.testResult(11)));
        waitFor("retry", () -> "6MPa".equals(upstream.testResult(12)));
        // Only the 404 entry is left: the 503 entry was retried and removed, and the other
        // succeeded on the first pass.
        assertEquals(1, OfflinePostQueue.shared().count());
        assertEquals("http://127.0.0.1:8347/qualitypulse/nowhere", OfflinePostQueue.shared().getAll().get(0).url);
    }
}
