package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standins.StandIns;

/** Jobs 12 and 13: the gauge listener on :8348 and the gauge LAN tools. */
public class GaugeTest extends AppTestBase {

    private static final String LISTENER = "http://127.0.0.1:8348";

    @Test
    public void readingsAreForwardedWithTheStoredKeyKeptAcrossLaunches() throws Exception {
        // Stores K1 as the key appended to readings that carry none of their own.
        assertEquals("{\"ok\":true}", get("/qualitypulse/_proxy/gauge_key?k=K1").body);
        // The listener answers "OK" before the reading is forwarded.
        Reply r = get(LISTENER + "/g/tok-1");
        assertEquals(200, r.code);
        assertEquals("OK", r.body);
        get(LISTENER + "/g/tok_2?k=own");
        waitFor("forwarded", () -> received("GET", "/qualitypulse/g/tok-1?k=K1") == 1
            && received("GET", "/qualitypulse/g/tok_2?k=own") == 1);

        // relaunch resets s_gaugeKey to an empty string, so K1 showing up on tok3 means the key
        // was read back from the app's data.
        relaunch();
        get(LISTENER + "/g/tok3");
        waitFor("forwarded after relaunch", () -> received("GET", "/qualitypulse/g/tok3?k=K1") == 1);
        get("/_proxy/gauge_key?k=");
        get(LISTENER + "/g/tok4");
        waitFor("forwarded without key", () -> received("GET", "/qualitypulse/g/tok4") == 1);
        // An empty k clears the stored key, so tok4 goes out with no query.
        assertEquals(0, received("GET", "/qualitypulse/g/tok4?k=K1"));
    }

    @Test
    public void listenerRefusesOtherMethodsAndPathsAndReportsItsAddress() throws Exception {
        assertEquals(405, request("POST", LISTENER + "/g/tok", "x=1").code);
        // %21 decodes to "!", and the listener refuses that token.
        assertEquals(404, get(LISTENER + "/g/bad%21").code);
        assertEquals(404, get(LISTENER + "/qualitypulse/").code);
        JSONObject info = new JSONObject(get("/qualitypulse/_proxy/gauge_listener").body);
        assertEquals(8348, info.getInt("port"));
        // base_url is empty when the listener reports itself disabled.
        assertEquals(info.getBoolean("enabled") ? "http://" + info.getString("lan_ip") + ":8348" : "", info.getString("base_url"));
    }

    @Test
    public void gaugeToolsFetchAndSetTheStreamUrlAndRefuseBadIps() throws Exception {
        JSONObject set = new JSONObject(get("/_proxy/gauge_set_stream_url?ip=127.0.0.1&url="
            + java.net.URLEncoder.encode(UPSTREAM + "/qualitypulse/g/abc", "UTF-8")).body);
        assertTrue(set.getBoolean("ok"));
        assertEquals(UPSTREAM + "/qualitypulse/g/abc", StandIns.gauge.streamUrl());
        Reply page = get("/qualitypulse/_proxy/gauge_fetch?ip=127.0.0.1&path=stream_url.php");
        assertEquals(200, page.code);
        assertTrue(page.body.contains("WiFi Streaming URL Setup"));
        assertTrue(page.body.contains(UPSTREAM + "/qualitypulse/g/abc"));
        // A gauge address with a port, asking for another path, gets 404.
        assertEquals(404, get("/_proxy/gauge_fetch?ip=127.0.0.1:8080&path=/other").code);

        // A missing ip, a host name in place of an address, a missing url and an ip with extra
        // characters each give 400.
        assertEquals(400, get("/_proxy/gauge_fetch").code);
        assertEquals(400, get("/_proxy/gauge_fetch?ip=gauge.local").code);
        assertEquals(400, get("/_proxy/gauge_set_stream_url?ip=127.0.0.1").code);
        assertEquals(400, get("/_proxy/gauge_set_stream_url?ip=1.2.3.4;rm&url=x").code);
    }
}
