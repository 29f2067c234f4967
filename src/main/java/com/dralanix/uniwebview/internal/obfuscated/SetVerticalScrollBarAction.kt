/*
 * Shows or hides the vertical scroll bar of the held web view according to the captured flag.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetVerticalScrollBarAction(private val verticalScrollBarEnabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.webView.isVerticalScrollBarEnabled = verticalScrollBarEnabled
    }
}
