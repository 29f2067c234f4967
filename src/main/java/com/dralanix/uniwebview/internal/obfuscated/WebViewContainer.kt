/*
 * The FrameLayout that holds a web view and sits in the activity's content, so that its layout
 * params are FrameLayout's, as SoftKeyboardResizer needs.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.content.Context
import android.widget.FrameLayout

class WebViewContainer(context: Context) : FrameLayout(context)
