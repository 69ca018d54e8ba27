/*
 * Looks up a string resource by its name at run time, with a fallback when none exists.
 */
package jp.pelleria.support

import android.content.Context
import android.content.res.Resources

class MessageManager(val context: Context) {

    @JvmOverloads
    fun get(key: String, default: String = key) =  try {
        // getIdentifier yields 0 for an unknown name and getString(0) throws NotFoundException, so
        // the catch returns default, which is the key itself unless one is given.
        getResourceId(key).let { context.getString(it) }
    } catch (e: Resources.NotFoundException) {
        default
    }

    private fun getResourceId(key: String) = context.resources.getIdentifier(
        key, "string", context.packageName
    )
}
