package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.obrarex.qualitypulse.proxy.DiskCache;

import org.json.JSONObject;
import org.junit.Test;

import standins.UpstreamStandIn;

/** Jobs 2, 3, 4 and 11: GETs through the proxy online and offline, and its local endpoints; kept-alive queries (also job 12). */
public class ProxyGetTest extends AppTestBase {

    @Test
    public void onlineGetForwardsCachesInjectsShimAndServesCacheFirst() throws Exception {
        // The Referer names the proxy; the upstream must see it rewritten to its own address.
        Reply page = get("/qualitypulse/reports/1", "Referer", PROXY + "/qualitypulse/");
        assertEquals(200, page.code);
        // Online the shim's condition is false, so the page is not marked offline.
        assertTrue(page.body.contains("if(false)document.documentElement.classList.add('qp-offline')"));
        // The hiding style is placed inside head.
        assertTrue(page.body.indexOf("qp-offline-hide") < page.body.indexOf("</head>"));
        UpstreamStandIn.Received sent = upstream.requests().get(upstream.requests().size() - 1);
        assertEquals("/qualitypulse/reports/1", sent.uri);
        assertEquals(UPSTREAM + "/qualitypulse/", sent.referer);
        // Cache keys are upstream URLs, not proxy URLs.
        assertNotNull(DiskCache.shared().get(UPSTREAM + "/qualitypulse/reports/1"));

        // Within the TTL the cached copy answers even while the upstream fails; no-cache bypasses it.
        upstream.failNext("/qualitypulse/reports/1", 2);
        // Inside the TTL the cached page is served; the armed failure only shows once no-cache
        // makes the proxy go upstream.
        assertEquals(200, get("/qualitypulse/reports/1").code);
        assertEquals(503, get("/qualitypulse/reports/1", "Cache-Control", "no-cache").code);

        Reply head = request("HEAD", PROXY + "/qualitypulse/tests/11/view", null);
        assertEquals(200, head.code);
        // A HEAD reply carries no body.
        assertEquals("", head.body);
    }

