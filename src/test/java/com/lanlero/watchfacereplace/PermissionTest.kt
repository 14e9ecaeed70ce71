/*
 * Checks MainActivity's storage-permission flow when it starts without the grant: first the
 * explanation dialog, then the system's answer delivered by answer. A grant reloads the list. A
 * refusal shows a toast. A refusal for good shows a reminder whose OK opens the app's settings and
 * whose cancel falls back to the toast.
 */
package com.lanlero.watchfacereplace

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PermissionTest : AppTest() {
    @Before
    fun faces() {
        face("as", "MB4", "甲")
    }

    /** Answers the permission request as the system does: granted, refused, or refused for good (no more asking). */
    private fun answer(granted: Boolean, askAgain: Boolean = true) {
        // The request that EasyPermissions' launcher made.
        val request = shadowOf(activity).lastRequestedPermission
        for (p in request.requestedPermissions) {
            // askAgain false is what EasyPermissions reads as refused for good.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, askAgain)
        }
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result travels in the extras the platform uses for a permission answer.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        // Robolectric shows no system dialog, so the result is passed to Activity's private
        // dispatch method. That method hands it to the registered launcher.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        settle()
    }

    @Test
    fun grantedPermissionReloadsTheList() {
        start(granted = false)
        // No rows until the permission is granted.
        assertEquals(emptyList<String>(), rows())
        dialog("权限申请说明")!!.ok()
        answer(granted = true)
        assertEquals(listOf("甲"), rows())
    }

    @Test
    fun refusedPermissionToastsOrSendsToSettings() {
        start(granted = false)
        dialog("权限申请说明")!!.ok()
        answer(granted = false)
        assertEquals("文件访问权限申请失败", ShadowToast.getTextOfLatestToast())
        // No reminder while the system may still ask again.
        assertNull(dialog("权限申请提醒"))

        ShadowToast.reset()
        // A refresh asks for the permission again.
        menu(R.id.action_refresh)
        dialog("权限申请说明")!!.ok()
        answer(granted = false, askAgain = false)
        dialog("权限申请提醒")!!.ok()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Matches goSetting's "package" uri for this app.
        assertEquals("package:com.lanlero.watchfacereplace", settings.dataString)
        // goSetting never reports, so no failure toast follows.
        assertNull(ShadowToast.getTextOfLatestToast())

        menu(R.id.action_refresh)
        dialog("权限申请说明")!!.ok()
        answer(granted = false, askAgain = false)
        dialog("权限申请提醒")!!.cancel()
        // cancel reports false, which brings back the failure toast.
        assertEquals("文件访问权限申请失败", ShadowToast.getTextOfLatestToast())
    }
}
