/*
 * Opens a web view for a name on Unity's current activity; the host builds it on the UI thread.
 * The BridgeWebView sits in a WebViewContainer in the activity's content, the page's bridge
 * objects are registered under the names the bridge script calls, every finished page load gets
 * the bridge script, and a SoftKeyboardResizer starts once the container is laid out. The actions
 * and providers of com.dralanix.uniwebview.internal.obfuscated run on it.
 */
package webview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dralanix.uniwebview.internal.obfuscated.AsyncMessageBridge
import com.dralanix.uniwebview.internal.obfuscated.SoftKeyboardResizer
import com.dralanix.uniwebview.internal.obfuscated.SyncCallBridge
import com.dralanix.uniwebview.internal.obfuscated.UniWebViewBridgeScript
import com.dralanix.uniwebview.internal.obfuscated.WebViewContainer
import com.unity3d.player.UnityPlayer

class WebViewHolder(name: String) {
    /** Whether the view is shown, and its frame in its parent. */
    data class ViewState(val shown: Boolean, val x: Int, val y: Int, val width: Int, val height: Int)

    private val activity: Activity = UnityPlayer.currentActivity
    val webView = BridgeWebView(activity, name)
    val view = WebViewContainer(activity)
    var snapshot: Bitmap? = null

    /** Whether the view takes input: while false, its touches are consumed unhandled. */
    var enabled = true

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(AsyncMessageBridge(webView), "_UniWebViewChannelMessageHandler")
        webView.addJavascriptInterface(SyncCallBridge(webView), "_UniWebViewSyncCall")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                UniWebViewBridgeScript.injectBridgeScript(webView)
            }
        }
        webView.setOnTouchListener { _, _ -> !enabled }

        val fill = ViewGroup.LayoutParams.MATCH_PARENT
        view.addView(webView, FrameLayout.LayoutParams(fill, fill))
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                SoftKeyboardResizer(view, activity)
            }
        })
        activity.addContentView(view, FrameLayout.LayoutParams(fill, fill))
    }

    /** Draws the part of the view inside rect into a new Bitmap; an empty rect gives null. */
    fun captureBitmap(rect: Rect): Bitmap? {
        if (rect.isEmpty) return null
        val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-rect.left.toFloat(), -rect.top.toFloat())
        view.draw(canvas)
        return bitmap
    }

    fun viewState(): ViewState {
        return ViewState(view.isShown, view.left, view.top, view.width, view.height)
    }

    fun setZoom(factor: Float) {
        webView.zoomBy(factor)
    }
}
