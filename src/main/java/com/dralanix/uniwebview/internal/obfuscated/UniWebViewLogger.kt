/*
 * Writes the bridge's log lines with android.util.Log. DEBUG lines are written only while
 * DebugSettings.debugEnabled is on, which SetDebugFlagAction switches; CRITICAL lines always are.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.util.Log

enum class LogLevel { DEBUG, CRITICAL }

object DebugSettings {
    @Volatile
    var debugEnabled = false
}

object UniWebViewLogger {
    private const val TAG = "UniWebView"

    fun log(format: String, vararg args: Any?) {
        log(LogLevel.DEBUG) { String.format(format, *args) }
    }

    fun log(level: LogLevel, message: () -> String) {
        when (level) {
            LogLevel.DEBUG -> if (DebugSettings.debugEnabled) Log.d(TAG, message())
            LogLevel.CRITICAL -> Log.e(TAG, message())
        }
    }
}
