/*
 * Returns the held web view's current URL, which may be null.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

object GetUrlProvider : (WebViewHolder) -> String? {
    override fun invoke(holder: WebViewHolder): String? {
        return holder.webView.url
    }
}
