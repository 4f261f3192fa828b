package net.obrarex.qualitypulse.proxy;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BackgroundCacher — warms the disk cache in the background.
 *
 * Fetches the full page list from /qualitypulse/api/proxy/pages and caches
 * every page + asset locally. Once a run completes fully it sets a session
 * flag; it does not run again until resetSessionFlag() is called.
 *
 * Retry strategy: any URL that fails to cache on disk is re-fetched, for up to
 * MAX_PASSES passes in total, with a 1-second pause between passes.
 */
public class BackgroundCacher {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "QP.BgCacher";
    private static final int CONCURRENCY = 6;   // parallel fetches
    private static final int MAX_PASSES  = 5;   // total attempts before giving up

    /**
     * Set once by init(); shared() returns null until init() has run.
     */
    private static volatile BackgroundCacher INSTANCE;

    public static synchronized BackgroundCacher init(){
        if (INSTANCE == null) INSTANCE = new BackgroundCacher();
        return INSTANCE;
    }
    public static BackgroundCacher shared(){ return INSTANCE; }

    /**
     * Both flags are written by the worker thread and read by startIfNeeded(), so they are
     * volatile.
     */
    private volatile boolean isCaching = false;
    private volatile boolean hasCompletedThisSession = false;
    /**
     * done counts successes across all passes of one run; total is the full URL count, so
     * done/total is overall progress.
     */
    public volatile int done = 0;
    public volatile int total = 0;

    // Most recent human-readable failure entries (capped to the last 20),
    // so the user can tell why pages are (or aren't) landing in cache.
    private final List<String> _lastFailedUrls = Collections.synchronizedList(new ArrayList<String>());
    private volatile String _lastFailureReason = "";

    public interface ProgressListener { void onProgress(int done, int total, boolean finished); }
    private ProgressListener listener;
    public void setProgressListener(ProgressListener l){ listener = l; }

    private BackgroundCacher(){}

    /** Start caching unless already running or completed this session, and only if the tailnet is reachable. */
    public void startIfNeeded(){
        if (isCaching || hasCompletedThisSession) return;
        // No thread is started while the tunnel is down; a later call can start one.
        if (!TailnetMonitor.shared().isReachable()) return;

        isCaching = true;
        // Reset before the page list arrives, so a listener sees 0/0 until the list has been
        // parsed.
        done  = 0;
        total = 0;
        new Thread(this::run).start();
    }

    /** Allows a re-cache on the next start. */
    public void resetSessionFlag(){ hasCompletedThisSession = false; }

    // ── Failure diagnostics ────────────────────────────────────────────────

    /** Most-recent failed URLs + reason from the retry pass(es). */
    public List<String> lastFailedUrls(){
        List<String> out = new ArrayList<>();
        // Copying under the list's own lock keeps a concurrent recordFailure() from changing it
        // mid-copy.
        synchronized (_lastFailedUrls){ out.addAll(_lastFailedUrls); }
        return out;
    }
    /** Most recent failure reason — short string suitable for an alert body. */
    public String lastFailureReason(){ return _lastFailureReason; }

    // ── Internal ────────────────────────────────────────────────────────────

