/*
 * Callback given an Intent and an optional android.webkit ValueCallback for a Uri array, returning
 * a Boolean.
 */
package jp.pelleria.listeners

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

interface FileChooseListener {
    fun onFileChoose(
        intent: Intent,
        callback: ValueCallback<Array<Uri>>?
    ): Boolean
}
