/*
 * Runs a loopback HTTP server that the app's WebView loads in place of the upstream site; each
 * request is answered by a local /_proxy/ endpoint, forwarded upstream, served from DiskCache, or
 * queued for later. GET and HEAD go through serve and handleGET, which serves fresh allowlisted
 * cache entries at once and revalidates them on REVALIDATE_POOL, otherwise fetches upstream,
 * stores acceptable 2xx bodies, and falls back to serveFromCache when offline or on failure. Other
 * methods go through handlePOST, which forwards while TailnetMonitor reports the upstream
 * reachable and otherwise enqueues the request in OfflinePostQueue. forwardGET and forwardPOST
 * share cookie, header and Referer handling and readResponse, which mirrors Set-Cookie into
 * CookieJar and the WebView CookieManager and rewrites redirects to the local origin. HTML going
 * out gets the offline shim, and every reply gets caching headers from applyHeaders.
 */
package net.obrarex.qualitypulse.proxy;

import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obrarex.qualitypulse.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local HTTP proxy between the WebView and the upstream server, with an offline disk cache. */
public class LocalProxyServer extends NanoHTTPD {

    private static final String TAG = "QP.LocalProxy";

    private final String offlineHTML;
    /**
     * Port the proxy listens on, also used to build the local origin for localURL, localHost, the
     * Referer rewrite and the status endpoint; the constructor sets it to 8347 and nothing shown
     * changes it afterwards.
     */
    private int port;

    /**
     * Offline shim injected before </head>. The style hides add/edit controls while the
     * {@code html.qp-offline} class is set; the inline script sets that class before <body> is
     * parsed, using the placeholder that is replaced with the current offline state.
     */
    private static final String INJECT_TEMPLATE =
            "<style id=\"qp-offline-hide\">html.qp-offline a[href*=\"/new\"][class*=\"btn\"],html.qp-offline button[data-online-only],html.qp-offline .import-templates-list,html.qp-offline #add-section-form{display:none;}</style>" +
            "<script>try{if(__OFFLINE_NOW__)document.documentElement.classList.add('qp-offline');}catch(e){}</script>" +
            "</head>";

    /** Candidate ports for the local proxy. */
    private static final int[] PORT_CANDIDATES = new int[]{8347, 8348, 8349, 8350};

    // ---------- Offline cache policy ----------
    /** HTML pages: served from cache for 30 s, then revalidated in the background. */
    private static final long CACHE_FIRST_TTL_HTML_MS = 30_000L;
    /** Static assets, attachments and report data: 6 h. */
    private static final long CACHE_FIRST_TTL_MS = 6L * 60 * 60 * 1000;

    /**
     * Picks the cache-first TTL in handleGET: any path without /static/, /api/,
     * /reports/attachments/ or a trailing /pdf counts as an HTML page and gets the 30 s TTL, the
     * rest get 6 h. A null path is treated as HTML, so it gets the shorter TTL. Example:
     * /qualitypulse/reports/12 is HTML, /qualitypulse/reports/12/pdf is not.
     */
    private static boolean isHtmlPath(String path) {
        if (path == null) return true;
        if (path.contains("/static/")) return false;
        if (path.contains("/api/")) return false;
        if (path.contains("/reports/attachments/")) return false;
        if (path.endsWith("/pdf")) return false;
        return true;
    }

    /** Background revalidation pool. */
    private static final java.util.concurrent.ExecutorService REVALIDATE_POOL =
            java.util.concurrent.Executors.newFixedThreadPool(2);

    /**
     * Binds NanoHTTPD to the loopback interface on port 8347 only, so the server answers on this
     * device and not on the LAN. Nothing listens until startServer is called.
     */
    public LocalProxyServer(String offlineHTML) {
        super("127.0.0.1", 8347);
        this.offlineHTML = offlineHTML;
        this.port = 8347;
    }

    public int getPort() { return port; }

    /**
     * Origin the WebView should load; it is the same string that localHost builds for redirects
     * and queued URLs.
     */
    public String localURL() { return "http://127.0.0.1:" + port; }