    private void run(){
        // Seconds since the epoch, so two runs within the same second request an identical
        // page-list URL.
        String cacheBust = String.valueOf(System.currentTimeMillis() / 1000);
        String pageListUrl = ProxyConfig.base() + "/qualitypulse/api/proxy/pages?days=15&t=" + cacheBust;

        byte[] body = null;
        try { body = fetchGet(pageListUrl); }
        catch (Exception e){ Log.w(TAG, "Failed to fetch page list: " + e.getMessage()); }

        // Any non-2xx reply or exception gives null; the run ends with the session flag unset, so
        // a later start can try again.
        if (body == null){
            isCaching = false;
            return;
        }

        // Parse URLs: app_pages + report_pages + image_urls
        List<String> urls = new ArrayList<>();
        try {
            // One bad entry in any array throws and aborts the whole run, not just that entry.
            JSONObject j = new JSONObject(new String(body, "UTF-8"));
            JSONArray appPages = j.optJSONArray("app_pages");
            JSONArray repPages = j.optJSONArray("report_pages");
            JSONArray images   = j.optJSONArray("image_urls");
            // App pages → add /qualitypulse prefix
            if (appPages != null){
                for (int i = 0; i < appPages.length(); i++)
                    urls.add("/qualitypulse" + appPages.getString(i));
            }
            // Report pages → add /qualitypulse prefix, plus ?images=1 for /data pages
            if (repPages != null){
                for (int i = 0; i < repPages.length(); i++){
                    String path = "/qualitypulse" + repPages.getString(i);
                    urls.add(path);
                    // The image variant of a /data page is a separate cache key. Example: 3 report
                    // pages with one ending in /data give 4 URLs.
                    if (path.endsWith("/data")) urls.add(path + "?images=1");
                }
            }
            // Images → add /qualitypulse prefix
            if (images != null){
                for (int i = 0; i < images.length(); i++)
                    urls.add("/qualitypulse" + images.getString(i));
            }
        } catch (Exception e){
            Log.w(TAG, "page list parse failed", e);
            isCaching = false;
            return;
        }

        // Add static assets
        String[] staticAssets = {
            "/qualitypulse/static/vendor/bootstrap.min.css",
            "/qualitypulse/static/vendor/bootstrap-icons.min.css",
            "/qualitypulse/static/vendor/tom-select.bootstrap5.min.css",
            "/qualitypulse/static/vendor/fonts/bootstrap-icons.woff2",
            "/qualitypulse/static/vendor/fonts/bootstrap-icons.woff",
            "/qualitypulse/static/vendor/bootstrap.bundle.min.js",
            "/qualitypulse/static/vendor/tom-select.complete.min.js",
            "/qualitypulse/static/vendor/signature-widget.js",
            "/qualitypulse/static/vendor/jspdf.umd.min.js",
            "/qualitypulse/static/vendor/pdfjs/pdf.min.js",
            "/qualitypulse/static/vendor/pdfjs/pdf.worker.min.js",
            "/qualitypulse/static/js/positector.js",
            "/qualitypulse/static/js/offline-queue.js",
            "/qualitypulse/static/js/offline-pdf.js",
            "/qualitypulse/static/js/capacitor-ble-shim.js",
            "/qualitypulse/static/js/capacitor-download.js",
            "/qualitypulse/static/js/responsive-table.js",
            "/qualitypulse/static/logo/alp-2.png",
            "/qualitypulse/static/favicon.svg",
            "/qualitypulse/static/favicon.ico",
            "/qualitypulse/static/icons/icon-192.png",
            "/qualitypulse/static/icons/icon-512.png",
        };
        for (String a : staticAssets) urls.add(a);

        // CDN URLs to pre-fetch for offline use
        String[] cdnUrls = {
            "https://cdn.jsdelivr.net/npm/jquery@3.7.1/dist/jquery.min.js",
            "https://cdn.jsdelivr.net/npm/cropperjs@1.6.2/dist/cropper.min.css",
            "https://cdn.jsdelivr.net/npm/cropperjs@1.6.2/dist/cropper.min.js",
            "https://cdn.jsdelivr.net/npm/qrcode-generator@1.4.4/qrcode.min.js",
            "https://cdn.jsdelivr.net/npm/chart.js@4/dist/chart.umd.min.js",
            "https://cdn.datatables.net/2.3.7/css/dataTables.bootstrap5.css",
            "https://cdn.datatables.net/2.3.7/css/dataTables.bootstrap5.min.css",
            "https://cdn.datatables.net/2.3.7/js/dataTables.js",
            "https://cdn.datatables.net/2.3.7/js/dataTables.bootstrap5.js",
            "https://cdn.datatables.net/responsive/3.0.8/css/responsive.bootstrap5.css",
            "https://cdn.datatables.net/responsive/3.0.8/css/responsive.bootstrap5.min.css",
            "https://cdn.datatables.net/responsive/3.0.8/js/dataTables.responsive.js",
            "https://cdn.datatables.net/responsive/3.0.8/js/responsive.bootstrap5.js",
            "https://cdn.datatables.net/1.13.8/css/dataTables.bootstrap5.min.css",
            "https://cdn.datatables.net/1.13.8/js/jquery.dataTables.min.js",
            "https://cdn.datatables.net/1.13.8/js/dataTables.bootstrap5.min.js",
            "https://cdn.datatables.net/responsive/2.5.0/css/responsive.bootstrap5.min.css",
            "https://cdn.datatables.net/responsive/2.5.0/js/dataTables.responsive.min.js",
            "https://cdn.datatables.net/responsive/2.5.0/js/responsive.bootstrap5.min.js",
        };
        for (String u : cdnUrls) urls.add(u);

        // Always at least 41: the 22 static assets plus the 19 CDN URLs, on top of whatever the
        // page list returned.
        total = urls.size();
        notify(false);
        Log.i(TAG, "Pre-caching " + total + " pages...");

        // Build absolute URLs, then loop a few passes so transient failures
        // get another chance instead of leaving holes.
        List<String> absolute = new ArrayList<>();
        for (String path : urls){
            // Full CDN URLs are kept as they are; only server paths get the proxy base.
            absolute.add(path.startsWith("http") ? path : ProxyConfig.base() + path);
        }

        // Shared by all passes and worker threads, so it keeps counting across retries.
        final AtomicInteger cached = new AtomicInteger(0);

        // Ends early once a pass has no retryable failures.
        for (int pass = 1; pass <= MAX_PASSES && !absolute.isEmpty(); pass++){
            // Abort the WHOLE pass if VPN dropped — no point hitting every URL with failures.
            if (!TailnetMonitor.shared().isReachable()) break;

            final List<String> failedThisPass = Collections.synchronizedList(new ArrayList<String>());
            // A fresh pool for each pass; shutdown() below lets queued tasks finish but accepts no
            // new ones.
            ExecutorService executor = Executors.newFixedThreadPool(CONCURRENCY);
            for (String url : absolute){
                executor.submit(() -> {
                    boolean ok = fetchAndCache(url);
                    if (ok){
                        int n = cached.incrementAndGet();
                        done = n;
                        // Runs on a pool thread, so the listener is called off the main thread.
                        // Example: with total 53, calls come at 10, 20, 30, 40, 50 and 53.
                        if (n % 10 == 0 || n == total) notify(false);
                    } else if (TailnetMonitor.shared().isReachable()){
                        // Only retry URLs that failed while VPN is still up — no
                        // point retrying when we know the tunnel is gone.
                        failedThisPass.add(url);
                    }
                });
            }
            executor.shutdown();
            try { executor.awaitTermination(10, TimeUnit.MINUTES); } catch (InterruptedException ignored) {}
            Log.i(TAG, "Pre-cache pass " + pass + ": " + cached.get() + "/" + total
                    + " cached, " + failedThisPass.size() + " failed");

            // Only URLs that failed while the tunnel was still up are retried. Failures with the
            // tunnel down are dropped and keep cached below total.
            absolute = new ArrayList<>(failedThisPass);
            if (!absolute.isEmpty()){
                // Brief pause so the server isn't hammered and a single blip can clear.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            }
        }

        Log.i(TAG, "Pre-caching complete: " + cached.get() + "/" + total);
        notify(true);
        // Only set the session flag if the cache is genuinely full.
        // If even one file failed after retries, leave retry available for the
        // next run.
        if (total > 0 && cached.get() == total){
            hasCompletedThisSession = true;
            Log.i(TAG, "Cache is complete — 15 days of reports + assets all on disk");
        } else {
            Log.w(TAG, "Cache incomplete (" + cached.get() + "/" + total + ") — will retry on next trigger");
        }
        // Cleared last, so startIfNeeded() cannot start a second run while this one is finishing.
        isCaching = false;
    }

    private boolean fetchAndCache(String urlStr){
        // Pre-check on disk presence. Plain pages: skip the network if cached.
        // Attachments: also verify the body magic-bytes are still real media;
        // anything else is dropped and re-fetched.
        boolean isAttachment = urlStr.contains("/reports/attachments/") && urlStr.endsWith("/view");
        // A non-attachment entry is taken as valid whenever it exists, and nothing is fetched.
        if (!isAttachment && DiskCache.shared().has(urlStr)) return true;
        if (isAttachment && DiskCache.shared().has(urlStr)){
            DiskCache.CachedResponse existing = DiskCache.shared().get(urlStr);
            // Runs the same signature test as the post-download check below. Entries shorter than
            // 4 bytes fall through to removal.
            if (existing != null && existing.body != null && existing.body.length >= 4){
                byte b0 = existing.body[0], b1 = existing.body[1],
                     b2 = existing.body[2], b3 = existing.body[3];
                boolean isPdf  = (b0 == 0x25 && b1 == 0x50 && b2 == 0x44 && b3 == 0x46);
                boolean isJpeg = (b0 == (byte)0xFF && b1 == (byte)0xD8);
                boolean isPng  = (b0 == (byte)0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47);
                if (isPdf || isJpeg || isPng) return true;
            }
            // The entry is removed first, so a failed re-fetch leaves nothing cached for this URL.
            DiskCache.shared().remove(urlStr); // not real media — fall through to re-fetch
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // Prefer the WebView's current cookies; fall back to CookieJar.
            String cookie = CookieManager.getInstance().getCookie(urlStr);
            // The CookieJar holds the upstream's session, so it covers only upstream URLs for which the
            // WebView holds no cookies; the CDNs never get it.
            if ((cookie == null || cookie.isEmpty()) && ProxyConfig.isUpstreamUrl(urlStr)) cookie = CookieJar.shared().cookieHeader();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // Asks for an uncompressed reply, so the stored body is the raw resource.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(30_000);
            // A redirect shows up as a 3xx status and is rejected below instead of being followed.
            conn.setInstanceFollowRedirects(false); // detect redirects ourselves

            int status = conn.getResponseCode();
            String ct = conn.getContentType();

            // Reject failures — no redirects, no non-2xx. Writing one of these
            // to disk would later serve broken pages when offline. Failures get
            // retried in the next pass.
            if (status < 200 || status >= 300){
                recordFailure(urlStr, "HTTP " + status);
                return false;
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            in.close();
            byte[] body = bos.toByteArray();

            // Attachments (/reports/attachments/.../view) are accepted only if
            // the body actually contains PDF, JPEG or PNG bytes.
            if (urlStr.contains("/reports/attachments/") && urlStr.endsWith("/view")){
                // Also rejects an empty body.
                if (body.length < 4){ recordFailure(urlStr, "empty attachment"); return false; }
                byte b0 = body[0], b1 = body[1], b2 = body[2], b3 = body[3];
                boolean isPdf  = (b0 == 0x25 && b1 == 0x50 && b2 == 0x44 && b3 == 0x46);   // %PDF
                boolean isJpeg = (b0 == (byte)0xFF && b1 == (byte)0xD8);                    // FFD8
                boolean isPng  = (b0 == (byte)0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47); // \x89PNG
                if (!isPdf && !isJpeg && !isPng){
                    recordFailure(urlStr, "non-media attachment ct=" + ct);
                    return false;
                }
            }

            // Store in disk cache
            DiskCache.shared().put(urlStr, status, new HashMap<>(),
                ct != null ? ct : "application/octet-stream", body);
            return true;
        } catch (Exception e){
            // Stores the most-recent failure so diagnostics can show WHY something didn't cache.
            recordFailure(urlStr, e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        } finally { if (conn != null) conn.disconnect(); }
    }

    /** Record a per-URL failure reason. List is capped to the most recent 20 entries. */
    private void recordFailure(String urlStr, String reason){
        // Strip the host+scheme so the message stays compact.
        String path = urlStr.replaceAll("^https://[^/]+", "");
        _lastFailureReason = reason + "  (" + path + ")";
        synchronized (_lastFailedUrls){
            // Size check, remove and add must happen as one step, which the synchronized list does
            // not give across calls, so the list never grows past 20 entries.
            if (_lastFailedUrls.size() >= 20) _lastFailedUrls.remove(0);
            _lastFailedUrls.add(reason + "  " + path);
        }
    }

    private byte[] fetchGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            // Same cookie source as fetchAndCache(): WebView first, then CookieJar.
            String cookie = CookieManager.getInstance().getCookie(urlStr);
            if (cookie == null || cookie.isEmpty()) cookie = CookieJar.shared().cookieHeader();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(30_000);
            int status = conn.getResponseCode();
            // Runs before the status check, so cookies set by an error reply are still kept.
            CookieJar.shared().storeFrom(conn.getHeaderFields());
            if (status < 200 || status >= 300) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            return bos.toByteArray();
        } finally { conn.disconnect(); }
    }

    private void notify(boolean finished){
        // Reads the field once, so a concurrent setProgressListener() cannot swap it between the
        // null check and the call.
        ProgressListener l = listener;
        if (l != null) l.onProgress(done, total, finished);
    }
}
