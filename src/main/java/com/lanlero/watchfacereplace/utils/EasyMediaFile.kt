/*
 * Registers a one-shot GetContent launcher, copies the chosen content into the cache file
 * "selected" and passes that File to the callback, while any failure goes to the error handler.
 * setCallback and setError return the same instance so they chain, and both must be set before
 * selectFile or selectImageFile is called.
 */
package com.lanlero.watchfacereplace.utils

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Lets the user pick a file through the system's picker and hands its content on as a File.
 */
class EasyMediaFile {
    private var callback: (File) -> Unit = {}
    private var error: (Exception) -> Unit = {}

    fun setCallback(callback: (File) -> Unit) = apply { this.callback = callback }

    fun setError(error: (Exception) -> Unit) = apply { this.error = error }

    fun selectFile(activity: ComponentActivity) = select(activity, "*/*")

    fun selectImageFile(activity: ComponentActivity) = select(activity, "image/*")

    private fun select(activity: ComponentActivity, type: String) {
        // Declared before registering so the result lambda can unregister the launcher after its
        // single answer.
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(
            "EasyMediaFile", ActivityResultContracts.GetContent()
        ) { uri ->
            launcher?.unregister()
            // No uri: the user left the picker without choosing.
            if (uri == null) return@register
            try {
                // Every pick overwrites the same cache file, so a callback that keeps the File
                // sees the content of the latest pick.
                val file = File(activity.cacheDir, "selected")
                // A null stream trips the !! and lands in the error handler like any read failure.
                activity.contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                callback(file)
            } catch (e: Exception) {
                error(e)
            }
        }
        launcher.launch(type)
    }
}
