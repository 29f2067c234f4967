/*
 * Copies the captured flag into the held web view's allowFileAccessFromFileURLs setting when
 * invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetAllowFileAccessFromFileUrlsAction(private val allowFileAccessFromFileUrls: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.webView.settings.allowFileAccessFromFileURLs = allowFileAccessFromFileUrls
    }
}
