/*
 * Copies the captured flag into the held web view's allowFileAccess setting when invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetAllowFileAccessAction(private val allowFileAccess: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.webView.settings.allowFileAccess = allowFileAccess
    }
}
