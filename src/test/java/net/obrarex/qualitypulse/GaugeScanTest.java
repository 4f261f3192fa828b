package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 13's LAN sweep. It runs only through build/scan-gauges-netns.sh, inside a network namespace
 * whose only LAN is 10.77.0.0/24 with one gauge stand-in at 10.77.0.7 (surefire leaves it out of
 * the plain suite). Anywhere else the first assertion stops it before any sweep.
 */
public class GaugeScanTest extends AppTestBase {

    @Test
    public void scanFindsTheGaugeOnTheOwnSubnet() throws Exception {
        JSONObject listener = new JSONObject(get("/_proxy/gauge_listener").body);
        assertEquals("not inside the test's namespace", "10.77.0.1", listener.getString("lan_ip"));
        assertEquals("http://10.77.0.1:8348", listener.getString("base_url"));

        JSONObject scan = new JSONObject(get("/qualitypulse/_proxy/scan_gauges").body);
        assertTrue(scan.getBoolean("ok"));
        JSONArray gauges = scan.getJSONArray("gauges");
        assertEquals(1, gauges.length());
        assertEquals("10.77.0.7", gauges.getJSONObject(0).getString("ip"));
    }
}
