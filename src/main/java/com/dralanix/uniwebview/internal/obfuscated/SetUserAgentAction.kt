/*
 * Applies the captured user-agent string to the holder's web view when invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetUserAgentAction(private val userAgent: String) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.webView.setUserAgent(userAgent)
    }
}
