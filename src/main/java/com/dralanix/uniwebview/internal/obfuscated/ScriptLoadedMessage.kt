/*
 * Builds the debug log text for a bridge script that finished evaluating.
 */
package com.dralanix.uniwebview.internal.obfuscated

object ScriptLoadedMessage : () -> String {
    override fun invoke(): String {
        return "Bridge script loaded"
    }
}
