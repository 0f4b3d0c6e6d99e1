/*
 * Passes debug messages straight to Android's Log.d under the given tag.
 */
package com.obvavo.core.tool

import android.util.Log

object LogTool {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
