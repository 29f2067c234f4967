/*
 * The web view that a WebViewHolder opens for a name. Its user agent is its settings'
 * user-agent string, and applyViewport gives the page a viewport of the given size while enabled.
 */
package webview

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

class BridgeWebView(context: Context, val name: String) : WebView(context) {
    fun getUserAgent(): String? {
        return settings.userAgentString
    }

    fun setUserAgent(userAgent: String) {
        settings.userAgentString = userAgent
    }

    /**
     * While enabled, the web view, and so the page's viewport, takes width by height pixels;
     * otherwise it fills its container.
     */
    fun applyViewport(width: Int, height: Int, enabled: Boolean) {
        layoutParams = if (enabled) {
            FrameLayout.LayoutParams(width, height)
        } else {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
