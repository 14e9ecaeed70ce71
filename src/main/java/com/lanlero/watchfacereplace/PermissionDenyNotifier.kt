/*
 * Tells the user that file access is permanently denied, in a dialog that back and outside taps
 * cannot close. Agreeing calls goSetting and refusing calls cancel, both with the activity.
 */
package com.lanlero.watchfacereplace

import android.app.Activity
import com.lanlero.watchfacereplace.utils.PermissionAlwaysDenyNotifier
import com.kongzue.dialogx.dialogs.MessageDialog

class PermissionDenyNotifier : PermissionAlwaysDenyNotifier() {
    override fun onAlwaysDeny(permissions: Array<out String>, activity: Activity) {
        MessageDialog(
            "权限申请提醒",
            "文件访问权限已被系统默认拒绝，请前往设置页将其打开",
            "同意",
            "拒绝"
        )
            .setOkButton { _, _ ->
                goSetting(activity)
                // Returning false lets the dialog close after goSetting.
                false
            }
            .setCancelButton { _, _ ->
                cancel(activity)
                false
            }
            .setCancelable(false).show()
    }

}
