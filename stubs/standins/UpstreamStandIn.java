/*
 * Stand-in for the QualityPulse web server (https://public-upstream.example and
 * https://tailnet-upstream.example, also answering as public-server.example, private-server.example
 * and app-portal.example) and for the CDNs cdn.jsdelivr.net and cdn.datatables.net. It is not the
 * real server: a small HTTPS server on 127.0.0.1:443 that holds a few reports, their tests,
 * attachments and uploaded images in memory and computes every answer from them. A login gives a
 * session; once expireSessions() has run, a request with that session is sent to the login page,
 * as a server does when a session times out. What it received
 * (requests with their Cookie headers, bodies and gauge hits) is read back with requests() or
 * GET /__stub/log.
 */
package standins;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpstreamStandIn extends NanoHTTPD {

    /** One request as the stand-in received it. */
    public static class Received {
        public final String method, host, uri, cookie, referer, body;
        Received(String method, String host, String uri, String cookie, String referer, String body) {
            this.method = method; this.host = host; this.uri = uri; this.cookie = cookie;
            this.referer = referer; this.body = body;
        }
        JSONObject json() throws Exception {
            return new JSONObject().put("method", method).put("host", host).put("uri", uri)
                .put("cookie", cookie == null ? JSONObject.NULL : cookie).put("referer", referer == null ? JSONObject.NULL : referer)
                .put("body", body);
        }
    }

    static class Report {
        final int id; final String title; final List<Integer> tests = new ArrayList<>();
        final List<Integer> attachments = new ArrayList<>(); final List<String> notes = new ArrayList<>();
        Report(int id, String title) { this.id = id; this.title = title; }
    }

    static class Test {
        final int id; final String name; volatile String result = "";
        Test(int id, String name) { this.id = id; this.name = name; }
    }

    public static final String[] STATIC_FILES = {
        "vendor/bootstrap.min.css", "vendor/bootstrap-icons.min.css", "vendor/tom-select.bootstrap5.min.css",
        "vendor/fonts/bootstrap-icons.woff2", "vendor/fonts/bootstrap-icons.woff", "vendor/bootstrap.bundle.min.js",
        "vendor/tom-select.complete.min.js", "vendor/signature-widget.js", "vendor/jspdf.umd.min.js",
        "vendor/pdfjs/pdf.min.js", "vendor/pdfjs/pdf.worker.min.js", "js/positector.js", "js/offline-queue.js",
        "js/offline-pdf.js", "js/capacitor-ble-shim.js", "js/capacitor-download.js", "js/responsive-table.js",
        "logo/alp-2.png", "favicon.svg", "favicon.ico", "icons/icon-192.png", "icons/icon-512.png",
    };
    public static final String[] CDN_FILES = {
        "cdn.jsdelivr.net/npm/jquery@3.7.1/dist/jquery.min.js", "cdn.jsdelivr.net/npm/cropperjs@1.6.2/dist/cropper.min.css",
        "cdn.jsdelivr.net/npm/cropperjs@1.6.2/dist/cropper.min.js", "cdn.jsdelivr.net/npm/qrcode-generator@1.4.4/qrcode.min.js",
        "cdn.jsdelivr.net/npm/chart.js@4/dist/chart.umd.min.js", "cdn.datatables.net/2.3.7/css/dataTables.bootstrap5.css",
        "cdn.datatables.net/2.3.7/css/dataTables.bootstrap5.min.css", "cdn.datatables.net/2.3.7/js/dataTables.js",
        "cdn.datatables.net/2.3.7/js/dataTables.bootstrap5.js", "cdn.datatables.net/responsive/3.0.8/css/responsive.bootstrap5.css",
        "cdn.datatables.net/responsive/3.0.8/css/responsive.bootstrap5.min.css", "cdn.datatables.net/responsive/3.0.8/js/dataTables.responsive.js",
        "cdn.datatables.net/responsive/3.0.8/js/responsive.bootstrap5.js", "cdn.datatables.net/1.13.8/css/dataTables.bootstrap5.min.css",
        "cdn.datatables.net/1.13.8/js/jquery.dataTables.min.js", "cdn.datatables.net/1.13.8/js/dataTables.bootstrap5.min.js",
        "cdn.datatables.net/responsive/2.5.0/css/responsive.bootstrap5.min.css",
        "cdn.datatables.net/responsive/2.5.0/js/dataTables.responsive.min.js",
        "cdn.datatables.net/responsive/2.5.0/js/responsive.bootstrap5.min.js",
    };

    private final Map<Integer, Report> reports = new LinkedHashMap<>();
    private final Map<Integer, Test> tests = new ConcurrentHashMap<>();
    /** Attachment id to the file the inspector uploaded (a PDF, or whatever a test puts there). */
    private final Map<Integer, byte[]> attachments = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Path to the number of further requests for it that fail with 503. */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Session id given at login to whether it has expired; an expired one is sent to the login page. */
    private final Map<String, Boolean> sessionExpired = new ConcurrentHashMap<>();

    public UpstreamStandIn(String keystorePath, int port) throws Exception {
        super("127.0.0.1", port);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        makeSecure(makeSSLSocketFactory(ks, kmf), null);

        reset();
    }

    /** Back to the reports, tests, attachments and uploads it starts with; forgets what it received. */
    public synchronized void reset() {
        reports.clear(); tests.clear(); attachments.clear(); uploads.clear(); lists.clear();
        received.clear(); failures.clear(); sessionExpired.clear();
        Report r1 = new Report(1, "Hull coating inspection");
        Report r2 = new Report(2, "Tank lining survey");
        Report r3 = new Report(3, "Bridge girder DFT");
        for (Report r : new Report[]{r1, r2, r3}) reports.put(r.id, r);
        addTest(r1, 11, "Dry film thickness"); addTest(r1, 12, "Adhesion pull-off");
        addTest(r2, 21, "Holiday test"); addTest(r3, 31, "Surface profile");
        r1.attachments.add(101); r1.attachments.add(102); r2.attachments.add(201);
        for (int a : new int[]{101, 102, 201}) attachments.put(a, pdf("Attachment " + a));
        uploads.put("weld-1.png", png(0xd9, 0x47, 0x06));
        uploads.put("panel-2.png", png(0x05, 0x96, 0x69));
        lists.put("jobs", new ArrayList<>(List.of("Dock 4 repaint")));
        lists.put("clients", new ArrayList<>(List.of("Harbour Authority")));
        lists.put("gauges", new ArrayList<>(List.of("PosiTector 6000")));
    }

    private void addTest(Report r, int id, String name) { r.tests.add(id); tests.put(id, new Test(id, name)); }

    // ── What tests and runs read back or set ─────────────────────────

    public List<Received> requests() { synchronized (received) { return new ArrayList<>(received); } }
    public String testResult(int testId) { return tests.get(testId).result; }
    public void putAttachment(int id, byte[] body) { attachments.put(id, body); }
    /** The next {@code times} requests for {@code path} fail with 503. */
    public void failNext(String path, int times) { failures.put(path, times); }
    /** Every session given so far expires, as on a server whose sessions timed out. */
    public void expireSessions() { sessionExpired.replaceAll((id, expired) -> true); }

    // ── Serving ──────────────────────────────────────────────────────

    @Override
    public Response serve(IHTTPSession s) {
        String body = "";
        Map<String, String> form = new HashMap<>();
        try {
            if (s.getMethod() == Method.POST) {
                body = readBody(s);
                form = parseForm(body);
            }
        } catch (Exception e) {
            return text(Response.Status.BAD_REQUEST, "bad body");
        }
        String host = s.getHeaders().getOrDefault("host", "").replaceAll(":\\d+$", "");
        // NanoHTTPD keeps the last query string on a kept-alive connection; only a request with parameters has one.
        String query = s.getParameters().isEmpty() ? null : s.getQueryParameterString();
        String uri = s.getUri() + (query == null || query.isEmpty() ? "" : "?" + query);
        if (!s.getUri().startsWith("/__stub/")) {
            received.add(new Received(s.getMethod().name(), host, uri, s.getHeaders().get("cookie"),
                s.getHeaders().get("referer"), body));
        }
        Integer left = failures.get(s.getUri());
        if (left != null && left > 0) {
            failures.put(s.getUri(), left - 1);
            return text(Response.Status.SERVICE_UNAVAILABLE, "temporarily unavailable");
        }
        Matcher session = Pattern.compile("qp_session=([^;\\s]+)").matcher(String.valueOf(s.getHeaders().get("cookie")));
        if (session.find() && sessionExpired.getOrDefault(session.group(1), false) && !s.getUri().endsWith("/login")) {
            return redirect("/qualitypulse/login");
        }
        try {
            if (host.startsWith("cdn.")) return cdn(host + s.getUri());
            return s.getMethod() == Method.POST ? post(s, form) : get(s);
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response get(IHTTPSession s) throws Exception {
        String p = s.getUri();
        Matcher m;
        if (p.equals("/__stub/log")) {
            JSONArray arr = new JSONArray();
            for (Received r : requests()) arr.put(r.json());
            return json(new JSONObject().put("requests", arr).toString());
        }
        if (!p.startsWith("/qualitypulse/")) return notFound();
        p = p.substring("/qualitypulse".length());
        if (p.equals("/login")) return page("Sign in", "<form method=post action='/qualitypulse/login'>"
            + "<input name=username><input name=password type=password><button>Sign in</button></form>");
        if (p.equals("/")) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Report r : reports.values()) sb.append(link("/qualitypulse/reports/" + r.id, r.title));
            return page("Dashboard", sb.append("</ul><a class='btn' href='/qualitypulse/jobs/new'>New job</a>").toString());
        }
        if ((m = Pattern.compile("/(jobs|clients|gauges)").matcher(p)).matches()) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (String n : lists.get(m.group(1))) sb.append("<li>").append(n).append("</li>");
            return page(m.group(1), sb.append("</ul>").toString());
        }
        if ((m = Pattern.compile("/reports/(\\d+)(/pdf|/export\\.csv)?").matcher(p)).matches()) {
            Report r = reports.get(Integer.parseInt(m.group(1)));
            if (r == null) return notFound();
            if ("/pdf".equals(m.group(2))) return bytes("application/pdf", pdf(reportText(r)));
            if ("/export.csv".equals(m.group(2))) {
                StringBuilder csv = new StringBuilder("test,result\n");
                for (int t : r.tests) csv.append(tests.get(t).name).append(',').append(tests.get(t).result).append('\n');
                Response resp = bytes("text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
                resp.addHeader("Content-Disposition", "attachment; filename=\"report-" + r.id + ".csv\"");
                return resp;
            }
            StringBuilder sb = new StringBuilder("<h1>" + r.title + "</h1><ul>");
            for (int t : r.tests) {
                Test test = tests.get(t);
                sb.append("<li><a href='/qualitypulse/tests/").append(t).append("/view'>").append(test.name)
                  .append("</a>: <span class='result'>").append(test.result).append("</span></li>");
            }
            sb.append("</ul><ul>");
            for (int a : r.attachments) sb.append(link("/qualitypulse/reports/attachments/" + a + "/view", "Attachment " + a));
            for (String n : r.notes) sb.append("<p class='note'>").append(n).append("</p>");
            sb.append("</ul>").append(link("/qualitypulse/reports/" + r.id + "/export.csv?download=1", "Export CSV"));
            return page(r.title, sb.toString());
        }
        if ((m = Pattern.compile("/tests/(\\d+)/view").matcher(p)).matches()) {
            Test t = tests.get(Integer.parseInt(m.group(1)));
            if (t == null) return notFound();
            return page(t.name, "<h1>" + t.name + "</h1><p class='result'>" + t.result + "</p>"
                + "<form method=post action='/qualitypulse/tests/" + t.id + "/result'><input name=result></form>");
        }
        if ((m = Pattern.compile("/reports/attachments/(\\d+)/view").matcher(p)).matches()) {
            byte[] a = attachments.get(Integer.parseInt(m.group(1)));
            if (a == null) return notFound();
            return bytes(a.length > 0 && a[0] == '%' ? "application/pdf" : "text/html", a);
        }
        if ((m = Pattern.compile("/api/report/(\\d+)/data").matcher(p)).matches()) {
            Report r = reports.get(Integer.parseInt(m.group(1)));
            if (r == null) return notFound();
            JSONObject o = new JSONObject().put("id", r.id).put("title", r.title);
            JSONArray ts = new JSONArray(), as = new JSONArray();
            for (int t : r.tests) ts.put(new JSONObject().put("id", t).put("name", tests.get(t).name).put("result", tests.get(t).result));
            for (int a : r.attachments) as.put(new JSONObject().put("id", a));
            o.put("tests", ts).put("attachments", as);
            if ("1".equals(s.getParms().get("images"))) o.put("images", new JSONArray(uploads.keySet()));
            return json(o.toString());
        }
        if (p.equals("/api/proxy/pages")) {
            JSONArray app = new JSONArray(List.of("/", "/jobs", "/clients", "/gauges"));
            JSONArray rep = new JSONArray(), img = new JSONArray();
            for (Report r : reports.values()) {
                rep.put("/reports/" + r.id).put("/api/report/" + r.id + "/data");
                for (int t : r.tests) rep.put("/tests/" + t + "/view");
                for (int a : r.attachments) rep.put("/reports/attachments/" + a + "/view");
            }
            for (String u : uploads.keySet()) img.put("/static/uploads/" + u);
            return json(new JSONObject().put("app_pages", app).put("report_pages", rep).put("image_urls", img).toString());
        }
        if ((m = Pattern.compile("/g/([A-Za-z0-9_-]+)").matcher(p)).matches()) return text(Response.Status.OK, "ok");
        if (p.startsWith("/static/uploads/")) {
            byte[] img = uploads.get(p.substring("/static/uploads/".length()));
            return img == null ? notFound() : bytes("image/png", img);
        }
        if (p.startsWith("/static/") && List.of(STATIC_FILES).contains(p.substring("/static/".length()))) return asset(p);
        return notFound();
    }

    private Response post(IHTTPSession s, Map<String, String> form) {
        String p = s.getUri().replaceFirst("^/qualitypulse", "");
        boolean xhr = "XMLHttpRequest".equals(s.getHeaders().get("x-requested-with"));
        Matcher m;
        if (p.equals("/login")) {
            if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                return text(Response.Status.UNAUTHORIZED, "username and password required");
            }
            String id = UUID.randomUUID().toString();
            sessionExpired.put(id, false);
            Response r = redirect("/qualitypulse/");
            r.addHeader("Set-Cookie", "qp_session=" + id + "; Path=/");
            return r;
        }
        if ((m = Pattern.compile("/tests/(\\d+)/result").matcher(p)).matches()) {
            Test t = tests.get(Integer.parseInt(m.group(1)));
            if (t == null) return notFound();
            t.result = form.getOrDefault("result", "");
            return xhr ? json("{\"ok\":true}") : redirect("/qualitypulse/tests/" + t.id + "/view");
        }
        if ((m = Pattern.compile("/reports/(\\d+)/notes").matcher(p)).matches()) {
            Report r = reports.get(Integer.parseInt(m.group(1)));
            if (r == null) return notFound();
            r.notes.add(form.getOrDefault("note", ""));
            return xhr ? json("{\"ok\":true}") : redirect("/qualitypulse/reports/" + r.id);
        }
        if ((m = Pattern.compile("/(jobs|clients|gauges)/new").matcher(p)).matches()) {
            String name = form.getOrDefault("name", "");
            if (name.isEmpty()) return text(Response.Status.BAD_REQUEST, "name required");
            lists.get(m.group(1)).add(name);
            return xhr ? json("{\"ok\":true}") : redirect("/qualitypulse/" + m.group(1));
        }
        return notFound();
    }

    private Response cdn(String hostAndPath) {
        // Only the names listed in CDN_FILES are served and every other path gets 404, unlike the
        // real jsDelivr and DataTables CDNs, which serve any published file.
        if (!List.of(CDN_FILES).contains(hostAndPath)) return notFound();
        return asset(hostAndPath);
    }

    /** A static file: its body is made from its name, its Content-Type from its extension. */
    private Response asset(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "css": return bytes("text/css; charset=utf-8", ("/* " + name + " */ body{margin:0}").getBytes(StandardCharsets.UTF_8));
            // Each .js file, CDN libraries included, is a one-line comment naming the file plus a
            // counter increment on window.__loaded, not the real library code that
            // cdn.jsdelivr.net serves; CSS and font bodies are likewise made from the file name.
            case "js": return bytes("application/javascript; charset=utf-8", ("/* " + name + " */ window.__loaded=(window.__loaded||0)+1;").getBytes(StandardCharsets.UTF_8));
            case "woff": case "woff2": return bytes("font/" + ext, ((ext.equals("woff") ? "wOFF" : "wOF2") + name).getBytes(StandardCharsets.UTF_8));
            case "png": return bytes("image/png", png(0x3b, 0x82, 0xf6));
            case "svg": return bytes("image/svg+xml", "<svg xmlns='http://www.w3.org/2000/svg' width='16' height='16'><rect width='16' height='16' fill='#3b82f6'/></svg>".getBytes(StandardCharsets.UTF_8));
            default: return bytes("image/x-icon", new byte[]{0, 0, 1, 0, 0, 0});
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private static String link(String href, String text) { return "<li><a href='" + href + "'>" + text + "</a></li>"; }

    private static Response page(String title, String body) {
        return bytes("text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=utf-8><title>" + title
            + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private String reportText(Report r) {
        StringBuilder sb = new StringBuilder(r.title);
        for (int t : r.tests) sb.append(" / ").append(tests.get(t).name).append(": ").append(tests.get(t).result);
        return sb.toString();
    }

    private static Response bytes(String type, byte[] b) {
        return newFixedLengthResponse(Response.Status.OK, type, new java.io.ByteArrayInputStream(b), b.length);
    }
    private static Response json(String s) { return newFixedLengthResponse(Response.Status.OK, "application/json", s); }
    private static Response text(Response.Status st, String s) { return newFixedLengthResponse(st, "text/plain", s); }
    private static Response notFound() { return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<html><body>Not found</body></html>"); }
    private static Response redirect(String to) {
        Response r = newFixedLengthResponse(new Response.IStatus() {
            @Override public String getDescription() { return "302 Found"; }
            @Override public int getRequestStatus() { return 302; }
        }, "text/html", "");
        r.addHeader("Location", to);
        return r;
    }

    static String readBody(IHTTPSession s) throws Exception {
        int len = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) { int n = s.getInputStream().read(b, off, len - off); if (n < 0) break; off += n; }
        return new String(b, 0, off, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (body.trim().startsWith("{")) {
            JSONObject o = new JSONObject(body);
            for (String k : o.keySet()) out.put(k, o.optString(k));
            return out;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** A one-page PDF that shows the given text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 40 750 Td (" + text.replace("(", "[").replace(")", "]") + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An 8x8 PNG of one colour. */
    static byte[] png(int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 8; y++) { raw.write(0); for (int x = 0; x < 8; x++) { raw.write(r); raw.write(g); raw.write(b); } }
            Deflater d = new Deflater(); d.setInput(raw.toByteArray()); d.finish();
            byte[] buf = new byte[1024]; int n = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t); out.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
