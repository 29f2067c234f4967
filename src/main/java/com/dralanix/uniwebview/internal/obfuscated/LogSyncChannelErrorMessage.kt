/*
 * Builds the critical log text for a failed sync dispatch; a null message prints as 'null'.
 */
package com.dralanix.uniwebview.internal.obfuscated

class LogSyncChannelErrorMessage(private val exception: Exception) : () -> String {
    override fun invoke(): String {
        return "Failed to process sync channel message: ${exception.message}"
    }
}
