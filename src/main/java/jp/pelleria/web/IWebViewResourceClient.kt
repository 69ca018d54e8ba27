/*
 * Callbacks a WebView host implements to follow page start, finish and errors, and to intercept
 * requests or URL loading.
 */
package jp.pelleria.web

import android.webkit.WebResourceResponse

interface IWebViewResourceClient {
    fun onPageStarted(urlStr: String)
    fun onLoadFinished(urlStr: String)
    fun onReceivedError(errorCode: Int, description: String, failingUrlStr: String)
    fun interceptRequest(urlStr: String): WebResourceResponse?
    fun urlLoading(url: String): Boolean
}
