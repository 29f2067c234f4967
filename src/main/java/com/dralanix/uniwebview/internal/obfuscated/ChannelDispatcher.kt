/*
 * Hands messages from the page to the handler that the host registers. The handler answers with
 * JSON text or null, or throws. The page's call JSON-parses the result's value and then its result
 * field again, so the answer goes into that field as a JSON string. A null answer, or no handler,
 * gives a null result.
 */
package com.dralanix.uniwebview.internal.obfuscated

import org.json.JSONObject

data class ChannelMessage(val name: String, val data: String)

data class ChannelResult(val value: String)

/** Implemented by the host, as an AndroidJavaProxy would. */
interface ChannelMessageHandler {
    fun onMessage(name: String, data: String): String?
}

object ChannelDispatcher {
    @Volatile
    var handler: ChannelMessageHandler? = null

    fun dispatch(message: ChannelMessage): ChannelResult? {
        val answer = handler?.onMessage(message.name, message.data) ?: return null
        return ChannelResult(JSONObject().put("result", answer).toString())
    }
}
