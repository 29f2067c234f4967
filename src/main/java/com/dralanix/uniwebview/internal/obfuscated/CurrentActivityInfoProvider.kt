/*
 * Returns whatever PackageInfoProvider gives for Unity's current activity.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.unity3d.player.UnityPlayer

object CurrentActivityInfoProvider : () -> Any? {
    override fun invoke(): Any? {
        return PackageInfoProvider.getPackageInfo(UnityPlayer.currentActivity)
    }
}
