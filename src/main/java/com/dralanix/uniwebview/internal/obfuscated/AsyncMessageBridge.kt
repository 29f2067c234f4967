/*
 * Receives fire-and-forget messages posted from page JavaScript. It wraps each one with the web
 * view's name into a ChannelMessage and hands it to ChannelDispatcher, logging the result.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.JavascriptInterface
import webview.BridgeWebView

class AsyncMessageBridge(private val webView: BridgeWebView) {
    @JavascriptInterface
    fun postMessage(messageJson: String) {
        UniWebViewLogger.log("Received channel message: %s", messageJson)

        try {
            val incoming = ChannelMessage(
                name = webView.name,
                data = messageJson
            )

            val result = ChannelDispatcher.dispatch(incoming)

            UniWebViewLogger.log(LogLevel.DEBUG, LogChannelResultMessage(result))
        }
        catch (ex: Exception) {
            UniWebViewLogger.log(LogLevel.CRITICAL, LogChannelErrorMessage(ex))
        }
    }
}
