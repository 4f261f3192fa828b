/*
 * Hosts the Capacitor WebView and routes it through a loopback proxy, so the app's pages can come
 * from local caches when the server cannot be reached. onCreate initializes the proxy singletons,
 * wipes caches when CACHE_VERSION changes, starts the local servers, and registers listeners that
 * push sync, reachability and cache-progress changes into the page through evaluateJavascript.
 * After Capacitor's setup, a posted block installs the WebView and chrome clients and loads the
 * start URL. Those clients serve CDN files from DiskCache, pass other requests to
 * ProxyInterceptor, send downloads through downloadAndShare, and handle popups and file inputs;
 * onActivityResult completes the stored file callback.
 */
package net.obrarex.qualitypulse;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.obrarex.qualitypulse.proxy.BackgroundCacher;
import net.obrarex.qualitypulse.proxy.CookieJar;
import net.obrarex.qualitypulse.proxy.DiskCache;
import net.obrarex.qualitypulse.proxy.GaugeListenerServer;
import net.obrarex.qualitypulse.proxy.LocalProxyServer;
import net.obrarex.qualitypulse.proxy.OfflinePostQueue;
import net.obrarex.qualitypulse.proxy.ProxyConfig;
import net.obrarex.qualitypulse.proxy.ProxyInterceptor;
import net.obrarex.qualitypulse.proxy.SyncEngine;
import net.obrarex.qualitypulse.proxy.TailnetMonitor;

