/*
 * Decides, for each WebView request to the upstream host, whether to answer it locally, fetch it
 * over HttpURLConnection, replay a disk-cached copy, or return null so the WebView loads it
 * itself. intercept filters and routes, handleGET fetches through fetch and stores 2xx bodies in
 * DiskCache, and serveFromCache reads them back when the fetch throws or the monitor says upstream
 * is down. fetch, toResponse and buildResponse share the Fetched holder, so fresh and cached
 * responses get the same charset split and header filtering. Reachability comes from
 * TailnetMonitor.shared(), so TailnetMonitor.init must have run before any request is intercepted.
 */
package net.obrarex.qualitypulse.proxy;

import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Network pipeline for upstream requests the WebView fires.
 *
 *   Internal /_proxy/* endpoints
 *     → answered locally (status, cached-reports, image-b64)
 *   Non-GET
 *     → null (WebView handles it)
 *   Static asset GET, upstream reachable
 *     → null (WebView handles it)
 *   GET, upstream reachable
 *     → fetched upstream; 2xx responses are written to the disk cache,
 *       except /api/proxy/pages and sw.js
 *   GET, upstream unreachable / upstream error
 *     → cache hit → stored response
 *     → cache miss → main-frame: offline HTML · otherwise 404
 */
public class ProxyInterceptor {

    private static final String TAG = "QP.Proxy";
    /**
     * Path prefix the web app is mounted under; each internal endpoint and the static-asset check
     * accept paths both with and without it.
     */
    private static final String SCRIPT_ROOT = "/qualitypulse";

    /**
     * Page returned with status 200 for a main-frame GET when upstream is marked down and the URL
     * has no cached copy.
     */
    private final String offlineHTML;

    public ProxyInterceptor(String offlineHTML) {
        this.offlineHTML = offlineHTML;
    }

    /** Returns a synthetic WebResourceResponse or null to fall through
     *  to the default WebView loader. */
    public WebResourceResponse intercept(WebResourceRequest req) {
        // Requests without a URL, and URLs that ProxyConfig.isUpstreamUrl rejects, are left to the
        // WebView untouched.
        if (req == null || req.getUrl() == null) return null;
        String urlStr = req.getUrl().toString();
        if (!ProxyConfig.isUpstreamUrl(urlStr)) return null;

        // A missing method counts as GET, and upper-casing makes the GET test below
        // case-insensitive; a null path becomes "/" so the startsWith checks cannot throw.
        String method = req.getMethod() == null ? "GET" : req.getMethod().toUpperCase();
        String path = req.getUrl().getPath() == null ? "/" : req.getUrl().getPath();

        // Internal proxy endpoints — server-status, cached-reports, image-b64.
        WebResourceResponse special = handleSpecialEndpoints(path, urlStr);
        // Checked before the method test, so the internal endpoints answer any method, POST
        // included.
        if (special != null) return special;

        if (!"GET".equals(method)) return null;   // POST etc → let WebView hit upstream

        // Static assets go straight to the WebView while upstream is reachable.
        boolean isStaticResource = path.startsWith(SCRIPT_ROOT + "/static/")
                                || path.startsWith("/static/");
        // Read once and passed down, so the static-asset test and handleGET act on the same value
        // even if a probe flips it meanwhile.
        boolean reachable = TailnetMonitor.shared().isReachable();

        // While upstream is down, static assets fall through to handleGET and are served from
        // cache or as 404.
        if (isStaticResource && reachable) {
            return null;
        }
        return handleGET(urlStr, path, req.getRequestHeaders(), req.isForMainFrame(), reachable);
    }

    // ── GET ───────────────────────────────────────────────────────

    private WebResourceResponse handleGET(String urlStr, String path,
                                          Map<String, String> headers,
                                          boolean isMainFrame, boolean reachable) {
        if (reachable) {
            try {
                // fetch throws rather than returning on any transport failure, landing in the
                // catch below.
                Fetched fresh = fetch(urlStr, headers);
                if (fresh != null) {
                    // These are never written to the disk cache.
                    boolean alwaysFresh = urlStr.contains("/api/proxy/pages") || urlStr.endsWith("/sw.js");
                    // Only 2xx responses are stored. Error responses are passed back, and redirects
                    // (not followed) go back to the WebView to load itself; neither overwrites a
                    // cached copy.
                    if (fresh.statusCode >= 200 && fresh.statusCode < 300 && !alwaysFresh) {
                        DiskCache.shared().put(urlStr, fresh.statusCode, fresh.headers,
                                fresh.contentType, fresh.body);
                    }
                    // toResponse returns null for a 3xx, so a redirect is reloaded by the WebView
                    // rather than answered here.
                    return toResponse(fresh);
                }
            } catch (Exception e) {
                Log.w(TAG, "upstream failed: " + urlStr + " — " + e.getMessage());
                // Each failed fetch (5 s connect or 30 s read timeout, refused connection) counts
                // one failure; the monitor goes offline only after several in a row.
                TailnetMonitor.shared().markUnreachable();
            }
            // upstreamFailed is true, so on a cache miss the WebView retries the URL itself
            // instead of getting the offline page or a 404.
            return serveFromCache(urlStr, path, isMainFrame, true);
        }
        // Upstream is marked down: a cache miss ends in the offline page or a 404, never a network
        // load.
        return serveFromCache(urlStr, path, isMainFrame, false);
    }

