/*
 * Stand-in for a coating-thickness gauge's embedded web server on the LAN (port 8080). It is not a
 * gauge: GET /stream_url.php answers the "WiFi Streaming URL Setup" form showing the current stream
 * URL, and POST url=... to it stores a new one. main(host, port) runs one alone, as a test host.
 */
package standins;

import fi.iki.elonen.NanoHTTPD;

public class GaugeStandIn extends NanoHTTPD {

    private volatile String streamUrl = "";

    public GaugeStandIn(String host, int port) { super(host, port); }

    public String streamUrl() { return streamUrl; }

    @Override
    public Response serve(IHTTPSession s) {
        if (!s.getUri().equals("/stream_url.php")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        if (s.getMethod() == Method.POST) {
            try {
                String url = UpstreamStandIn.parseForm(UpstreamStandIn.readBody(s)).get("url");
                if (url == null) return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "url missing");
                streamUrl = url;
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad form");
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html",
            "<html><head><title>WiFi Streaming URL Setup</title></head><body><h1>WiFi Streaming URL Setup</h1>"
            + "<form method=post><input name=url value=\"" + streamUrl.replace("\"", "&quot;") + "\">"
            + "<button>Save</button></form></body></html>");
    }

    public static void main(String[] args) throws Exception {
        new GaugeStandIn(args[0], Integer.parseInt(args[1])).start(5000, false);
    }
}