/**
 * Extends Capacitor's BridgeActivity, whose onCreate creates the bridge and its WebView. Until
 * super.onCreate has run, getBridge() can return null, which is why every listener registered
 * early checks it before touching the WebView.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Loopback origin that APP_URL is built on. handleUrl keeps any URL containing this address
     * inside the WebView instead of handing it to another app.
     */
    private static final String LOCAL_BASE = "http://127.0.0.1:8347";
    private static final String SCRIPT_ROOT = "/qualitypulse";
    // Compared to a value stored in SharedPreferences on each launch; on
    // mismatch the old caches and cookies are wiped before the WebView loads.
    private static final String CACHE_VERSION = "v27";
    /**
     * Start page used only when proxyServer.startServer() reported success; otherwise onCreate
     * loads the remote app URL directly.
     */
    private static final String APP_URL = LOCAL_BASE + "/qualitypulse/";

    /**
     * Holds the application context rather than the activity, so this static field does not keep a
     * destroyed activity alive. It is assigned in onCreate before ProxyConfig and the proxy
     * servers are created.
     */
    public static Context appContext;
    /**
     * Kept so onResume can restart it when isAlive() reports false, and so onDestroy can stop it.
     */
    private LocalProxyServer proxyServer;
    private GaugeListenerServer gaugeListener;
    /**
     * Stored so onDestroy can pass removeListener the exact instance that addListener received in
     * onCreate.
     */
    private TailnetMonitor.ReachabilityListener reachabilityListener;
    /**
     * Assigned after super.onCreate but before the posted WebView setup installs the client that
     * calls it. It is therefore already set by the time shouldInterceptRequest routes non-CDN
     * requests through it.
     */
    private ProxyInterceptor proxy;

    // File-chooser plumbing: WebView's onShowFileChooser callback stashes the
    // ValueCallback<Uri[]> here until the system picker (or camera) returns.
    // Filled in by the WebChromeClient override in onCreate.
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * FileProvider URI of the photo file offered to the camera for the current chooser. It is
     * reset when a chooser opens, on launch failure and after each result, so it only ever refers
     * to the latest request.
     */
    private Uri cameraImageUri;
    /**
     * Request code that onActivityResult matches to claim chooser results; results with any other
     * code go to BridgeActivity's handler.
     */
    private static final int REQ_FILE_CHOOSER = 4931;

    /**
     * Order matters throughout this method. Singletons, the cache wipe and the listeners come
     * before super.onCreate. The interceptor and the monitors come after it. WebView settings and
     * the first load are posted to the WebView's queue so they run after Capacitor's own setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize all singletons BEFORE super.onCreate() — super starts
        // the WebView and JS runs immediately.
        CookieJar.init(this);
        DiskCache.init(this);
        OfflinePostQueue.init(this);
        TailnetMonitor.init(this);
        SyncEngine.init();
        BackgroundCacher.init();

        // Version-aware cache wipe. On the first launch after each
        // CACHE_VERSION bump, we clear:
        //   - our DiskCache blob store
        //   - the WebStorage origin database
        //   - the WebView cookies
        //   - the WebView's on-disk cache directories
        android.content.SharedPreferences prefs = getSharedPreferences("qp", MODE_PRIVATE);
        // On a fresh install no value is stored, so getString returns null and the comparison
        // fails. The wipe therefore also runs on the very first launch.
        boolean versionMismatch = !CACHE_VERSION.equals(prefs.getString("cacheVersion", null));
        if (versionMismatch) {
            // The blob store is emptied here, before evictIfNeeded runs further down, so on a
            // version bump eviction starts from an empty store.
            DiskCache.shared().clearAll();
            android.webkit.WebStorage.getInstance().deleteAllData();
            try {
                CookieManager.getInstance().removeAllCookies(null);
                // removeAllCookies with a null callback does not wait for the removal to finish;
                // flush then asks the cookie store to write its current state to disk. Any failure
                // from either call is swallowed so that the rest of onCreate still runs.
                CookieManager.getInstance().flush();
            } catch (Exception ignored) {}
            // Physically remove the WebView cache directories.
            try {
                File cacheRoot = getCacheDir();
                if (cacheRoot != null) {
                    // app_webview lives next to the cache dir, not under it.
                    File legacy = new File(cacheRoot.getParentFile(), "app_webview");
                    if (legacy.exists()) deleteRecursive(legacy);
                    // Common WebView cache subfolders under the cache dir.
                    File webviewCache = new File(cacheRoot, "WebView");
                    if (webviewCache.exists()) deleteRecursive(webviewCache);
                    File cache = new File(cacheRoot, "Cache");
                    if (cache.exists()) deleteRecursive(cache);
                }
            } catch (Exception ignored) {}
            // Written after all the wipe steps. versionMismatch keeps its value for the rest of
            // onCreate and is read again inside the posted WebView block, where it clears the
            // WebView's own cache, history and form data.
            prefs.edit().putString("cacheVersion", CACHE_VERSION).apply();
        }

        // Answer every service-worker request with an empty 404 so no
        // service worker can serve stale content.
        try {
            android.webkit.ServiceWorkerController swc = android.webkit.ServiceWorkerController.getInstance();
            // Every request made on behalf of a service worker gets this answer: status 404 with
            // an empty body and no headers.
            swc.setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
                @Override
                public android.webkit.WebResourceResponse shouldInterceptRequest(
                        android.webkit.WebResourceRequest request) {
                    return new android.webkit.WebResourceResponse(
                        "text/plain", "UTF-8", 404, "No SW", new java.util.HashMap<>(),
                        new java.io.ByteArrayInputStream(new byte[0]));
                }
            });
        } catch (Exception ignored) {}

        // Evict old cache entries
        DiskCache.shared().evictIfNeeded();

        // Store app context
        appContext = getApplicationContext();

        // Load proxy config
        ProxyConfig.init(this);

        // The offline page markup goes to LocalProxyServer here and, through a second
        // buildOfflineHtml call, to ProxyInterceptor after super.onCreate. Each call decodes and
        // re-encodes the launcher logo.
        String offlineHtml = buildOfflineHtml();
        proxyServer = new LocalProxyServer(offlineHtml);
        // The result decides the start URL and whether a failure toast is shown. If the proxy dies
        // later, onResume restarts it through the same startServer call.
        boolean started = proxyServer.startServer();

        // Its startServer result is not checked here. onResume restarts this server whenever
        // isAlive() reports false.
        gaugeListener = new GaugeListenerServer();
        gaugeListener.startServer();

        // The three counts are not used; each completion only asks the page to re-render. Work is
        // moved to the UI thread because evaluateJavascript must be called there. The typeof
        // guards keep pages that lack these functions from throwing.
        SyncEngine.shared().setCompletionListener((replayed, failed, remaining) -> {
            runOnUiThread(() -> {
                // This listener can fire before super.onCreate has created the bridge, or after
                // the activity is torn down. In either case there is no WebView yet, so the update
                // is dropped.
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) return;
                String js = "(function(){"
                    + "  if (typeof window.qpUpdateOfflineBar === 'function') window.qpUpdateOfflineBar();"
                    + "  if (window.OfflineQueue && typeof window.OfflineQueue.updateUI === 'function') window.OfflineQueue.updateUI();"
                    + "})();";
                try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
            });
        });

        // Push reachability changes into the page
        TailnetMonitor.shared().addListener(reachabilityListener = reachable -> {
            runOnUiThread(() -> {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) return;
                // Flip the full UI offline state, not just the offline bar:
                // - window.__qpProxyOnline flag
                // - qp-offline class on <html>
                // - online/offline events for page-level listeners
                // - qpUpdateOfflineBar / qpCheckOffline re-render the
                //   bar and the offline-hidden elements.
                StringBuilder sb = new StringBuilder();
                sb.append("(function(){");
                sb.append("  if (typeof window === 'undefined') return;");
                // The boolean is concatenated as literal JavaScript. With reachable false, the
                // script sets __qpProxyOnline = false, adds the qp-offline class, and dispatches
                // an 'offline' event; that event triggers the qpCheckOffline listener that
                // injectOfflineUI registers.
                sb.append("  window.__qpProxyOnline = ").append(reachable).append(";");
                sb.append("  try { document.documentElement.classList.toggle('qp-offline', ").append(!reachable).append("); } catch(e){}");
                sb.append("  try { window.dispatchEvent(new Event(").append(reachable ? "'online'" : "'offline'").append(")); } catch(e){}");
                sb.append("  if (typeof window.qpUpdateOfflineBar === 'function') window.qpUpdateOfflineBar();");
                sb.append("  if (typeof window.qpCheckOffline === 'function') window.qpCheckOffline();");
                sb.append("})();");
                try { wv.evaluateJavascript(sb.toString(), null); } catch (Exception ignored) {}
            });
        });

        // Background cache progress bar
        BackgroundCacher.shared().setProgressListener((cached, total, complete) -> {
            // Progress callbacks are moved to the UI thread because both evaluateJavascript and
            // the AlertDialog below must run there.
            runOnUiThread(() -> {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) {
                    // Integer percentage, guarded against a zero total. For example, cached 37 of
                    // total 120 gives 3700 / 120 = 30, so the bar is 30% wide. With total 0 the
                    // value is 0.
                    int pct = total > 0 ? (cached * 100 / total) : 0;
                    // The bar element is created once and then reused by id, so repeated callbacks
                    // only change its width. On completion it fades 600 ms later and is removed
                    // from the DOM 700 ms after that.
                    String js = "(function(){"
                        + "  var bar = document.getElementById('qp-cache-bar');"
                        + "  if (!bar) {"
                        + "    bar = document.createElement('div');"
                        + "    bar.id = 'qp-cache-bar';"
                        + "    bar.style.cssText = 'position:fixed;top:0;left:0;height:3px;width:0;"
                        + "      background:linear-gradient(90deg,#3b6bb5,#60a5fa);z-index:99999;"
                        + "      transition:width .3s ease,opacity .6s ease;pointer-events:none;';"
                        + "    document.body && document.body.appendChild(bar);"
                        + "  }"
                        + "  bar.style.width = " + pct + " + '%';"
                        + "  bar.style.opacity = '1';"
                        + "  if (" + (complete ? "1" : "0") + ") {"
                        + "    setTimeout(function(){ bar.style.opacity='0';"
                        + "      setTimeout(function(){ if (bar.parentNode) bar.parentNode.removeChild(bar); }, 700);"
                        + "    }, 600);"
                        + "  }"
                        + "})();";
                    try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
                }

                // On completion with failures, surface a dialog with the failed URLs
                // so we can diagnose from a phone screen.
                if (complete && total > 0 && cached < total) {
                    // Reached only when a finished run with at least one expected URL cached fewer
                    // than all of them. For example, 118 of 120 produces the dialog, while 120 of
                    // 120, or a run with total 0, does not.
                    long bytes = DiskCache.shared().totalSize();
                    int files = DiskCache.shared().totalFileCount();
                    String reason = BackgroundCacher.shared().lastFailureReason();
                    java.util.List<String> failed = BackgroundCacher.shared().lastFailedUrls();
                    StringBuilder msg = new StringBuilder();
                    msg.append("Cached: ").append(cached).append("/").append(total).append("\n");
                    msg.append("Files: ").append(files).append("\n");
                    msg.append("Size: ").append(String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)).append("\n\n");
                    msg.append("Last failure:\n").append(reason == null || reason.isEmpty() ? "(none)" : reason).append("\n\n");
                    msg.append("Recent failed URLs (most recent " + Math.min(failed.size(), 10) + "):\n");
                    // Walks the failure list from its end, so the newest entries appear first, and
                    // stops after ten. With 14 failures it prints indices 13 down to 4.
                    for (int i = failed.size() - 1, n = 0; i >= 0 && n < 10; i--, n++) {
                        msg.append("• ").append(failed.get(i)).append("\n");
                    }
                    try {
                        // Inside this lambda, this refers to the activity, which the dialog needs
                        // as its context. show() can fail if the activity window is gone, so the
                        // exception is swallowed.
                        new android.app.AlertDialog.Builder(this)
                            .setTitle("Cache incomplete")
                            .setMessage(msg.toString())
                            .setPositiveButton("OK", null)
                            .show();
                    } catch (Exception ignored) {}
                }
            });
        });

        // Capacitor's BridgeActivity starts the WebView + binds the config.
        // Must run AFTER our singletons are initialized.
        super.onCreate(savedInstanceState);

        // Apply edge-to-edge + theme bar colors.
        applyEdgeToEdgeBars();
        // Re-apply after layout completes too, in case the colors get
        // overwritten during the first frame.
        getWindow().getDecorView().post(this::applyEdgeToEdgeBars);
        // Three applications in a row: immediately, after the first layout pass, and after 250 ms.
        // A theme that resets the bar colors during its own initialization is overridden by the
        // later calls.
        getWindow().getDecorView().postDelayed(this::applyEdgeToEdgeBars, 250);

        // Diagnostic: warn if proxy never started
        if (!started) {
            // Shown after super.onCreate so the toast has a live window. In this case startUrl
            // below points straight at the remote server.
            android.widget.Toast.makeText(this,
                "Local proxy failed to start — loading app-portal.example/qualitypulse/ directly",
                android.widget.Toast.LENGTH_LONG).show();
        }

        // Initialize proxy interceptor
        proxy = new ProxyInterceptor(buildOfflineHtml());

        // Start connectivity monitoring and sync
        TailnetMonitor.shared().start();
        // Monitoring starts only after the reachability listener is registered, so the first
        // change it reports reaches the page. onWindowFocusChanged calls SyncEngine's start again
        // on every focus gain.
        SyncEngine.shared().start();

        // Use the proxied URL so the WebView gets the local proxy's wrapped responses.
        final String startUrl = started ? APP_URL : "https://app-portal.example/qualitypulse/";

        // Configure the WebView via post() so Capacitor's internal init has run.
        getBridge().getWebView().post(() -> {
            // The block runs later, on the UI thread, after Capacitor has finished its own WebView
            // setup. The WebView is fetched again and checked for null because the activity could
            // have been torn down in between.
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDatabaseEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Together with the setting above, this makes window.open in the page call
            // onCreateWindow on the chrome client below instead of loading in the same view.
            settings.setSupportMultipleWindows(true);

            // Setting this client replaces any client Capacitor installed. From here on, every
            // request and navigation of the main page goes through these overrides.
            webView.setWebViewClient(new android.webkit.WebViewClient() {
                @Override
                public android.webkit.WebResourceResponse shouldInterceptRequest(
                        WebView view, android.webkit.WebResourceRequest request) {
                    // Serve CDN libraries from DiskCache at the WebView level.
                    if (request == null || request.getUrl() == null) return null;
                    String url = request.getUrl().toString();
                    // Only the two CDN hosts are served from DiskCache at this level. Every other
                    // request gets whatever ProxyInterceptor.intercept returns; a null result lets
                    // the WebView load the request itself.
                    if (!url.contains("cdn.jsdelivr.net") && !url.contains("cdn.datatables.net")) return proxy.intercept(request);

                    try {
                        // The full URL is tried first. A cached entry is returned with status 200
                        // and no response headers.
                        DiskCache.CachedResponse cached = DiskCache.shared().get(url);
                        // Fall back to the URL without its query string
                        if (cached == null) {
                            // Falls back to the key without its query string. For example, a
                            // request ending in lib.js?v=3 also matches an entry stored as lib.js.
                            // A leading '?' at index 0 is not stripped.
                            int qIdx = url.indexOf('?');
                            if (qIdx > 0) {
                                cached = DiskCache.shared().get(url.substring(0, qIdx));
                            }
                        }
                        if (cached != null) {
                            String ct = cached.contentType != null ? cached.contentType : "application/octet-stream";
                            String mime = ct, charset = null;
                            // Splits the stored Content-Type into the MIME type and charset that
                            // WebResourceResponse takes separately. For "text/javascript;
                            // charset=utf-8" this gives mime "text/javascript" and charset
                            // "utf-8". Only the first parameter after the semicolon is inspected,
                            // so "text/css; a=b; charset=x" gives charset null.
                            int semi = ct.indexOf(';');
                            if (semi >= 0) {
                                mime = ct.substring(0, semi).trim();
                                String tail = ct.substring(semi + 1);
                                int eq = tail.indexOf('=');
                                if (eq >= 0 && tail.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                                    charset = tail.substring(eq + 1).trim();
                                }
                            }
                            return new android.webkit.WebResourceResponse(mime, charset, 200, "OK",
                                new java.util.HashMap<>(),
                                new java.io.ByteArrayInputStream(cached.body));
                        }
                        // Not cached — if offline, block immediately (don't wait for timeout)
                        if (!TailnetMonitor.shared().isReachable()) {
                            // An uncached CDN file while offline fails at once with a 404.
                            // Otherwise the WebView would try the network and wait for a timeout.
                            return new android.webkit.WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                new java.util.HashMap<>(),
                                new java.io.ByteArrayInputStream(new byte[0]));
                        }
                    } catch (Exception ignored) {}
                    // Reached when online and not cached, or when any lookup throws. Null tells
                    // the WebView to fetch the request over the network itself.
                    return null;
                }

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    super.onPageFinished(view, loadedUrl);
                    // Runs on every finished page load, because each navigation starts a fresh
                    // JavaScript context that lacks the injected functions.
                    injectOfflineUI(view);
                    // Kick off the background cacher a couple of seconds after the page settles.
                    // Skip auth pages and obviously-non-app URLs.
                    if (TailnetMonitor.shared().isReachable()
                            && loadedUrl != null
                            && !loadedUrl.contains("/login")
                            && !loadedUrl.contains("/register")
                            && !loadedUrl.contains("/static/")
                            && !loadedUrl.startsWith("data:")) {
                        // The 2 s delay is measured on the WebView's queue. The URL filters skip
                        // login and register pages, static assets and data: URLs, and nothing is
                        // started while the monitor reports the server unreachable.
                        view.postDelayed(() -> BackgroundCacher.shared().startIfNeeded(), 2000);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                    // The request-based overload is the one the platform calls on newer API
                    // levels, and the string overload on older ones. Both delegate to the same
                    // handleUrl, so the routing is identical.
                    return handleUrl(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                private boolean handleUrl(String url) {
                    // The download test comes first, so an export on the app's own host, such as a
                    // URL containing download=1, is still fetched natively instead of being loaded
                    // in the WebView. The extension checks are case-sensitive here.
                    if (url.contains("download=1") || url.endsWith(".pdf") || url.endsWith(".zip")
                        || url.endsWith(".xlsx") || url.endsWith(".csv")) {
                        downloadAndShare(url);
                        return true;
                    }
                    // Returning false lets the WebView navigate itself. The hosts are matched as
                    // substrings anywhere in the URL, not only in the host part.
                    if (url.contains("app-portal.example") || url.contains("vendor-site.example")
                        || url.contains("127.0.0.1") || url.contains("localhost")) {
                        return false;
                    }
                    // Any other URL, such as a mailto: link or a third-party site, is offered to
                    // another app. True is returned even when no app exists, so the WebView never
                    // loads it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        android.widget.Toast.makeText(MainActivity.this,
                            "No app available to open: " + url, android.widget.Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });

            // Allow popup windows (for PDF print/open via JS window.open)
            webView.setWebChromeClient(new android.webkit.WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog,
                        boolean isUserGesture, android.os.Message resultMsg) {
                    // Create a temporary WebView that navigates to the URL, then intercept it
                    WebView popup = new WebView(view.getContext());
                    // The popup WebView is never added to a layout; it exists only to catch the
                    // first navigation the new window makes. Its client routes that URL and
                    // returns true, so the popup itself loads nothing.
                    popup.setWebViewClient(new android.webkit.WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v,
                                android.webkit.WebResourceRequest request) {
                            return route(request.getUrl().toString());
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, String url) {
                            return route(url);
                        }

                        // The destroy is posted to the original view's queue instead of being
                        // called here, so the popup is not destroyed while it is still inside its
                        // own callback.
                        private boolean route(String url) {
                            // The popup only carries this URL out; it is not used again.
                            view.post(popup::destroy);
                            // Unlike handleUrl, every non-download URL, including app-host pages,
                            // leaves the app here. Downloads are fetched with the session cookies
                            // by downloadAndShare.
                            if (isDownloadUrl(url)) {
                                // PDFs, zips, CSVs — download and open in an external viewer
                                downloadAndShare(url);
                            } else {
                                // Any other URL goes to the system browser.
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // NEW_TASK allows the intent to start even from a context
                                    // outside the activity's task stack. A failure of any kind
                                    // only produces a toast.
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(browserIntent);
                                } catch (Exception e) {
                                    android.widget.Toast.makeText(MainActivity.this,
                                        "No browser available to open: " + url,
                                        android.widget.Toast.LENGTH_LONG).show();
                                }
                            }
                            return true;
                        }

                        private boolean isDownloadUrl(String url) {
                            // The check is case-insensitive, so a URL ending in REPORT.PDF counts
                            // as a download here.
                            String lower = url.toLowerCase();
                            // Server-side explicit download flag (CSV/ZIP exports etc.)
                            if (lower.contains("download=1")) return true;
                            // Common binary file extensions
                            return lower.endsWith(".pdf") || lower.endsWith(".zip")
                                || lower.endsWith(".xlsx") || lower.endsWith(".csv");
                        }
                    });
                    // Transport the popup into the original window
                    WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                    // Handing the popup over through the transport message completes the
                    // window.open call in the page. Sending the message and returning true tells
                    // the WebView that a window was created.
                    transport.setWebView(popup);
                    resultMsg.sendToTarget();
                    return true;
                }

                // HTML <input type="file"> triggers this. We delegate to the
                // system file picker (and optional camera intent for image
                // accept types).
                @Override
                public boolean onShowFileChooser(WebView webView,
                                                 ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                    // Cancel any in-flight chooser before starting a new one.
                    if (fileChooserCallback != null) {
                        // The WebView expects each chooser callback to be answered exactly once.
                        // Answering the earlier one with null cancels it, so that input does not
                        // stay waiting for a result that will never come.
                        try { fileChooserCallback.onReceiveValue(null); } catch (Exception ignored) {}
                    }
                    fileChooserCallback = filePathCallback;
                    // Cleared so a photo URI from an earlier chooser cannot be returned for this
                    // one if the camera option is not offered this time.
                    cameraImageUri = null;

                    // Translate the web's accept= list into MIME types we
                    // can hand to Intent.ACTION_GET_CONTENT.
                    String[] accept = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
                    // A linked set keeps the accept order and drops duplicates. For example,
                    // ".png,image/png" yields the single entry image/png.
                    java.util.LinkedHashSet<String> mimes = new java.util.LinkedHashSet<>();
                    boolean wantsImage = false;
                    boolean wantsAny = false;
                    boolean wantsOther = false;
                    if (accept != null && accept.length > 0) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        for (String raw : accept) {
                            if (raw == null) continue;
                            // Entries are trimmed and lower-cased, so " Image/PNG " and
                            // "image/png" resolve the same way. Null and blank entries are
                            // skipped.
                            String t = raw.trim().toLowerCase();
                            if (t.isEmpty()) continue;
                            if (t.equals("*/*")) { wantsAny = true; continue; }
                            String resolved;
                            if (t.startsWith(".")) {
                                // Extensions are looked up without the dot. An extension that
                                // MimeTypeMap cannot map resolves to null and is skipped by the
                                // check below.
                                resolved = mime.getMimeTypeFromExtension(t.substring(1));
                            } else if (t.contains("/")) {
                                resolved = t;
                            } else {
                                // Bare words with neither a dot nor a slash, such as "image", are
                                // ignored.
                                continue;
                            }
                            if (resolved == null) continue;
                            mimes.add(resolved);
                            if (resolved.startsWith("image/")) wantsImage = true;
                            else wantsOther = true;
                        }
                        // Nothing resolved = treat as any-file.
                        if (mimes.isEmpty()) { wantsAny = true; }
                    } else {
                        // A file input with no accept attribute arrives as no types, or as an
                        // empty array, and allows any file.
                        wantsAny = true;
                    }
                    // Camera option when an image type is accepted or any
                    // file is allowed.
                    boolean allowCamera = wantsImage || wantsAny;

                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    if (wantsAny) {
                        pick.setType("*/*");
                    } else if (wantsImage && !wantsOther) {
                        pick.setType("image/*");
                    } else {
                        pick.setType("*/*");
                        pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                    }
                    // Multiple selection is requested only for inputs that allow it. The results
                    // of such a selection come back as ClipData in onActivityResult.
                    if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    Intent camera = null;
                    if (allowCamera) {
                        try {
                            // The photo target is a fresh file in cache/camera, named with the
                            // current millisecond, so each chooser gets its own file.
                            File cacheDir = new File(getCacheDir(), "camera");
                            if (!cacheDir.exists()) cacheDir.mkdirs();
                            File image = new File(
                                cacheDir, "cap_" + System.currentTimeMillis() + ".jpg");
                            // The authority must match a FileProvider declared for this package.
                            // If the path is not covered by that provider, getUriForFile throws,
                            // the catch drops the camera option, and the plain picker is still
                            // shown.
                            cameraImageUri = androidx.core.content.FileProvider.getUriForFile(
                                MainActivity.this,
                                getPackageName() + ".fileprovider",
                                image);
                            camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            // The grant flags let the camera app write the photo to the content
                            // URI and read it back.
                            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignored) {
                            camera = null;
                            cameraImageUri = null;
                        }
                    }

                    // The title is "Select image" whenever the camera is offered and no non-image
                    // type was requested. That includes inputs that accept any file.
                    Intent chooser = Intent.createChooser(pick,
                        allowCamera && !wantsOther ? "Select image" : "Select file");
                    if (camera != null) {
                        // The camera intent is listed beside the picker's targets in the chooser
                        // instead of replacing the picker.
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
                    }
                    try {
                        // On success the callback stays stored until onActivityResult answers it.
                        // If the launch throws, the state is cleared and false is returned, which
                        // tells the WebView that no chooser is showing.
                        startActivityForResult(chooser, REQ_FILE_CHOOSER);
                        return true;
                    } catch (Exception e) {
                        fileChooserCallback = null;
                        cameraImageUri = null;
                        return false;
                    }
                }
            });
            // Allow JS to call native APIs via window.AndroidBridge.
            webView.addJavascriptInterface(new NativeBridge(), "AndroidBridge");

            // After a CACHE_VERSION bump: drop the WebView's cache, history
            // and form data so the page is fetched fresh.
            if (versionMismatch) {
                // Each clear is guarded separately so a failure in one still lets the others and
                // the loadUrl below run.
                try { webView.clearCache(true); } catch (Exception ignored) {}
                try { webView.clearHistory(); } catch (Exception ignored) {}
                try { webView.clearFormData(); } catch (Exception ignored) {}
            }
            // Loaded last, after both clients and the bridge object are installed, so the first
            // page already goes through the interception and gets the AndroidBridge object.
            webView.loadUrl(startUrl);
        });
    }

    /** Single source of truth for the edge-to-edge bar theming. Called from
     *  onCreate, onWindowFocusChanged, onResume, onConfigurationChanged and a
     *  couple of delayed posts so we win against themes that reset the colors
     *  during their own init.
     */
    private void applyEdgeToEdgeBars() {
        try {
            // With this set to false the window lays out under the status and navigation bars; the
            // insets listener below adds the padding that keeps content clear of them.
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // Solid dark bars on the decor view, the window background and
            // the system bars.
            int barColor = Color.parseColor("#1e293b");
            // The same color is applied to the decor view, the window background and both system
            // bars, so no other color shows through while the bars are drawn transparent or during
            // layout.
            getWindow().getDecorView().setBackgroundColor(barColor);
            try { getWindow().setBackgroundDrawable(new ColorDrawable(barColor)); }
            catch (Exception ignored) {}
            try {
                getWindow().setStatusBarColor(barColor);
                getWindow().setNavigationBarColor(barColor);
            } catch (Exception ignored) {}

            // The platform insets controller exists only from API 30. On older devices only the
            // compat controller below sets the icon appearance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.view.WindowInsetsController wic = getWindow().getInsetsController();
                if (wic != null) {
                    // A value of 0 under this mask clears both light-appearance flags, giving
                    // light icons that stay readable on the dark bars.
                    wic.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            }

            // Sets the same dark-bar appearance through AndroidX, which also covers API levels
            // below 30.
            androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(
                    getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            }

            // Secondary layer: apply window insets to the content container.
            android.view.View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setBackgroundColor(barColor);
                // Each inset pass pads the content view by the larger system-bar and cutout sizes.
                // For example, a 63 px status bar and a 48 px navigation bar give top padding 63
                // and bottom padding 48.
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                    androidx.core.graphics.Insets systemBars = insets.getInsets(
                        androidx.core.view.WindowInsetsCompat.Type.systemBars()
                        | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    // Those inset types are reported as zero to child views, so the WebView does
                    // not pad a second time for bars already accounted for here.
                    return new androidx.core.view.WindowInsetsCompat.Builder(insets)
                        .setInsets(
                            androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout(),
                            androidx.core.graphics.Insets.NONE)
                        .build();
                });
                // Asks for an inset pass now, so the listener runs even when no inset change is
                // pending.
                androidx.core.view.ViewCompat.requestApplyInsets(content);
            }
        } catch (Exception ignored) {}
    }

    /** Strip cache-busters from a URL so different timestamp values hit the
     *  same disk cache entry. For `?_=123` or `?t=456` style noise params we
     *  collapse to the bare path. For semantic params (`?id=`, `?q=`, etc.)
     *  we keep them.
     */
    private static String normalizeCacheKey(String url) {
        if (url == null) return "";
        int q = url.indexOf('?');
        if (q < 0) return url;
        String path = url.substring(0, q);
        String query = url.substring(q + 1);
        if (query.isEmpty()) return path;
        // Bare hex cache-bust like `?1234567890` or `?abc12345` — drop entirely
        if (query.indexOf('=') < 0 && query.matches("[0-9a-fA-F]{8,}")) return path;
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals("_") || key.equals("t") || key.equals("ts")
                || key.equals("cb") || key.equals("_ts")) continue;
            if (kept.length() > 0) kept.append('&');
            kept.append(pair);
        }
        return kept.length() == 0 ? path : path + "?" + kept;
    }

    /** Recursively delete files & dirs. Best-effort — silently ignores
     *  failures so a partial wipe doesn't crash onCreate. */
    private static void deleteRecursive(File f) {
        // Children are deleted before their directory, because File.delete removes only empty
        // directories. listFiles can return null, for example on an I/O error, and that case is
        // skipped.
        if (f == null) return;
        try {
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File c : children) deleteRecursive(c);
                }
            }
            // The result of delete is not checked, so a file that cannot be removed is simply left
            // in place.
            f.delete();
        } catch (Exception ignored) {}
    }

    /** Look at the Android chooser intent result and pass the URIs (or
     *  null on cancel) back into the WebView's stashed ValueCallback. The
     *  WebView then populates <input type=file> with the picked file. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the file chooser are handled here. Everything else goes to
        // BridgeActivity so Capacitor plugins still get their results.
        if (requestCode == REQ_FILE_CHOOSER) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                // Sources are checked in a fixed order: one URI in getData, then several in
                // ClipData, then the camera file. A cancelled result, or an OK result with none of
                // these, leaves result null, which the WebView treats as a cancel.
                if (data != null && data.getData() != null) {
                    result = new Uri[] { data.getData() };
                } else if (data != null && data.getClipData() != null) {
                    android.content.ClipData clips = data.getClipData();
                    result = new Uri[clips.getItemCount()];
                    for (int i = 0; i < clips.getItemCount(); i++) {
                        result[i] = clips.getItemAt(i).getUri();
                    }
                } else if (cameraImageUri != null) {
                    // User picked the camera intent — file already saved to
                    // FileProvider URI; pass it through.
                    result = new Uri[] { cameraImageUri };
                }
            }
            // The callback is answered exactly once and then dropped. A repeated or late result
            // finds it null and skips this step.
            if (fileChooserCallback != null) {
                try { fileChooserCallback.onReceiveValue(result); } catch (Exception ignored) {}
                fileChooserCallback = null;
            }
            // The photo URI always belongs to this single request, so it is cleared on every
            // chooser result.
            cameraImageUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Re-apply edge-to-edge inset handling after a configuration change so
     *  the status bar / nav bar heights stay correct.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bars are themed again immediately, after layout, and after 250 ms, the same sequence as
        // in onCreate, because rotation or a theme change can reset them.
        applyEdgeToEdgeBars();
        getWindow().getDecorView().post(this::applyEdgeToEdgeBars);
        getWindow().getDecorView().postDelayed(this::applyEdgeToEdgeBars, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply edge-to-edge in case another app or the system reset it
        applyEdgeToEdgeBars();
        // Re-check tailnet + reset passive failure cooldown
        TailnetMonitor.shared().clearOfflineCooldown();
        // Clearing the offline cooldown and the interceptor's failure flag before checkUpstream
        // lets the check report the current state instead of a remembered failure.
        ProxyInterceptor.clearFailureFlag();
        TailnetMonitor.shared().checkUpstream();
        // Restart the local servers if they are no longer alive.
        if (proxyServer != null && !proxyServer.isAlive()) {
            // The servers can stop while the app is in the background. Each one is restarted only
            // when isAlive() is false, and a failed restart is swallowed.
            try { proxyServer.startServer(); } catch (Exception ignored) {}
        }
        if (gaugeListener != null && !gaugeListener.isAlive()) {
            try { gaugeListener.startServer(); } catch (Exception ignored) {}
        }
        // Kick off background cacher
        BackgroundCacher.shared().startIfNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; all the work below runs only when the window regains focus.
        if (!hasFocus) return;
        applyEdgeToEdgeBars();
        // Re-check tailnet reachability; if it flipped back online, retry sync.
        TailnetMonitor.shared().clearOfflineCooldown();
        ProxyInterceptor.clearFailureFlag();
        TailnetMonitor.shared().checkUpstream();
        // Sync is started again on each focus gain, so queued posts are retried once the
        // reachability check above succeeds.
        SyncEngine.shared().start();
        // Recovery: if the WebView's document.readyState comes back null,
        // the page is blank — reload it.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        final WebView wv = getBridge().getWebView();
        // evaluateJavascript reports its result as a JSON string, such as "\"complete\"" for a
        // loaded document. A literal null or "null" means the expression produced no value, and
        // the page is reloaded.
        wv.evaluateJavascript("document.readyState", result -> {
            if (result == null || result.equals("null")) {
                wv.reload();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The local servers are stopped even though Capacitor has already torn the bridge down in
        // super.onDestroy.
        super.onDestroy();
        // Stop the local servers.
        if (proxyServer != null) { try { proxyServer.stop(); } catch (Exception ignored) {} }
        if (gaugeListener != null) { try { gaugeListener.stop(); } catch (Exception ignored) {} }
        // The singletons outlive this activity: drop the listeners that hold it.
        TailnetMonitor.shared().removeListener(reachabilityListener);
        SyncEngine.shared().setCompletionListener(null);
        BackgroundCacher.shared().setProgressListener(null);
    }

    /** Inject a small offline status bar + pending-posts indicator + offline-disable hooks */
    private void injectOfflineUI(WebView view) {
        // Snapshot of reachability when the page finished loading. Later changes reach the page
        // only through the reachability listener registered in onCreate.
        boolean online = TailnetMonitor.shared().isReachable();
        // qpUpdateOfflineBar adds the native queue count from /_proxy/status to the number of rows
        // in IndexedDB's queue store. For example, offline with 2 native and 1 stored change shows
        // the badge "3 pending". Online with a total above 0, the bar shows "3 change(s) waiting
        // to sync", and online with 0 it stays hidden. If IndexedDB fails, only the native count
        // is painted; if the status request fails, nothing is painted.
        String js = "(function() {"
            // Tell JS the current reachability at load time
            + "window.__qpProxyOnline = " + (online ? "true" : "false") + ";"
            // Offline bar: shows the offline state and the number of pending
            // changes (native queue + IndexedDB queue).
            + "window.qpUpdateOfflineBar = function() {"
            + "  var bar = document.getElementById('offline-bar');"
            + "  var text = document.getElementById('offline-bar-text');"
            + "  var badge = document.getElementById('offline-pending-badge');"
            + "  if (!bar || !text) return;"
            + "  var offline = !window.__qpProxyOnline;"
            + "  if (offline) {"
            + "    bar.style.display = 'block';"
            + "    bar.style.background = '#f59e0b';"
            + "    bar.style.color = '#000';"
            + "    text.innerHTML = '<i class=\"bi bi-wifi-off me-1\"></i> You are offline';"
            + "  } else {"
            + "    bar.style.display = 'none';"
            + "    if (badge) badge.style.display = 'none';"
            + "  }"
            + "  try {"
            + "    var xhr = new XMLHttpRequest();"
            + "    xhr.open('GET', '/qualitypulse/_proxy/status', true);"
            + "    xhr.timeout = 5000;"
            + "    xhr.onload = function() {"
            + "      try {"
            + "        var j = JSON.parse(xhr.responseText);"
            + "        var nativePending = (j && typeof j.pending === 'number') ? j.pending : 0;"
            + "        try {"
            + "          var req = indexedDB.open('qp_offline_queue', 1);"
            + "          req.onsuccess = function(e) {"
            + "            try {"
            + "              var db = e.target.result;"
            + "              if (!db.objectStoreNames.contains('queue')) { paint(nativePending); return; }"
            + "              var tx = db.transaction('queue', 'readonly');"
            + "              var cReq = tx.objectStore('queue').count();"
            + "              cReq.onsuccess = function() { paint(nativePending + (cReq.result || 0)); };"
            + "              cReq.onerror = function() { paint(nativePending); };"
            + "            } catch(_) { paint(nativePending); }"
            + "          };"
            + "          req.onerror = function() { paint(nativePending); };"
            + "        } catch(_) { paint(nativePending); }"
            + "      } catch(_) {}"
            + "    };"
            + "    xhr.send();"
            + "  } catch(_) {}"
            + "  function paint(n) {"
            + "    if (!badge) return;"
            + "    if (offline) {"
            + "      if (n > 0) { badge.style.display = 'inline'; badge.textContent = n + ' pending'; }"
            + "      else { badge.style.display = 'none'; }"
            + "    } else if (n > 0) {"
            + "      bar.style.display = 'block';"
            + "      bar.style.background = '#f59e0b';"
            + "      bar.style.color = '#000';"
            + "      text.innerHTML = '<i class=\"bi bi-cloud-arrow-up me-1\"></i> ' + n + ' change(s) waiting to sync';"
            + "      badge.style.display = 'none';"
            + "    }"
            + "  }"
            + "};"
            + "window.qpUpdateOfflineBar();"
            + "window.qpCheckOffline = function() {"
            + "  var isOffline = !window.__qpProxyOnline;"
            // list of selectors for buttons/links that need online access
            + "  var selectors = ["
            + "    'a[href*=\"/new\"]',"
            + "    'button[data-online-only]',"
            + "    'button[data-bs-target*=\"import\"]',"
            + "    'button[onclick*=\"import\"]',"
            + "    '.import-templates-list',"
            + "    'button[onclick*=\"aiReview\"]',"
            + "    'button[onclick*=\"ai-review\"]',"
            + "    'button[onclick*=\"ai-comment\"]',"
            + "    'button[data-bs-target=\"#sendEmailModal\"]',"
            + "    '#add-section-form',"
            + "    'button[data-bs-toggle=\"collapse\"][data-bs-target=\"#add-section-form\"]'"
            + "  ];"
            + "  document.querySelectorAll(selectors.join(',')).forEach(function(el) {"
            + "    el.style.display = isOffline ? 'none' : '';"
            + "  });"
            // Offline: dim links to reports that aren't cached so the user
            // knows what's reachable before tapping.
            + "  window.qpGrayUncachedReports(isOffline);"
            + "};"
            + "window.qpGrayUncachedReports = function(isOffline) {"
            + "  if (!isOffline) {"
            + "    document.querySelectorAll('.offline-disabled').forEach(function(el) {"
            + "      el.classList.remove('offline-disabled');"
            + "      el.style.opacity = '';"
            + "      el.style.pointerEvents = '';"
            + "    });"
            + "    return;"
            + "  }"
            + "  fetch('/qualitypulse/_proxy/cached-reports').then(function(r){return r.json();}).then(function(j){"
            + "    var ids = j.ids || [];"
            + "    document.querySelectorAll('a[href*=\"/reports/\"]').forEach(function(a) {"
            + "      var m = a.getAttribute('href').match(/\\/reports\\/(\\d+)/);"
            + "      if (!m) return;"
            + "      var id = parseInt(m[1]);"
            + "      var row = a.closest('tr') || a.closest('.card') || a;"
            + "      if (ids.indexOf(id) === -1) {"
            + "        row.classList.add('offline-disabled');"
            + "        row.style.opacity = '0.4';"
            + "        row.style.pointerEvents = 'none';"
            + "      } else {"
            + "        row.classList.remove('offline-disabled');"
            + "        row.style.opacity = '';"
            + "        row.style.pointerEvents = '';"
            + "      }"
            + "    });"
            + "  }).catch(function() {});"
            + "};"
            // Override openPdfPreview: when OFFLINE, skip the server call and
            // generate the PDF on the device via OfflinePDF. When online,
            // call the original.
            + "var _origOpenPdf = window.openPdfPreview;"
            + "window.openPdfPreview = function invokedOpenPdf() {"
            + "  if (!_origOpenPdf || _origOpenPdf === invokedOpenPdf) {"
            // First-call resolution: grab whatever was previously defined
            + "    var candidate = window.openPdfPreview;"
            + "    if (candidate && candidate !== invokedOpenPdf) _origOpenPdf = candidate;"
            + "  }"
            + "  var offline = !window.__qpProxyOnline;"
            + "  if (!offline && _origOpenPdf && _origOpenPdf !== invokedOpenPdf) { _origOpenPdf(); return; }"
            + "  var m = location.pathname.match(/reports\\/(\\d+)/);"
            + "  if (!m) { alert('Cannot determine report ID'); return; }"
            // Wait up to 4s for OfflinePDF to be available
            + "  var tries = 0;"
            + "  (function waitForPdf(){"
            + "    if (typeof OfflinePDF !== 'undefined' && OfflinePDF.generateAndShow) {"
            + "      OfflinePDF.generateAndShow(parseInt(m[1]));"
            + "      return;"
            + "    }"
            + "    if (++tries >= 40) { alert('PDF generator not loaded'); return; }"
            + "    setTimeout(waitForPdf, 100);"
            + "  })();"
            + "};"
            + "window.qpCheckOffline();"
            + "window.addEventListener('online', window.qpCheckOffline);"
            + "window.addEventListener('offline', window.qpCheckOffline);"
            // Hidden cache debug: tap top-left corner of the page 5 times within
            // 3 seconds to show a stats overlay.
            + "(function(){"
            + "  var taps = [];"
            + "  document.addEventListener('click', function(e){"
            + "    if (e.clientX > 80 || e.clientY > 80) return;"
            + "    var now = Date.now();"
            + "    taps = taps.filter(function(t){ return now - t < 3000; });"
            + "    taps.push(now);"
            + "    if (taps.length >= 5) { taps = []; showCacheStats(); }"
            + "  }, true);"
            + "  function showCacheStats(){"
            + "    var xhr = new XMLHttpRequest();"
            + "    xhr.open('GET','/qualitypulse/_proxy/cache-stats',true);"
            + "    xhr.onload = function(){"
            + "      try {"
            + "        var j = JSON.parse(xhr.responseText);"
            + "        var mb = (j.totalBytes/1024/1024).toFixed(1);"
            + "        var msg = 'Cache: ' + j.cached + '/' + j.expected + ' URLs, ' +"
            + "          j.totalFiles + ' files, ' + mb + ' MB on disk\\n\\n' +"
            + "          'Last failure:\\n' + (j.lastFailureReason || '(none)') + '\\n\\n' +"
            + "          'Recent failures:\\n' + (j.failedUrls || []).join('\\n');"
            + "        var pre = document.createElement('pre');"
            + "        pre.style.cssText = 'position:fixed;inset:8px;background:rgba(15,23,42,.97);color:#e2e8f0;"
            + "          padding:16px;overflow:auto;z-index:99999;font:11px/1.4 monospace;white-space:pre-wrap;"
            + "          border-radius:8px;box-shadow:0 8px 24px rgba(0,0,0,.6);';"
            + "        pre.textContent = msg;"
            + "        pre.onclick = function(){ pre.remove(); };"
            + "        document.body.appendChild(pre);"
            + "      } catch(e) { alert('parse error: ' + e.message + '\\n\\n' + xhr.responseText.slice(0,300)); }"
            + "    };"
            + "    xhr.onerror = function(){ alert('stats fetch failed'); };"
            + "    xhr.send();"
            + "  }"
            + "})();"
            + "})();";
        // The same script also wraps openPdfPreview: offline, it waits up to 40 tries of 100 ms
        // for OfflinePDF and builds the PDF for the report id in the path. It dims report links
        // whose ids are not in /_proxy/cached-reports, and shows a cache-stats overlay after five
        // clicks within 80 px of the top-left corner inside 3 s.
        view.evaluateJavascript(js, null);
    }

    /** Build a styled offline fallback page shown by the proxy when it can't
     *  reach the server. */
    private String buildOfflineHtml() {
        // Embed the app's logo as a base64 data URI so the offline page
        // renders it without a network fetch.
        String logoHtml = "";
        try {
            // getIdentifier looks the icon up by name at runtime. If the lookup or the decode
            // fails, or decoding yields null, logoHtml stays empty and the page shows an empty
            // logo row.
            int resId = getResources().getIdentifier("ic_launcher_foreground", "mipmap", getPackageName());
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeResource(getResources(), resId);
            if (bm != null) {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos);
                String b64 = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                // PNG at full quality, Base64 without line breaks, so the data URI stays a single
                // unbroken attribute value.
                logoHtml = "<img src=\"data:image/png;base64," + b64 + "\" alt=\"Northwind\" style=\"height:80px;object-fit:contain;\">";
            }
        } catch (Exception ignored) {}
        // Served by the proxy in place of pages it cannot fetch. Its script polls /_proxy/status
        // every 2 s, counting tries in the status line. Once the status reports online, it goes
        // back in history, or reloads when there is no earlier entry.
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>QualityPulse — Connect to Tailnet</title>"
            + "<style>"
            + "*{margin:0;padding:0;box-sizing:border-box}"
            + "body{font-family:-apple-system,Roboto,sans-serif;background:#0f172a;color:#e2e8f0;"
            + "min-height:100vh;display:flex;align-items:center;justify-content:center;padding:2rem;"
            + "padding-top:calc(2rem + env(safe-area-inset-top,0px));padding-bottom:calc(2rem + env(safe-area-inset-bottom,0px))}"
            + ".c{text-align:center;max-width:400px;width:100%}"
            + ".logos{display:flex;align-items:center;justify-content:center;gap:1.5rem;margin-bottom:2rem}"
            + ".logos img{height:56px;max-width:120px;object-fit:contain}"
            + "h1{font-size:1.4rem;font-weight:700;margin-bottom:.75rem;color:#f1f5f9}"
            + "p{font-size:.95rem;color:#94a3b8;line-height:1.6;margin-bottom:1.5rem}"
            + ".steps{text-align:left;background:#1e293b;border-radius:12px;padding:1.25rem 1.5rem;margin-bottom:1.5rem}"
            + ".steps ol{padding-left:1.2rem;color:#cbd5e1;font-size:.9rem;line-height:2}"
            + ".steps li::marker{color:#3b82f6;font-weight:700}"
            + ".btn{display:inline-flex;align-items:center;gap:.5rem;padding:.75rem 2rem;"
            + "background:#3b82f6;color:#fff;border:none;border-radius:8px;font-size:.95rem;"
            + "font-weight:600;cursor:pointer}"
            + ".btn:active{background:#1d4ed8}"
            + ".status{margin-top:1rem;font-size:.8rem;color:#64748b}"
            + ".row{display:flex;gap:.75rem;justify-content:center;flex-wrap:wrap}"
            + ".btn-ghost{background:transparent;border:1px solid #475569;color:#cbd5e1}"
            + "</style></head><body>"
            + "<div class=\"c\">"
            + "<div class=\"logos\">" + logoHtml + "</div>"
            + "<h1>Offline</h1>"
            + "<p>This page isn't cached yet. Go back to a page you've already visited, or reconnect to continue.</p>"
            // Back to previous page (if any) or to the app root
            + "<div class=\"row\">"
            + "<button class=\"btn btn-ghost\" onclick=\"if(history.length>1){history.back()}else{location.href='/qualitypulse/'}\">&#x2190; Back</button>"
            + "<button class=\"btn\" onclick=\"location.reload()\">&#x21BB; Retry</button>"
            + "<button class=\"btn btn-ghost\" onclick=\"location.href='/_proxy/settings'\">&#x2699; Server</button>"
            + "</div>"
            + "<div class=\"status\" id=\"status\">Trying to reconnect…</div>"
            + "</div>"
            // Poll the proxy status every 2s and leave the page once online.
            + "<script>"
            + "var tries=0;"
            + "function tick(){tries++;"
            + "fetch('/qualitypulse/_proxy/status',{cache:'no-store'})"
            + ".then(function(r){return r.json();})"
            + ".then(function(j){"
            + "if(j.online){if(history.length>1)history.back();else location.reload();}"
            + "else{document.getElementById('status').textContent="
            + "'Still offline (check '+tries+'\\u2026)';}"
            + "});}"
            + "setInterval(tick,2000);tick();"
            + "</script></body></html>";
    }

    /**
     * Downloads a URL (PDF, file, etc) and opens it in an external viewer via Intent.
     * Uses a background thread to avoid blocking the UI.
     */
    private void downloadAndShare(String urlStr) {
        // Runs on its own thread because the network read and the file write would block the UI
        // thread. Toasts and the chooser are posted back with runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // The WebView's cookies for this URL are sent for any host.
                String cookies = CookieManager.getInstance().getCookie(urlStr);
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);
                // Add cookies from CookieJar when the URL points at the app's own hosts
                String jarCookies = isAppHost(url) ? CookieJar.shared().cookieHeader() : null;
                // For app hosts the CookieJar header is appended to the WebView cookies. For
                // example, "a=1" and "b=2" become "a=1; b=2". When the WebView has no cookie for
                // the URL, only the jar's header is sent.
                if (jarCookies != null) {
                    if (cookies != null) {
                        conn.setRequestProperty("Cookie", cookies + "; " + jarCookies);
                    } else {
                        conn.setRequestProperty("Cookie", jarCookies);
                    }
                }
                // Connecting is given 15 s and each read 60 s, so large exports can stream slowly
                // without failing.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.connect();
                int code = conn.getResponseCode();
                // Any status outside 200–299, such as 302 or 404, ends the download with a toast
                // that shows the code. The finally block still disconnects.
                if (code < 200 || code >= 300) {
                    runOnUiThread(() -> android.widget.Toast.makeText(this, "Download failed (" + code + ")", android.widget.Toast.LENGTH_SHORT).show());
                    return;
                }
                String disposition = conn.getHeaderField("Content-Disposition");
                // A name from Content-Disposition is preferred. For example, attachment;
                // filename="report 12.pdf" gives report 12.pdf. Without that header the name is
                // guessed from the URL and Content-Type.
                String filename = (disposition != null && disposition.contains("filename="))
                    ? disposition.split("filename=")[1].replace("\"", "").trim()
                    : URLUtil.guessFileName(urlStr, null, conn.getContentType());
                // Keep only the last path segment so the file stays in the downloads dir
                filename = new File(filename).getName();
                String mime = conn.getContentType();

                // Downloads go to cache/downloads. A later download with the same name overwrites
                // the earlier file, because FileOutputStream truncates it.
                File saveDir = new File(getCacheDir(), "downloads");
                saveDir.mkdirs();
                File saveFile = new File(saveDir, filename);

                // Both streams are closed by try-with-resources even if the copy throws. The loop
                // copies in 8 KiB chunks until read returns -1.
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(saveFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }

                // Served through the same FileProvider authority as the camera file; if the
                // downloads path is not covered by that provider, getUriForFile throws and the
                // user sees the error toast.
                Uri fileUri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", saveFile);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(fileUri, mime != null ? mime : "application/octet-stream");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(openIntent, "Open " + filename);
                // The read grant on the view intent lets the chosen viewer open the content URI.
                // The chooser lets the user pick which app opens the file.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                runOnUiThread(() -> startActivity(chooser));
            } catch (Exception e) {
                // Any failure, whether URL parsing, network, file or FileProvider, ends up here as
                // a toast with the exception message.
                runOnUiThread(() -> android.widget.Toast.makeText(this,
                    "Download error: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /** True when the URL's host is the app server or the local proxy. */
    private static boolean isAppHost(URL url) {
        // A URL with no host, such as one without an authority part, is not treated as an app
        // host, so no jar cookies are added.
        String host = url.getHost();
        if (host == null) return false;
        host = host.toLowerCase(java.util.Locale.US);
        // The host is lower-cased with a fixed locale before comparing. This matches the app
        // server, any subdomain of it, and the two loopback names.
        return host.equals("app-portal.example") || host.endsWith(".app-portal.example")
            || host.equals("127.0.0.1") || host.equals("localhost");
    }

    /**
     * Lets JS in the WebView call back into native code: opening/downloading
     * files, reading the offline queue depth and the reachability state.
     * Page-side usage:
     *   window.AndroidBridge.openPdf(url)
     */
    public class NativeBridge {
        /**
         * Methods exposed to JavaScript run on a WebView background thread, not the UI thread. The
         * work here only starts downloadAndShare, which creates its own thread.
         */
        @JavascriptInterface
        public void openPdf(String url) {
            if (url == null || url.isEmpty()) return;
            // Pull the file down through the cookie-aware downloadAndShare
            // helper and hand it to an external viewer.
            downloadAndShare(url);
        }

        /**
         * Behaves the same as openPdf; both ignore null or empty URLs and go through the same
         * cookie-aware download.
         */
        @JavascriptInterface
        public void download(String url) {
            if (url == null || url.isEmpty()) return;
            downloadAndShare(url);
        }

        /** Lets JS read the offline post queue depth. */
        @JavascriptInterface
        public int pendingPosts() {
            // Counts only the native OfflinePostQueue. Entries in the page's IndexedDB queue are
            // not included; qpUpdateOfflineBar adds those separately.
            return OfflinePostQueue.shared().count();
        }

        @JavascriptInterface
        public boolean isReachable() {
            // Returns the monitor's current flag without starting a new check.
            return TailnetMonitor.shared().isReachable();
        }
    }

}
