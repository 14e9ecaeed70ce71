/*
 * Shows a message dialog when a bin operation fails, with a missing-file message for
 * FileNotFoundException and a message naming the exception otherwise.
 */
package com.lanlero.watchfacereplace

import com.kongzue.dialogx.dialogs.MessageDialog
import java.io.FileNotFoundException

object BinErrorHandler: (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        if (exception is FileNotFoundException) {
            MessageDialog.show(
                "提示",
                "操作出错：没有找到对应的文件", "确认"
            )
        } else {
            MessageDialog.show(
                "提示", "操作出错：发生${exception}异常", "确认"
            )
        }
    }

}
