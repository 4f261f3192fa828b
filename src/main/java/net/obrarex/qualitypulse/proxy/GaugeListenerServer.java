package net.obrarex.qualitypulse.proxy;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obrarex.qualitypulse.MainActivity;

/**
 * Embedded HTTP listener that accepts GET /g/<token> requests and
 * forwards them in the background to the upstream server at
 * base()/qualitypulse/g/<token>, adding the stored gauge key as the
 * "k" query parameter.
 *
 * The gauge key is persisted to SharedPreferences and reloaded when
 * the server starts.
 */
public class GaugeListenerServer extends NanoHTTPD {
    private static final String TAG = "QP.GaugeListener";
    private static final String PREFS_NAME = "qp_gauge_listener";
    private static final String PREF_KEY = "gaugeKey";

    public static final int PORT = 8348;

    // Matches /g/<token> where token is 1-64 URL-safe characters
    private static final Pattern PATH_RE =
        Pattern.compile("^/g/[A-Za-z0-9_-]{1,64}$");

    private static volatile String s_gaugeKey = "";

    /**
     * Sets the gauge key and persists it to SharedPreferences.
     */
    public static void setGaugeKey(String key) {
        s_gaugeKey = key != null ? key : "";
        try {
            Context ctx = MainActivity.appContext;
            if (ctx != null) {
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_KEY, s_gaugeKey)
                    .apply();
            }
        } catch (Exception ignored) {}
    }

    private static void loadPersistedKey() {
        try {
            Context ctx = MainActivity.appContext;
            if (ctx == null) return;
            String v = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_KEY, "");
            if (v != null && !v.isEmpty()) s_gaugeKey = v;
        } catch (Exception ignored) {}
    }

    public GaugeListenerServer() { super(null, PORT); }

    public boolean startServer() {
        loadPersistedKey();
        try {
            start(SOCKET_READ_TIMEOUT, false);
            Log.i(TAG, "Listening on 0.0.0.0:" + PORT + " (key " +
                  (s_gaugeKey.isEmpty() ? "MISSING" : "loaded") + ")");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not bind " + PORT + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.GET) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED,
                "text/plain", "Method not allowed");
        }

        String path = session.getUri();
        Matcher m = PATH_RE.matcher(path);
        if (!m.matches()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND,
                "text/plain", "Not found");
        }

        // Forward to the configured upstream base.
        String target = ProxyConfig.base() + ProxyConfig.SCRIPT_ROOT + path;

        // Preserve any incoming query params and add the gauge key
        // unless a key parameter is already present. Only a request with parameters has its own
        // query: NanoHTTPD keeps the last one on a kept-alive connection.
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        String key = s_gaugeKey;
        if (key != null && !key.isEmpty() &&
            query != null && !session.getParameters().containsKey("k") && !session.getParameters().containsKey("key")) {
            query = query + "&k=" + key;
        } else if ((query == null || query.isEmpty()) && key != null && !key.isEmpty()) {
            query = "k=" + key;
        }
        if (query != null && !query.isEmpty()) target += "?" + query;

        final String finalTarget = target;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(finalTarget).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Encoding", "identity");
                int code = conn.getResponseCode();
                Log.d(TAG, "FWD " + path + " -> " + code);
            } catch (Exception e) {
                Log.w(TAG, "FWD " + path + " failed: " + e.getMessage());
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }, "qp-gauge-fwd").start();

        return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
    }

    /**
     * Best-effort LAN IPv4. Prefers a wlan/eth address, otherwise the first
     * private-range address; skips VPN interfaces and 100.64/10 addresses.
     */
    public static String lanIPv4(Context ctx) {
        String privateIp = "";
        try {
            Enumeration<NetworkInterface> ifaces =
                NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                String n = ni.getName();
                if (ni.isLoopback() || !ni.isUp()) continue;
                if (n.startsWith("utun") || n.startsWith("tun") ||
                    n.startsWith("dummy") || n.startsWith("nordlynx")) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!(a instanceof Inet4Address)) continue;
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    String ip = a.getHostAddress();
                    if (ip == null) continue;
                    if (ip.startsWith("100.")) {
                        try {
                            int second = Integer.parseInt(ip.split("\\.")[1]);
                            if (second >= 64 && second <= 127) continue;
                        } catch (Exception ignore) {}
                    }
                    if (n.startsWith("wlan") || n.startsWith("eth")) return ip;
                    if (privateIp.isEmpty() && (ip.startsWith("192.168.") ||
                            ip.startsWith("10.") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")))
                        privateIp = ip;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "lanIPv4 failed: " + e.getMessage());
        }
        return privateIp;
    }
}
