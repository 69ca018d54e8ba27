/*
 * Tests MainActivity under Robolectric by calling its web view client directly. Each test opens a
 * fresh activity through open, then feeds it navigations, request interceptions, load errors or a
 * renderer death. It reads the results from the shadow web view, the preferences, dialogs, logs
 * and started intents. setUp registers the placeholder sounds so the audio players can be created;
 * tests that need HTTP serve bodies from a loopback server, which tearDown stops.
 */
package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.pelleria.Host;
import jp.pelleria.debug.FunctionManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so tests can drive pause and resume and can reach the activity again after it is
     * recreated.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private HttpServer server;

    @Before
    public void setUp() {
        Host.registerMedia(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void open() {
        // open may run twice in one test; the second activity sees preferences written in between.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Idling runs work the activity posted while starting, such as the first page load.
        Host.idle();
    }

    private ShadowWebView web() {
        return shadowOf(Host.webView(main));
    }

    @Test
    public void openGameLoadsTopPageOrLoginWithStoredToken() {
        open();
        // With no stored token the top page loads, with an empty cid.
        assertTrue(Host.loadedUrl(main).startsWith("https://app.example/top/index?app-ver=12&cid="));

        sp.edit().putString("appToken", "tok1").commit();
        open();
        // With a stored token the login page loads and carries the token.
        assertEquals("https://app.example/app/top/appLogin?app-ver=12&cid=&token=tok1", Host.loadedUrl(main));
    }

    @Test
    public void reloadButtonBackAndLifecycleReachTheWebView() {
        open();
        // The view with id 10 is pressed, and exactly one reload must follow.
        main.findViewById(10).performClick();
        Host.idle();
        assertEquals(1, web().getReloadInvocations());

        Host.webView(main).loadUrl("https://app.example/mypage");
        // The shadow web view keeps no real history, so going back is allowed by hand.
        web().setCanGoBack(true);
        main.onBackPressed();
        Host.idle();
        assertEquals(1, web().getGoBackInvocations());
        // Back went through the history and did not close the activity.
        assertFalse(main.isFinishing());

        controller.pause();
        Host.idle();
        assertTrue(web().wasOnPauseCalled());
        controller.resume();
        Host.idle();
        assertTrue(web().wasOnResumeCalled());
    }

    @Test
    public void backOnFirstViewPageLeaves() {
        open();
        // The first page loaded by open is still current, so back finishes the activity even
        // though history exists.
        web().setCanGoBack(true);
        main.onBackPressed();
        Host.idle();
        assertEquals(0, web().getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void staticFilesAreCachedAndServedFromTheCache() throws Exception {
        byte[] css = "body{}".getBytes(StandardCharsets.UTF_8);
        server = Host.serve(Collections.singletonMap("/s/main.css", css));
        open();
        WebView webView = Host.webView(main);
        String url = Host.address(server) + "/s/main.css?v=1";
        // The cached copy's path is built from the query and the URL path under the cache
        // directory.
        File cached = new File(main.getCacheDir(), "crz7/v=1/s/main.css");

        // The first request only starts caching in the background; the test waits until the whole
        // body is on disk.
        web().getWebViewClient().shouldInterceptRequest(webView, url);
        assertTrue(Host.await(() -> cached.length() == css.length));
        WebResourceResponse response = web().getWebViewClient().shouldInterceptRequest(webView, url);
        assertEquals("text/css", response.getMimeType());
        assertEquals("body{}", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));

        // The HTML page is not answered from the cache, so the web view fetches it itself.
        assertNull(web().getWebViewClient().shouldInterceptRequest(webView, Host.address(server) + "/s/page.html"));
    }

    @Test
    public void cacheKeyLeavingTheCacheIsRefused() throws Exception {
        server = Host.serve(Collections.singletonMap("/../../escape.css", new byte[] {1}));
        open();
        new File(main.getCacheDir(), "crz7/no-param").mkdirs();
        WebView webView = Host.webView(main);
        assertNull(web().getWebViewClient().shouldInterceptRequest(webView, Host.address(server) + "/../../escape.css"));
        // Gives any background write time to happen before checking that nothing was written
        // outside the cache directory.
        Thread.sleep(300);
        assertFalse(new File(main.getCacheDir(), "escape.css").exists());
    }

    @Test
    public void loadedPageStoresTheAppTokenCookie() {
        open();
        // The cookie is set first; navigating finishes the page, which makes onLoadFinished read
        // the cookie and store the token.
        CookieManager.getInstance().setCookie("https://app.example/", "appToken=tok2");
        Host.navigate(main, "https://app.example/home/index");
        assertEquals("tok2", sp.getString("appToken", null));
    }

    @Test
    public void loadErrorHidesThePageUntilReload() {
        open();
        WebView webView = Host.webView(main);
        String url = "https://app.example/home/index";
        web().getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        // A load error followed by the end of the page hides the web view and shows the connection
        // dialog.
        web().getWebViewClient().onPageFinished(webView, url);
        Host.idle();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("Connection error: The page could not be loaded. Tap the reload button to try again.",
                Host.describe(ShadowDialog.getLatestDialog()));

        // Reloading and then loading the page without error shows the web view again.
        main.findViewById(10).performClick();
        Host.idle();
        assertEquals(1, web().getReloadInvocations());
        Host.navigate(main, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void deadRendererRecreatesTheMainScreenWithANewWebView() {
        open();
        WebView webView = Host.webView(main);
        // Returning true reports the dead renderer as handled; the activity is then recreated, so
        // the controller's current activity has a different web view that loads the top page
        // again.
        assertTrue(web().getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        Host.idle();
        assertNotSame(webView, Host.webView(controller.get()));
        assertTrue(Host.loadedUrl(controller.get()).startsWith("https://app.example/top/index?"));
    }

    @Test
    public void pushSettingSendsThePreferences() {
        // Written before open, so the sender reads these values when building the request.
        sp.edit().putString("pushType", "3").putString("pushUserId", "u1").commit();
        open();
        assertTrue(Host.navigate(main, "https://app.example/x?PUSH_CHECK_ON"));
        String sent = Host.loadedUrl(main);
        assertTrue(sent, sent.startsWith("https://app.example/app/send/registerPushUserId?"));
        assertTrue(sent, sent.contains("ptype=3") && sent.contains("puid=u1"));

        assertTrue(Host.navigate(main, "https://app.example/x?PUSH_CHECK_OFF"));
        // With push turned off the request is sent without parameters.
        assertEquals("https://app.example/app/send/registerPushUserId", Host.loadedUrl(main));
    }

    @Test
    public void externalLinkOpensOutsideTheApp() {
        open();
        String before = Host.loadedUrl(main);
        // The fragment after start_web: is opened outside the app through a view intent, and the
        // web view's loaded URL stays the same.
        assertTrue(Host.navigate(main, "https://app.example/a#start_web:https://example.org/x"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());
        assertEquals(before, Host.loadedUrl(main));
    }

    @Test
    public void eachUrlIsTracked() {
        open();
        ShadowLog.clear();
        // The partyTrackId value is logged twice, once as the token and once as the event.
        Host.navigate(main, "https://app.example/quest?uid=42&partyTrackId=abc123");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sendMatchedEvent")) logged.add(item.msg);
        assertEquals(List.of("token: abc123", "event: abc123"), logged);
    }

    @Test
    public void registeredDebugFunctionRunsInsteadOfLoading() {
        List<String> called = new ArrayList<>();
        // The debug function is registered before open, and the URL's braced argument is passed to
        // it.
        FunctionManager.add("DEBUGcheck", called::add);
        open();
        assertTrue(Host.navigate(main, "https://app.example/x?DEBUGcheck{hello}"));
        assertEquals(List.of("hello"), called);
    }

    @Test
    public void onlyHttpUrlsAreLoadedByTheWebView() {
        open();
        // Non-http schemes are taken by the app, while an http URL is left for the web view to
        // load.
        assertTrue(Host.navigate(main, "intent://open"));
        assertTrue(Host.navigate(main, "mailto:someone@example.org"));
        assertFalse(Host.navigate(main, "http://app.example/a"));
    }
}
