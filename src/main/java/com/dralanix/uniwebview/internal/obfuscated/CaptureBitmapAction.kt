/*
 * Stores a capture of the holder's web view, limited to rect, as the holder's snapshot.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.graphics.Bitmap
import android.graphics.Rect
import webview.WebViewHolder

class CaptureBitmapAction(private val rect: Rect) : (WebViewHolder) -> Unit {
    override fun invoke(holder: WebViewHolder) {
        val view = holder.view

        // A zero-sized view or a null capture leaves the previous snapshot in place.
        if (view.height > 0 && view.width > 0) {
            val bitmap: Bitmap? = holder.captureBitmap(rect)
            if (bitmap != null) {
                holder.snapshot = bitmap
            }
        }
    }
}
