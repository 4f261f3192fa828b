package net.obrarex.qualitypulse.proxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Central upstream config for the proxy layer.
 *
 * base() is the upstream base URL: either the public base (default) or the
 * Tailnet base. The choice is persisted in SharedPreferences.
 */
public final class ProxyConfig {

    public static final String PUBLIC_BASE     = "https://public-upstream.example";
    public static final String TAILNET_BASE    = "https://tailnet-upstream.example";

    public static final String SCRIPT_ROOT = "/qualitypulse";
    private static final String PREFS       = "qp_proxy_config";
    private static final String KEY_BASE    = "upstreamBase";

    private static volatile String base = PUBLIC_BASE;
    private static Context appCtx;

    private ProxyConfig() {}

    public static void init(Context ctx) {
        appCtx = ctx.getApplicationContext();
        SharedPreferences p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String u = p.getString(KEY_BASE, PUBLIC_BASE);
        // Any persisted value other than the Tailnet base falls back to the public base.
        base = TAILNET_BASE.equals(u) ? TAILNET_BASE : PUBLIC_BASE;
    }

    /** Tailnet toggle. When on → Tailnet base; when off → public base. Returns true if the base changed. */
    public static boolean setTailnet(boolean on) {
        String newBase = on ? TAILNET_BASE : PUBLIC_BASE;
        if (newBase.equals(base)) return false;
        base = newBase;
        Context ctx = appCtx;
        if (ctx != null) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_BASE, newBase);
            editor.apply();
        }
        return true;
    }

    public static String base() { return base; }
    public static String host() { return base.replace("https://", "").replace("http://", ""); }
    /** True when routing through the Tailnet base. */
    public static boolean isTailnet() { return TAILNET_BASE.equals(base); }

    /** True if this URL's host is one of the upstream hosts. */
    public static boolean isUpstreamUrl(String url) {
        if (url == null) return false;
        String host = android.net.Uri.parse(url).getHost();
        return "public-upstream.example".equals(host) || "tailnet-upstream.example".equals(host);
    }
}
