/*
 * Reads cookies for a URL from the platform's shared WebView CookieManager.
 */
package jp.pelleria.web.entity

import android.webkit.CookieManager

import jp.pelleria.web.ICookieClient

class CookieClient : ICookieClient {
    override fun getCookieString(urlStr: String) = CookieManager.getInstance().getCookie(urlStr)
}
