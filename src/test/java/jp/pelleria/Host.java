package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, for the tests and the launcher: media it knows, pages that
 * navigate, and waiting for pool threads.
 */
public final class Host {
    private Host() {}

    /** Registers the placeholder sounds, and any file, with the host's media player. */
    public static void registerMedia(Context context, File... files) {
        // Each placeholder is known as 1000 ms long with no preparation delay, under its
        // android.resource URI.
        for (int id : new int[] {R.raw.bgm_01, R.raw.se_others_00001, R.raw.cv_00001}) {
            String uri = "android.resource://" + context.getPackageName() + "/" + id;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(1000, 0));
        }
        for (File file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), new MediaInfo(1000, 0));
        }
    }

    /** MainActivity's web view: the first child of its layout. */
    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content's first child is MainActivity's FrameLayout, and that layout's first child
        // is the web view.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Navigates to the URL as a page would: the app may take it; otherwise the page starts and
     * finishes loading. Returns true when the app took it.
     */
    public static boolean navigate(Activity activity, String url) {
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // This mirrors the web view: when the app takes the URL, no page start or finish follows.
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        if (!handled) {
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
        idle();
        return handled;
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static void idle() {
        // Runs main-thread tasks waiting in the looper, including ones posted by runOnUiThread
        // from pool threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // This gives a deadline of now plus 10 000 ms. A timeout returns false rather than
        // throwing, so callers assert the result.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Serves the bodies by path on a free loopback port; other paths answer 404. */
    public static HttpServer serve(Map<String, byte[]> bodies) throws IOException {
        // Port 0 asks for any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // For a 404, -1 sends no body, and for a 200 the length is given up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static String describe(Dialog dialog) {
        // Only an AlertDialog has a message, and other dialogs print as "title: ".
        return shadowOf(dialog).getTitle() + ": " + (dialog instanceof android.app.AlertDialog
                ? shadowOf((android.app.AlertDialog) dialog).getMessage() : "");
    }
}
