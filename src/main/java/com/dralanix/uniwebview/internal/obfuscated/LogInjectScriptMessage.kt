/*
 * Builds the debug log text for injecting the bridge script into a web view.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.BridgeWebView

class LogInjectScriptMessage(private val webView: BridgeWebView) : () -> String {
    override fun invoke(): String {
        return "Injecting bridge script into web view: ${webView.name}"
    }
}
