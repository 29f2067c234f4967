/*
 * Answers synchronous calls from page JavaScript. It dispatches the message JSON, tagged with the
 * web view's name, through ChannelDispatcher and returns the result's value string.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.JavascriptInterface
import org.json.JSONObject
import webview.BridgeWebView

class SyncCallBridge(private val webView: BridgeWebView) {
    @JavascriptInterface
    fun call(messageJson: String): String? {
        UniWebViewLogger.log("Received sync channel message: %s", messageJson)

        try {
            val incoming = ChannelMessage(
                name = webView.name,
                data = messageJson
            )

            val result = ChannelDispatcher.dispatch(incoming)

            UniWebViewLogger.log(LogLevel.DEBUG, LogSyncChannelResultMessage(result))
            // A null result returns null, which the page's call then returns as null.
            return result?.value
        }
        catch (ex: Exception) {
            UniWebViewLogger.log(LogLevel.CRITICAL, LogSyncChannelErrorMessage(ex))
            // The error text is JSON-quoted. The page parses this object, fails to JSON-parse the
            // plain text in error, and throws it as an Error.
            return "{\"error\": " + JSONObject.quote("Failed to process message: ${ex.message}") + "}"
        }
    }
}
