/*
 * Replays requests saved in OfflinePostQueue against upstream once TailnetMonitor reports it
 * reachable, deleting each one upstream accepts. The constructor replaces all TailnetMonitor
 * listeners with one that calls syncPending on each transition to reachable, so
 * TailnetMonitor.init must run before init here, and a later setListener on the monitor drops this
 * hook. syncPending snapshots the queue and replays it one request at a time on a new thread, and
 * the isSyncing flag keeps a second pass from starting while one runs. The completion listener is
 * called on that worker thread.
 */
package net.obrarex.qualitypulse.proxy;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * SyncEngine — replay offline writes when the tailnet comes back.
 *
 * Triggers:
 *   1. TailnetMonitor transitions offline → reachable
 *   2. start() when the monitor already says reachable
 *
 * Replays each queued request in the order OfflinePostQueue.getAll()
 * returns. 2xx or 3xx → delete from queue, except a redirect to the
 * login page (the session expired). Anything else or a transport error →
 * keep for retry.
 */
public class SyncEngine {

    private static final String TAG = "QP.Sync";
    /**
     * shared() returns null until init has been called.
     */
    private static volatile SyncEngine INSTANCE;

    /**
     * Set under syncPending's lock but cleared by the worker thread, hence volatile.
     */
    private volatile boolean isSyncing = false;

    public interface CompletionListener {
        void onComplete(int replayed, int failed, int remaining);
    }

    /**
     * Only one listener is held; the worker reads it once before calling it.
     */
    private CompletionListener listener;

    private SyncEngine() {
        TailnetMonitor.shared().setListener(new TailnetMonitor.ReachabilityListener() {
            @Override public void onReachabilityChanged(boolean reachable) {
                if (reachable) syncPending();
            }
        });
    }

    public static synchronized SyncEngine init() {
        if (INSTANCE == null) INSTANCE = new SyncEngine();
        return INSTANCE;
    }
    public static SyncEngine shared() { return INSTANCE; }

    public void setCompletionListener(CompletionListener l) { this.listener = l; }

    public void start() {
        if (TailnetMonitor.shared().isReachable()) syncPending();
    }

    public synchronized void syncPending() {
        if (isSyncing) return;
        List<OfflinePostQueue.Entry> entries = OfflinePostQueue.shared().getAll();
        // An empty queue starts no thread and does not call the completion listener.
        if (entries.isEmpty()) return;
        isSyncing = true;
        Log.i(TAG, "Replaying " + entries.size() + " queued requests...");

        new Thread(() -> {
            int replayed = 0, failed = 0;
            // Iterates the snapshot, so entries queued after it was taken wait for a later pass.
            for (OfflinePostQueue.Entry e : entries) {
                // Stops at the first check that finds upstream down; the remaining entries stay
                // queued and are not counted as failed.
                if (!TailnetMonitor.shared().isReachable()) break;
                boolean ok = replay(e);
                if (ok) {
                    OfflinePostQueue.shared().delete(e.id);
                    replayed++;
                    Log.i(TAG, "Replayed: " + e.method + " " + e.url);
                } else {
                    failed++;
                    Log.w(TAG, "Failed: " + e.method + " " + e.url);
                }
            }
            // Counted from the queue itself, so it includes entries skipped by the break and
            // entries added during the pass.
            int remaining = OfflinePostQueue.shared().count();
            Log.i(TAG, "Done: " + replayed + " synced, " + failed + " failed, " + remaining + " remaining");

            // Cleared before the listener and the retry, so the syncPending call below is not
            // turned away.
            isSyncing = false;
            CompletionListener cb = this.listener;
            if (cb != null) cb.onComplete(replayed, failed, remaining);

            // e.g. 5 entries with 2 failures: after 3 s, if upstream is still reachable and the
            // queue non-empty, a new pass replays the whole queue; this repeats while failures
            // remain.
            if (failed > 0 && remaining > 0 && TailnetMonitor.shared().isReachable()) {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                if (TailnetMonitor.shared().isReachable() && OfflinePostQueue.shared().count() > 0) {
                    Log.i(TAG, "Retrying " + OfflinePostQueue.shared().count() + " failed entries");
                    syncPending();
                }
            }
        }).start();
    }

    private boolean replay(OfflinePostQueue.Entry e) {
        String urlStr = e.url;
        // A relative URL such as "/qualitypulse/x" is resolved against ProxyConfig.base(); a
        // missing method is sent as POST.
        if (urlStr.startsWith("/")) urlStr = ProxyConfig.base() + urlStr;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(e.method == null ? "POST" : e.method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Redirects are not followed, so the 3xx status and its Location header can be judged
            // below.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);

            if (e.contentType != null) conn.setRequestProperty("Content-Type", e.contentType);
            if (e.headers != null) {
                for (Map.Entry<String, String> h : e.headers.entrySet()) {
                    String k = h.getKey();
                    if (k == null) continue;
                    String kl = k.toLowerCase();
                    // Content-Type comes from the entry's own field, and the stored Cookie is
                    // skipped so the cookie sent is the current one.
                    if ("content-type".equals(kl) || "cookie".equals(kl)) continue;
                    conn.setRequestProperty(k, h.getValue());
                }
            }

            // Current WebView cookie, falling back to the CookieJar.
            String cookie = CookieManager.getInstance().getCookie(urlStr);
            if (cookie == null || cookie.isEmpty()) cookie = CookieJar.shared().cookieHeader();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            if (e.body != null && e.body.length > 0) {
                conn.setDoOutput(true);
                // The body is written only when non-empty, with its exact length declared; an
                // empty body opens no output stream.
                conn.setFixedLengthStreamingMode(e.body.length);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(e.body);
                out.flush();
                out.close();
            }

            int code = conn.getResponseCode();
            // Response cookies go to CookieJar only; nothing here writes them into the WebView's
            // CookieManager.
            CookieJar.shared().storeFrom(conn.getHeaderFields());

            // 2xx and 3xx count as delivered, except a redirect to the login page; anything else stays queued.
            String location = conn.getHeaderField("Location");
            // e.g. 303 to "/qualitypulse/reports/7" is delivered, 302 to
            // "/qualitypulse/login?next=..." stays queued, and 401 or 500 stays queued.
            return (code >= 200 && code < 400) && !(code >= 300 && location != null && location.contains("/login"));
        } catch (Exception ex) {
            // Timeouts and refused connections end here; the entry stays queued.
            Log.w(TAG, "replay error", ex);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
