/*
 * Keeps one process-wide map from cookie name to value and persists it as a flat JSON object in a
 * file under the app's files directory. init must run before shared() returns non-null; the
 * constructor loads the file once, and every storeFrom or clear rewrites the whole file.
 * cookieHeader joins the map into a Cookie header value. Only the name=value pair of each
 * Set-Cookie is kept, so domain, path and expiry are ignored and a later cookie with the same name
 * replaces the earlier one.
 */
package net.obrarex.qualitypulse.proxy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * CookieJar — minimal persistent HTTP cookie store for the URLConnection
 * requests the proxy makes itself, kept in a JSON file.
 *
 * Storage: <appFiles>/support/cookies.json as {name: value, ...}.
 */
public class CookieJar {

    private static final String TAG = "QP.CookieJar";
    private static volatile CookieJar INSTANCE;

    public static synchronized CookieJar init(Context ctx){
        if (INSTANCE == null) INSTANCE = new CookieJar(ctx.getApplicationContext());
        return INSTANCE;
    }
    public static CookieJar shared(){ return INSTANCE; }

    private final Map<String, String> cookies = new HashMap<>();
    private final File file;

    private CookieJar(Context ctx){
        File dir = new File(ctx.getFilesDir(), "support");
        // Make sure the storage directory exists before reading or writing.
        if (!dir.exists()) dir.mkdirs();
        this.file = new File(dir, "cookies.json");
        load();
    }

    /** Build "name=value; name2=value2" for a Cookie: header. */
    public synchronized String cookieHeader(){
        // Returns null rather than an empty string when nothing is stored, so callers that check
        // for null send no Cookie header at all.
        if (cookies.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()){
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Absorb a Set-Cookie response header. Pass the response's header map. */
    public synchronized void storeFrom(Map<String, List<String>> headers){
        if (headers == null) return;
        List<String> set = null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()){
            // HttpURLConnection's header map can carry a null key for the status line, hence the
            // null check; matching ignores case, and only the first matching entry is used.
            if (e.getKey() != null && "set-cookie".equalsIgnoreCase(e.getKey())){
                set = e.getValue();
                break;
            }
        }
        if (set == null) return;
        for (String raw : set){
            if (raw == null) continue;
            int semi = raw.indexOf(';');
            // For "sid=abc; Path=/; HttpOnly" this keeps "sid=abc", which then splits into name
            // "sid" and value "abc".
            String nv = (semi == -1) ? raw : raw.substring(0, semi);
            int eq = nv.indexOf('=');
            // Skips pairs with no '=' or with nothing before it.
            if (eq <= 0) continue;
            String name = nv.substring(0, eq).trim();
            String val  = nv.substring(eq + 1).trim();
            if (!name.isEmpty()) cookies.put(name, val);
        }
        save();
    }

    /** Remove all cookies. */
    public synchronized void clear(){
        cookies.clear();
        save();
    }

    private void save(){
        try {
            JSONObject j = new JSONObject();
            for (Map.Entry<String, String> e : cookies.entrySet()) j.put(e.getKey(), e.getValue());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(j.toString().getBytes("UTF-8"));
            }
        } catch (Exception e){
            Log.w(TAG, "save failed", e);
        }
    }

    private void load(){
        if (!file.exists()) return;
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized to the file and filled by a single read; an empty file leaves
            // the map untouched.
            byte[] buf = new byte[(int) file.length()];
            int n = in.read(buf);
            in.close();
            if (n <= 0) return;
            JSONObject j = new JSONObject(new String(buf, 0, n, "UTF-8"));
            Iterator<String> it = j.keys();
            while (it.hasNext()){
                String k = it.next();
                cookies.put(k, j.optString(k, ""));
            }
        } catch (Exception e){
            Log.w(TAG, "load failed", e);
        }
    }
}
