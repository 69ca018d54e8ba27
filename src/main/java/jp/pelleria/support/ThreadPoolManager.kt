/*
 * Runs Runnables on one shared fixed-size pool sized to the CPU core count and keeps a per-PoolKey
 * count of tasks submitted but not yet finished. add raises the count before queuing. The worker
 * lowers it in a finally block after the task, then hands the remaining count for that key to the
 * optional CompleteListener on the worker thread.
 */
package jp.pelleria.support

import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolManager private constructor() {
    enum class PoolKey {
        Init,
        Release,
        Dialog,
        Download,
        Delete,
    }

    private val numberOfCores = Runtime.getRuntime().availableProcessors()
    private val queue = LinkedBlockingQueue<Runnable>()
    private val threadPool = ThreadPoolExecutor(
        numberOfCores, numberOfCores,
        1, TimeUnit.SECONDS,
        queue
    )

    private val poolCountMap = HashMap<PoolKey, Int>().apply {
        for (key in PoolKey.values()) {
            put(key, 0)
        }
    }
    @Synchronized
    private fun incrementPoolCountMap(key: PoolKey, invert: Boolean): Int {
        // The !! holds because every PoolKey is put with 0 at construction. @Synchronized keeps
        // concurrent add calls and finishing workers from losing updates.
        val current = poolCountMap[key]!! + if (invert) -1 else 1
        poolCountMap[key] = current
        return current
    }

    interface CompleteListener {
        fun onComplete(runningCount: Int)
    }
    fun add(key: PoolKey, runnable: Runnable, completeListener: CompleteListener?) {
        incrementPoolCountMap(key, false)
        threadPool.execute {
            try {
                runnable.run()
            }
            finally {
                // Example: adding two Download tasks gives a count of 2; the first to finish
                // reports 1 and the second reports 0, even if run() threw.
                val runningCount = incrementPoolCountMap(key, true)
                completeListener?.onComplete(runningCount)
            }
        }
    }

    companion object {
        // Singleton instance
        @JvmStatic
        val instance = ThreadPoolManager()
    }
}
