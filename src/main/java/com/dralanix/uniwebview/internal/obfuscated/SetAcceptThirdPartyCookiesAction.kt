/*
 * Sets whether the held web view accepts third-party cookies, through the process-wide
 * CookieManager, which takes the web view as an argument.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.CookieManager
import webview.WebViewHolder

class SetAcceptThirdPartyCookiesAction(private val acceptThirdPartyCookies: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(holder.webView, acceptThirdPartyCookies)
    }
}
