/*
 * A callback that the host leaves under an id in callbacks, for RunPendingCallbackAction to run.
 */
package com.dralanix.uniwebview.internal.obfuscated

import java.util.concurrent.ConcurrentHashMap

class PendingCallback(private val action: Runnable) {
    fun execute() {
        action.run()
    }

    companion object {
        @JvmField
        val callbacks = ConcurrentHashMap<String, PendingCallback>()
    }
}