    @Test
    public void cachePolicyKeepsOnlyRealMediaAndStripsCacheBusters() throws Exception {
        upstream.putAttachment(102, "<html>login</html>".getBytes("UTF-8"));
        // A login page under an attachment path is passed on but not cached, because it is not
        // real media.
        assertEquals(200, get("/qualitypulse/reports/attachments/102/view").code);
        assertFalse(DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/102/view"));
        get("/qualitypulse/reports/attachments/101/view");
        assertTrue(DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/101/view"));

        get("/qualitypulse/static/js/positector.js?_=123&v=2");
        // The "_" cache buster is dropped from the key while v=2 stays.
        assertTrue(DiskCache.shared().has(UPSTREAM + "/qualitypulse/static/js/positector.js?v=2"));
        get("/qualitypulse/static/vendor/bootstrap.min.css?1a2b3c4d5e");
        // A bare query with no name is dropped from the key entirely.
        assertTrue(DiskCache.shared().has(UPSTREAM + "/qualitypulse/static/vendor/bootstrap.min.css"));
        // A 404 HTML page under a .js name is not a script and is not cached.
        get("/qualitypulse/static/js/missing.js");
        assertFalse(DiskCache.shared().has(UPSTREAM + "/qualitypulse/static/js/missing.js"));
    }

    @Test
    public void offlineGetServesCacheElseAnErrorPerKindOfPath() throws Exception {
        get("/qualitypulse/reports/1");
        get("/qualitypulse/static/vendor/bootstrap.min.css");
        // Puts an HTML body under an attachment path straight into the cache, to see what offline
        // serving does with it.
        DiskCache.shared().put(UPSTREAM + "/qualitypulse/reports/attachments/101/view", 200, null,
            "text/html", "<html>expired</html>".getBytes("UTF-8"));
        goOffline();

        Reply cached = get("/qualitypulse/reports/1");
        assertEquals(200, cached.code);
        assertTrue(cached.body.contains("Hull coating inspection"));
        // Offline the shim's condition turns true.
        assertTrue(cached.body.contains("if(true)document.documentElement.classList.add('qp-offline')"));
        // The _=9 query is stripped before the lookup, so the copy cached without a query answers.
        assertEquals(200, get("/qualitypulse/static/vendor/bootstrap.min.css?_=9").code);
        // Offline, uncached paths get different answers: a static file 404, an API path 503 with a
        // JSON error, a PDF 500, and /jobs 204.
        assertEquals(404, get("/qualitypulse/static/vendor/bootstrap-icons.min.css").code);
        Reply api = get("/qualitypulse/api/report/2/data");
        assertEquals(503, api.code);
        assertEquals("offline", new JSONObject(api.body).getString("error"));
        assertEquals(500, get("/qualitypulse/reports/2/pdf").code);
        assertEquals(204, get("/qualitypulse/jobs").code);
        // The HTML entry under a media path is not served; it gets 204 and is removed from the
        // cache.
        assertEquals(204, get("/qualitypulse/reports/attachments/101/view").code);
        assertFalse(DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/101/view"));
    }

    @Test
    public void upstreamFailureWhileOnlineFallsBackToCache() throws Exception {
        get("/qualitypulse/tests/12/view", "Cache-Control", "no-cache");
        // TailnetMonitor still reports online, so only the fetch itself fails.
        upstream.stop();
        Reply r = get("/qualitypulse/tests/12/view", "Cache-Control", "no-cache");
        // no-cache skipped the cache while the upstream answered, but a failed fetch still falls
        // back to the cached copy.
        assertEquals(200, r.code);
        assertTrue(r.body.contains("Adhesion pull-off"));
    }

    @Test
    public void reportDataPrimesItsAttachmentPdfs() throws Exception {
        // Fetching a report's data starts background fetches of its attachments; the wait polls
        // because they finish after the reply.
        assertEquals(200, get("/qualitypulse/api/report/1/data").code);
        waitFor("attachments primed", () ->
            DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/101/view")
            && DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/102/view"));
        byte[] pdf = DiskCache.shared().get(UPSTREAM + "/qualitypulse/reports/attachments/101/view").body;
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        // Attachment 201 is not primed by report 1's data.
        assertFalse(DiskCache.shared().has(UPSTREAM + "/qualitypulse/reports/attachments/201/view"));
    }

    @Test
    public void localEndpointsAnswerFromTheCache() throws Exception {
        get("/qualitypulse/reports/3");
        get("/qualitypulse/static/uploads/panel-2.png");
        // Only report 3's page is cached, so the list holds 3.
        assertEquals("[3]", new JSONObject(get("/qualitypulse/_proxy/cached-reports").body).getJSONArray("ids").toString());
        // A POST to a report's notes drops that report from the list.
        post("/qualitypulse/reports/3/notes", "note=Rust", "X-Requested-With", "XMLHttpRequest");
        assertEquals("[]", new JSONObject(get("/qualitypulse/_proxy/cached-reports").body).getJSONArray("ids").toString());
        // The /_proxy prefix reaches the local endpoints just as /qualitypulse/_proxy does; a
        // cached image comes back as a base64 PNG data URL.
        String data = new JSONObject(get("/_proxy/image-b64/panel-2.png").body).getString("data");
        assertTrue(data.startsWith("data:image/png;base64,iVBOR"));
        // An image not in the cache gives null data rather than an error.
        assertTrue(new JSONObject(get("/qualitypulse/_proxy/image-b64/weld-1.png").body).isNull("data"));
        JSONObject status = new JSONObject(get("/_proxy/status").body);
        assertTrue(status.getBoolean("online"));
        // The status reply has no ids field.
        assertNull(status.optJSONArray("ids"));
    }

    @Test
    public void eachRequestOnAKeptAliveConnectionCarriesOnlyItsOwnQuery() throws Exception {
        // Two GETs share one socket per server; the second carries no query of its own.
        getOnOneConnection(8347, "/qualitypulse/jobs?page=2", "/qualitypulse/clients");
        getOnOneConnection(8348, "/g/tokA?r=9", "/g/tokB");
        List<String> uris = new ArrayList<>();
        // Polls until both readings are forwarded; tokB is matched by prefix so the wait ends even
        // if it picked up tokA's query, leaving the exact checks below to fail with the full list.
        waitFor("both readings forwarded", () -> {
            uris.clear();
            for (UpstreamStandIn.Received r : upstream.requests()) uris.add(r.uri);
            return uris.contains("/qualitypulse/g/tokA?r=9") && uris.stream().anyMatch(u -> u.startsWith("/qualitypulse/g/tokB"));
        });
        assertTrue(uris.toString(), uris.contains("/qualitypulse/jobs?page=2"));
        assertTrue(uris.toString(), uris.contains("/qualitypulse/clients"));
        // tokB must arrive with no query, not with r=9.
        assertTrue(uris.toString(), uris.contains("/qualitypulse/g/tokB"));
    }

    /** GETs sent one after another over one kept-alive connection, as the WebView sends them; each reply read whole. */
    @SuppressWarnings("deprecation")
    private static void getOnOneConnection(int port, String... paths) throws Exception {
        // One socket carries every request, the way the WebView keeps a connection alive.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            for (String path : paths) {
                // HTTP/1.1 with no Connection header keeps the connection open for the next
                // request.
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes("UTF-8"));
                int length = 0;
                // Reads header lines up to the blank one; DataInputStream.readLine is deprecated,
                // which is why the method suppresses the warning.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    // 15 is the length of "content-length:".
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                // Reading exactly the body leaves the stream at the start of the next reply;
                // length stays 0 when no Content-Length is sent.
                in.readFully(new byte[length]);
            }
        }
    }
}
