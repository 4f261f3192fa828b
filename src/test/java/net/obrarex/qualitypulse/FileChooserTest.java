/*
 * Opens file choosers through the WebChromeClient the app installed, catches the chooser Intent
 * the activity starts, and answers it with receiveResult as the picker or camera would. The
 * ValueCallback records the last Uri array it got and counts its calls, so a test can tell a null
 * delivery from no delivery at all. Image accept types add a camera capture intent whose output
 * URI comes from the app's FileProvider; other accept types map to MIME types and get no camera.
 */
package net.obrarex.qualitypulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;

/** Job 19: <input type=file> opens a picker (with a camera option for images) and hands the result back. */
public class FileChooserTest extends AppTestBase {

    /**
     * One-element array holding the latest delivery; it holds null after the app answers with
     * nothing.
     */
    private final Uri[][] delivered = new Uri[1][];
    private int deliveries;

    /**
     * Only the mode and the accept types vary; createIntent returns null, so the chooser the tests
     * see is one the app builds itself.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private Intent choose(WebChromeClient.FileChooserParams params) {
        ValueCallback<Uri[]> callback = uris -> { delivered[0] = uris; deliveries++; };
        // A true return means the app took the request and will answer the callback.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, params));
        return shadowOf(activity()).getNextStartedActivity();
    }

    @Test
    public void imagesOfferTheCameraAndThePhotoGoesBack() throws Exception {
        Intent chooser = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        assertEquals("Select image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The camera intent rides as the chooser's first initial intent.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://net.obrarex.qualitypulse.fileprovider/camera/cap_"));

        // RESULT_OK with no data means the camera took the shot, so the app answers with the
        // output URI it gave the camera.
        shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, delivered[0]);
    }

    @Test
    public void documentTypesAllowSeveralFilesWithoutCamera() throws Exception {
        // ".CSV" maps to the same type as "csv", while "audio" maps to nothing and is dropped, so
        // only two MIME types come back.
        Intent chooser = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf", ".CSV", "audio"));
        assertEquals("Select file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv")}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        Uri a = Uri.parse("content://docs/1"), b = Uri.parse("content://docs/2");
        ClipData clips = ClipData.newRawUri("files", a);
        clips.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(clips);
        // Several picks arrive as ClipData; each item's URI is delivered, in order.
        shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{a, b}, delivered[0]);
    }

    @Test
    public void aPickedFileGoesBackAndCancelOrANewChooserGivesNothing() throws Exception {
        Intent chooser = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // With no accept types at all the picker is opened for any type.
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://docs/report.pdf");
        shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, delivered[0]);

        choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*"));
        // Opening a new chooser while one is pending answers the pending one with null, so the
        // count is two: the earlier pick plus this null.
        Intent second = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
        assertNull(delivered[0]);
        assertEquals(2, deliveries);
        // Cancelling still answers the callback, with null, as the third delivery.
        shadowOf(activity()).receiveResult(second, Activity.RESULT_CANCELED, null);
        assertNull(delivered[0]);
        assertEquals(3, deliveries);
    }
}
