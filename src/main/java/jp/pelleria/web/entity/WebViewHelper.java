/*
 * Owns a single full-screen WebView and carries out the WebViewHelperBase operations on it. Each
 * action that changes the view (loading, reloads, timers, lifecycle, back navigation, JavaScript)
 * is posted through execute to the main looper, so callers may invoke these from any thread. The
 * queries getUrl and canGoBack read the view directly on the caller's thread. initWebView must
 * have run before any other method, because every method dereferences the webView field without a
 * null check.
 */
package jp.pelleria.web.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import jp.pelleria.web.WebViewHelperBase;

public final class WebViewHelper extends WebViewHelperBase {
    /**
     * Bound to the main looper, so posted tasks run on the UI thread where WebView calls belong,
     * whichever thread calls in.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;

    @Override
    public String getUrl() {
        // This read is not posted, so right after load() it still returns the previous URL until
        // the queued load has run.
        return this.getWebView().getUrl();
    }

    public WebViewHelper(Activity activity, SharedPreferences prefs) {
        super(activity, prefs);
    }

    @NonNull
    public WebView getWebView() {
        return this.webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initWebView() {
        // Built with the activity as context. The MATCH_PARENT params assume a FrameLayout parent,
        // and this method does not add the view to any parent.
        this.webView = new WebView(this.getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        this.webView.setLayoutParams(params);
        // This static switch applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        // A transparent background lets whatever sits behind the view show until the page paints.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setFocusable(true);
        this.webView.setClickable(true);
        this.webView.setLongClickable(true);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Overview mode together with a wide viewport fits the page to the screen width. Fixing
        // text zoom at 100 ignores the system font-size setting.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccessFromFileURLs(true);
    }

    public void setUIClient(WebChromeClient webChromeClient) {
        this.getWebView().setWebChromeClient(webChromeClient);
    }

    public void setResourceClient(WebViewClient webViewClient) {
        this.getWebView().setWebViewClient(webViewClient);
    }

    @Override
    public void load(@NonNull String url, String content) {
        this.execute(() -> this.getWebView().loadUrl(url));
    }

    @Override
    public void reload() {
        this.reload(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void reloadForce() {
        this.reload(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void reload(int cacheMode) {
        // Cache mode is set with the posted reload but stays in effect for later loads too, so
        // after reloadForce every load skips the cache.
        this.execute(() -> {
            this.getWebView().getSettings().setCacheMode(cacheMode);
            this.getWebView().reload();
        });
    }

    @Override
    public void pauseTimers() {
        this.execute(() -> this.getWebView().pauseTimers());
    }

    @Override
    public void resumeTimers() {
        this.execute(() -> this.getWebView().resumeTimers());
    }

    @Override
    public void onPause() {
        this.execute(() -> this.getWebView().onPause());
        // pauseJS is called directly, not posted, so it runs before the queued onPause of the
        // view. onResume below has the same order.
        this.pauseJS();
    }

    @Override
    public void onResume() {
        this.execute(() -> this.getWebView().onResume());
        this.resumeJS();
    }

    @Override
    public boolean canGoBack() {
        // Unlike the posted calls, this runs on the caller's thread, so call it from the main
        // thread.
        return this.getWebView().canGoBack();
    }

    @Override
    public void goBack() {
        this.execute(() -> this.getWebView().goBack());
    }

    @Override
    protected void execute(@NonNull Runnable task) {
        // Always posts, even when already on the main thread, so tasks run later and in the order
        // they were queued.
        this.mainHandler.post(task);
    }

    @Override
    public void evaluateJavascript(@NonNull String script, ValueCallback<String> callback) {
        // The WebView delivers the script's result to the callback on the main thread.
        this.execute(() -> this.getWebView().evaluateJavascript(script, callback));
    }
}
