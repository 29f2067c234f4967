/*
 * Returns the user agent reported by the held web view, possibly null.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

object GetUserAgentProvider : (WebViewHolder) -> String? {
    override fun invoke(holder: WebViewHolder): String? {
        return holder.webView.getUserAgent()
    }
}
