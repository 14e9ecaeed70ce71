/*
 * Lists the watch-face folders that another app keeps in shared storage, shows them in a grid, and
 * holds the file helpers used to back up, replace and restore a face's files. onCreate applies the
 * saved theme and shows an exit-only dialog on Android 11 and later or when the companion package
 * is missing; it then builds the grid from getData. getData scans the folder, turns each subfolder
 * into a MainViewModel through getWFData and judgeDevice, and filters and sorts the result by the
 * saved preferences. Menu choices write the sort and filter into SAndI and rebuild the list,
 * keeping a header at position 0 whenever a filter other than ALL is active.
 */
package com.lanlero.watchfacereplace

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.ui.AppBarConfiguration
import androidx.recyclerview.widget.GridLayoutManager
import com.drake.brv.layoutmanager.HoverGridLayoutManager
import com.drake.brv.utils.BRV
import com.drake.brv.utils.bindingAdapter
import com.drake.brv.utils.models
import com.drake.brv.utils.setup
import com.drake.statusbar.immersiveRes
import com.lanlero.watchfacereplace.utils.EasyAndroid
import com.lanlero.watchfacereplace.utils.EasyPermissions
import com.lanlero.watchfacereplace.utils.EasySharedPreferences
import com.lanlero.watchfacereplace.utils.PreferenceRename
import com.lanlero.watchfacereplace.utils.PreferenceSupport
import com.lanlero.watchfacereplace.utils.UpdateAndHelpUtils
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.dialogs.MessageDialog
import lanlero.watchfacereplace.databinding.ActivityMainBinding
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private var isPermissionDialogShowing = false
    /**
     * Base folder that every other path in this class is built from; it ends in "/", so face paths
     * are formed by plain concatenation such as miPackPath + id + "/".
     */
    internal val miPackPath =
        Environment.getExternalStorageDirectory().path + "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The companion instance is set before anything else, so code elsewhere can reach this
        // activity's helpers once onCreate has started.
        instance = this
        EasyAndroid.init(this)
        /*
         *对话框库初始化
         */
        DialogX.implIMPLMode = DialogX.IMPL_MODE.DIALOG_FRAGMENT
        DialogX.init(this)
        /*
         *视图预绑定
         */
        binding = ActivityMainBinding.inflate(layoutInflater)
        // The system night flag only picks the status bar icon style: light icons in night mode,
        // dark icons otherwise or when the mode is undefined.
        when (this.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> immersiveRes(R.color.statusBarColor, false)
            Configuration.UI_MODE_NIGHT_NO -> immersiveRes(R.color.statusBarColor, true)
            Configuration.UI_MODE_NIGHT_UNDEFINED -> immersiveRes(
                R.color.statusBarColor,
                true
            )
        }
        /*
         * 读取设置偏好
         */
        val sp = EasySharedPreferences.load(SAndI::class.java)
        // The same preference drives both the AppCompat night mode and the DialogX theme so
        // dialogs match the activity; any unrecognised value falls back to dark, like "enabled".
        when (sp.darkMode) {
            "disabled" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                DialogX.globalTheme = DialogX.THEME.LIGHT
            }
            "enabled" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                DialogX.globalTheme = DialogX.THEME.DARK
            }
            "auto" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                DialogX.globalTheme = DialogX.THEME.AUTO
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                DialogX.globalTheme = DialogX.THEME.DARK
            }
        }

        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.swipeRefresh.setColorSchemeResources(R.color.black) //更改刷新按钮颜色
        binding.swipeRefresh.setOnRefreshListener {
            refreshList()
        } //刷新按钮执行刷新方法

        /*
         * SDK判断
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both blocking dialogs are not cancelable and their only button finishes the
            // activity, but setup below still runs in the meantime.
            MessageDialog(
                "非常抱歉",
                "您的手机系统为安卓11及以上版本，因分区存储等原因，本应用暂不支持在您的手机上运行，若要替换表盘，您可以手动打开小米运动的表盘目录替换相应的文件",
                "退出程序"
            )
                .setOkButton { _, _ ->
                    finish()
                    false
                }
                .setCancelable(false)
                .show()
        } else if (!isApplicationAvailable(this, MI_PACKAGENAME)) {
            MessageDialog(
                "重要提醒",
                "本程序只能替换小米运动APP内下载的表盘，请安装相应的软件",
                "退出程序"
            )
                .setOkButton { _, _ ->
                    finish()
                    false
                }
                .setCancelable(false)
                .show()
        }
        /*
         * 主界面数据绑定
         */
        BRV.modelId = 1
        // displayCols is stored as text, so it must hold an integer string or toInt throws here.
        changeRVcols(sp.displayCols.toInt())
        binding.wfrv.setup(OnCreateSetup(sp, this)).models = getData()
        if (sp.filter != ALL) {
            // A header is only needed when a device filter is active; the menu handlers add or
            // clear it as the filter changes.
            binding.wfrv.bindingAdapter.addHeader(Header(), 0, true)
        }
        refreshListSwiftly()
        /*
         * 检查更新
         */
        UpdateAndHelpUtils.checkUpdate(false)
        /*
         * 首次进入，询问是否查看帮助
         */
        if (sp.isFirstUseApp) {
            // Either button clears isFirstUseApp and persists it, so the prompt is shown only
            // until the user answers once.
            MessageDialog.show("欢迎使用本软件", "需要查看使用帮助吗？", "需要", "不需要")
                .setCancelable(false)
                .setOkButton { _, _ ->
                    sp.isFirstUseApp = false
                    sp.apply()
                    UpdateAndHelpUtils.openHelp()
                    false
                }
                .setCancelButton { _, _ ->
                    sp.isFirstUseApp = false
                    sp.apply()
                    false
                }
        }
    }

    /**
     * Empty model used as the grid header; changeRVcols makes any header span the full row.
     */
    class Header

    /**
     * Open Uri
     */
    fun openUri(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }

    /**
     * WatchFace Info Text
     */
    internal fun getWFInfo(m: MainViewModel): String {
        // Builds the text from three parts: an optional replaced-parts line, the device name and
        // the download source. For example, if the file and picture were replaced, items is [文件,
        // 图片] and lastIndex is 1, so index 0 gets 和 and index 1 gets nothing, giving
        // 表盘文件和图片已被用户替换. With all three it becomes 文件、名称和图片; with one item the lastIndex branch
        // wins and no joiner is added.
        var t = ""
        if (m.isBinReplaced || m.isNameReplaced || m.isPicReplaced) {
            t += "表盘"
            val items = ArrayList<String>()
            if (m.isBinReplaced) {
                items.add("文件")
            }
            if (m.isNameReplaced) {
                items.add("名称")
            }
            if (m.isPicReplaced) {
                items.add("图片")
            }
            for ((i, e) in items.withIndex()) {
                t += e
                t += when (i) {
                    items.lastIndex - 1 -> {
                        "和"
                    }
                    items.lastIndex -> {
                        ""
                    }
                    else -> {
                        "、"
                    }
                }
            }
            t += "已被用户替换\n"
        }
        return t +
                "适用型号：" + when (m.device) {
            MB4 -> "小米手环4代"
            MB5 -> "小米手环5代"
            MB6 -> "小米手环6代"
            else -> "未知"
        } + "\n" +
                "原表盘下载来源：" + when (m.source) {
            MI_FIT -> "小米运动APP"
            AW -> "AmazFaces"
            else -> "未知来源"
        } + "\n" +
                "表盘ID：" + m.id
    }

    /**
     * CopyFile
     */
    internal fun copyFile(sourceFile: File, toFile: File) {
        val inFileChannel = FileInputStream(sourceFile).channel
        // FileOutputStream creates or truncates toFile. Both channels are closed in finally even
        // when the transfer throws, and a failed copy throws on to the caller.
        val outFileChannel = try {
            FileOutputStream(toFile).channel
        } catch (e: Exception) {
            inFileChannel.close()
            throw e
        }
        try {
            inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel)
        } finally {
            inFileChannel.close()
            outFileChannel.close()
        }
    }

    /**
     * backup&restoreFile
     */
    internal fun backupFile(originfile: String) {
        // Writes the backup as "<path>.bak" beside the original and overwrites any earlier backup;
        // getWFData treats the existence of that .bak as "this part was replaced".
        val origFile = File(originfile)
        val origBackup = File("$originfile.bak")
        copyFile(origFile, origBackup)
    }

    internal fun restoreFile(originfile: String) {
        val origFile = File(originfile)
        val origBackup = File("${originfile}.bak")
        // The original is deleted before the backup is renamed over it, so after a restore the
        // .bak no longer exists and the replaced flag for that part reads false on the next
        // refresh.
        origFile.delete()
        origBackup.renameTo(origFile)
    }

    /**
     * Judge WatchFace Device
     */
    private fun judgeDevice(path: String): Int {
        // Reads the first 18 bytes and compares them as lowercase hex text: h is bytes 0–3 and t
        // is bytes 16–17 (hex characters 32–36). A path that is not a regular file stays UNKNOWN.
        var device = UNKNOWN
        val file = File(path)
        if (file.isFile) {
            val head = ByteArray(18)
            BufferedInputStream(FileInputStream(file), DEFAULT_BUFFER_SIZE).use { it.read(head, 0, 18) }
            val h = toHex(head).substring(0, 8)
            val t = toHex(head).substring(32, 36)
            device = when {
                (h == "484d4449") -> MB4
                (h == "55494848") && (t == "3d00") -> MB5 //0x003d
                (h == "55494848") && (t == "3e00") -> MB6 //0x003e
                else -> UNKNOWN
            }
        }
        return device
    }

    /**
     * Bytes to Hex
     */
    private fun toHex(bytes: ByteArray): String {
        // Each byte is formatted as two lowercase hex digits, so 18 bytes always yield a
        // 36-character string and the substrings in judgeDevice stay in range.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     *
     * Menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        /*
         * 菜单初始化
         */
        fun checkitem(menu: Menu, vararg items: Int) {
            // Marks each given item as checked; it is called with exactly one sort item and one
            // filter item.
            for (id in items) {
                menu.findItem(id).isChecked = true
            }
        }

        val sp = EasySharedPreferences.load(SAndI::class.java)
        // The sort item and the filter item are chosen from the saved preferences. An unknown
        // sortWay shows the newest-first item, and any filter other than the three devices shows
        // "all".
        checkitem(
            menu,
            when (sp.sortWay) {
                TZ2W -> R.id.item_bytime_z2w
                TW2Z -> R.id.item_bytime_w2z
                NZ -> R.id.item_byname_z
                NN -> R.id.item_byname_n
                else -> R.id.item_bytime_w2z
            },
            when (sp.filter) {
                MB4 -> R.id.item_mb4
                MB5 -> R.id.item_mb5
                MB6 -> R.id.item_mb6
                else -> R.id.item_all
            }
        )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Checkable items are flipped here by hand before the branch for the item runs.
        if (item.isCheckable) {
            item.isChecked = !item.isChecked
        }
        val sp = EasySharedPreferences.load(SAndI::class.java)
        val handled = when (item.itemId) {
            R.id.action_refresh -> {
                // The spinner is shown first because refreshList only hides it after its delayed
                // reload.
                binding.swipeRefresh.isRefreshing = true
                refreshList()
                true
            }
            R.id.action_settings_and_help -> {
                startActivity(Intent(this, SHActivity::class.java))
                true
            }
            R.id.item_bytime_z2w -> {
                sp.sortWay = TZ2W
                refreshListSwiftly()
                true
            }
            R.id.item_bytime_w2z -> {
                sp.sortWay = TW2Z
                refreshListSwiftly()
                true
            }
            R.id.item_byname_z -> {
                sp.sortWay = NZ
                refreshListSwiftly()
                true
            }
            R.id.item_byname_n -> {
                sp.sortWay = NN
                refreshListSwiftly()
                true
            }
            R.id.item_all -> {
                sp.filter = ALL
                // Choosing "all" removes the header. Each device filter below adds it only if
                // position 0 is not already a header, so switching between devices never stacks
                // headers.
                binding.wfrv.bindingAdapter.clearHeader()
                refreshListSwiftly()
                true
            }
            R.id.item_mb4 -> {
                sp.filter = MB4
                if (!binding.wfrv.bindingAdapter.isHeader(0)) {
                    binding.wfrv.bindingAdapter.addHeader(Header(), 0, true)
                }
                refreshListSwiftly()
                true
            }
            R.id.item_mb5 -> {
                sp.filter = MB5
                if (!binding.wfrv.bindingAdapter.isHeader(0)) {
                    binding.wfrv.bindingAdapter.addHeader(Header(), 0, true)
                }
                refreshListSwiftly()
                true
            }
            R.id.item_mb6 -> {
                sp.filter = MB6
                if (!binding.wfrv.bindingAdapter.isHeader(0)) {
                    binding.wfrv.bindingAdapter.addHeader(Header(), 0, true)
                }
                refreshListSwiftly()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
        // One apply after the when persists whatever sortWay or filter the chosen branch set. The
        // refreshes queued above run in a later main-thread message, after this method has
        // returned.
        sp.apply()
        return handled
    }

    /**
     * Prepare Data
     */
    private fun getData(): List<MainViewModel> {
        // The flag is true while the permission dialog is open, which stops repeated refreshes from
        // stacking dialogs.
        if (isPermissionDialogShowing) return ArrayList()
        if (!EasyPermissions.isPermissionGranted(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                this
            )
        ) {
            isPermissionDialogShowing = true
            MessageDialog("权限申请说明", "表盘替换需要访问您手机上的文件", "同意", "拒绝")
                .setOkButton { _, _ ->
                    requestPermission()
                    isPermissionDialogShowing = false
                    false
                }
                .setCancelButton { _, _ ->
                    isPermissionDialogShowing = false
                    false
                }
                .setCancelable(false)
                .show()
        }
        val sp = EasySharedPreferences.load(SAndI::class.java)
        val data: MutableList<MainViewModel> = ArrayList()
        // Takes only the immediate subfolders whose full path ends in "s". The root itself is
        // visited by walk but its path ends in "local", so it is excluded by the same pattern.
        val ws = File(miPackPath).walk().maxDepth(1)
            .filter { (it.isDirectory) }
            .filter { it.path.matches("$miPackPath.*s\$".toRegex()) }
        for (w in ws) {
            try {
                val watchface = getWFData("$miPackPath${w.name}/")
                // Faces of an unknown device (-1) never equal a device filter, so they show only
                // under ALL (-2).
                if (sp.filter == ALL || watchface.device == sp.filter) {
                    data.add(watchface)
                }
            } catch (e: Exception) {
                //表盘文件夹下无相应文件(可能为其他程序所使用)故不添加到表盘列表
            }
        }
        // Sorting is skipped for zero or one entries. An unknown sortWay sorts by folder
        // modification time, oldest first.
        if (data.size > 1) {
            when (sp.sortWay) {
                TZ2W -> data.sortWith(BinModifiedTimeComparator())
                TW2Z -> data.sortWith(BinModifiedTimeDescendingComparator())
                NZ -> data.sortWith(PinyinNameComparator())
                NN -> data.sortWith(PinyinNameDescendingComparator())
                else -> data.sortBy {
                    File("$miPackPath${it.id}/").lastModified()
                }
            }
        }
        return data
    }

    /**
     * Get WatchFace Info
     */
    internal fun getWFData(path: String): MainViewModel {
        // The id is the folder name: the text between the base path and the next slash, or empty
        // if path does not start with the base path.
        val wfId = Regex("(?<=${miPackPath}).*?(?=/)").find(path, 0)?.value ?: ""
        // Both patterns run in order and a later match overwrites an earlier one, so a file
        // matching both is reported with the AW name and source. If neither matches, or infos.xml
        // cannot be read, the default name and UNKNOWN source remain.
        val namePatterns = listOf(
            "(?<=o0OOO0oO\":\").*?(?=\",\"o0OOO0oo)" to MI_FIT,
            "(?<=\"a\":\").*?(?=\")" to AW
        )
        var wfName = "名字获取失败"
        var wfSource = UNKNOWN
        try {
            val information = File("${path}infos.xml").readText()
            for (i in namePatterns) {
                Regex(i.first).find(information, 0)?.value?.let {
                    wfName = it
                    wfSource = i.second
                }
            }
        } catch (_: Exception) {
        }
        var wfPic = ""
        // Only files named after the id with a jpg or png extension count; if several match, the
        // last one visited by walk is kept.
        for (i in File(path).walk().maxDepth(1)
            .filter { it.isFile }
            .filter { it.path.matches(".*?$wfId\\.(jpg|png)$".toRegex()) }) {
            wfPic = i.path
        }
        // Each replaced flag is just the presence of the matching .bak file written by backupFile.
        return MainViewModel(
            wfName, wfId, //取目录名
            judgeDevice("$path$wfId.bin"), //取同目录下相同名字的文件
            File("$path$wfId.bin.bak").isFile, //此处记录当前表盘的各文件是否已被替换
            File("${path}infos.xml.bak").isFile,
            File("$wfPic.bak").isFile,
            "${path}${wfId}.bin", //此处返回文件路径
            wfPic,
            wfSource
        )
    }

    /**
     * Refresh Watchfaces
     */
    private fun refreshList() {
        // The reload waits one second on a worker thread before rebuilding the list on the main
        // thread and hiding the swipe spinner.
        thread {
            Thread.sleep(1000)
            runOnUiThread {
                binding.wfrv.models = getData()
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    fun refreshListSwiftly() {
        // Posting from a worker thread defers getData to a later main-thread message, so it runs
        // after the caller (such as onOptionsItemSelected) has finished and applied its preference
        // changes.
        thread {
            runOnUiThread {
                binding.wfrv.models = getData()
            }
        }
    }

    /**
     * change RV columns
     */
    fun changeRVcols(n: Int) {
        // Replaces the layout manager with n columns. A header position spans all n columns, so it
        // sits on its own row, while every face takes one cell.
        binding.wfrv.layoutManager =
            HoverGridLayoutManager(this, n).apply {
                spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (binding.wfrv.bindingAdapter.isHeader(
                                    position
                                )
                            ) n
                            else 1 // 一个Item占一格，因此RecyclerView的并排数就是列数
                        }
                    }
            }
    }

    /**
     * requestPermission
     */
    private fun requestPermission() {
        // Asks for read and write storage. On success the list is rebuilt; on refusal only a toast
        // is shown. Permanent denial is handed to PermissionDenyNotifier.
        EasyPermissions
            .create(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .callback { granted ->
                if (!granted) {
                    Toast.makeText(this, "文件访问权限申请失败", Toast.LENGTH_SHORT).show()
                } else {
                    refreshListSwiftly()
                }
            }
            .alwaysDenyNotifier(PermissionDenyNotifier())
            .request(this)
    }

    private fun isApplicationAvailable(context: Context, appPackageName: String): Boolean {
        val packageManager = context.packageManager
        // Linear scan of the installed package list for an exact package-name match.
        val installedPackages = packageManager.getInstalledPackages(0)
        for (i in 0..installedPackages.size - 1) {
            if (appPackageName == installedPackages[i].packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Preference fields persisted through PreferenceSupport; changes only stick after apply(). The
     * defaults mean newest-first sorting (1 is TW2Z) and no device filter (-2 is ALL).
     */
    @PreferenceRename("com.lanlero.watchfacereplace_preferences")
    class SAndI : PreferenceSupport() {
        var isFirstUseApp = true
        var isFirstUseLabel = true
        var labelSettings = "isReplacedHide"
        var displayCols = "3"
        var darkMode = "disabled"
        var sortWay = 1
        var filter = -2
        var isReplacedGray = true
    }

    companion object {
        /**
         * The filter, device, source and sort codes are separate sets whose values overlap. ALL
         * (-2) and UNKNOWN (-1) are kept distinct from the device codes so filters can tell them
         * apart.
         */
        internal const val ALL = -2
        internal const val AW = 1
        internal const val MB4 = 0
        internal const val MB5 = 1
        internal const val MB6 = 2
        internal const val MI_FIT = 0
        private const val MI_PACKAGENAME = "com.xiaomi.hm.health"
        private const val NN = 3 //由Z至A
        private const val NZ = 2 //由A至Z
        private const val TW2Z = 1 //由晚到早
        private const val TZ2W = 0 //由早到晚
        private const val UNKNOWN = -1
        lateinit var instance: MainActivity
    }
}
