/*
 * Scans a text for triggerBase followed by _ON or _OFF, stores the matching boolean under prefKey
 * and reports it through onChanged. isPrefValueOn reads the flag back and returns true when it was
 * never written.
 */
package jp.pelleria.components

import android.content.SharedPreferences

/**
 * プリファレンス制御をベースとして, ON/OFF でトリガをセットする.
 */
class PreferenceTrigger(private val sp: SharedPreferences, private val prefKey: String, private val triggerBase: String) {


    /**
     * テキストに対応トリガが含まれている場合プリファレンスを更新する.
     * @param onChanged プリファレンスの状態が変更された時の処理
     * @return true: プリファレンスが正常に書き換えられた (false は含まれていない場合)
     */
    fun updatePrefBase(check: String, onChanged: (Boolean) -> Unit = {}): Boolean {
        when {
            // _ON is tested first, so a text holding both markers stores true. onChanged fires
            // even when the stored value was already the same.
            check.contains("${triggerBase}_ON") -> {
                sp.edit().putBoolean(prefKey, true).apply()
                onChanged(true)
            }
            check.contains("${triggerBase}_OFF") -> {
                sp.edit().putBoolean(prefKey, false).apply()
                onChanged(false)
            }
            else -> return false
        }
        return true
    }

    fun isPrefValueOn(defaultValue: Boolean = true) = sp.getBoolean(prefKey, defaultValue)
}
