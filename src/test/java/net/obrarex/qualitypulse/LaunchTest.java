package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the launch, and the lifecycle of job 21. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launchServesStatusLoadsAppAndDestroyFreesPorts() throws Exception {
        assertEquals("http://127.0.0.1:8347/qualitypulse/", shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("AndroidBridge"));
        JSONObject status = new JSONObject(get("/qualitypulse/_proxy/status").body);
        assertTrue(status.getBoolean("online"));
        assertEquals(0, status.getInt("pending"));
        assertEquals(8347, status.getInt("port"));
        assertEquals(404, get("http://127.0.0.1:8348/nope").code);
        assertEquals(404, get("/qualitypulse/sw.js").code);

        app.pause().stop().destroy();
        app = null;
        new ServerSocket(8347, 1, InetAddress.getByName("127.0.0.1")).close();
        new ServerSocket(8348).close();
    }

    @Test
    public void proxyThatCannotBindShowsToastAndLoadsDirectUrl() throws Exception {
        app.pause().stop().destroy();
        try (ServerSocket taken = new ServerSocket(8347, 1, InetAddress.getByName("127.0.0.1"))) {
            launchApp();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Local proxy failed to start"));
            assertEquals("https://app-portal.example/qualitypulse/", shadowOf(webView()).getLastLoadedUrl());
        }
    }
}
