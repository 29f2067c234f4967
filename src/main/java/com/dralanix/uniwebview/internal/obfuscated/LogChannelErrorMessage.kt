/*
 * Builds the log text for a failed channel dispatch; a null message prints as 'null'.
 */
package com.dralanix.uniwebview.internal.obfuscated

class LogChannelErrorMessage(private val exception: Exception) : () -> String {
    override fun invoke(): String {
        return "Failed to process channel message: ${exception.message}"
    }
}
