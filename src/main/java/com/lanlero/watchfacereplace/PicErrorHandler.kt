/*
 * Shows a message dialog naming the exception whenever a picture operation fails.
 */
package com.lanlero.watchfacereplace

import com.kongzue.dialogx.dialogs.MessageDialog

object PicErrorHandler: (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        MessageDialog.show(
            "提示", "操作出错：发生${exception}异常", "确认"
        )
    }

}
