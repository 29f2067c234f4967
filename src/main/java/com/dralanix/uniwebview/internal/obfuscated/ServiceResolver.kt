/*
 * Resolves the custom-tabs browser service through the activity's PackageManager, or null when no
 * installed package offers one.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo

object ServiceResolver {
    private const val CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    fun resolve(activity: Activity): ResolveInfo? {
        return activity.packageManager.resolveService(Intent(CUSTOM_TABS_SERVICE), 0)
    }
}
