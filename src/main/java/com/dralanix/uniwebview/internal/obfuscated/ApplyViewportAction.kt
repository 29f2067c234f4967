/*
 * Forwards the width, height and enabled flag, fixed at construction, to the held web view's
 * applyViewport.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class ApplyViewportAction(
    private val width: Int,
    private val height: Int,
    private val enabled: Boolean
) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.webView.applyViewport(width, height, enabled)
    }
}
