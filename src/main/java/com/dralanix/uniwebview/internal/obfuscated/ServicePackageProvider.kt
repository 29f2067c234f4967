/*
 * Returns the package name of the service resolved for Unity's current activity, or null when
 * nothing resolves.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.unity3d.player.UnityPlayer

object ServicePackageProvider : () -> String? {
    override fun invoke(): String? {
        return ServiceResolver.resolve(UnityPlayer.currentActivity)?.let { it.serviceInfo.packageName }
    }
}
