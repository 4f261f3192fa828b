/*
 * Drives MainActivity's WebViewClient, WebChromeClient and AndroidBridge directly through
 * Robolectric shadows. Request interception is checked for CDN files, upstream pages online and
 * offline, and requests that are left alone. The tests also cover the offline helpers injected
 * when a page finishes, link routing inside and outside the app, popups, and downloads handed to a
 * share chooser. The helpers build WebResourceRequest objects by hand and read the WebView, the
 * client and the bridge afresh on each call. Started activities are awaited, because downloads
 * finish off the test thread.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.obrarex.qualitypulse.proxy.DiskCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 18 and 20: what the WebViewClient, WebChromeClient and AndroidBridge do for the page. */
public class WebViewTest extends AppTestBase {

    private static final String JQUERY = "https://cdn.jsdelivr.net/npm/jquery@3.7.1/dist/jquery.min.js";

    /**
     * The headers are wrapped in a HashMap, so the map is mutable, unlike the one Map.of returns.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(Map.of("Accept-Encoding", "gzip, deflate")); }
        };
    }

    private WebViewClient client() { return shadowOf(webView()).getWebViewClient(); }

    private WebResourceResponse intercept(String url, boolean mainFrame) {
        return client().shouldInterceptRequest(webView(), request(url, "GET", mainFrame));
    }

    private static String body(WebResourceResponse r) throws Exception { return new String(r.getData().readAllBytes(), "UTF-8"); }

    private MainActivity.NativeBridge bridge() {
        return (MainActivity.NativeBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }

    /**
     * The one-element array lets the lambda hand out the Intent it found. On timeout the latest
     * toast is added to the message, since a failed download shows up only as a toast.
     */
    private Intent awaitStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        try {
            waitFor("an activity started", () -> (started[0] = shadowOf(activity()).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; last toast: " + ShadowToast.getTextOfLatestToast());
        }
        return started[0];
    }

    @Test
    public void cdnFilesComeFromTheDiskCacheWithOrWithoutTheirQuery() throws Exception {
        // The cached type carries a charset, which interception must split into MIME type and
        // encoding.
        DiskCache.shared().put(JQUERY, 200, null, "application/javascript; charset=utf-8", "/* jq */".getBytes("UTF-8"));
        WebResourceResponse r = intercept(JQUERY, false);
        assertEquals("application/javascript", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals("/* jq */", body(r));
        // The query string is ignored when looking up a CDN file, so ?v=3 still hits the cached
        // entry.
        assertEquals("/* jq */", body(intercept(JQUERY + "?v=3", false)));
        String uncached = "https://cdn.datatables.net/2.3.7/js/dataTables.js";
        // Online, an uncached CDN file gives null, leaving the WebView to fetch it itself; offline
        // the same file gets a 404.
        assertNull(intercept(uncached, false));
        goOffline();
        assertEquals(404, intercept(uncached, false).getStatusCode());
    }

    @Test
    public void upstreamRequestsOnlineAreFetchedCachedOrAnsweredLocally() throws Exception {
        post("/qualitypulse/login", "username=inspector&password=secret");
        // The status endpoint is answered locally even when it is requested under the upstream
        // base.
        JSONObject status = new JSONObject(body(intercept(UPSTREAM + "/qualitypulse/_proxy/status", false)));
        assertTrue(status.getBoolean("online"));
        assertEquals(0, status.getInt("pending"));
        // An upstream main-frame page is fetched by the app and stored in DiskCache.
        WebResourceResponse page = intercept(UPSTREAM + "/qualitypulse/reports/2", true);
        assertEquals(200, page.getStatusCode());
        assertTrue(body(page).contains("Tank lining survey"));
        assertTrue(DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/2"));
        // Upstream static files, POSTs and the local proxy's own URLs are not intercepted online.
        assertNull(intercept(UPSTREAM + "/qualitypulse/static/js/positector.js", false));
        assertNull(client().shouldInterceptRequest(webView(), request(UPSTREAM + "/qualitypulse/login", "POST", true)));
        assertNull(intercept(PROXY + "/qualitypulse/reports/2", true));
        // A URL that only names the upstream in its query is not the upstream's.
        assertNull(intercept("https://app-portal.example/qualitypulse/?next=" + UPSTREAM + "/", true));
        // No request may reach the portal host; the upstream URL in its query must not make the
        // app fetch it.
        assertFalse(upstream.requests().stream().anyMatch(r -> r.host.equals("app-portal.example")));
        // A redirect (here to the login page, the session having expired) is left to the WebView.
        upstream.expireSessions();
        assertNull(intercept(UPSTREAM + "/qualitypulse/reports/2", true));
    }

    @Test
    public void upstreamRequestsOfflineGetTheCacheTheOfflinePageOr404() throws Exception {
        intercept(UPSTREAM + "/qualitypulse/reports/1", true);
        goOffline();
        assertFalse(bridge().isReachable());
        // Report 1 was cached by the intercept above, so offline it is served from the cache.
        assertTrue(body(intercept(UPSTREAM + "/qualitypulse/reports/1", true)).contains("Hull coating inspection"));
        WebResourceResponse miss = intercept(UPSTREAM + "/qualitypulse/reports/3", true);
        // An uncached main-frame page gets a 200 Offline page, while uncached sub-resources and
        // static files get 404.
        assertEquals(200, miss.getStatusCode());
        assertTrue(body(miss).contains("<h1>Offline</h1>"));
        assertEquals(404, intercept(UPSTREAM + "/qualitypulse/api/report/3/data", false).getStatusCode());
        assertEquals(404, intercept(UPSTREAM + "/qualitypulse/static/js/positector.js", true).getStatusCode());
    }

    @Test
    public void pageFinishedInjectsTheOfflineHelpers() throws Exception {
        // The injected script must hold each listed part: the online flag, the offline bar and
        // check functions, and the status, cached-report, PDF and cache-stats hooks.
        client().onPageFinished(webView(), PROXY + "/qualitypulse/reports/1");
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        for (String part : new String[]{"window.__qpProxyOnline = true;", "window.qpUpdateOfflineBar = function",
                "/qualitypulse/_proxy/status", "window.qpCheckOffline = function", "button[data-online-only]",
                "fetch('/qualitypulse/_proxy/cached-reports')", "OfflinePDF.generateAndShow", "/qualitypulse/_proxy/cache-stats"}) {
            assertTrue(part, js.contains(part));
        }
        goOffline();
        client().onPageFinished(webView(), PROXY + "/qualitypulse/reports/1");
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.__qpProxyOnline = false;"));
    }

    @Test
    public void linksStayInTheAppOpenOutsideOrDownload() throws Exception {
        // Local-proxy and portal links return false, so they load inside the WebView; a foreign
        // URL returns true and opens in an ACTION_VIEW activity.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(PROXY + "/qualitypulse/jobs", "GET", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://app-portal.example/qualitypulse/"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("https://example.org/datasheet", "GET", true)));
        Intent outside = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/datasheet", outside.getDataString());
        // A URL with download=1 is taken over and handed to a share chooser, asynchronously, hence
        // awaitStartedActivity.
        assertTrue(client().shouldOverrideUrlLoading(webView(), PROXY + "/qualitypulse/reports/1/export.csv?download=1"));
        assertEquals(Intent.ACTION_CHOOSER, awaitStartedActivity().getAction());

        // onCreateWindow hands back the popup WebView through the message's WebViewTransport.
        Message msg = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()));
        msg.obj = webView().new WebViewTransport();
        assertTrue(shadowOf(webView()).getWebChromeClient().onCreateWindow(webView(), false, true, msg));
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://example.org/print"));
        Intent popupIntent = shadowOf(activity()).getNextStartedActivity();
        assertEquals("https://example.org/print", popupIntent.getDataString());
        // The popup's external links are started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((popupIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, UPSTREAM + "/qualitypulse/reports/2/export.csv?download=1"));
        assertEquals(Intent.ACTION_CHOOSER, awaitStartedActivity().getAction());
    }

    @Test
    public void downloadsAreSavedWithTheServersNameAndSharedWithCookies() throws Exception {
        // Logging in first gives a qp_session cookie, which the download request must carry.
        post("/qualitypulse/login", "username=inspector&password=secret");
        bridge().download(UPSTREAM + "/qualitypulse/reports/1/export.csv?download=1");
        Intent chooser = awaitStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is named from the upstream's Content-Disposition (report-1.csv) and shared
        // through the app's FileProvider under downloads/.
        assertEquals("content://net.obrarex.qualitypulse.fileprovider/downloads/report-1.csv", view.getDataString());
        assertEquals("text/csv", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String csv;
        try (java.io.InputStream in = activity().getContentResolver().openInputStream(view.getData())) {
            csv = new String(in.readAllBytes(), "UTF-8");
        }
        assertTrue(csv.startsWith("test,result\nDry film thickness,"));
        assertTrue(new File(activity().getCacheDir(), "downloads/report-1.csv").exists());
        assertTrue(upstream.requests().get(upstream.requests().size() - 1).cookie.contains("qp_session="));

        // A PDF requested through the local proxy URL is shared with type application/pdf.
        bridge().openPdf(PROXY + "/qualitypulse/reports/2/pdf");
        Intent pdf = awaitStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void aFailedDownloadShowsAToast() throws Exception {
        bridge().download(UPSTREAM + "/qualitypulse/reports/9/export.csv");
        // A 404 from the upstream becomes a toast that includes the status code.
        waitFor("toast", () -> "Download failed (404)".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing listens on port 1, so the connection error becomes a "Download error: " toast.
        bridge().download("http://127.0.0.1:1/nothing.pdf");
        waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download error: "));
        // An empty URL starts no activity.
        bridge().download("");
        assertNull(shadowOf(activity()).getNextStartedActivity());
    }
}