    private WebResourceResponse serveFromCache(String urlStr, String path,
                                               boolean isMainFrame, boolean upstreamFailed) {
        DiskCache.CachedResponse hit = DiskCache.shared().get(urlStr);
        // A cached entry is rebuilt through toResponse, so its stored headers are filtered and its
        // charset split the same way as a fresh response.
        if (hit != null) return buildResponse(hit.body, hit.contentType, hit.statusCode, hit.headers);
        if (upstreamFailed) return null;   // let the WebView load it itself
        // Tested before isMainFrame, so a missing /qualitypulse/static/app.js gets 404 even as a
        // main-frame load.
        if (path.contains("/static/")) return build404();
        if (isMainFrame) return htmlResponse(offlineHTML, 200);
        return build404();
    }

    // ── Special proxy endpoints ──

    private WebResourceResponse handleSpecialEndpoints(String path, String urlStr) {
        // Reports the monitor's current flag and the number of queued offline writes.
        if (path.equals("/_proxy/status") || path.equals(SCRIPT_ROOT + "/_proxy/status")) {
            try {
                JSONObject j = new JSONObject();
                j.put("online", TailnetMonitor.shared().isReachable());
                j.put("pending", OfflinePostQueue.shared().count());
                return jsonResponse(j.toString());
            } catch (Exception e) {
                // If building the JSON throws, a fixed body reporting online with nothing pending
                // is returned.
                return jsonResponse("{\"online\":true,\"pending\":0}");
            }
        }

        if (path.equals("/_proxy/cached-reports") || path.equals(SCRIPT_ROOT + "/_proxy/cached-reports")) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"ids\":");
            // The ids are inserted through their toString form.
            sb.append(DiskCache.shared().cachedReportIds().toString());
            sb.append("}");
            return jsonResponse(sb.toString());
        }

        // /_proxy/image-b64/<filename> → cached upload as a base64 data URL, or null.
        String imagePrefix = "/_proxy/image-b64/";
        if (path.startsWith(imagePrefix) || path.startsWith(SCRIPT_ROOT + imagePrefix)) {
            // The prefixed form is tested first because its prefix is longer; e.g.
            // "/qualitypulse/_proxy/image-b64/a.png" yields filename "a.png".
            String filename = path.startsWith(SCRIPT_ROOT + imagePrefix)
                    ? path.substring((SCRIPT_ROOT + imagePrefix).length())
                    : path.substring(imagePrefix.length());
            // Only the disk cache is consulted, under the URL the upload would have had under
            // SCRIPT_ROOT/static/uploads; no upstream request is made.
            String uploadUrl = ProxyConfig.base() + SCRIPT_ROOT + "/static/uploads/" + filename;
            DiskCache.CachedResponse hit = DiskCache.shared().get(uploadUrl);
            if (hit != null) {
                // Any name not ending in .png, case-insensitively, is labelled JPEG, so
                // "photo.webp" becomes image/jpeg.
                String mime = filename.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                return jsonResponse("{\"data\":\"data:" + mime + ";base64,"
                        + Base64.encodeToString(hit.body, Base64.NO_WRAP) + "\"}");
            }
            // A miss still returns status 200, with a null data field.
            return jsonResponse("{\"data\":null}");
        }

        return null;
    }

    // ── Upstream fetch ────────────────────────────────────────────

    private static class Fetched {
        /**
         * Fields filled by fetch or by buildResponse from a cache entry; headers hold only the
         * first value per name.
         */
        int statusCode;
        String contentType;
        Map<String, String> headers;
        byte[] body;
    }

    /**
     * Performs one GET and returns status, content type, headers and the whole body read into
     * memory; on any exception the connection is disconnected and the exception rethrown to
     * handleGET.
     */
    private Fetched fetch(String urlStr, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            // Redirects are not followed here: the WebView loads a redirected URL itself.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);

            // WebView cookie first, falling back to our own jar.
            String cookie = CookieManager.getInstance().getCookie(urlStr);
            // An empty CookieManager value also falls back to the CookieJar header.
            if (cookie == null || cookie.isEmpty()) cookie = CookieJar.shared().cookieHeader();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            // Forward the same headers the WebView would send.
            String[] passthrough = {"Accept", "Accept-Language", "Accept-Encoding",
                    "X-Requested-With", "Cache-Control", "Referer", "User-Agent"};
            if (headers != null) {
                for (String k : passthrough) {
                    String v = headers.get(k);
                    // Each header is looked up by its canonical name, then all-lowercase, e.g.
                    // "user-agent"; other casings are not found.
                    if (v == null) v = headers.get(k.toLowerCase());
                    if (v != null) conn.setRequestProperty(k, v);
                }
            }
            // Ask upstream for an uncompressed body: it is handed over without its content-encoding.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // getResponseCode sends the request, so every request property must be set above this
            // point.
            int code = conn.getResponseCode();

            // Store Set-Cookie from upstream in both the CookieJar and
            // the WebView's CookieManager.
            CookieJar.shared().storeFrom(conn.getHeaderFields());
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            // Set-Cookie is looked up in both spellings; each cookie is applied on its own, a
            // failure on one is skipped, and flush persists the batch.
            if (setCookies == null) setCookies = conn.getHeaderFields().get("set-cookie");
            if (setCookies != null) {
                CookieManager mgr = CookieManager.getInstance();
                for (String sc : setCookies) {
                    try { mgr.setCookie(urlStr, sc); } catch (Exception ignore) {}
                }
                mgr.flush();
            }

            // For 400 and above the body comes from the error stream, which can be null; readAll
            // turns null into an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] body = readAll(in);

            Fetched f = new Fetched();
            f.statusCode = code;
            f.contentType = conn.getContentType() == null ? "application/octet-stream" : conn.getContentType();
            f.body = body;
            f.headers = new HashMap<>();
            // The map's null key (the status line) is skipped, and only the first value of a
            // repeated header is kept.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    f.headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            return f;
        } catch (Exception e) {
            if (conn != null) conn.disconnect();
            throw e;
        }
    }

    /**
     * Reads in 8 KB chunks until read returns 0 or -1, then closes the stream; a null stream gives
     * an empty array.
     */
    private byte[] readAll(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    private WebResourceResponse toResponse(Fetched f) {
        // WebResourceResponse takes no 3xx status: null lets the WebView load the URL and follow it.
        if (f.statusCode >= 300 && f.statusCode < 400) return null;
        String ct = f.contentType == null ? "application/octet-stream" : f.contentType;
        // Strip charset etc. into WebResourceResponse encoding param
        String mime = ct;
        String encoding = null;
        // Splits e.g. "text/html; charset=utf-8" into mime "text/html" and encoding "utf-8"; only
        // the first parameter is looked at, so "text/html; boundary=x; charset=utf-8" leaves
        // encoding null.
        int semi = ct.indexOf(';');
        if (semi >= 0) {
            mime = ct.substring(0, semi).trim();
            String rest = ct.substring(semi + 1);
            int eq = rest.indexOf('=');
            if (eq >= 0 && rest.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                encoding = rest.substring(eq + 1).trim();
            }
        }
        // Strip hop-by-hop headers
        Map<String, String> clean = new HashMap<>();
        for (Map.Entry<String, String> e : f.headers.entrySet()) {
            if (e.getKey() == null) continue;
            String k = e.getKey().toLowerCase();
            // Names are compared lowercase, but kept headers retain their original key.
            if (k.equals("content-length") || k.equals("transfer-encoding")
                    || k.equals("content-encoding") || k.equals("connection")
                    || k.equals("keep-alive") || k.equals("proxy-authenticate")
                    || k.equals("proxy-authorization") || k.equals("te")
                    || k.equals("trailers") || k.equals("upgrade")) continue;
            clean.put(e.getKey(), e.getValue());
        }
        // e.g. 204 gives "OK", 404 "Client Error", and 503 or any other code "Server Error".
        String reason = f.statusCode >= 200 && f.statusCode < 300 ? "OK"
                : f.statusCode >= 400 && f.statusCode < 500 ? "Client Error"
                : "Server Error";

        return new WebResourceResponse(mime, encoding, f.statusCode, reason,
                clean, new ByteArrayInputStream(f.body));
    }

    // ── Helpers ───────────────────────────────────────────────────

    private WebResourceResponse buildResponse(byte[] body, String contentType,
                                              int statusCode, Map<String, String> headers) {
        Fetched f = new Fetched();
        f.body = body;
        f.contentType = contentType;
        f.statusCode = statusCode;
        // toResponse iterates the header map, so a missing one becomes empty.
        f.headers = headers == null ? new HashMap<>() : headers;
        return toResponse(f);
    }

    private WebResourceResponse jsonResponse(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Every JSON answer is status 200, UTF-8, with no extra headers.
        return new WebResourceResponse("application/json", "UTF-8", 200, "OK",
                new HashMap<>(), new ByteArrayInputStream(body));
    }

    private WebResourceResponse htmlResponse(String html, int statusCode) {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Any status other than 200 gets the reason "Error".
        String reason = statusCode == 200 ? "OK" : "Error";
        return new WebResourceResponse("text/html", "UTF-8", statusCode, reason,
                new HashMap<>(), new ByteArrayInputStream(body));
    }

    private WebResourceResponse build404() {
        // An empty plain-text body with status 404.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    // Intentionally no-ops.
    public static void clearFailureFlag() {}
    public static void markFailureNow() {}
}
