/*
 * Builds the debug log text for a sync channel dispatch result, null included.
 */
package com.dralanix.uniwebview.internal.obfuscated

class LogSyncChannelResultMessage(private val result: ChannelResult?) : () -> String {
    override fun invoke(): String {
        return "Sync channel method invoked with result: $result"
    }
}
