/*
 * Binds the watch-face list for the main screen, one layout per row type: a face row shows name,
 * preview image and a label chosen by the settings in sp, and a header row shows the active device
 * filter. Tapping a face row opens a dialog whose custom view offers four operations: replace the
 * bin file, rename, replace the picture, and restore from the .bak copies. Each operation updates
 * the row's MainViewModel flags and then calls activity.refreshListSwiftly so the list is redrawn.
 * Exceptions thrown while binding are caught and shown in a message dialog instead of being
 * rethrown.
 */
package com.lanlero.watchfacereplace

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusTextView
import com.drake.brv.BindingAdapter
import com.lanlero.watchfacereplace.utils.EasyMediaFile
import com.kongzue.dialogx.dialogs.InputDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.OnBindView
import java.io.File
import java.io.FileNotFoundException
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

// 在onCreate中配置BRV列表，顺带写了很多操作
internal class OnCreateSetup(
    private var sp: MainActivity.SAndI,
    private var activity: MainActivity
) : (BindingAdapter, RecyclerView) -> Unit {
    /**
     * Both layouts are registered in typePool before onBind is set, so each row's itemViewType is
     * already one of the two layout ids that the when below matches.
     */
    override fun invoke(adapter: BindingAdapter, recyclerView: RecyclerView) {
        // The model class is the lookup key, so a MainViewModel row gets itemViewType
        // R.layout.wflist_item and the first when branch handles it.
        adapter.typePool[MainViewModel::class.java] /*wflist_item*/ = { R.layout.wflist_item }
        adapter.typePool[MainActivity.Header::class.java] /*header_item*/ = { R.layout.header_item }
        adapter.onBind {
            try {
                // 绑定布局
                when (itemViewType) {
                    R.layout.wflist_item -> with(findView<TextView>(R.id.wfName)) {
                        val label = findView<RadiusTextView>(R.id.rtv1)
                        val image = findView<GifImageView>(R.id.wfImage)
                        // The model is read on every bind, so a reused holder always shows the
                        // item at its current position.
                        val wf = getModel<MainViewModel>()
                        // 检查是否改动
                        val anyEdit = wf.isBinReplaced || wf.isNameReplaced || wf.isPicReplaced
                        text = wf.name
                        // Clears any click listener on the label, so after binding the label
                        // itself never reacts to taps.
                        label.setOnClickListener(null)
                        // Both branches set a color explicitly, because a recycled holder would
                        // otherwise keep the gray of an earlier edited row.
                        if (anyEdit && sp.isReplacedGray) {
                            setTextColor(Color.GRAY)
                        } else {
                            setTextColor(activity.getColor(R.color.forColor))
                        }
                        // gif显示
                        val picFile = File(wf.picPath)
                        // The extension check is case-sensitive: "face.gif" is loaded as an
                        // animated GifDrawable, but "face.GIF" goes to BitmapFactory and shows
                        // only a still frame.
                        if (picFile.extension == "gif") {
                            image.setImageDrawable(GifDrawable(picFile))
                        } else {
                            // BitmapFactory.decodeFile returns null when it cannot decode the
                            // file, and setImageBitmap(null) then leaves the image view empty.
                            image.setImageBitmap(BitmapFactory.decodeFile(wf.picPath))
                        }

                        // The when has no else, so an unrecognized setting leaves the label's
                        // visibility and text as the previous bind left them.
                        when (sp.labelSettings) {
                            "device" -> {
                                label.visibility = View.VISIBLE
                                label.text = when (wf.device) {
                                    MainActivity.MB4 -> "米环4"
                                    MainActivity.MB5 -> "米环5"
                                    MainActivity.MB6 -> "米环6"
                                    else -> "未知"
                                }
                            }
                            "isReplaced" -> {
                                label.visibility = View.VISIBLE
                                label.text = if (anyEdit) "有改动" else "未改动"
                            }
                            "source" -> {
                                label.visibility = View.VISIBLE
                                label.text = when (wf.source) {
                                    MainActivity.MI_FIT -> "小米运动"
                                    MainActivity.AW -> "AmazFaces"
                                    else -> "未知"
                                }
                            }
                            "isReplacedHide" -> {
                                if (!anyEdit) {
                                    // INVISIBLE, unlike GONE, keeps the label's space, so rows
                                    // stay aligned whether or not a label shows.
                                    label.visibility = View.INVISIBLE
                                } else {
                                    label.visibility = View.VISIBLE
                                    label.text = "有改动"
                                }
                            }
                            "hide" -> {
                                label.visibility = View.INVISIBLE
                            }
                        }


                        // 单击方法，修改表盘
                        // Set on each binding, so every row holder gets it, however early it was made.
                        findView<View>(R.id.wfItem).setOnClickListener {
                            // The model is fetched again at click time, and this value is the one
                            // captured by every operation in the dialog.
                            val current = getModel<MainViewModel>()
                            // The dialog's message comes from activity.getWFInfo, and the restore
                            // action below rewrites it after restoring files.
                            MessageDialog.show(
                                current.name,
                                activity.getWFInfo(current),
                                "确定"
                            )
                                .setCustomView(object : OnBindView<MessageDialog>(R.layout.wf_operation) {
                                    override fun onBind(dialog: MessageDialog?, v: View) {
                                        // The file picker result goes to ReplaceBinAction, which
                                        // gets the model, the activity, the open dialog and this
                                        // binding holder. Failures go to BinErrorHandler.
                                        v.findViewById<LinearLayout>(R.id.changeWFbin)
                                            .setOnClickListener {
                                                // 拉起文件选择器
                                                EasyMediaFile()
                                                    .setCallback(
                                                        ReplaceBinAction(
                                                            current, activity, dialog,
                                                            this@onBind
                                                        )
                                                    )
                                                    .setError(BinErrorHandler)
                                                    .selectFile(activity)
                                            }

                                        // The source check runs before any dialog is built, so
                                        // non-Mi Fit faces never reach the file edit below.
                                        v.findViewById<LinearLayout>(R.id.renameWF)
                                            .setOnClickListener {
                                                // Only faces from Mi Fit can be renamed. Returning
                                                // false from the OK listener lets the notice close.
                                                // Back and outside taps are disabled.
                                                if (current.source != MainActivity.MI_FIT) {
                                                    MessageDialog.show(
                                                        "抱歉",
                                                        "只有原表盘是从小米运动下载的，才能更改名字",
                                                        "好吧"
                                                        ,
                                                    ).setOkButtonClickListener { _, _ ->
                                                        return@setOkButtonClickListener false
                                                    }.setCancelable(false)
                                                    // Leaves this click handler, so the rename input
                                                    // dialog is not opened.
                                                    return@setOnClickListener
                                                }
                                                InputDialog(
                                                    "更改表盘名称",
                                                    "请输入新名称",
                                                    "确定", "取消", "正在输入的文字"
                                                )
                                                    .setInputText(current.name)
                                                    .setCancelable(false)
                                                    .setOkButton { _, _, inputStr ->
                                                        val infoPath =
                                                            activity.miPackPath + current.id + "/infos.xml"
                                                        // A backup is made only before the first rename, so
                                                        // the .bak keeps the original name. Renaming A to B
                                                        // backs up A; a later rename from B to C makes no
                                                        // new backup, and the .bak still holds A.
                                                        if (!current.isNameReplaced) {
                                                            // 备份
                                                            activity.backupFile(infoPath)
                                                        }
                                                        // The whole infos.xml is read into memory, edited as
                                                        // text and written back to the same path. A missing
                                                        // file raises FileNotFoundException from this
                                                        // handler.
                                                        val tempFile = File(infoPath)
                                                        // 读
                                                        var str = tempFile
                                                            .bufferedReader()
                                                            .use { it.readText() }
                                                        // The look-arounds replace only the text between the
                                                        // two keys, and the lazy match stops at the first
                                                        // closing key. For example, `"<key1>":"Old","<key2>`
                                                        // becomes `"<key1>":"New","<key2>`. The new name goes in
                                                        // literally, as a JSON string with `\` and `"` escaped.
                                                        str = Regex(
                                                            "(?<=o0OOO0oO\":\").*?(?=\",\"o0OOO0oo)"
                                                        ).replaceFirst(str, Regex.escapeReplacement(
                                                            inputStr.replace("\\", "\\\\").replace("\"", "\\\"")
                                                        ))
                                                        // 写
                                                        tempFile
                                                            .bufferedWriter()
                                                            .use { it.write(str) }
                                                        // The model is updated only after the write returns,
                                                        // so a failed read or write leaves the name and flag
                                                        // unchanged.
                                                        current.name = inputStr
                                                        current.isNameReplaced = true
                                                        // 更改Dialog标题
                                                        dialog?.setTitle(inputStr)
                                                        Toast.makeText(
                                                            this@onBind.context,
                                                            "操作成功",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                        activity.refreshListSwiftly()
                                                        // Returning false lets the input dialog close, the
                                                        // same convention as the notice above.
                                                        false
                                                    }.show()
                                            }

                                        // Works like the bin replacement, but opens an image
                                        // picker and sends results to ReplacePicAction, with
                                        // PicErrorHandler for errors.
                                        v.findViewById<LinearLayout>(R.id.changeWFpic)
                                            .setOnClickListener {
                                                EasyMediaFile()
                                                    .setCallback(
                                                        ReplacePicAction(
                                                            current, activity, dialog,
                                                            this@onBind
                                                        )
                                                    )
                                                    .setError(PicErrorHandler)
                                                    .selectImageFile(activity)
                                            }

                                        // Each of the three files is restored only if its .bak
                                        // exists, and only that file's flag is cleared. If only
                                        // the name was changed, only infos.xml is restored, and
                                        // isBinReplaced and isPicReplaced keep their values.
                                        v.findViewById<LinearLayout>(R.id.restoreWFbin)
                                            .setOnClickListener {
                                                if (File(current.binPath + ".bak").isFile) {
                                                    activity.restoreFile(current.binPath)
                                                    current.isBinReplaced = false
                                                }
                                                val infoPath =
                                                    activity.miPackPath + current.id + "/infos.xml"
                                                if (File("$infoPath.bak").isFile) {
                                                    activity.restoreFile(infoPath)
                                                    current.isNameReplaced = false
                                                }
                                                if (File("${current.picPath}.bak").isFile) {
                                                    activity.restoreFile(current.picPath)
                                                    current.isPicReplaced = false
                                                }

                                                // The title comes from data reloaded from the face
                                                // folder on disk, so it reflects the infos.xml that
                                                // was just restored rather than the in-memory name.
                                                dialog?.setTitle(
                                                    activity.getWFData(activity.miPackPath + current.id + "/")
                                                        .name
                                                )
                                                // The message is rebuilt from the model, whose flags
                                                // were just updated, so the dialog shows the state
                                                // after the restore.
                                                dialog?.setMessage(activity.getWFInfo(current))
                                                Toast.makeText(
                                                    this@onBind.context,
                                                    "操作成功",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                activity.refreshListSwiftly()
                                            }

                                    }

                                })

                        }
                    }


                    // The header row shares the adapter with the face rows but has its own layout,
                    // and it reads only sp.filter.
                    R.layout.header_item -> with(findView<TextView>(R.id.tv_infos)) {
                        // With no filter (ALL) the header text is left as it is.
                        if (sp.filter != MainActivity.ALL) {
                            // An unknown filter value still produces a header, with "未知" in place
                            // of the device name.
                            text =
                                "筛选设置：仅显示适用于${
                                    when (sp.filter) {
                                        MainActivity.MB4 -> "米环4"
                                        MainActivity.MB5 -> "米环5"
                                        MainActivity.MB6 -> "米环6"
                                        else -> "未知"
                                    }
                                }的表盘"
                        }
                    }
                }
            } catch (e: Exception) {
                // Only errors thrown during binding land here, such as a missing preview image.
                // The click handlers run later, outside this try.
                if (e is FileNotFoundException) {
                    MessageDialog.show(
                        "提示",
                        "操作出错：没有找到对应的文件",
                        "确认"
                    )
                } else {
                    // The message includes the exception's toString, that is, its class name and
                    // message.
                    MessageDialog.show(
                        "提示",
                        "操作出错：发生${e}异常",
                        "确认"
                    )
                }

            }
        }
    }
}
