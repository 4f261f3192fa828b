package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebViewClient;

import net.obrarex.qualitypulse.proxy.BackgroundCacher;
import net.obrarex.qualitypulse.proxy.DiskCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.UpstreamStandIn;

/** Job 9: the background cacher, started when an app page finishes loading. */
public class BackgroundCacherTest extends AppTestBase {

    /**
     * Calls the client the app installed on the WebView, as the WebView itself would after a load,
     * so the app decides from the URL alone whether to start a run.
     */
    private void pageFinished(String url) throws Exception {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageFinished(webView(), url);
    }

    private void runCacher(String url) throws Exception {
        pageFinished(url);
        // Waiting for the start first matters: isCaching is false before the run begins, so
        // waiting only for it to be false could pass at once.
        waitFor("cacher started", AppTestBase::cacherRunning);
        waitFor("cacher finished", () -> !cacherRunning());
        idle();
    }

    @Test
    public void pageFinishedCachesEveryPageReportImageAssetAndCdnFile() throws Exception {
        post("/qualitypulse/login", "username=inspector&password=secret");
        runCacher(PROXY + "/qualitypulse/");
        BackgroundCacher c = BackgroundCacher.shared();
        assertEquals(4 + 3 * 2 + 4 + 3 + 3 + 2 + 22 + 19, c.total);
        assertEquals(c.total, c.done);
        for (String p : new String[]{"/qualitypulse/jobs", "/qualitypulse/reports/2", "/qualitypulse/api/report/2/data?images=1",
                "/qualitypulse/tests/31/view", "/qualitypulse/reports/attachments/201/view", "/qualitypulse/static/uploads/weld-1.png"}) {
            assertTrue(p, DiskCache.shared().has(UPSTREAM + p));
        }
        for (String f : UpstreamStandIn.STATIC_FILES) assertTrue(f, DiskCache.shared().has(UPSTREAM + "/qualitypulse/static/" + f));
        for (String f : UpstreamStandIn.CDN_FILES) assertTrue(f, DiskCache.shared().has("https://" + f));
        // The last script sent to the page sets the progress bar to 100 percent.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("bar.style.width = 100 + '%'"));
        JSONObject stats = new JSONObject(get("/qualitypulse/_proxy/cache-stats").body);
        assertEquals(c.total, stats.getInt("expected"));
        assertEquals(c.total, stats.getInt("cached"));
        assertEquals(DiskCache.shared().totalFileCount(), stats.getInt("totalFiles"));
        // A complete run shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The upstream's session cookie stays with the upstream.
        for (UpstreamStandIn.Received r : upstream.requests()) if (r.host.startsWith("cdn.")) assertNull(r.uri, r.cookie);

        // A complete run is not repeated in the same session.
        upstream.reset();
        // upstream.reset() cleared the request log, so any page-list request seen after this would
        // mean a second run had started.
        pageFinished(PROXY + "/qualitypulse/reports/1");
        standins.AppLauncher.runLooper(2500);
        assertEquals(0, received("GET", PAGE_LIST));
    }

    @Test
    public void failuresAreRetriedInLaterPasses() throws Exception {
        upstream.failNext("/qualitypulse/reports/3", 3);
        runCacher(PROXY + "/qualitypulse/reports/1");
        assertEquals(BackgroundCacher.shared().total, BackgroundCacher.shared().done);
        // Three armed 503 replies plus one success give four requests, all within one run.
        assertEquals(4, received("GET", "/qualitypulse/reports/3"));
        // The failure stays recorded as HTTP 503 even though a later pass stored the page.
        assertTrue(BackgroundCacher.shared().lastFailedUrls().get(0).startsWith("HTTP 503"));
    }

    @Test
    public void aRunLeftIncompleteShowsTheDialogAndMayRunAgain() throws Exception {
        // An HTML body under an attachment path is not media, so it is never cached and the run
        // ends one item short.
        upstream.putAttachment(102, "<html>login</html>".getBytes("UTF-8"));
        runCacher(PROXY + "/qualitypulse/");
        assertEquals(BackgroundCacher.shared().total - 1, BackgroundCacher.shared().done);
        // The one attachment is requested five times within the run.
        assertEquals(5, received("GET", "/qualitypulse/reports/attachments/102/view"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cache incomplete", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("non-media attachment"));
        // Unlike a complete run, an incomplete one lets a later page load start another run,
        // adding five more requests for a total of ten.
        runCacher(PROXY + "/qualitypulse/jobs");
        assertEquals(10, received("GET", "/qualitypulse/reports/attachments/102/view"));
    }

    @Test
    public void loginRegisterAndStaticPagesAndOfflineDoNotStartIt() throws Exception {
        for (String p : new String[]{"/qualitypulse/login", "/qualitypulse/register", "/qualitypulse/static/x.html"}) {
            pageFinished(PROXY + p);
        }
        standins.AppLauncher.runLooper(2500);
        // The one page-list request is the launch's own failed one; these three pages add none.
        assertEquals(1, received("GET", PAGE_LIST));
        goOffline();
        pageFinished(PROXY + "/qualitypulse/");
        standins.AppLauncher.runLooper(2500);
        // With TailnetMonitor reporting the upstream unreachable, a finished app page starts
        // nothing.
        assertFalse(cacherRunning());
        assertEquals(1, received("GET", PAGE_LIST));
    }
}
