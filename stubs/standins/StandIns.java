/*
 * Starts the stand-ins for the servers the app talks to: the upstream and CDN stand-in on
 * 127.0.0.1:443 (HTTPS, the certificate that the build made) and a gauge on 127.0.0.1:8080.
 * Run from the README's command; tests start the same ones in-process with start().
 */
package standins;

public final class StandIns {

    public static UpstreamStandIn upstream;
    public static GaugeStandIn gauge;

    private StandIns() {}

    /** Starts both once per JVM; the keystore path comes from the build (javax.net.ssl.trustStore). */
    public static synchronized void start() throws Exception {
        if (upstream == null) {
            upstream = new UpstreamStandIn(System.getProperty("javax.net.ssl.trustStore"), 443);
            gauge = new GaugeStandIn("127.0.0.1", 8080);
            gauge.start(5000, true);
        }
        if (!upstream.isAlive()) upstream.start(5000, true);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Upstream and CDN stand-in on https://127.0.0.1:443, gauge stand-in on http://127.0.0.1:8080/stream_url.php");
        System.out.println("Received requests: curl --resolve public-upstream.example:443:127.0.0.1 -k https://public-upstream.example/__stub/log");
        Thread.currentThread().join();
    }
}
