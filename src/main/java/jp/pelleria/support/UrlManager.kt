/*
 * Builds the app's page URLs as strings. Each public method passes a fixed path, optional scheme
 * and host overrides and a QueryParamKey map to urlString, which falls back to https and the
 * environment host. Query keys come from keyName and their values are encoded by Uri.Builder, but
 * paths are appended unencoded. Properties initialize in declaration order on first use of the
 * object.
 */
package jp.pelleria.support

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import kotlin.jvm.JvmStatic

object UrlManager {
    private const val SCHEME = "https"

    enum class Env { Prod, Stage, Dev }
    // prevent mistakes: RuntimeExceptionを投げる
    private val authority: String = when (constant.URL_ENV) {
        Env.Prod -> constant.URL_BASE_PROD
        Env.Stage -> constant.URL_BASE_STAGE
        Env.Dev -> constant.URL_BASE_DEV
        else -> throw RuntimeException("環境設定が間違っています。")
    }

    @JvmStatic
    val baseUrlString: String = urlString(null, null, null, null)

    enum class QueryParamKey(keyName: String = "") {
        Token("token"),
        Cid("cid"),
        AppVerHyphen("app-ver"),
        AppVer("appVer"), UserId("uid"), Ver("ver"),
        PushType("ptype"), PushUserId("puid"),
        BGM, SE, CV, HW;

        // 空の場合は列挙子名をキー名として使う
        val keyName: String = keyName.takeIf { it.isNotEmpty() } ?: name
    }
    private const val HOME_PAGE = "home/index"
    private const val TOP_PAGE = "top/index"
    private const val LOGIN_PAGE = "app/top/appLogin"

    // クエリパラメータは(広くは)path/に含まれる
    private const val SETTINGS_PAGE = "others/settings"
    private const val SEND_PAGE_BASE = "app/send"
    private const val DOWNLOAD_PAGE_BASE = "api/download"

    @JvmStatic // Java から呼ぶ用
    val appVersion: String = 12.toString()

    private const val DEBUG_APP_VERSION_SUFFIX: String = ".99999.TEST"

    @JvmStatic // Java から呼ぶ用
    @JvmOverloads
    fun topPageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(TOP_PAGE, null, null, queryParamMap) }

    @JvmStatic // Java から呼ぶ用
    @JvmOverloads
    fun homePageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(HOME_PAGE, null, null, queryParamMap) }

    @JvmStatic // Java から呼ぶ用
    fun firstPageString(token: String?, context: Context): String {
        // mutableMapOf keeps insertion order, so token "abc" yields
        // .../app/top/appLogin?app-ver=12&cid=(referrer value)&token=abc. Without a token the same
        // two parameters go to top/index.
        val queryParams = mutableMapOf<QueryParamKey, String>(
            QueryParamKey.AppVerHyphen to appVersion,
            QueryParamKey.Cid to EventTracker.loadInstallationReferrer(context)
        )

        return if (token != null ) {
            // TOKEN で自動的にログインを処理する際はログインページに遷移させる
            loginPageString(token, queryParams)
        } else {
            topPageString(queryParams)
        }
    }

    @JvmStatic // Java から呼ぶ用
    fun isFirstViewPage(urlStr: String) = urlStr.startsWith(homePageString()) || urlStr.startsWith(topPageString())

    @JvmStatic // Java から呼ぶ用
    @JvmOverloads
    fun loginPageString(token: String, queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf()): String {
        // Token is written into the map the caller passed, so that map keeps the token afterwards.
        // The default argument is a fresh map on each call.
        queryParamMap[QueryParamKey.Token] = token
        return  urlString(LOGIN_PAGE, null, null, queryParamMap)
    }

    @JvmStatic // Java から呼ぶ用
    @JvmOverloads
    fun settingsPageString(scheme: String?, authority: String?,
                           queryParamMap: Map<QueryParamKey, String>? = null
    ) = urlString(SETTINGS_PAGE, scheme, authority, queryParamMap)

    @JvmStatic // Java から呼ぶ用
    fun settingsPageString(scheme: String?, authority: String?,
                           playBGM: String, playSE: String, playCV: String?, hardwareAccelerated: String)
            = settingsPageString(scheme, authority, mutableMapOf<QueryParamKey, String>().apply {
        this[QueryParamKey.BGM] = playBGM
        this[QueryParamKey.SE] = playSE
        this[QueryParamKey.HW] = hardwareAccelerated
        // CV is added only when playCV is non-null, and after BGM, SE and HW, so it comes last in
        // the query.
        playCV?.let { this[QueryParamKey.CV] = it }
    })

    @JvmStatic // Java から呼ぶ用
    fun sendPageString(scheme: String?, authority: String?,
                       actionName: String, queryParamMap: Map<QueryParamKey, String>
    ) = urlString("$SEND_PAGE_BASE/$actionName", scheme, authority, queryParamMap)

    @JvmStatic // Java から呼ぶ用
    fun downloadPageString(scheme: String?, authority: String?,
                           actionName: String, queryParamMap: Map<QueryParamKey, String>?
    ) = urlString("$DOWNLOAD_PAGE_BASE/$actionName", scheme, authority, queryParamMap)

    private fun urlString(path: String? = null, scheme: String? = null, authority: String? = null,
                          queryParamMap: Map<QueryParamKey, String>? = null
    ): String {
        val builder = Uri.Builder().scheme(scheme ?: SCHEME).authority(authority ?: this.authority)
            .apply { if (path != null) appendEncodedPath(path) }
        queryParamMap?.let { q ->
            if (Build.VERSION_CODES.M < Build.VERSION.SDK_INT) {
                q.forEach { (key, value) -> builder.appendQueryParameter(key.keyName, value) }
            } else { for ((key, value) in q) { builder.appendQueryParameter(key.keyName, value) } }
        }
        val uri = builder.build()
        // クエリにはトークンが含まれ得るため, ログにはクエリを出さない
        Log.d("UrlManager", "urlString: ${uri.buildUpon().clearQuery().build()}")
        return uri.toString()
    }
}
