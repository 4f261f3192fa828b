package net.obrarex.qualitypulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the launch starts the proxy and the gauge listener and loads the app through the proxy. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchServesStatusLoadsAppAndDestroyFreesPorts() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = controller.get().getBridge().getWebView();

        assertEquals("http://127.0.0.1:8347/qualitypulse/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"));
        JSONObject status = new JSONObject(get("http://127.0.0.1:8347/qualitypulse/_proxy/status"));
        assertTrue(status.has("online"));
        assertEquals(0, status.getInt("pending"));
        assertEquals(8347, status.getInt("port"));
        assertEquals("Not found", get("http://127.0.0.1:8348/nope"));

        controller.pause().stop().destroy();
        new ServerSocket(8347, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
        new ServerSocket(8348).close();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }
}
