/*
 * Returns the activity's own PackageInfo.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.content.pm.PackageInfo

object PackageInfoProvider {
    /**
     * Flags 0 asks for the basic fields only, for the activity's own package name.
     */
    fun getPackageInfo(activity: Activity): PackageInfo {
        return activity.packageManager.getPackageInfo(activity.packageName, 0)
    }
}
