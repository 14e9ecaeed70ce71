package com.lanlero.watchfacereplace

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun start() {
        val dir = File(Environment.getExternalStorageDirectory(), "Android/data/com.xiaomi.hm.health/files/watch_skin_local/100s")
        dir.mkdirs()
        File(dir, "100s.bin").writeBytes(byteArrayOf(0x48, 0x4d, 0x44, 0x49) + ByteArray(20))
        File(dir, "infos.xml").writeText("{\"o0OOO0oO\":\"测试\",\"o0OOO0oo\":1}")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val rv = a.findViewById<RecyclerView>(R.id.wfrv)
        println("children ${rv.childCount} items ${rv.adapter?.itemCount}")
        for (i in 0 until rv.childCount) println(rv.getChildAt(i).findViewById<TextView>(R.id.wfName)?.text)
        for (d in BaseDialog.getRunningDialogList()) println("dialog ${(d as? MessageDialog)?.title} / ${(d as? MessageDialog)?.message}")
    }
}
