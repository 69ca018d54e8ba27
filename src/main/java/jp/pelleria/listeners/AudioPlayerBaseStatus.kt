/*
 * Three status values passed to AudioPlayerBaseListener.onStatusChanged.
 */
package jp.pelleria.listeners

enum class AudioPlayerBaseStatus {
    Incapable, Failure, Finish
}
