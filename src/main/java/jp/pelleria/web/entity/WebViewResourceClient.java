/*
 * A WebViewClient that forwards page events to an IWebViewResourceClient: page start, main-frame
 * load errors, URL-override decisions, request interception and load finish. A per-page error flag
 * is cleared in onPageStarted, set in onReceivedError and read in onPageFinished to hide a failed
 * page. A crashed render process recreates the hosting activity.
 */
package jp.pelleria.web.entity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.pelleria.web.IWebViewResourceClient;

/**
 * Webリソースクライアント
 */
public class WebViewResourceClient extends WebViewClient
{
    private IWebViewResourceClient client;
    /**
     * True from a main-frame error until the next onPageStarted. It decides whether the view is
     * hidden when the load finishes.
     */
    private boolean isShownErrorPage;

    public WebViewResourceClient(IWebViewResourceClient client, WebView webView)
    {
        super();
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Cleared here so that a failure on the previous page does not hide the new one.
        this.isShownErrorPage = false;
        client.onPageStarted(url);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        Log.d("WebView", "onLoadResource: " + url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url)
    {
        Log.d("WebView", "onPageCommitVisible: " + url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        // Returning true keeps the app process alive; the dead web view goes with its activity,
        // which is recreated with a new one.
        Log.d("WebView", "onRenderProcessGone: " + detail.toString());
        ((Activity) view.getContext()).recreate();
        // The cast holds only when the view's context is an Activity, as with the view
        // WebViewHelper builds.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        this.isShownErrorPage = true;
        client.onReceivedError(errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Only main-frame errors count, so a broken image or script neither sets the error flag
        // nor reaches the client.
        if (request.isForMainFrame())
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true stops the WebView from loading the URL itself, while false lets it load
        // normally.
        return client.urlLoading(url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return client.urlLoading(request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse response = client.interceptRequest(url);
        // A null from the client falls back to the default network fetch.
        if (response == null)
            return super.shouldInterceptRequest(view, url);
        else
            return response;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        // The request is reduced to its URL, so its method and headers never reach the client.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onPageFinished(WebView view, String url)
    {
        // On error the view is hidden before the client callback. On success it is made visible
        // only after the callback, so the client sees the final state: GONE for a failed page, and
        // unchanged until the callback returns for a good one.
        if (this.isShownErrorPage)
            view.setVisibility(View.GONE);
        client.onLoadFinished(url);
        if (!this.isShownErrorPage)
            view.setVisibility(View.VISIBLE);
    }
}
