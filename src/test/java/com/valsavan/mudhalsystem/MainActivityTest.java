/*
 * Tests MainActivity under Robolectric by driving its WebView from outside. Before each test,
 * launch builds a fresh activity and keeps its WebView, that view's shadow, the swipe layout and
 * the WebViewClient the activity installed. Robolectric's WebView loads no pages, so the tests
 * call the client's callbacks themselves, move the main looper's clock and dispatch back presses.
 * They then check what the shadow recorded: loaded URLs, cleared history, data pages and goBack
 * calls, along with swipe state, cookies and toasts.
 */
package com.valsavan.mudhalsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The assertions compare against these strings exactly, so the activity must load the login
     * and home pages at exactly these URLs.
     */
    static final String LOGIN = "https://portal.example/app/partner/login.php";
    static final String HOME = "https://portal.example/app/partner/home.php";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private SwipeRefreshLayout swipe;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the WebView is fully configured before any
        // test reads its settings or bridges.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.myWebView);
        web = shadowOf(webView);
        swipe = activity.findViewById(R.id.swipeRefreshLayout);
        client = web.getWebViewClient();
    }

    @Test
    public void startAsksPermissionsSetsUpTheWebViewAndOpensLogin() {
        // assertArrayEquals compares element by element, so the activity must request these
        // permissions in this order.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(web.getJavascriptInterface("AndroidScanner"));
        assertNotNull(web.getJavascriptInterface("AndroidPrinter"));
        assertEquals(LOGIN, web.getLastLoadedUrl());
    }

    @Test
    public void swipeIsOnlyOnLoginPagesAndReloadsLogin() throws Exception {
        // Page-finished events are what switch the swipe on and off: a home page turns it off and
        // the login page turns it back on.
        client.onPageFinished(webView, HOME);
        assertFalse(swipe.isEnabled());
        client.onPageFinished(webView, LOGIN);
        assertTrue(swipe.isEnabled());

        // Loading HOME first means the LOGIN check below can only pass if the refresh itself
        // loaded the login page.
        webView.loadUrl(HOME);
        // SwipeRefreshLayout exposes no getter for its listener, so the test reads the androidx
        // private field. Renaming that field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a full swipe calls
        listener.setAccessible(true);
        // Starting the spinner lets the final assertion show that finishing the login page stops
        // it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(LOGIN, web.getLastLoadedUrl());
        client.onPageFinished(webView, LOGIN);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void onlyAMainFrameErrorShowsTheConnectionPageWhichCanBePulledToReload() {
        WebResourceRequest request = mock(WebResourceRequest.class);
        // A sub-resource URL. isForMainFrame is not stubbed yet, so the Mockito mock returns false
        // and the first error must not replace the page.
        when(request.getUrl()).thenReturn(Uri.parse(HOME + "/logo.png"));
        WebResourceError error = mock(WebResourceError.class);
        when(error.getDescription()).thenReturn("net::ERR_INTERNET_DISCONNECTED");
        client.onReceivedError(webView, request, error);
        assertNull(web.getLastLoadDataWithBaseURL());

        // This puts the activity on HOME with the swipe disabled, so the final assertion shows
        // that the error page turns it back on.
        client.onPageFinished(webView, HOME);
        when(request.isForMainFrame()).thenReturn(true);
        client.onReceivedError(webView, request, error);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h2>Koneksi Terputus</h2>"));
        client.onPageFinished(webView, web.getLastLoadDataWithBaseURL().baseUrl); // WebView reports a data page by its base URL
        assertTrue(swipe.isEnabled()); // so its pull-to-reload hint works
    }

    @Test
    public void threeIdleMinutesLogOutAndATouchRestartsThem() {
        // The cookie is set here so that its later absence proves the logout cleared cookies.
        CookieManager.getInstance().setCookie(LOGIN, "session=1");
        webView.loadUrl(HOME);
        // Time is measured from the last touch: 2 minutes, then a touch, then 2 more minutes. That
        // is 4 minutes in all but only 2 since the touch, so nothing happens yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(HOME, web.getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        // One more minute makes 3 minutes since the touch, which triggers the logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(CookieManager.getInstance().getCookie(LOGIN));
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(LOGIN, web.getLastLoadedUrl());
        assertEquals("Sesi habis, silakan login kembali.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesLoginGoesBackOnePageOrLeavesWithoutHistory() {
        // Right after start the activity is on the login page, and back sends the task to the
        // background instead of navigating.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A fresh activity is needed because the shadow's moved-to-back flag stays set on the old
        // one.
        launch();
        webView.loadUrl(HOME);
        // The shadow has no real history, so canGoBack has to be set by hand for the back press to
        // take the goBack path.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // On a page with no history, back leaves the app in the same way it does on login.
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
