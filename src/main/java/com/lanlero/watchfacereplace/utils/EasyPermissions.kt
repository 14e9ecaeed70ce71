/*
 * create builds a request, callback and the optional alwaysDenyNotifier configure it, and request
 * launches the system dialog through a one-shot registry launcher. The answer has three outcomes.
 * If everything is granted, the callback gets true. If something is refused for good and a
 * notifier is set, the callback is handed to the notifier, which decides what to report. In every
 * other case the callback gets false.
 */
package com.lanlero.watchfacereplace.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks the system for permissions and tells the callback whether all of them were granted.
 */
class EasyPermissions private constructor(private val permissions: Array<out String>) {
    private var callback: (Boolean) -> Unit = {}
    private var notifier: PermissionAlwaysDenyNotifier? = null

    fun callback(callback: (Boolean) -> Unit) = apply { this.callback = callback }

    fun alwaysDenyNotifier(notifier: PermissionAlwaysDenyNotifier) = apply { this.notifier = notifier }

    fun request(activity: ComponentActivity) {
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "EasyPermissions", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // A permission missing from the result map counts as refused, just like an explicit
            // false.
            val denied = permissions.filter { result[it] != true }
            // The local copy lets the smart cast to non-null hold inside the when.
            val notifier = notifier
            when {
                denied.isEmpty() -> callback(true)
                // The system no longer asks for a permission that was refused for good.
                notifier != null && denied.any {
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                } -> {
                    // The notifier ends the request itself, so it needs this request's callback
                    // before onAlwaysDeny runs.
                    notifier.callback = callback
                    notifier.onAlwaysDeny(permissions, activity)
                }
                else -> callback(false)
            }
        }
        // Copies the vararg Array<out String> into the Array<String> that the launcher takes.
        launcher.launch(arrayOf(*permissions))
    }

    companion object {
        /**
         * Only checks the current grant; it never shows a dialog.
         */
        fun isPermissionGranted(permission: String, context: Context) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun create(vararg permissions: String) = EasyPermissions(permissions)
    }
}
