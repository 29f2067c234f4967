/*
 * Shrinks the web view's height when the window's visible area changes, by listening to global
 * layout passes of its view tree. The view must have FrameLayout.LayoutParams, and the root view's
 * height is read once at construction as the full height.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.max

class SoftKeyboardResizer(
    private val webView: WebViewContainer,
    private val activity: Activity
) {
    private var lastVisibleHeight = 0
    /**
     * Starts at 0, which is neither portrait nor landscape, so the first layout pass only records
     * the baseline height.
     */
    private var lastOrientation = 0
    private val layoutParams: FrameLayout.LayoutParams
    private var fullHeight: Float = 0f

    init {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            onGlobalLayout()
        }
        webView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The listener sits on the window's view tree: it leaves with the view and comes back
        // with it.
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnGlobalLayoutListener(listener)
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        })

        // Throws ClassCastException if the view's parent does not give it
        // FrameLayout.LayoutParams.
        layoutParams = webView.layoutParams as FrameLayout.LayoutParams
        fullHeight = webView.rootView.height.toFloat()
    }

    private fun onGlobalLayout() {
        val currentOrientation = activity.resources.configuration.orientation
        val visibleFrame = Rect()

        webView.getWindowVisibleDisplayFrame(visibleFrame)
        val visibleHeight = max(0, visibleFrame.bottom - visibleFrame.top)

        // After a rotation, only the new baseline is recorded; no resize happens on that pass.
        if (currentOrientation != lastOrientation) {
            lastOrientation = currentOrientation
            lastVisibleHeight = visibleHeight
            return
        }

        if (visibleHeight == lastVisibleHeight) {
            // no height change. No need to reset what already is
            return
        }

        val viewLocation = IntArray(2)
        webView.getLocationOnScreen(viewLocation)
        val viewBottom = fullHeight + viewLocation[1]

        // Shrink the view by the part that reaches below the visible window area
        val windowFrame = Rect()
        webView.getWindowVisibleDisplayFrame(windowFrame)
        // Example: fullHeight 2000, view top at y 100, window bottom 1200 gives an overflow of 900
        // and a height of 1100; a window bottom of 2400 clamps the overflow to 0 and restores
        // 2000.
        val endHeight = max(0, (fullHeight - max(0f, viewBottom - windowFrame.bottom)).toInt())
        layoutParams.height = endHeight

        // Needed so the changed layoutParams height takes effect.
        webView.requestLayout()
        lastVisibleHeight = visibleHeight
    }
}
