/*
 * Callback that receives a category, a trigger value and an AudioPlayerBaseStatus.
 */
package jp.pelleria.listeners

interface AudioPlayerBaseListener {
    fun onStatusChanged(category: String, triggerValue: String, status: AudioPlayerBaseStatus)
}
