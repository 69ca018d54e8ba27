/*
 * Base for WebView wrappers: while it is being constructed, it sets the window's hardware
 * acceleration from a stored preference, then lets the subclass set up its view. Subclasses supply
 * navigation, loading, timers and script evaluation, and the shared helpers build guarded
 * JavaScript calls on top of evaluateJavascript. Cookie lookups go to a CookieClient.
 */
package jp.pelleria.web

import android.app.Activity
import android.content.SharedPreferences
import android.view.WindowManager
import android.webkit.ValueCallback

import jp.pelleria.web.entity.CookieClient

abstract class WebViewHelperBase (
    protected val activity: Activity,
    private val sp: SharedPreferences
) {
    companion object {
        private const val RESUME_JS_FUNC = "window.onfocus"
        private const val PAUSE_JS_FUNC = "window.onblur"
        private const val IS_HARDWARE_ACCELERATED_KEY = "isHardwareAccelerated"
    }

    private val window = activity.getWindow()
    private val cookieManager: CookieClient = CookieClient()

    /**
     * The window flag is set before the subclass builds its WebView, and both steps run inside the
     * base constructor.
     */
    init {
        reflectHardwareAcceleration()
        initWebView()
    }

    abstract fun goBack()
    abstract fun load(url: String, content: String?)
    abstract fun onResume()
    abstract fun onPause()
    abstract fun evaluateJavascript(script: String, callback: ValueCallback<String>?)
    abstract protected fun initWebView()
    abstract protected fun execute(runnable: Runnable)
    abstract fun resumeTimers()
    abstract fun pauseTimers()
    abstract fun reload()
    abstract fun reloadForce()
    abstract fun reload(mode: Int)
    abstract fun canGoBack(): Boolean
    open fun getUrl(): String? = null

    fun getCookieString(url: String) = cookieManager.getCookieString(url)
    /**
     * Defaults to true when nothing has been stored yet.
     */
    fun isHardwareAccelerated() = sp.getBoolean(IS_HARDWARE_ACCELERATED_KEY, true)
    /**
     * This only persists the choice, because the window flag is applied in init, so the new value
     * takes effect for helpers constructed afterwards.
     */
    fun updateHardwareAcceleration(isHardwareAccelerated: Boolean) {
        sp.edit().run {
            putBoolean(IS_HARDWARE_ACCELERATED_KEY, isHardwareAccelerated)
        }.apply()
    }

    private fun reflectHardwareAcceleration() {
        if (isHardwareAccelerated()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    fun evaluateJSFunc(func: String, callback: ValueCallback<String>? = null) {
        evaluateJSFunc(func, "", callback)
    }

    fun evaluateJSFunc(func: String, argStr: String, callback: ValueCallback<String>?) {
        // For window.onblur with no arguments this yields "if (typeof window.onblur ===
        // 'function') window.onblur()", so a page without that handler is skipped rather than
        // raising an error.
        val script = "if (typeof ${func} === 'function') ${func}(${argStr})"
        evaluateJavascript(script, callback)
    }

    fun pauseJS() {
        evaluateJSFunc(PAUSE_JS_FUNC, null)
    }

    fun resumeJS() {
        evaluateJSFunc(RESUME_JS_FUNC, null)
    }
}
