package net.obrarex.qualitypulse.proxy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DiskCache stores responses on disk as .meta/.body pairs:
 *   - .meta: JSON with url, statusCode, contentType, headers, timestamp, bodySize
 *   - .body: raw response body bytes
 * Filenames are the SHA-256 of the URL string.
 * Oldest entries are evicted when the cache exceeds max size.
 * <p>
 * Maintains a set of cached report IDs, filled from the existing
 * .meta files on a background thread at startup.
 */
public class DiskCache {
    private static final String TAG = "QP.DiskCache";
    private static final long MAX_SIZE = 2L * 1024 * 1024 * 1024; // 2 GiB
    private static final Pattern REPORT_ID = Pattern.compile("/reports/(\\d+)");

    private static volatile DiskCache INSTANCE;

    private final File cacheDir;

    private final Set<Integer> cachedReportIdSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean reportIdIndexLoaded = false;

    public static synchronized DiskCache init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DiskCache(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static DiskCache shared() {
        return INSTANCE;
    }

    private DiskCache(Context context) {
        File base = new File(context.getFilesDir(), "support");
        this.cacheDir = new File(base, "ProxyCache");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        new Thread(this::loadReportIdIndex).start();
    }

    private void loadReportIdIndex() {
        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".meta"));
        if (files != null) {
            for (File f : files) {
                try {
                    JSONObject meta = new JSONObject(new String(readAll(f), "UTF-8"));
                    String url = meta.optString("url", "");
                    Matcher m = REPORT_ID.matcher(url);
                    if (m.find()) {
                        cachedReportIdSet.add(Integer.parseInt(m.group(1)));
                    }
                } catch (Exception e) {
                    // skip corrupt meta files
                }
            }
        }
        reportIdIndexLoaded = true;
    }

    private void updateIndexOnPut(String url) {
        Matcher m = REPORT_ID.matcher(url);
        if (m.find()) {
            cachedReportIdSet.add(Integer.parseInt(m.group(1)));
        }
    }

    /**
     * After entries that name a report are deleted: cachedReportIds() rebuilds the index from the
     * .meta files left, as another entry may still name the same report.
     */
    private void reindexReportIds() {
        cachedReportIdSet.clear();
        reportIdIndexLoaded = false;
    }

    /** Store a response on disk. */
    public void put(String url, int statusCode, Map<String, String> headers, String contentType, byte[] body) {
        String key = sha256(url);
        File metaFile = new File(cacheDir, key + ".meta");
        File bodyFile = new File(cacheDir, key + ".body");

        try {
            JSONObject meta = new JSONObject();
            meta.put("url", url);
            meta.put("statusCode", statusCode);
            meta.put("headers", new JSONObject(headers != null ? headers : new HashMap<>()));
            meta.put("contentType", contentType != null ? contentType : "");
            meta.put("timestamp", System.currentTimeMillis());
            meta.put("bodySize", body != null ? body.length : 0);

            try (FileOutputStream metaFos = new FileOutputStream(metaFile)) {
                metaFos.write(meta.toString().getBytes("UTF-8"));
            }

            try (FileOutputStream bodyFos = new FileOutputStream(bodyFile)) {
                if (body != null) bodyFos.write(body);
            }

            updateIndexOnPut(url);
        } catch (Exception e) {
            Log.w(TAG, "put failed for " + url, e);
        }
    }

    /** Retrieve a cached response. Returns null on miss. */
    public CachedResponse get(String url) {
        String key = sha256(url);
        File metaFile = new File(cacheDir, key + ".meta");
        File bodyFile = new File(cacheDir, key + ".body");

        if (!metaFile.exists() || !bodyFile.exists()) return null;

        try {
            byte[] metaBytes = readAll(metaFile);
            JSONObject meta = new JSONObject(new String(metaBytes, "UTF-8"));

            int statusCode = meta.optInt("statusCode", 200);
            String contentType = meta.optString("contentType", "application/octet-stream");
            long timestamp = meta.optLong("timestamp", 0);

            Map<String, String> headers = new HashMap<>();
            JSONObject headersObj = meta.optJSONObject("headers");
            if (headersObj != null) {
                Iterator<String> keys = headersObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    headers.put(k, headersObj.optString(k, ""));
                }
            }

            byte[] body = readAll(bodyFile);
            return new CachedResponse(statusCode, headers, contentType, body, timestamp);
        } catch (Exception e) {
            Log.w(TAG, "get failed for " + url, e);
            return null;
        }
    }

    /** Check if a URL is cached. */
    public boolean has(String url) {
        String key = sha256(url);
        return new File(cacheDir, key + ".meta").exists();
    }

    /** Remove a specific url from the cache. */
    public void remove(String url) {
        String key = sha256(url);
        new File(cacheDir, key + ".meta").delete();
        new File(cacheDir, key + ".body").delete();
        if (REPORT_ID.matcher(url).find()) reindexReportIds();
    }

    /** Get total file count in cache. */
    public int totalFileCount() {
        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".meta"));
        return files != null ? files.length : 0;
    }

    /** Get total size in bytes. */
    public long totalSize() {
        long total = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) total += f.length();
        }
        return total;
    }

    /** Removes the oldest entries (by stored timestamp) until cache is under MAX_SIZE. */
    public void evictIfNeeded() {
        long total = totalSize();
        if (total <= MAX_SIZE) return;

        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".meta"));
        if (files == null) return;

        List<File> metaFiles = new ArrayList<>();
        Collections.addAll(metaFiles, files);
        final Map<File, Long> tsCache = new HashMap<>();
        for (File f : metaFiles) {
            try {
                JSONObject meta = new JSONObject(new String(readAll(f), "UTF-8"));
                tsCache.put(f, meta.optLong("timestamp", f.lastModified()));
            } catch (Exception e) {
                tsCache.put(f, f.lastModified());
            }
        }
        Collections.sort(metaFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(tsCache.get(a), tsCache.get(b));
            }
        });

        for (File metaFile : metaFiles) {
            if (total <= MAX_SIZE) break;
            String baseName = metaFile.getName().replace(".meta", "");
            File bodyFile = new File(cacheDir, baseName + ".body");
            long freed = metaFile.length() + bodyFile.length();
            metaFile.delete();
            bodyFile.delete();
            total -= freed;
        }
        reindexReportIds();
    }

    /** Remove all cached entries whose URL contains any of the given substrings. */
    public int removeContaining(String... substrings) {
        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".meta"));
        if (files == null || substrings == null) return 0;
        int removed = 0;
        boolean removedReport = false;
        for (File f : files) {
            try {
                JSONObject meta = new JSONObject(new String(readAll(f), "UTF-8"));
                String url = meta.optString("url", "");
                boolean match = false;
                for (String sub : substrings) {
                    if (sub != null && !sub.isEmpty() && url.contains(sub)) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    String baseName = f.getName().replace(".meta", "");
                    File bodyFile = new File(cacheDir, baseName + ".body");
                    f.delete();
                    bodyFile.delete();
                    removed++;
                    removedReport |= REPORT_ID.matcher(url).find();
                }
            } catch (Exception e) {
                // skip corrupt or unreadable cache files
            }
        }
        if (removed > 0) Log.i(TAG, "Invalidated " + removed + " cache entries");
        if (removedReport) reindexReportIds();
        return removed;
    }

    /** Remove ALL cached entries. */
    public void clearAll() {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
        reindexReportIds();
    }

    /** Sorted array of cached report IDs. */
    public JSONArray cachedReportIds() {
        JSONArray arr = new JSONArray();
        if (!reportIdIndexLoaded) {
            loadReportIdIndex();
        }
        TreeSet<Integer> sorted = new TreeSet<>(cachedReportIdSet);
        for (int id : sorted) {
            arr.put(id);
        }
        return arr;
    }

    private byte[] readAll(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        byte[] buf = new byte[(int) file.length()];
        int read = 0;
        while (read < buf.length) {
            int n = fis.read(buf, read, buf.length - read);
            if (n <= 0) break;
            read += n;
        }
        fis.close();
        return buf;
    }

    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode());
        }
    }

    public static class CachedResponse {
        public final int statusCode;
        public final Map<String, String> headers;
        public final String contentType;
        public final byte[] body;
        public final long timestamp;

        public CachedResponse(int statusCode, Map<String, String> headers,
                              String contentType, byte[] body, long timestamp) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.contentType = contentType;
            this.body = body;
            this.timestamp = timestamp;
        }
    }
}
