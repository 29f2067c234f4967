/*
 * Turns remote debugging of web contents on or off for every WebView in the process.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.WebView

class SetWebContentsDebuggingAction(
    private val contentsDebuggingEnabled: Boolean
) : () -> Unit {
    override fun invoke() {
        WebView.setWebContentsDebuggingEnabled(contentsDebuggingEnabled)
    }
}
