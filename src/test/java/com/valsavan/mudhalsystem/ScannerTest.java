/*
 * Tests the AndroidScanner bridge: the test takes it from the WebView's shadow, calls openCamera,
 * then idles the main looper so the scan task's listeners run. It then checks the JavaScript
 * evaluated in the page or the toast shown.
 */
package com.valsavan.mudhalsystem;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private ShadowWebView web;
    private MainActivity.ScannerInterface scanner;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.myWebView));
        scanner = (MainActivity.ScannerInterface) web.getJavascriptInterface("AndroidScanner");
    }

    @Test
    public void scannedTextReachesThePageQuoted() {
        // Google Play services' scanner and its camera can't run here: the test gives its result
        Barcode barcode = mock(Barcode.class);
        // The raw value holds a double quote and a closing script tag, to check how the bridge
        // escapes the text before it reaches the page.
        when(barcode.getRawValue()).thenReturn("A1\"</script>");
        GmsBarcodeScanner client = mock(GmsBarcodeScanner.class);
        when(client.startScan()).thenReturn(Tasks.forResult(barcode));
        // The static mock only lasts inside this try block, so openCamera must be called inside it
        // to get the mocked client. Closing the block restores the real GmsBarcodeScanning.
        try (MockedStatic<GmsBarcodeScanning> scanning = mockStatic(GmsBarcodeScanning.class)) {
            scanning.when(() -> GmsBarcodeScanning.getClient(ArgumentMatchers.any())).thenReturn(client);
            scanner.openCamera();
            // Tasks.forResult completes at once, but listeners added without an executor run on
            // the main thread, so idling is what delivers the result.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected string shows the quote escaped as \" and the slash in </script> escaped as
        // \/.
        assertEquals("javascript:processScannedBarcode(\"A1\\\"<\\/script>\")", web.getLastEvaluatedJavascript());
    }

    @Test
    public void aFailedScanToastsCancelled() {
        // Here the real scanner client is used, so ML Kit's init provider must be registered
        // first. The test expects the scan to fail here and the failure listener to show its
        // toast.
        Robolectric.setupContentProvider(MlKitInitProvider.class);
        scanner.openCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan dibatalkan", ShadowToast.getTextOfLatestToast());
    }
}
