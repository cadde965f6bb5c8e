/*
 * Drives GameWebView, the overlay GameActivity keeps in m_web_view_manager, by calling its
 * WebViewClient's callbacks by hand and reading its private views by reflection. Visibility is
 * read as one list of frame, progress bar, page and close button, and every message sent to native
 * code is read back from the game log tag. Loads started through showWebViewURL, showWebViewHTML
 * or hideWebView are seen only after the main looper is idled.
 */
package com.meldalia.client;

import static com.meldalia.client.GameActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {
    private static final String URL = "https://games.example.com/shop";
    /**
     * A WebFormCallback with nothing before the #ng-command: fragment, carrying the close command.
     */
    private static final String CLOSE = "WebFormCallback #ng-command:{\"close\":\"true\"}";
    private GameActivity game;
    private GameWebView form;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        Launch.install();
        game = (GameActivity) Launch.start();
        form = field(game, "m_web_view_manager");
        web = field(form, "m_web_view");
        client = shadowOf(web).getWebViewClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Visibility of the overlay, its progress bar, the page and the close button. */
    private List<Integer> visibility() throws ReflectiveOperationException {
        return List.of(((View) field(form, "m_frame")).getVisibility(), ((View) field(form, "m_progress_bar")).getVisibility(),
                web.getVisibility(), ((View) field(form, "m_close_button")).getVisibility());
    }

    private static List<String> nativeCalls() {
        return ShadowLog.getLogsForTag("game").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void urlLoadsWithClientIdAndPageEventsDriveOverlay() throws Exception {
        form.showWebViewURL(URL);
        idle();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The X-Client-ID header must carry GameHelper.getUuid's value.
        assertEquals(GameHelper.getUuid(game), shadowOf(web).getLastAdditionalHttpHeaders().get("X-Client-ID"));

        client.onPageStarted(web, URL, null);
        // While loading, the frame and progress bar show; the page and close button stay hidden.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), visibility());
        client.onPageFinished(web, URL);
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), visibility());
        assertTrue(nativeCalls().contains("WebFormCallback " + URL));

        client.onPageFinished(web, "https://pay.example.org/checkout");
        // A finished page at another URL, here on another host, also shows the close button.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE), visibility());
    }

    @Test
    public void commandUrlsAndCloseButtonGoToNativeCode() throws Exception {
        String command = URL + "#ng-command:{\"buy\":\"1\"}";
        // A URL with #ng-command: is reported to native code and returns true so the WebView does
        // not load it; a plain URL returns false.
        assertTrue(client.shouldOverrideUrlLoading(web, command));
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
        ((View) field(form, "m_close_button")).performClick();

        List<String> calls = nativeCalls();
        // Only the last two calls are compared, since earlier entries such as the configuration
        // line are also logged; subList needs at least two.
        assertEquals(List.of("WebFormCallback " + command, CLOSE), calls.subList(calls.size() - 2, calls.size()));
    }

    private void receiveError(boolean mainFrame) {
        // Answers isForMainFrame with the flag and every other method with the page Uri, so the
        // client may call only isForMainFrame and getUrl; other methods would fail their return
        // cast.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(URL));
        client.onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host not found";
            }
        });
    }

    @Test
    public void receivedErrorHidesOverlayAndSendsClose() throws Exception {
        form.showWebViewURL(URL);
        idle();
        client.onPageStarted(web, URL, null);

        // A subframe error leaves the overlay up and sends nothing; only a main-frame error hides
        // it and sends the close message.
        receiveError(false);
        assertEquals(View.VISIBLE, visibility().get(0).intValue());
        assertFalse(nativeCalls().contains(CLOSE));

        receiveError(true);
        assertEquals(View.GONE, visibility().get(0).intValue());
        assertTrue(nativeCalls().contains(CLOSE));
    }

    @Test
    public void htmlLoadsUnderHtmlPageThenHidesAndGoesBack() throws Exception {
        form.showWebViewHTML("<p>offer</p>");
        idle();
        // HTML goes through loadDataWithBaseURL with base html:page, the URL then passed to
        // onPageStarted.
        assertEquals("html:page", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>offer</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        client.onPageStarted(web, "html:page", null);

        form.hideWebView();
        idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, visibility().get(0).intValue());

        // The result follows the WebView's canGoBack: false until the shadow reports back history,
        // true after.
        assertFalse(form.processBackPress());
        shadowOf(web).setCanGoBack(true);
        assertTrue(form.processBackPress());
    }

    @Test
    public void userAgentIsPrefixSpaceThenWebViewAgent() {
        // A fixed prefix, one space, then GameHelper.getUserAgent.
        assertEquals("RiverModalMobile/1.0.0 " + GameHelper.getUserAgent(game), web.getSettings().getUserAgentString());
    }
}
