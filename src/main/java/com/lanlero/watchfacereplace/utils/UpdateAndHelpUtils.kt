/*
 * Both actions go through MainActivity.instance, so they need a running MainActivity. checkUpdate
 * fetches the version file on a background thread. It then compares, on the UI thread, the fetched
 * versionName with the installed one and shows a dialog, a toast or nothing.
 */
package com.lanlero.watchfacereplace.utils

import android.widget.Toast
import com.kongzue.dialogx.dialogs.MessageDialog
import com.lanlero.watchfacereplace.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Opens the help page and checks for a newer version of the app.
 */
object UpdateAndHelpUtils {
    private const val HELP_URL = "https://watchfacereplace.example/help"

    /**
     * Where the file {"versionName": "...", "url": "..."} of the latest version is fetched from.
     */
    var updateUrl = "https://watchfacereplace.example/version.json"

    fun openHelp() {
        MainActivity.instance.openUri(HELP_URL)
    }

    /**
     * Offers the download when a newer version is out; [manual] also tells when none is, or the check failed.
     */
    fun checkUpdate(manual: Boolean) {
        // Captured before the thread starts, so the result goes to the activity current at call
        // time.
        val activity = MainActivity.instance
        val request = Request.Builder().url(updateUrl).build()
        // OkHttp's execute blocks, so the call runs off the main thread.
        thread {
            // A network error, a missing body, bad JSON or a missing key all become null. On a
            // manual check this shows the failure toast.
            val latest = try {
                OkHttpClient().newCall(request).execute().use {
                    val json = JSONObject(it.body!!.string())
                    json.getString("versionName") to json.getString("url")
                }
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                // A null versionName becomes "", which splits to [""] and compares as the single
                // part 0.
                val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                when {
                    // Order matters: a newer version is offered even on an automatic check, and
                    // only after that does !manual silence the toasts.
                    latest != null && isNewer(latest.first, current) ->
                        MessageDialog.show("发现新版本", "新版本：" + latest.first, "下载", "取消")
                            .setOkButton { _, _ ->
                                activity.openUri(latest.second)
                                false
                            }
                    !manual -> {}
                    latest != null -> Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun isNewer(latest: String, current: String): Boolean {
        // Compares part by part as numbers and pads the shorter list with zeros. For 1.0.10
        // against 1.0.2, 10 > 2 gives newer. For 1.0 against 1.0.0 everything is equal, so the
        // result is false. A part that is not a number counts as 0.
        val a = latest.split(".").map { it.toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val c = compareValues(a.getOrElse(i) { 0 }, b.getOrElse(i) { 0 })
            if (c != 0) return c > 0
        }
        return false
    }
}
