/*
 * Returns whatever viewState() reports for the holder, typed only as Any?.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

object GetViewStateProvider : (WebViewHolder) -> Any? {
    override fun invoke(holder: WebViewHolder): Any? {
        return holder.viewState()
    }
}
