/*
 * Sets the holder's enabled property to the captured value when invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

import webview.WebViewHolder

class SetBooleanFlagAction(private val enabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        holder.enabled = enabled
    }
}
