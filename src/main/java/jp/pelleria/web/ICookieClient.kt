/*
 * Contract for fetching the cookie string stored for a given URL.
 */
package jp.pelleria.web

interface ICookieClient {
    fun getCookieString(urlStr: String): String?
}
