/*
 * Builds the debug log text for an async channel dispatch result, null included.
 */
package com.dralanix.uniwebview.internal.obfuscated

class LogChannelResultMessage(private val result: ChannelResult?) : () -> String {
    override fun invoke(): String {
        return "Channel method invoked with result: $result"
    }
}
