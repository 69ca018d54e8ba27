package jp.pelleria.listeners

/**
 * Gets no argument, so a listener rereads any state it needs.
 */
interface OnCompleteListener {
    /**
     * Called once, after every queued download has finished.
     */
    fun onComplete()
}
