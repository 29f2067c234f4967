/*
 * Runs the pending callback registered under callbackId; an unknown id does nothing.
 */
package com.dralanix.uniwebview.internal.obfuscated

class RunPendingCallbackAction(private val callbackId: String) : () -> Unit {
    override fun invoke() {
        PendingCallback.callbacks[callbackId]?.execute()
    }
}
