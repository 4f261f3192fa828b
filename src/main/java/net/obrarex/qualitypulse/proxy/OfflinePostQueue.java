package net.obrarex.qualitypulse.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * OfflinePostQueue stores POST requests for later retry.
 * Uses SQLite for durable persistence.
 */
public class OfflinePostQueue {
    private static final String TAG = "QP.OfflineQueue";
    private static volatile OfflinePostQueue INSTANCE;

    public static class Entry {
        public long id;
        public String url;
        public String method;
        public String contentType;
        public Map<String, String> headers;
        public byte[] body;
    }

    private final Helper helper;

    public static synchronized OfflinePostQueue init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new OfflinePostQueue(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static OfflinePostQueue shared() {
        return INSTANCE;
    }

    private OfflinePostQueue(Context context) {
        File supportDir = new File(context.getFilesDir(), "support");
        if (!supportDir.exists()) supportDir.mkdirs();
        this.helper = new Helper(context, new File(supportDir, "offline_queue.db").getAbsolutePath());
    }

    /**
     * Enqueue a POST for later retry.
     */
    public synchronized long enqueue(String url, String method, String contentType,
                                      Map<String, String> headers, byte[] body) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String headersJson = "{}";
        try {
            JSONObject hjson = new JSONObject();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    hjson.put(e.getKey(), e.getValue());
                }
            }
            headersJson = hjson.toString();
        } catch (Exception e) {
            Log.w(TAG, "headers encode failed", e);
        }

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("method", method != null ? method : "POST");
        values.put("content_type", contentType);
        values.put("headers", headersJson);
        if (body != null) values.put("body", body);
        values.put("timestamp", System.currentTimeMillis() / 1000);
        long id = db.insert("pending_posts", null, values);
        Log.i(TAG, "Queued: " + method + " " + url + " (" + (body != null ? body.length : 0) + " bytes)");
        return id;
    }

    /**
     * Get the count of pending posts.
     */
    public synchronized int count() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM pending_posts", null);
        int count = 0;
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Get all pending posts, oldest first.
     */
    public synchronized List<Entry> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
            "SELECT id, url, method, content_type, headers, body FROM pending_posts ORDER BY timestamp ASC", null);
        List<Entry> entries = new ArrayList<>();
        while (c.moveToNext()) {
            Entry e = new Entry();
            e.id = c.getLong(0);
            e.url = c.getString(1);
            e.method = c.getString(2);
            e.contentType = c.getString(3);
            String headersJson = c.getString(4);
            e.headers = new HashMap<>();
            if (headersJson != null) {
                try {
                    JSONObject hjson = new JSONObject(headersJson);
                    Iterator<String> keys = hjson.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        e.headers.put(k, hjson.optString(k, ""));
                    }
                } catch (Exception ignored) {}
            }
            e.body = c.getBlob(5);
            entries.add(e);
        }
        c.close();
        return entries;
    }

    /**
     * Delete a queued entry.
     */
    public synchronized void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("pending_posts", "id = ?", new String[]{ String.valueOf(id) });
    }

    /**
     * Clear all queued posts.
     */
    public synchronized void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("pending_posts", null, null);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String path) {
            super(context, path, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS pending_posts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "url TEXT NOT NULL," +
                "method TEXT NOT NULL DEFAULT 'POST'," +
                "content_type TEXT," +
                "headers TEXT," +
                "body BLOB," +
                "timestamp INTEGER NOT NULL," +
                "retries INTEGER DEFAULT 0" +
                ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {}
    }
}
