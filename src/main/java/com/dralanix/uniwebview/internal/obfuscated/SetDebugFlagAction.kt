/*
 * Writes the captured flag to the global DebugSettings.debugEnabled when invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

class SetDebugFlagAction(private val debugEnabled: Boolean) : () -> Unit {
    override fun invoke() {
        DebugSettings.debugEnabled = debugEnabled
    }
}
