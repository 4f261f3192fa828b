/*
 * Checks switching the upstream between the public and tailnet servers through the
 * /_proxy/upstream endpoint. A switch must report changed, empty DiskCache and drop the session
 * cookie, so that the next request reaches the new host without the old session. The choice must
 * survive relaunch(). The endpoint answers both with and without the /qualitypulse prefix.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.obrarex.qualitypulse.proxy.CookieJar;
import net.obrarex.qualitypulse.proxy.DiskCache;
import net.obrarex.qualitypulse.proxy.ProxyConfig;

import org.json.JSONObject;
import org.junit.Test;

import standins.UpstreamStandIn;

/** Job 10: the server choice, its persistence, and what a switch clears. */
public class ServerChoiceTest extends AppTestBase {

    @Test
    public void switchingServerClearsCacheAndSessionAndPersists() throws Exception {
        // The settings page names the public server when nothing has been chosen.
        assertTrue(get("/_proxy/settings").body.contains("Currently using: <b>Public internet</b>"));
        get("/qualitypulse/reports/1");
        assertEquals(302, post("/qualitypulse/login", "username=inspector&password=secret").code);
        assertTrue(CookieJar.shared().cookieHeader().startsWith("qp_session="));

        JSONObject switched = new JSONObject(get("/_proxy/upstream?mode=tailnet").body);
        assertTrue(switched.getBoolean("changed"));
        assertEquals("https://tailnet-upstream.example", switched.getString("base"));
        assertEquals(0, DiskCache.shared().totalFileCount());
        // Clearing the upstream's request log makes the last logged request the one sent by the
        // GET below.
        upstream.reset();
        assertEquals(200, get("/qualitypulse/reports/2").code);
        UpstreamStandIn.Received sent = upstream.requests().get(upstream.requests().size() - 1);
        assertEquals("tailnet-upstream.example", sent.host);
        // String.valueOf turns a missing Cookie header into "null", so the check passes both when
        // no cookie is sent and when one without qp_session is sent.
        assertFalse(String.valueOf(sent.cookie).contains("qp_session"));
        // Choosing the mode that is already set reports changed as false.
        assertFalse(new JSONObject(get("/qualitypulse/_proxy/upstream?mode=tailnet").body).getBoolean("changed"));

        relaunch();
        assertTrue(ProxyConfig.isTailnet());
        assertTrue(new JSONObject(get("/_proxy/upstream").body).getBoolean("tailnet"));
        assertTrue(get("/qualitypulse/_proxy/settings").body.contains("Currently using: <b>Tailscale (private)</b>"));
        // Switching back afterwards reports a change, which proves that tailnet really was the
        // restored choice.
        assertTrue(new JSONObject(get("/_proxy/upstream?mode=public").body).getBoolean("changed"));
    }
}