    /**
     * Synchronized so two callers cannot both pass the isAlive check and try to bind the same
     * port. Returns true when the server is already running or has just started, false when
     * binding fails; the second argument to start makes NanoHTTPD's threads daemon threads.
     */
    public synchronized boolean startServer() {
        if (isAlive()) {
            Log.i(TAG, "Local proxy already alive on http://127.0.0.1:" + port);
            return true;
        }
        try {
            // Fixed port; a bind failure is reported to the caller.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            Log.i(TAG, "Local proxy listening on http://127.0.0.1:" + port);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Local proxy FAILED to start on " + port + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Entry point for every request, on a NanoHTTPD worker thread. Order matters: the local
     * /_proxy/ and sw.js endpoints are checked before anything is forwarded, so they are never
     * sent upstream; then GET and HEAD take the cache-aware path and every other method goes
     * through handlePOST.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        String method = session.getMethod().name();
        // NanoHTTPD keeps the last query string on a kept-alive connection; only a request with parameters has its own.
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();

        Response special = handleSpecialEndpoints(path, session);
        if (special != null) return special;

        // The upstream URL keeps the incoming path unchanged and only swaps the origin for
        // ProxyConfig.base(). Example: /qualitypulse/reports/5?x=1 becomes base +
        // /qualitypulse/reports/5?x=1; a null or empty query adds no '?'.
        String targetUrl = ProxyConfig.base() + path + (query != null && !query.isEmpty() ? "?" + query : "");

        // HEAD shares the GET path, caching included, and differs only in that the reply body is
        // replaced by an empty stream of length 0.
        if ("GET".equals(method) || "HEAD".equals(method)) {
            return handleGET(targetUrl, path, session, "HEAD".equals(method));
        }
        return handlePOST(targetUrl, method, session);
    }

    /** Special endpoints (/_proxy/, sw.js) — take precedence over proxying upstream. */
    private Response handleSpecialEndpoints(String path, IHTTPSession session) {
        // Any path ending in /sw.js gets an empty 404, so the page cannot load a service worker
        // script through the proxy; this check runs before every other endpoint.
        if (path.endsWith("/sw.js")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", "");
        }
        // Server selection page.
        if (path.equals("/_proxy/settings") || path.equals("/qualitypulse/_proxy/settings")) {
            return newFixedLengthResponse(Response.Status.OK, "text/html", buildSettingsHtml());
        }
        if (path.equals("/_proxy/upstream") || path.equals("/qualitypulse/_proxy/upstream")) {
            // Switching hosts: never serve a page saved from the OLD host, and never keep sending
            // its session cookies to the NEW one. Both stores belong to the current server, so a
            // switch clears them.
            String mode = session.getParms().get("mode");
            // With a mode parameter this is a write, and any value other than tailnet selects the
            // public server. setTailnet reports whether the setting actually changed, and only
            // then are DiskCache, CookieJar and the WebView cookies cleared; each clear sits in
            // its own try so one failure does not skip the others.
            if (mode != null) {
                boolean changed = ProxyConfig.setTailnet("tailnet".equals(mode));
                if (changed) {
                    try { DiskCache.shared().clearAll(); } catch (Exception ignored) {}
                    try { CookieJar.shared().clear(); } catch (Exception ignored) {}
                    try {
                        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                        cm.removeAllCookies(null);
                        cm.flush();
                    } catch (Exception ignored) {}
                }
                return jsonResponse("{\"ok\":true,\"changed\":" + changed + ",\"base\":\"" + ProxyConfig.base() + "\"}");
            }
            // Without mode the endpoint only reports the current base URL and whether tailnet mode
            // is on, changing nothing.
            return jsonResponse("{\"base\":\"" + ProxyConfig.base() + "\",\"tailnet\":" + ProxyConfig.isTailnet() + "}");
        }
        if (path.equals("/_proxy/status") || path.equals("/qualitypulse/_proxy/status")) {
            try {
                JSONObject o = new JSONObject();
                // Reports TailnetMonitor's current reachability, the number of requests waiting in
                // OfflinePostQueue and this server's port.
                o.put("online", TailnetMonitor.shared().isReachable());
                o.put("pending", OfflinePostQueue.shared().count());
                o.put("port", port);
                return jsonResponse(o.toString());
            } catch (Exception e) {
                // If building the JSON throws, the reply still parses but claims online with
                // nothing pending, and it omits port.
                return jsonResponse("{\"online\":true,\"pending\":0}");
            }
        }
        if (path.equals("/_proxy/cached-reports") || path.equals("/qualitypulse/_proxy/cached-reports")) {
            // IDs of the reports saved in the disk cache.
            return jsonResponse("{\"ids\":" + DiskCache.shared().cachedReportIds().toString() + "}");
        }
        if (path.equals("/_proxy/cache-stats") || path.equals("/qualitypulse/_proxy/cache-stats")) {
            // Disk cache size and background caching progress.
            try {
                JSONObject o = new JSONObject();
                o.put("totalBytes", DiskCache.shared().totalSize());
                o.put("totalFiles", DiskCache.shared().totalFileCount());
                // expected and cached are read directly from BackgroundCacher's total and done
                // fields, so together they show the progress of its run; the failed URL list and
                // last failure reason come from the same object.
                o.put("expected", BackgroundCacher.shared().total);
                o.put("cached", BackgroundCacher.shared().done);
                o.put("failedUrls", new JSONArray(BackgroundCacher.shared().lastFailedUrls()));
                o.put("lastFailureReason", BackgroundCacher.shared().lastFailureReason());
                return jsonResponse(o.toString());
            } catch (Exception e) {
                return jsonResponse("{\"error\":\"" + e.getMessage() + "\"}");
            }
        }
        if (path.equals("/_proxy/gauge_listener") || path.equals("/qualitypulse/_proxy/gauge_listener")) {
            // Reports the LAN address the gauge listener is reachable on.
            try {
                JSONObject o = new JSONObject();
                String ip = GaugeListenerServer.lanIPv4(MainActivity.appContext);
                boolean enabled = !ip.isEmpty();
                o.put("enabled", enabled);
                o.put("lan_ip", ip);
                o.put("port", GaugeListenerServer.PORT);
                o.put("base_url", enabled ? "http://" + ip + ":" + GaugeListenerServer.PORT : "");
                return jsonResponse(o.toString());
            } catch (Exception e) {
                return jsonResponse("{\"enabled\":false}");
            }
        }
        if (path.equals("/_proxy/gauge_key") || path.equals("/qualitypulse/_proxy/gauge_key")) {
            // Store the client's ?k=<gaugeKey> in the gauge listener. Empty value clears it.
            String key = "";
            try {
                Map<String, List<String>> parms = session.getParameters();
                // Only the first k value is used. A missing or empty k, or any exception while
                // reading parameters, leaves key as the empty string, which is still passed on to
                // setGaugeKey.
                if (parms != null && parms.containsKey("k") && !parms.get("k").isEmpty()) {
                    key = parms.get("k").get(0);
                }
            } catch (Exception ignored) {}
            GaugeListenerServer.setGaugeKey(key);
            return jsonResponse("{\"ok\":true}");
        }
        if (path.equals("/_proxy/gauge_fetch") || path.equals("/qualitypulse/_proxy/gauge_fetch")) {
            // LAN fetch of a page from a gauge's embedded webserver: ?ip=<lan ip>[&path=<path>].
            try {
                Map<String, List<String>> parms = session.getParameters();
                String ip = parms != null && parms.get("ip") != null && !parms.get("ip").isEmpty()
                        ? parms.get("ip").get(0) : "";
                String pathPart = parms != null && parms.get("path") != null && !parms.get("path").isEmpty()
                        ? parms.get("path").get(0) : "/";
                if (ip.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing ip");
                }
                // The ip parameter may hold only digits, dots and colons, so host names, slashes
                // and any other characters are refused with 400 before a connection is opened.
                if (!ip.matches("^[0-9.:]+$")) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid ip");
                }
                String host = ip.contains(":") ? ip : ip + ":8080";
                String url = "http://" + host + (pathPart.startsWith("/") ? pathPart : "/" + pathPart);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "text/html, application/json, text/plain, */*");
                // Ask the gauge for an uncompressed body.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Connection", "close");
                int code = conn.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Non-2xx replies are read from the error stream so the gauge's own error page is
                // passed through; getErrorStream can return null, and then the body stays empty.
                try (InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) {
                    if (is != null) {
                        byte[] chunk = new byte[4096]; int nn; while ((nn = is.read(chunk)) > 0) bo.write(chunk, 0, nn);
                    }
                }
                String ct = conn.getContentType();
                // Fall back to text/plain when the gauge sends no Content-Type.
                if (ct == null || ct.isEmpty()) ct = "text/plain";
                // The gauge's status code is mirrored when NanoHTTPD knows it; an unknown code is
                // sent as 200 with the gauge's body.
                Response.Status st = Response.Status.lookup(code);
                return newFixedLengthResponse(st != null ? st : Response.Status.OK, ct, new ByteArrayInputStream(bo.toByteArray()), bo.size());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "fetch failed: " + e.getMessage());
            }
        }
        if (path.equals("/_proxy/gauge_set_stream_url") || path.equals("/qualitypulse/_proxy/gauge_set_stream_url")) {
            // Set a gauge's upload URL by POSTing url= to its stream_url.php over the LAN.
            // Params: ip=<lan ip>, url=<upload url>.
            try {
                Map<String, List<String>> parms = session.getParameters();
                String ip = parms != null && parms.get("ip") != null && !parms.get("ip").isEmpty()
                        ? parms.get("ip").get(0) : "";
                String url = parms != null && parms.get("url") != null && !parms.get("url").isEmpty()
                        ? parms.get("url").get(0) : "";
                if (ip.isEmpty() || url.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing ip or url");
                }
                if (!ip.matches("^[0-9.:]+$")) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid ip");
                }
                String base = ip.contains(":") ? ip : ip + ":8080";
                HttpURLConnection conn = (HttpURLConnection) new URL("http://" + base + "/stream_url.php").openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Ask the gauge for an uncompressed body.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // The upload URL is form-encoded as the single field url, matching the
                // Content-Type set above. Only the response code is read afterwards; the gauge's
                // reply body is not.
                byte[] form = ("url=" + java.net.URLEncoder.encode(url, "UTF-8")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(form); os.flush(); os.close();
                int code = conn.getResponseCode();
                conn.disconnect();
                // Any 2xx or 3xx from the gauge counts as success; other codes are reported back
                // in status.
                return jsonResponse(code >= 200 && code < 400 ? "{\"ok\":true}" : "{\"ok\":false,\"status\":" + code + "}");
            } catch (Exception e) {
                return jsonResponse("{\"ok\":false,\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}");
            }
        }
        if (path.equals("/_proxy/scan_gauges") || path.equals("/qualitypulse/_proxy/scan_gauges")) {
            // LAN discovery: sweep the /24 subnet of our own IPv4 address in parallel and collect
            // every host whose stream_url.php looks like a gauge.
            String ownIp = GaugeListenerServer.lanIPv4(MainActivity.appContext);
            if (ownIp.isEmpty() || !ownIp.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) {
                return jsonResponse("{\"ok\":false,\"error\":\"no LAN IP\"}");
            }
            // Keeps the address up to and including its last dot, so a.b.c.d gives the prefix
            // a.b.c. and hosts 1 to 254 are probed except our own, which makes 253 probes.
            String base = ownIp.substring(0, ownIp.lastIndexOf('.') + 1);

            // 48 worker threads share the 253 probes, each bounded by a 2 s connect and a 2.5 s
            // read timeout; the pool belongs to this request only and is shut down once results
            // are collected.
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(48);
            List<java.util.concurrent.Future<String>> futures = new java.util.ArrayList<>();
            for (int i = 1; i <= 254; i++) {
                String ip = base + i;
                if (ip.equals(ownIp)) continue;
                futures.add(pool.submit(() -> probeGauge(ip)));
            }
            JSONArray found = new JSONArray();
            // Overall budget for the whole sweep; each result still gets at least 50 ms.
            long deadline = System.currentTimeMillis() + 9500L;
            for (java.util.concurrent.Future<String> f : futures) {
                long rem = deadline - System.currentTimeMillis();
                // Once the deadline has passed, each remaining future still waits 50 ms, so
                // collecting can run past 9.5 s by up to 50 ms per unfinished probe.
                if (rem < 50L) rem = 50L;
                try {
                    // Futures are read in submit order. A timeout, interruption or probe exception
                    // is swallowed, so a slow host is simply left out; probeGauge itself returns
                    // null for hosts that are not gauges.
                    String r = f.get(rem, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (r != null) {
                        JSONObject g = new JSONObject();
                        // Results have the form ip|hostname and the hostname may be empty.
                        // Example: x|gauge-1 gives ip x and name gauge-1, while x| gives ip x and
                        // an empty name.
                        int p = r.indexOf('|');
                        g.put("ip", p > 0 ? r.substring(0, p) : r);
                        g.put("name", p > 0 ? r.substring(p + 1) : "");
                        found.put(g);
                    }
                } catch (Exception ignored) {}
            }
            // shutdownNow cancels probes that have not started and interrupts running ones; any
            // result not collected by this point is dropped.
            pool.shutdownNow();
            return jsonResponse("{\"ok\":true,\"gauges\":" + found.toString() + "}");
        }
        if (path.startsWith("/_proxy/image-b64/") || path.startsWith("/qualitypulse/_proxy/image-b64/")) {
            // Cached upload as a base64 data URL, or null when it is not on disk.
            String name = path.startsWith("/qualitypulse/_proxy/image-b64/")
                    ? path.substring(31) : path.substring(18);
            // The name is whatever follows the image-b64/ prefix: substring(31) skips
            // /qualitypulse/_proxy/image-b64/ and substring(18) skips /_proxy/image-b64/. The
            // lookup uses the uploads URL under the current base, so only a copy cached for the
            // current server is found.
            String imageUrl = ProxyConfig.base() + "/qualitypulse/static/uploads/" + name;
            DiskCache.CachedResponse cached = DiskCache.shared().get(imageUrl);
            if (cached != null) {
                // The MIME type is chosen from the extension alone: a name ending in .png, in any
                // case, gives image/png and every other name is labelled image/jpeg.
                String mime = name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                return jsonResponse("{\"data\":\"data:" + mime + ";base64,"
                        + Base64.encodeToString(cached.body, Base64.NO_WRAP) + "\"}");
            }
            return jsonResponse("{\"data\":null}");
        }
        return null;
    }

    /**
     * Probe one IP for a gauge: GET its {@code /stream_url.php} and look for the form marker
     * ("WiFi Streaming URL Setup"). Returns {@code ip|hostname} on a hit, null otherwise. The
     * hostname comes from reverse DNS; empty if unresolvable. Network work — must not run on the
     * UI thread.
     */
    private static String probeGauge(String ip) {
        HttpURLConnection c = null;
        try {
            URL u = new URL("http://" + ip + ":8080/stream_url.php");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2500);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept-Encoding", "identity");
            // Only a 200 reply is examined; any other status, a refused connection or a timeout
            // ends in null.
            if (c.getResponseCode() == 200) {
                byte[] buf = new byte[2048];
                // A single read of at most 2048 bytes is checked, so the marker text has to appear
                // in the first chunk the gauge sends.
                int n = c.getInputStream().read(buf);
                if (n > 0) {
                    String body = new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8);
                    if (body.contains("WiFi Streaming URL Setup")) {
                        String host = "";
                        try {
                            String h = java.net.InetAddress.getByName(ip).getCanonicalHostName();
                            if (h != null && !h.equals(ip)) {
                                // A reverse lookup that just echoes the address counts as no name.
                                // Otherwise a trailing .local, with or without a final dot, is
                                // removed, then any final dot: gauge-1.local. becomes gauge-1.
                                h = h.replaceAll("\\.local\\.?$", "").replaceAll("\\.$", "");
                                host = h;
                            }
                        } catch (Exception ignored) {}
                        return ip + "|" + host;
                    }
                }
            }
        } catch (Exception ignored) {
            // closed port / timeout / not a gauge — silent.
        } finally {
            try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * The cache key, not the raw URL, is used for every DiskCache read and write here, so
     * cache-buster variants share one entry. When the upstream is reachable the order is a fresh
     * cache-first hit, then the network, then the cache on failure; when it is not, only the cache
     * is consulted.
     */
    private Response handleGET(String targetUrl, String path, IHTTPSession session, boolean isHead) {
        String cacheKey = cacheKeyFor(targetUrl);

        // A no-cache request (hard reload) skips the cache-first fast path.
        Map<String, String> headers = session.getHeaders();
        String cc = headers == null ? null : headers.get("cache-control");
        String pragma = headers == null ? null : headers.get("pragma");
        boolean bypassCache = (cc != null && cc.toLowerCase().contains("no-cache"))
                || (pragma != null && pragma.toLowerCase().contains("no-cache"));

        if (TailnetMonitor.shared().isReachable()) {
            DiskCache.CachedResponse fast = bypassCache ? null : getSanitizedCache(cacheKey);
            // Both conditions must hold: an entry exists and passes sanitizing, and the path is on
            // the cache-first allowlist. Example: a report page cached 10 s ago is served from
            // disk (10,000 < 30,000 ms), one cached 40 s ago goes to the network.
            if (fast != null && isCacheFirstEligible(path)) {
                long age = System.currentTimeMillis() - fast.timestamp;
                long ttl = isHtmlPath(path) ? CACHE_FIRST_TTL_HTML_MS : CACHE_FIRST_TTL_MS;
                if (age < ttl) {
                    // The cached copy is answered immediately and a refetch updates the disk entry
                    // afterwards, so the next load sees fresh data without this one waiting on the
                    // network.
                    scheduleBackgroundRevalidate(targetUrl, cacheKey, session);
                    return cachedToResponse(fast, isHead);
                }
            }
            try {
                Fetched f = forwardGET(targetUrl, session);
                if (f != null) {
                    // Replies from /api/proxy/pages and sw.js are not written to disk, whatever
                    // their status.
                    boolean isPolling = targetUrl.contains("/api/proxy/pages")
                            || targetUrl.endsWith("/sw.js");
                    if (f.statusCode >= 200 && f.statusCode < 300 && !isPolling
                            && shouldCacheResponse(targetUrl, f.contentType, f.body)) {
                        // Stored before the shim is injected, so the disk copy holds the upstream
                        // HTML unchanged; cachedToResponse adds the shim with the offline state
                        // current at serve time.
                        DiskCache.shared().put(cacheKey, f.statusCode, f.headers, f.contentType, f.body);
                        // Warm the cache with the report's PDF attachments.
                        if (targetUrl.contains("/api/report/") && targetUrl.contains("/data")) {
                            primeAttachmentsInBackground(f.body);
                        }
                    }
                    // Every upstream reply is passed back, non-2xx included; only the caching
                    // above depends on the status. The shim changes only text/html bodies.
                    injectOfflineShim(f);
                    return toResponse(f, isHead);
                }
            } catch (Exception e) {
                Log.w(TAG, "upstream GET failed: " + targetUrl + " — " + e.getMessage());
                // Any exception from the fetch marks the upstream unreachable, so later requests
                // skip the network until TailnetMonitor reports it reachable again, and this
                // request falls through to the cache.
                TailnetMonitor.shared().markUnreachable();
            }
            return serveFromCache(cacheKey, path, isHead);
        }
        return serveFromCache(cacheKey, path, isHead);
    }

    /**
     * After a report's JSON is cached, walk its attachments array on a background thread and
     * fetch each PDF that is not on disk yet, so it is available offline.
     */
    private void primeAttachmentsInBackground(final byte[] jsonBody) {
        if (jsonBody == null || jsonBody.length == 0) return;
        // One new thread per report body. Attachments are fetched one after another; an error on
        // one item is logged and the loop moves on, while a JSON parse error ends the whole pass.
        new Thread(() -> {
            try {
                JSONObject root = new JSONObject(new String(jsonBody, "UTF-8"));
                JSONArray attachments = root.optJSONArray("attachments");
                if (attachments == null) return;
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject a = attachments.optJSONObject(i);
                    if (a == null) continue;
                    // Entries without a positive numeric id are skipped. Each id maps to
                    // /reports/attachments/<id>/view under the current base, the same key that URL
                    // gets from cacheKeyFor when requested without a query.
                    int id = a.optInt("id", 0);
                    if (id <= 0) continue;
                    String attachmentUrl = ProxyConfig.base() + "/qualitypulse/reports/attachments/" + id + "/view";
                    if (DiskCache.shared().has(attachmentUrl)) continue; // already cached
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(attachmentUrl).openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(30000);
                        // Redirects are not followed, so a redirect to a login page comes back as
                        // 3xx and is only logged, not cached.
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        addCookies(conn, attachmentUrl);
                        int code = conn.getResponseCode();
                        if (code >= 200 && code < 300) {
                            InputStream is = conn.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
                            is.close();
                            String ct = conn.getContentType();
                            byte[] body = out.toByteArray();
                            // If upstream returned HTML (login redirect, error page, etc.), it would
                            // be cached as the attachment content and break offline viewing.
                            // Only cache when the bytes look like an actual PDF.
                            boolean looksLikePdf = body.length > 4
                                    && body[0] == '%' && body[1] == 'P' && body[2] == 'D' && body[3] == 'F';
                            if (looksLikePdf) {
                                DiskCache.shared().put(attachmentUrl, code, new HashMap<String, String>(), "application/pdf", body);
                                Log.i(TAG, "Primed PDF attachment " + id + " (" + body.length + " bytes)");
                            } else {
                                String preview = new String(body, 0, Math.min(200, body.length), "UTF-8");
                                Log.w(TAG, "Attachment " + id + " is NOT a PDF (ct=" + ct + ", " + body.length + " bytes). First 200 bytes: " + preview);
                            }
                        } else {
                            Log.w(TAG, "Attachment " + id + " prime got status " + code);
                        }
                    } catch (Exception eItem) {
                        Log.w(TAG, "Prime attachment " + id + " failed: " + eItem.getMessage());
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "primeAttachments parse failed: " + e.getMessage());
            }
        }).start();
    }

    // ---------- Cache policy ----------

    /**
     * Cache key for an upstream URL. A query that is only a hex cache buster
     * (8+ hex digits without {@code =}) is stripped, as are known cache-buster
     * keys; other query parameters are a distinct resource and kept.
     */
    private String cacheKeyFor(String targetUrl) {
        // Examples: base/app.css?_=171234 gives base/app.css; base/x?1a2b3c4d gives base/x;
        // base/page?id=5&t=9 gives base/page?id=5; base/page?id=5 is kept whole. A trailing '?'
        // with nothing after it is dropped.
        int q = targetUrl.indexOf('?');
        if (q < 0) return targetUrl;
        String base = targetUrl.substring(0, q);
        String query = targetUrl.substring(q + 1);
        if (query.isEmpty()) return base;
        boolean hasKey = query.indexOf('=') >= 0;
        if (!hasKey && query.matches("[0-9a-fA-F]{8,}")) return base; // timestamp bust
        // Strip known cache-buster key=value pairs (static/*.css?_=TS), keep real params.
        StringBuilder keep = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            // Only the key part is compared, so a bare _ or t without a value is dropped too;
            // empty segments from && are skipped, and kept parameters stay in their original
            // order.
            if (k.equals("_") || k.equals("t") || k.equals("ts") || k.equals("cb") || k.equals("_ts")) continue;
            if (keep.length() > 0) keep.append('&');
            keep.append(part);
        }
        return keep.length() == 0 ? base : base + "?" + keep;
    }

    /**
     * Allowlist of paths to serve directly from the disk cache.
     * Everything else (auth, proxy endpoints, other pages) goes to the network first.
     */
    private boolean isCacheFirstEligible(String path) {
        // Checks run in order, so the exclusions win: a /_proxy/ or login/logout path is never
        // served cache-first, even if it also contains /static/.
        if (path == null) return false;
        if (path.contains("/_proxy/")) return false;
        if (path.contains("/login") || path.contains("/logout")) return false;
        if (path.contains("/static/")) return true;
        if (path.contains("/reports/attachments/")) return true;
        // The numeric patterns must end the path: /reports/12 and /reports/12/pdf qualify,
        // /reports/12/edit does not; /tests/<id>/ qualifies with anything after it.
        if (path.matches(".*/reports/\\d+$")) return true;
        if (path.matches(".*/reports/\\d+/pdf$")) return true;
        if (path.matches(".*/api/report/\\d+/data$")) return true;
        // Read-only test pages.
        if (path.matches(".*/tests/\\d+/.+")) return true;
        return false;
    }

    /** Revalidate a cache entry in the background after serving it. */
    private void scheduleBackgroundRevalidate(String targetUrl, String cacheKey, IHTTPSession session) {
        // Runs on the shared two-thread pool, so at most two revalidations reach the upstream at
        // once and the rest wait in its queue. It applies the same store rules as handleGET but
        // does not prime attachments, inject the shim or mark the upstream unreachable on failure.
        REVALIDATE_POOL.submit(() -> {
            try {
                Fetched f = forwardGET(targetUrl, session);
                if (f == null) return;
                boolean isPolling = targetUrl.contains("/api/proxy/pages")
                        || targetUrl.endsWith("/sw.js");
                if (f.statusCode >= 200 && f.statusCode < 300 && !isPolling
                        && shouldCacheResponse(targetUrl, f.contentType, f.body)) {
                    DiskCache.shared().put(cacheKey, f.statusCode, f.headers,
                            f.contentType, f.body);
                }
            } catch (Exception ignored) {
                // silent — we already answered the caller from cache
            }
        });
    }

    /**
     * Cache policy: attachments must be real PDF/JPEG/PNG; CSS/JS/fonts/images must
     * have sane content-types (not 404 HTML); API bodies are fine as-is.
     */
    private boolean shouldCacheResponse(String targetUrl, String contentType, byte[] body) {
        if (body == null) return false;

        // Attachment views must start with a known file signature: %PDF, FF D8 for JPEG, or 89
        // followed by PNG. Bodies under 4 bytes are refused before any byte is indexed.
        if (targetUrl.contains("/reports/attachments/") && targetUrl.endsWith("/view")) {
            if (body.length < 4) {
                Log.w(TAG, "Refusing to cache empty attachment: " + targetUrl);
                return false;
            }
            boolean isPdf = body[0] == '%' && body[1] == 'P' && body[2] == 'D' && body[3] == 'F';
            boolean isJpeg = body[0] == (byte) 0xFF && body[1] == (byte) 0xD8;
            boolean isPng = body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
            if (!isPdf && !isJpeg && !isPng) {
                String preview = "";
                try {
                    preview = new String(body, 0, Math.min(120, body.length), "UTF-8")
                            .replaceAll("\\s+", " ");
                } catch (Exception ignored) {}
                Log.w(TAG, "Refusing to cache attachment " + targetUrl + " — not PDF/JPEG/PNG (ct=" + contentType + "): " + preview);
                return false;
            }
        }

        String ct = contentType == null ? "" : contentType.toLowerCase();
        String urlLower = targetUrl.toLowerCase();
        // Asset checks key off the URL extension, with or without a query: a .css URL must come
        // back as text/css, so an HTML error page served for it is not stored. URLs with none of
        // the listed extensions, including API JSON and HTML pages, pass unchecked.
        if (urlLower.endsWith(".css") || urlLower.contains(".css?")) {
            if (!ct.contains("text/css")) {
                Log.w(TAG, "Refusing to cache " + targetUrl + " — ct=" + ct + " not text/css");
                return false;
            }
        } else if (urlLower.endsWith(".js") || urlLower.contains(".js?")) {
            if (!ct.contains("javascript") && !ct.contains("ecmascript")) {
                Log.w(TAG, "Refusing to cache " + targetUrl + " — ct=" + ct + " not js");
                return false;
            }
        } else if (urlLower.endsWith(".woff") || urlLower.endsWith(".woff2")
                || urlLower.contains(".woff?") || urlLower.contains(".woff2?")) {
            if (!(ct.contains("font") || ct.contains("octet-stream"))) {
                Log.w(TAG, "Refusing to cache " + targetUrl + " — ct=" + ct + " not a font");
                return false;
            }
        } else if (urlLower.endsWith(".png") || urlLower.endsWith(".jpg")
                || urlLower.endsWith(".jpeg") || urlLower.endsWith(".gif")
                || urlLower.endsWith(".webp") || urlLower.endsWith(".svg")) {
            boolean isImg = ct.contains("image/") || ct.contains("svg");
            if (!isImg) {
                Log.w(TAG, "Refusing to cache " + targetUrl + " — ct=" + ct + " not image");
                return false;
            }
        }
        return true;
    }

    /**
     * Injects the offline shim ({@link #INJECT_TEMPLATE}) into HTML in place of the </head>
     * closing tag, with the placeholder set to the current offline state. Only touches text/html
     * bodies; no-ops if </head> is missing.
     */
    private void injectOfflineShim(Fetched f) {
        // Bodies shorter than 20 bytes, non-HTML content types and pages without </head> are left
        // untouched; the </head> match ignores ASCII case.
        if (f == null || f.body == null || f.body.length < 20) return;
        String ct = f.contentType == null ? "" : f.contentType.toLowerCase();
        if (!ct.contains("text/html")) return;
        int idx = indexOfIgnoreCase(f.body, "</head>");
        if (idx < 0) return;

        boolean offlineNow = !TailnetMonitor.shared().isReachable();
        byte[] injectBytes = INJECT_TEMPLATE
                .replace("__OFFLINE_NOW__", offlineNow ? "true" : "false")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);

        // </head> is 7 bytes, so the new array is the old length minus 7 plus the shim. Example: a
        // 1,000-byte page with </head> at index 300 and a 500-byte shim becomes 1,493 bytes: bytes
        // 0–299, the shim (which ends with its own </head>), then bytes 307–999.
        byte[] patched = new byte[f.body.length - 7 + injectBytes.length];
        System.arraycopy(f.body, 0, patched, 0, idx);           // before </head>
        System.arraycopy(injectBytes, 0, patched, idx, injectBytes.length);
        System.arraycopy(f.body, idx + 7, patched, idx + injectBytes.length,
                f.body.length - idx - 7);                      // after </head>
        f.body = patched;
    }

    private int indexOfIgnoreCase(byte[] body, String needle) {
        // Plain byte scan: the needle is lowercased once and each body byte in A–Z is folded to
        // lowercase, so only ASCII letters match case-insensitively. Returns the first match
        // index, or -1 when there is no match or the body is shorter than the needle.
        byte[] nb = needle.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i <= body.length - nb.length; i++) {
            for (int j = 0; j < nb.length; j++) {
                byte b = body[i + j];
                if (b >= 'A' && b <= 'Z') b = (byte) (b + 32);
                if (b != nb[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Offline answer for a GET: the cached copy if there is one, otherwise an error
     * status that fits the kind of path.
     */
    private Response serveFromCache(String targetUrl, String path, boolean isHead) {
        // The parameter receives the cache key from handleGET. A sanitized hit is served as it is;
        // otherwise the fallbacks below pick a response by path.
        DiskCache.CachedResponse cached = getSanitizedCache(targetUrl);
        if (cached != null) return cachedToResponse(cached, isHead);

        // A /static/ miss retries the key with its query cut off and, if that also misses, answers
        // 404 with an empty body.
        if (path.contains("/static/")) {
            int q = targetUrl.indexOf('?');
            if (q > 0) {
                DiskCache.CachedResponse stripped = getSanitizedCache(targetUrl.substring(0, q));
                if (stripped != null) return cachedToResponse(stripped, isHead);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
        // Remaining misses by path kind: /api/ gets 503 with a JSON error body, a path ending in
        // /pdf gets 500 with the text offline, and any other page gets an empty 204.
        if (path.contains("/api/")) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "application/json",
                    "{\"ok\":false,\"error\":\"offline\"}");
        }
        if (path.endsWith("/pdf")) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "offline");
        }
        return newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "");
    }

    /** Render a DiskCache entry as a NanoHTTPD response. */
    private Response cachedToResponse(DiskCache.CachedResponse cached, boolean isHead) {
        // Status codes NanoHTTPD does not know fall back to 200. The stored content type decides
        // whether the shim is added; HEAD skips both the shim and the body but keeps the headers.
        Response.Status status = Response.Status.lookup(cached.statusCode);
        if (status == null) status = Response.Status.OK;
        byte[] body = cached.body;
        String ct = cached.contentType == null ? "" : cached.contentType.toLowerCase();
        // Cached HTML gets the offline shim with the current offline state on the way out.
        if (!isHead && body != null && ct.contains("text/html")) {
            Fetched shim = new Fetched();
            shim.body = body;
            shim.contentType = cached.contentType;
            injectOfflineShim(shim);
            body = shim.body;
        }
        // A null stored content type is served as application/octet-stream, and the stored headers
        // go through the same applyHeaders filter as live replies.
        Response r = newFixedLengthResponse(status,
                cached.contentType == null ? "application/octet-stream" : cached.contentType,
                isHead ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(body),
                isHead ? 0L : body.length);
        applyHeaders(r, cached.headers);
        return r;
    }

    // ---------- Cache sanitation ----------

    private DiskCache.CachedResponse getSanitizedCache(String targetUrl) {
        // Cache reads in handleGET and serveFromCache go through here, so a bad attachment found
        // on disk is removed on its first read and the caller sees a miss, which sends it to the
        // network or to the offline error path.
        DiskCache.CachedResponse cached = DiskCache.shared().get(targetUrl);
        if (cached == null) return null;

        // Evict attachment entries that are not real PDF/JPEG/PNG data.
        if (targetUrl.contains("/reports/attachments/") && targetUrl.endsWith("/view")) {
            byte[] body = cached.body;
            if (body == null || body.length < 4) {
                DiskCache.shared().remove(targetUrl);
                return null;
            }
            boolean isPdf = body[0] == '%' && body[1] == 'P' && body[2] == 'D' && body[3] == 'F';
            boolean isJpeg = body[0] == (byte) 0xFF && body[1] == (byte) 0xD8;
            boolean isPng = body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
            if (!isPdf && !isJpeg && !isPng) {
                Log.w(TAG, "Evicting poisoned attachment cache: " + targetUrl);
                DiskCache.shared().remove(targetUrl);
                return null;
            }
        }
        return cached;
    }

    // ---------- POST ----------

    private Response handlePOST(String targetUrl, String method, IHTTPSession session) {
        // The request body is read once up front because it is needed both for forwarding and, if
        // that fails, for the offline queue. Only Content-Type, X-Requested-With, Accept and
        // Referer are kept for the queued copy.
        byte[] body = readRequestBody(session);
        String contentType = session.getHeaders().get("content-type");
        Map<String, String> fwdHeaders = new HashMap<>();
        for (String h : new String[]{"Content-Type", "X-Requested-With", "Accept", "Referer"}) {
            String v = session.getHeaders().get(h.toLowerCase());
            if (v != null) fwdHeaders.put(h, v);
        }

        if (TailnetMonitor.shared().isReachable()) {
            try {
                Fetched f = forwardPOST(targetUrl, method, session, body);
                if (f != null) {
                    // A 2xx or 3xx reply, which covers a redirect after a form post, evicts
                    // related cache entries. The upstream reply is returned whatever its status,
                    // so a 4xx or 5xx is not queued.
                    if (f.statusCode >= 200 && f.statusCode < 400) {
                        invalidateRelatedCache(targetUrl);
                    }
                    return toResponse(f, false);
                }
            } catch (Exception e) {
                Log.w(TAG, "upstream POST failed: " + targetUrl + " — " + e.getMessage());
                TailnetMonitor.shared().markUnreachable();
            }
            // A failed upstream POST is queued below like an offline one, with the same reply.
        }
        // Reached when offline or when forwarding threw. The queued URL is the local origin plus
        // the original path and query, not the upstream URL.
        OfflinePostQueue.shared().enqueue(localHost() + session.getUri()
                + (!session.getParameters().isEmpty()
                    ? "?" + session.getQueryParameterString() : ""),
                method, contentType, fwdHeaders, body);
        // AJAX callers expect JSON; HTML form POSTs get auto-navigate back.
        if ("XMLHttpRequest".equals(session.getHeaders().get("x-requested-with"))) {
            return queuedResponse();
        }
        // Non-AJAX posts get a page that refreshes at once to the Referer, or to /qualitypulse/ on
        // the local origin when there is none, and shows a saved-offline note.
        String referer = session.getHeaders().get("referer");
        String back = "<!doctype html><html><head><meta charset=utf-8>"
                + "<meta http-equiv=refresh content='0;url="
                + (referer != null ? referer : localHost() + "/qualitypulse/") + "'>"
                + "</head><body><p style='font-family:sans-serif;text-align:center;padding:2rem;'>"
                + "Saved offline — will sync when reconnected.</p></body></html>";
        return newFixedLengthResponse(Response.Status.OK, "text/html", back);
    }

    /**
     * JSON reply for a queued request, carrying the queue size after this enqueue as _pending.
     */
    private Response queuedResponse() {
        return jsonResponse("{\"ok\":true,\"_offline_queued\":true,\"_pending\":"
                + OfflinePostQueue.shared().count() + "}");
    }

    /**
     * Cache invalidation — on a successful POST, evict cache entries related to the
     * test, report or job/client/gauge the POST touched, so the next load fetches fresh data.
     */
    private void invalidateRelatedCache(String targetUrl) {
        try {
            // The query is cut before matching. The first pattern that matches decides what is
            // evicted, and the method returns. Example: a POST to /qualitypulse/tests/42/save
            // removes entries containing /tests/42/ plus every /reports/ and /api/report/ entry.
            int q = targetUrl.indexOf('?');
            if (q > 0) {
                targetUrl = targetUrl.substring(0, q);
            }
            Matcher testMatch = Pattern.compile("/tests/(\\d+)/").matcher(targetUrl);
            if (testMatch.find()) {
                String testId = testMatch.group(1);
                String[] containing = {
                    "/tests/" + testId + "/",
                    "/reports/",
                    "/api/report/"
                };
                DiskCache.shared().removeContaining(containing);
                return;
            }
            // Example: /reports/7/sign removes entries containing /reports/7 and /api/report/7/,
            // which covers the report page, its PDF and its data JSON.
            Matcher reportMatch = Pattern.compile("/reports/(\\d+)").matcher(targetUrl);
            if (reportMatch.find()) {
                String reportId = reportMatch.group(1);
                String[] containing = {
                    "/reports/" + reportId,
                    "/api/report/" + reportId + "/"
                };
                DiskCache.shared().removeContaining(containing);
                return;
            }
            // Example: /jobs/5/edit or /clients/new removes every entry containing /jobs or
            // /clients, so the list pages reload as well.
            Matcher dashMatch = Pattern.compile("/(jobs|clients|gauges)/(\\d+|new|edit)").matcher(targetUrl);
            if (dashMatch.find()) {
                String[] containing = { "/" + dashMatch.group(1) };
                DiskCache.shared().removeContaining(containing);
            }
        } catch (Exception e) {
            Log.w(TAG, "invalidateRelatedCache failed: " + e.getMessage());
        }
    }

    // ---------- Upstream forwarding ----------

    private String localHost() { return "http://127.0.0.1:" + port; }

    /** Holder for a fetched upstream response (avoids a clash with NanoHTTPD's Response). */
    private static class Fetched {
        int statusCode;
        String contentType;
        byte[] body;
        /**
         * Only the first value of each upstream header is kept, under the name as
         * HttpURLConnection reported it; body may later be replaced by injectOfflineShim.
         */
        Map<String, String> headers = new HashMap<>();
    }

    /**
     * Issues a plain GET even for HEAD requests, so the full body is fetched and can be stored,
     * and the HEAD reply drops it later. Redirects are not followed: the 3xx and its rewritten
     * Location go back to the WebView, which then requests the new URL through the proxy.
     */
    private Fetched forwardGET(String targetUrl, IHTTPSession session) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Connection", "close"); // no pooled sockets
            addCookies(conn, targetUrl);
            forwardHeaders(conn, session);
            rewriteReferer(conn, session);
            return readResponse(conn);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Sends the incoming method as it is. Content-Type is copied here because forwardHeaders does
     * not include it, and output is enabled only when there is a body, so an empty request sends
     * none.
     */
    private Fetched forwardPOST(String targetUrl, String method, IHTTPSession session, byte[] body)
            throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(body != null && body.length > 0);
            conn.setRequestProperty("Connection", "close"); // no pooled sockets
            addCookies(conn, targetUrl);
            String contentType = session.getHeaders().get("content-type");
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
            forwardHeaders(conn, session);
            rewriteReferer(conn, session);

            if (body != null && body.length > 0) {
                // Fixed-length streaming sends Content-Length from the byte count, and the
                // connection does not buffer the body a second time.
                conn.setFixedLengthStreamingMode(body.length);
                conn.getOutputStream().write(body);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            }
            return readResponse(conn);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Attach WebView cookies, or our CookieJar's as a fallback, to the outgoing upstream request. */
    private void addCookies(HttpURLConnection conn, String targetUrl) {
        // The WebView cookie store for the upstream URL is preferred; when it has nothing for that
        // URL, CookieJar's header is used. No Cookie header is set if both give null.
        String cookie = android.webkit.CookieManager.getInstance().getCookie(targetUrl);
        if (cookie == null || cookie.isEmpty()) {
            cookie = CookieJar.shared().cookieHeader();
        }
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
    }

    /** Forward essential client headers. */
    private void forwardHeaders(HttpURLConnection conn, IHTTPSession session) {
        // Only these five request headers reach the upstream besides the cookie, Content-Type and
        // Referer set elsewhere. Asking for identity keeps bodies uncompressed, which is why
        // Content-Encoding is dropped in applyHeadersInternal and why byte checks such as the PDF
        // signature can work on the raw body.
        for (String h : new String[]{"accept", "accept-language", "x-requested-with", "cache-control", "user-agent"}) {
            String v = session.getHeaders().get(h);
            if (v != null) conn.setRequestProperty(h, v);
        }
        // Ask upstream for uncompressed bodies.
        conn.setRequestProperty("Accept-Encoding", "identity");
    }

    /** Point the Referer at the upstream host instead of the local proxy. */
    private void rewriteReferer(HttpURLConnection conn, IHTTPSession session) {
        String referer = session.getHeaders().get("referer");
        if (referer == null) return;
        // Both local spellings of the origin are replaced, so a Referer from the proxied page
        // points at the same path on the upstream base; a Referer from anywhere else is forwarded
        // unchanged.
        String rewritten = referer
                .replace("http://127.0.0.1:" + port, ProxyConfig.base())
                .replace("http://localhost:" + port, ProxyConfig.base());
        conn.setRequestProperty("Referer", rewritten);
    }

    private Fetched readResponse(HttpURLConnection conn) throws Exception {
        // Used by both forwarders after the request is sent. Cookies are stored before the body is
        // read, so they are kept even if reading the body throws.
        int code = conn.getResponseCode();

        // Keep upstream cookies in our CookieJar for direct HttpURLConnection use.
        CookieJar.shared().storeFrom(conn.getHeaderFields());

        // Mirror Set-Cookies into the CookieManager under both the local proxy origin and the upstream origin.
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        // The key's case depends on the HTTP stack, so both spellings are tried. Each cookie is
        // set for the local origin, which the WebView loads, and for the upstream base, which
        // addCookies reads for the next request.
        List<String> setCookies = headerFields.get("Set-Cookie");
        if (setCookies == null) setCookies = headerFields.get("set-cookie");
        if (setCookies != null) {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            for (String c : setCookies) {
                try { cm.setCookie(localHost(), c); } catch (Exception ignored) {}
                try { cm.setCookie(ProxyConfig.base(), c); } catch (Exception ignored) {}
            }
            // Persist now so the session survives the process being killed.
            cm.flush();
        }

        // Status 400 and above is read from the error stream so upstream error pages pass through;
        // readAll turns a null stream into an empty body.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] bytes = readAll(is);

        Fetched f = new Fetched();
        f.statusCode = code;
        f.contentType = conn.getContentType() == null
                ? "application/octet-stream"
                : conn.getContentType();
        f.body = bytes;
        for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
            String value = e.getValue().get(0);
            // Location values naming either upstream host over http or https are rewritten to the
            // local origin, so redirects keep the WebView on the proxy. Example: a redirect to the
            // upstream /qualitypulse/login becomes the local origin plus /qualitypulse/login.
            if ("location".equalsIgnoreCase(e.getKey())) {
                // Rewrite upstream redirect Location headers back to the local proxy.
                value = value
                        .replace("https://public-server.example", localHost())
                        .replace("http://public-server.example", localHost())
                        .replace("https://private-server.example", localHost())
                        .replace("http://private-server.example", localHost());
            }
            f.headers.put(e.getKey(), value);
        }
        return f;
    }

    /**
     * Codes missing from NanoHTTPD's Status get a one-off IStatus so the exact upstream code is
     * sent. Example: 302 goes out as 302 Found with the rewritten Location, and any other unknown
     * code N as N Status.
     */
    private Response toResponse(Fetched f, boolean isHead) {
        Response.IStatus status = Response.Status.lookup(f.statusCode);
        // NanoHTTPD's Status lacks some codes, 302 among them: keep the upstream's code so a redirect still redirects.
        if (status == null) {
            final int code = f.statusCode;
            status = new Response.IStatus() {
                @Override public String getDescription() { return code + " " + (code == 302 ? "Found" : "Status"); }
                @Override public int getRequestStatus() { return code; }
            };
        }
        Response r = newFixedLengthResponse(
                status,
                f.contentType == null ? "application/octet-stream" : f.contentType,
                isHead ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(f.body),
                isHead ? 0L : f.body.length);
        applyHeaders(r, f.headers);
        return r;
    }

    /**
     * Apply upstream headers with our own caching headers: static assets may be cached briefly
     * by the WebView, everything else is marked no-store so only our DiskCache keeps copies.
     */
    private void applyHeaders(Response r, Map<String, String> upstreamHeaders) {
        // Uses the MIME type already set on the response, so the content type chosen by toResponse
        // or cachedToResponse decides which caching headers are added.
        applyHeadersInternal(r, upstreamHeaders, r.getMimeType());
    }

    private void applyHeadersInternal(Response r, Map<String, String> upstreamHeaders, String mime) {
        String mimeLower = mime == null ? "" : mime.toLowerCase();
        boolean isStatic = mimeLower.contains("text/css")
                || mimeLower.contains("javascript")
                || mimeLower.contains("ecmascript")
                || mimeLower.contains("font/")
                || mimeLower.contains("image/")
                || mimeLower.contains("application/font")
                || mimeLower.contains("svg+xml");
        try {
            if (isStatic) {
                r.addHeader("Cache-Control", "max-age=300, must-revalidate");
            } else {
                r.addHeader("Cache-Control", "no-store, must-revalidate");
                r.addHeader("Pragma", "no-cache");
                r.addHeader("Expires", "0");
            }
        } catch (Exception ignored) {}

        // Then layer upstream headers, skipping ones we already control.
        if (upstreamHeaders == null) return;
        for (Map.Entry<String, String> e : upstreamHeaders.entrySet()) {
            if (e.getKey() == null) continue;
            String lower = e.getKey().toLowerCase();
            // Skipped: hop-by-hop headers; Content-Length, Content-Type and Content-Encoding,
            // which NanoHTTPD sets from the fixed-length response or which no longer match the
            // uncompressed, possibly shim-modified body; and the caching headers and validators
            // set above.
            if (lower.equals("content-length")
                    || lower.equals("transfer-encoding")
                    || lower.equals("content-encoding")
                    || lower.equals("connection")
                    || lower.equals("keep-alive")
                    || lower.equals("proxy-authenticate")
                    || lower.equals("proxy-authorization")
                    || lower.equals("te")
                    || lower.equals("trailers")
                    || lower.equals("upgrade")
                    || lower.equals("content-type")
                    // We set Cache-Control; upstream headers must not override.
                    || lower.equals("cache-control")
                    || lower.equals("pragma")
                    || lower.equals("expires")
                    || lower.equals("etag")
                    || lower.equals("last-modified")
                    || lower.equals("age")) continue;
            try { r.addHeader(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        }
    }

    /**
     * Every JSON reply built here is sent with status 200, errors included; callers read ok or
     * error from the body.
     */
    private Response jsonResponse(String json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json);
    }

    /** Settings page for choosing the upstream server. */
    private String buildSettingsHtml() {
        // Marks the current mode's option as checked and highlighted. The page's save() calls
        // /_proxy/upstream with the chosen mode and, once that returns JSON, navigates to
        // /qualitypulse/; the script itself only navigates.
        boolean tailnet = ProxyConfig.isTailnet();
        String current = tailnet ? "Tailscale (private)" : "Public internet";
        return "<!doctype html><html><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>Server</title>"
                + "<style>"
                + "body{font-family:-apple-system,Roboto,sans-serif;background:#f8fafc;color:#1e293b;margin:0;padding:24px;}"
                + "h1{font-size:1.1rem;margin:0 0 4px;} p{font-size:.85rem;color:#64748b;margin:0 0 18px;}"
                + ".opt{display:block;background:#fff;border:2px solid #e2e8f0;border-radius:12px;padding:14px 16px;margin-bottom:12px;}"
                + ".opt.on{border-color:#1a56db;background:#eff6ff;}"
                + ".opt b{display:block;font-size:.95rem;} .opt span{font-size:.78rem;color:#64748b;}"
                + "button{width:100%;padding:14px;border:0;border-radius:12px;background:#1a56db;color:#fff;font-size:.95rem;font-weight:600;}"
                + ".note{font-size:.75rem;color:#94a3b8;margin-top:14px;line-height:1.5;}"
                + "</style></head><body>"
                + "<h1>Server connection</h1>"
                + "<p>Currently using: <b>" + current + "</b></p>"
                + "<label class='opt" + (tailnet ? "" : " on") + "'>"
                + "<input type=radio name=m value=public " + (tailnet ? "" : "checked") + "> "
                + "<b>Public internet</b><span>public-server.example — works with or without Tailscale.</span></label>"
                + "<label class='opt" + (tailnet ? " on" : "") + "'>"
                + "<input type=radio name=m value=tailnet " + (tailnet ? "checked" : "") + "> "
                + "<b>Tailscale (private)</b><span>private-server.example — only reachable while Tailscale is connected.</span></label>"
                + "<button onclick='save()'>Save and restart app</button>"
                + "<p class=note>Switching clears the offline cache and signs you out, because saved pages "
                + "and cookies belong to the server they came from. Make sure you are online before switching.</p>"
                + "<script>function save(){var m=document.querySelector('input[name=m]:checked').value;"
                + "fetch('/_proxy/upstream?mode='+m).then(function(r){return r.json();})"
                + ".then(function(){location.href='/qualitypulse/';});}</script>"
                + "</body></html>";
    }

    /**
     * Reads exactly Content-Length bytes. A missing, unparsable or non-positive length gives an
     * empty body; an early end of stream returns the bytes received, e.g. 600 of a declared 1,000;
     * any read error is logged and gives an empty body.
     */
    private byte[] readRequestBody(IHTTPSession session) {
        String lenStr = session.getHeaders().get("content-length");
        int len = 0;
        if (lenStr != null) {
            try { len = Integer.parseInt(lenStr); } catch (Exception ignored) {}
        }
        if (len <= 0) return new byte[0];
        try {
            InputStream is = session.getInputStream();
            byte[] buf = new byte[len];
            int offset = 0;
            while (offset < len) {
                int n = is.read(buf, offset, len - offset);
                if (n < 0) break;
                offset += n;
            }
            if (offset < len) {
                byte[] trimmed = new byte[offset];
                System.arraycopy(buf, 0, trimmed, 0, offset);
                return trimmed;
            }
            return buf;
        } catch (Exception e) {
            Log.w(TAG, "readRequestBody failed", e);
            return new byte[0];
        }
    }

    /**
     * Reads until the stream reports no more data, closes it and returns the bytes; a null stream,
     * which getErrorStream can return, gives an empty array.
     */
    private byte[] readAll(InputStream is) throws Exception {
        if (is == null) return new byte[0];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return bo.toByteArray();
    }
}
