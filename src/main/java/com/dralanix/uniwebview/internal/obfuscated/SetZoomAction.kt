/*
 * Passes the captured zoom factor to the holder's setZoom when invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetZoomAction(private val zoomFactor: Float) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.setZoom(zoomFactor)
    }
}
