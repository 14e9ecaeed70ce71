/*
 * Replaces a watch face's bin with a chosen file: it backs up the current bin once, copies the
 * file over it, marks the model replaced, updates the open dialog's info and refreshes the list.
 */
package com.lanlero.watchfacereplace

import android.widget.Toast
import com.drake.brv.BindingAdapter
import com.kongzue.dialogx.dialogs.MessageDialog
import java.io.File

class ReplaceBinAction(
    private val model: MainViewModel,
    private val activity: MainActivity,
    private val dialog: MessageDialog?,
    private val holder: BindingAdapter.BindingViewHolder
) : (File) -> Unit {
    override fun invoke(file: File) {
        // The backup is made only before the first replacement.
        if (!model.isBinReplaced) {
            activity.backupFile(model.binPath)
        }
        activity.copyFile(file, File(model.binPath))
        model.isBinReplaced = true
        if (dialog != null) {
            dialog.setMessage(activity.getWFInfo(model))
        }
        Toast.makeText(holder.context, "操作成功", Toast.LENGTH_SHORT).show()
        activity.refreshListSwiftly()
    }

}
