package com.lanlero.watchfacereplace.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Told by EasyPermissions when a permission is refused for good; by default the request ends refused.
 */
open class PermissionAlwaysDenyNotifier {
    /**
     * Replaced by EasyPermissions before each onAlwaysDeny; the default does nothing.
     */
    internal var callback: (Boolean) -> Unit = {}

    open fun onAlwaysDeny(permissions: Array<out String>, activity: Activity) {
        // Subclasses may call goSetting or cancel; goSetting alone never reports, so the requester
        // hears nothing.
        cancel(activity)
    }

    /**
     * Opens this app's page in the system settings.
     */
    fun goSetting(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    /**
     * Ends the request as refused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun cancel(activity: Activity) {
        callback(false)
    }
}
