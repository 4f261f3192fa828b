/*
 * The Android host's part, done by Robolectric: sets a WebView package, builds MainActivity as
 * Android would launch it, keeps its main looper running in real time (TailnetMonitor's 2 s poller
 * needs that) and holds until the process is stopped. Meanwhile the app answers on
 * http://127.0.0.1:8347 and :8348 exactly as it would to the WebView.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;

import net.obrarex.qualitypulse.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Tells Capacitor's Bridge that a current WebView is installed. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Runs the main looper in real time for the given milliseconds. */
    public static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        installWebView();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("QualityPulse is running; the WebView loaded "
            + shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Try: curl http://127.0.0.1:8347/qualitypulse/_proxy/status");
        while (true) runLooper(60_000);
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
