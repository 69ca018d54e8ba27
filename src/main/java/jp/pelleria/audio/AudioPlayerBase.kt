/*
 * Plays a raw sound chosen from a URL, but only while a stored preference is on, and reports each
 * outcome to one listener shared by every instance. playMatched checks the URL for the trigger
 * key, keeps the key's argument, asks the subclass for a resource key and then builds and starts a
 * MediaPlayer. makeAndPlay enters the same path with a key given directly. Subclasses supply
 * player creation, key lookup, formatting, volume and release.
 */
package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.MediaPlayer
import jp.pelleria.components.PreferenceTrigger
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.Str

/**
 * SharedPreferenceを参照し、設定がONのときに音声を再生する。
 */
abstract class AudioPlayerBase(
    protected val context: Context,
    sp: SharedPreferences,
    private val triggerBase: String?,
    prefKey: String) {

    /**
     * Held in the companion, so one listener receives the Failure, Incapable and Finish reports
     * from every player instance.
     */
    companion object {
        @JvmStatic
        var statusListener: AudioPlayerBaseListener? = null
    }

    private val prefTrigger = PreferenceTrigger(sp, prefKey, triggerBase ?: "")
    var player: MediaPlayer? = null
    /**
     * This is the last argument or resource key seen, and it is only ever overwritten, so a report
     * can carry a value left by an earlier call.
     */
    private var triggerValue = ""
    protected open val statusChangeCategory = triggerBase ?: ""
    /**
     * A getter is used here so that a subclass override of statusChangeCategory is picked up; for
     * example, a category of x gives the key xcheck.
     */
    private val triggerKey
        get() = "${statusChangeCategory}check"

    abstract fun release()

    protected abstract fun makePlayer(resourceKey: String): MediaPlayer?
    protected abstract fun getResourceKey(url: String): String?
    abstract fun formatResourceKey(resourceKey: String): String?
    protected abstract val volume: Float


    /**
     * Urlに反応するなら true
     */
    protected open fun isMatchedTrigger(url: String): Boolean {
        return url.contains(triggerKey)
    }

    /**
     * 適切なUrlに対応して再生する
     */
    fun playMatched(url: String): Boolean {
        if (!isMatchedTrigger(url)) return false

        // When the URL has no argument for the key, the previous triggerValue is kept.
        Str.getCustomSchemeArgument(triggerKey, url)?.also {
            triggerValue = it
        }

        val resourceKey = getResourceKey(url)

        when {
            // A null key reports Failure and then falls through to the final return false.
            resourceKey == null -> statusListener?.onStatusChanged(
                statusChangeCategory,
                triggerValue,
                AudioPlayerBaseStatus.Failure
            )
            resourceKey.isEmpty() -> return false
            else -> return makeAndPlayInternal(resourceKey)
        }

        return false
    }

    /**
     * Subclasses use this to play a known key; the key itself becomes the value in later status
     * reports.
     */
    protected fun makeAndPlay(resourceKey: String): Boolean {
        triggerValue = resourceKey
        return makeAndPlayInternal(resourceKey)
    }

    private fun makeAndPlayInternal(resourceKey: String): Boolean {

        // The player is built before the preference is checked, so makePlayer runs even when
        // playback is turned off; when it is off the result is released and Incapable is reported.
        val p: MediaPlayer? = makePlayer(resourceKey)
            .let { if (canPlay()) it else { it?.release(); null } }

        if (p != null) {
            applyBeforePlaying(p)
            player = p

            // When playback completes, onFinishPlaying reports Finish with the current
            // triggerValue.
            p.setOnCompletionListener { onFinishPlaying(it) }
            p.setVolume(volume, volume)
            p.start()
            return true
        } else {
            statusListener?.onStatusChanged(
                statusChangeCategory,
                triggerValue,
                AudioPlayerBaseStatus.Incapable
            )
        }
        return false
    }

    // 再生の前に処理を加えたいときはこれをオーバーライドすればよい。
    protected open fun applyBeforePlaying(player: MediaPlayer) {
        // By default, the subclass's release runs before the new player is assigned to player.
        release()
    }

    fun updatePref(url: String): Boolean {
        // Without a trigger base, nothing is updated and false is returned.
        return if (triggerBase != null) prefTrigger.updatePrefBase(url) else false
    }

    open fun onFinishPlaying(player: MediaPlayer) {
        statusListener?.onStatusChanged(
            statusChangeCategory,
            triggerValue,
            AudioPlayerBaseStatus.Finish
        )
    }


    fun canPlay() = prefTrigger.isPrefValueOn(true)


    /**
     * Returns 0 when formatResourceKey gives null or when no raw resource of that name exists in
     * this package.
     */
    fun getResourceId(resourceKey: String): Int = formatResourceKey(resourceKey)?.let {
        context.resources.getIdentifier(it, "raw", context.packageName)
    } ?: 0

    fun getResourceName(resourceId: Int): String? {
        return try {
            context.resources.getResourceName(resourceId)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

}
