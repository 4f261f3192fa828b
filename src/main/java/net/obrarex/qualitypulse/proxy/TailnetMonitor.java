/*
 * Tracks whether the upstream server answers, combining Android default-network callbacks with a
 * HEAD probe started every 2 seconds from the main looper, each probe on its own thread. Results
 * feed setReachable, which turns reachable on the first success but unreachable only after a run
 * of failures, and posts each change to every listener on the main thread. ProxyInterceptor reads
 * isReachable and reports fetch failures through markUnreachable, while SyncEngine replays its
 * queue on the change back to reachable. init must run before shared() is used, and nothing is
 * probed until start is called.
 */
package net.obrarex.qualitypulse.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity monitor for the Tailnet upstream.
 *
 * Two signals:
 *   • Network reachability — ConnectivityManager default network callback.
 *   • Upstream reachability — a poller that sends HEAD to
 *     /qualitypulse/login every 2 seconds.
 *
 * Reachability goes offline only after FAILURES_BEFORE_OFFLINE consecutive
 * failures; listeners are notified on the main thread.
 */
public class TailnetMonitor {

    private static final String TAG = "QP.Tailnet";
    /**
     * e.g. probes failing at 0, 2 and 4 s turn the state offline on the third; failures reported
     * through markUnreachable or onLost count toward the same run.
     */
    private static final int FAILURES_BEFORE_OFFLINE = 3;

    public interface ReachabilityListener {
        void onReachabilityChanged(boolean reachable);
    }

    private static volatile TailnetMonitor INSTANCE;

    public static synchronized TailnetMonitor init(Context ctx) {
        // Keeps the application context rather than the caller's.
        if (INSTANCE == null) INSTANCE = new TailnetMonitor(ctx.getApplicationContext());
        return INSTANCE;
    }
    public static TailnetMonitor shared() { return INSTANCE; }

    private final ConnectivityManager cm;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Starts true, so until enough failures accumulate every request is treated as reachable.
     */
    private volatile boolean isReachable = true;
    private volatile boolean hasNetwork = true;
    /**
     * Changed only inside synchronized methods.
     */
    private int consecutiveFailures = 0;
    private boolean started = false;
    private Runnable poller;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Copy-on-write so notifyChange can iterate while setListener or addListener modify the list
     * from another thread.
     */
    private final List<ReachabilityListener> listeners = new CopyOnWriteArrayList<>();

    private TailnetMonitor(Context ctx) {
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ── Public API ─────────────────────────────────────────────────

    public boolean isReachable() { return isReachable; }
    public boolean hasNetwork() { return hasNetwork; }

    public void setListener(ReachabilityListener l) {
        // Clears every listener, including those added with addListener.
        listeners.clear();
        if (l != null) listeners.add(l);
    }
    public void addListener(ReachabilityListener l) { if (l != null) listeners.add(l); }
    public void removeListener(ReachabilityListener l) { listeners.remove(l); }

    public void start() {
        if (started) return;
        started = true;

        // Live network state.
        try {
            cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    hasNetwork = true;
                    // The call is a no-op; the real work is the immediate probe.
                    ProxyInterceptor.clearFailureFlag();
                    checkUpstream();   // network up — verify upstream next
                }
                @Override public void onLost(Network network) {
                    hasNetwork = false;
                    // Counts as one failure like any other; losing the network does not force
                    // offline at once.
                    setReachable(false);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "network callback registration failed", e);
        }

        // Upstream poller, every 2 seconds.
        poller = new Runnable() {
            @Override public void run() {
                checkUpstream();
                // Rescheduled right after checkUpstream returns, which is immediately since the
                // probe is threaded, so a slow probe (up to 2 s connect plus 2 s read) can overlap
                // the next.
                main.postDelayed(this, 2000);
            }
        };
        // The first probe runs without delay.
        main.post(poller);
    }

    public void stop() {
        started = false;
        // start() registers a new network callback, so this one goes.
        if (networkCallback != null) try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        // Probe threads already started still finish and can still change the state.
        if (poller != null) main.removeCallbacks(poller);
    }

    /**
     * markReachable(false) counts a single failure rather than going offline at once.
     */
    public synchronized void markReachable(boolean reachable) { setReachable(reachable); }

    /** Records the end of a wake grace period, durationMs from now. */
    public synchronized void enterWakeGrace(long durationMs) {
        wakeGraceUntil = System.currentTimeMillis() + durationMs;
    }
    private volatile long wakeGraceUntil = 0L;

    /** Intentionally a no-op. */
    public synchronized void clearOfflineCooldown() { /* no-op */ }
    /**
     * One failure toward the threshold, not an immediate switch.
     */
    public synchronized void markUnreachable() { setReachable(false); }

    // ── Probe ─────────────────────────────────────────────────────

    public void checkUpstream() {
        new Thread(() -> {
            boolean reachable = false;
            HttpURLConnection conn = null;
            try {
                // Any status below 500 counts as reachable.
                URL url = new URL(ProxyConfig.base() + "/qualitypulse/login");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Connection", "close");
                int code = conn.getResponseCode();
                // e.g. a 302 redirect or a 405 for HEAD counts as reachable; 502 or 503 does not.
                reachable = (code >= 200 && code < 500);
            } catch (Exception e) {
                reachable = false;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Applied after the connection is released, on the probe thread.
            setReachable(reachable);
        }).start();
    }

    // ── State transitions ─────────────────────────────────────────

    private synchronized void setReachable(boolean newValue) {
        // Synchronized, so probe threads, fetch failures and callbacks update the counter one at a
        // time; e.g. failures at 1 and 2 followed by a success reset the count to 0 with no
        // notification.
        if (newValue) {
            consecutiveFailures = 0;
            if (!isReachable) {
                isReachable = true;
                notifyChange(true);
            }
        } else {
            consecutiveFailures++;
            if (consecutiveFailures >= FAILURES_BEFORE_OFFLINE && isReachable) {
                isReachable = false;
                notifyChange(false);
            }
        }
    }

    private synchronized void forceOffline() {
        consecutiveFailures = FAILURES_BEFORE_OFFLINE;
        if (isReachable) {
            isReachable = false;
            notifyChange(false);
        }
    }

    private void notifyChange(boolean reachable) {
        Log.i(TAG, "Reachability changed: " + reachable);
        for (ReachabilityListener l : listeners) {
            // Each listener gets its own post carrying the value, so listeners run after the lock
            // is released and in the order the changes happened.
            main.post(() -> l.onReachabilityChanged(reachable));
        }
    }
}
