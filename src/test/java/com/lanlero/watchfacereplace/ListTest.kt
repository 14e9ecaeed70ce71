/*
 * Checks how MainActivity lists the faces that faces() creates: names, labels under each
 * labelSettings value, colors, sorting, device filtering, the details dialog, the closing notice
 * and start-up options. Bin times are set explicitly so the time sorts have a fixed order. 丙 also
 * has a .bak, which marks it as changed.
 */
package com.lanlero.watchfacereplace

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.GridLayoutManager
import androidx.core.view.WindowInsetsControllerCompat
import com.kongzue.dialogx.DialogX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

/**
 * Every test here starts from the same five folders, and only four of them appear in the expected
 * rows.
 */
class ListTest : AppTest() {
    @Before
    fun faces() {
        // Bins modified at 1, 3 and 4 s; the edited face's original (.bak) at 2 s, its new bin at 9 s.
        face("as", "MB4", "甲").resolve("as.bin").setLastModified(1000)
        // Key "a" makes Beta the one face whose source label differs from the others.
        face("bs", "MB5", "Beta", "a").resolve("bs.bin").setLastModified(3000)
        face("cs", "MB6", "丙").resolve("cs.bin").setLastModified(9000)
        // The time sort expects 丙 between 甲 and Beta, so its place comes from the .bak's 2 s, not
        // its bin's 9 s.
        File(faces, "cs/cs.bin").copyTo(File(faces, "cs/cs.bin.bak")).setLastModified(2000)
        face("ds", "?", "丁").resolve("ds.bin").setLastModified(4000)
        // Its name appears in no expected row set, so the list must leave it out.
        face("other", "MB4", "not a face folder")
    }

    @Test
    fun listsEveryFaceWithNamePictureAndLabel() {
        start()
        // With no labelSettings stored, only the changed face carries a label.
        assertEquals(setOf("甲", "Beta", "丙 [有改动]", "丁"), rows().toSet())
        // Gray marks a changed face; SettingsTest turns this off with isReplacedGray.
        assertEquals(Color.GRAY, row("丙").findViewById<TextView>(R.id.wfName).currentTextColor)
        assertEquals(activity.getColor(R.color.forColor), row("甲").findViewById<TextView>(R.id.wfName).currentTextColor)
        assertNotNull((row("甲").findViewById<ImageView>(R.id.wfImage).drawable as BitmapDrawable).bitmap)
        // In the default light mode the status bar takes the app color and uses dark icons.
        assertEquals(activity.getColor(R.color.statusBarColor), activity.window.statusBarColor)
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        // Each value is stored, then a refresh rebuilds the rows under it; "hide" removes every
        // label, even 丙's.
        for ((setting, labels) in mapOf(
            "device" to setOf("甲 [米环4]", "Beta [米环5]", "丙 [米环6]", "丁 [未知]"),
            "source" to setOf("甲 [小米运动]", "Beta [AmazFaces]", "丙 [小米运动]", "丁 [小米运动]"),
            "isReplaced" to setOf("甲 [未改动]", "Beta [未改动]", "丙 [有改动]", "丁 [未改动]"),
            "hide" to setOf("甲", "Beta", "丙", "丁")
        )) {
            prefs.edit().putString("labelSettings", setting).commit()
            menu(R.id.action_refresh)
            assertEquals(labels, rows().toSet())
        }
    }

    @Test
    fun refreshShowsANewFace() {
        start()
        // Created after start, so only a refresh can show it.
        face("es", "MB4", "戊")
        menu(R.id.action_refresh)
        assertTrue(rows().contains("戊"))
    }

    @Test
    fun sortsByBinTimeAndByPinyinName() {
        start()
        // Ascending by time: 甲 1 s, 丙 2 s from its .bak, Beta 3 s, 丁 4 s; w2z reverses this.
        menu(R.id.item_bytime_z2w)
        assertEquals(listOf("甲", "丙 [有改动]", "Beta", "丁"), rows())
        menu(R.id.item_bytime_w2z)
        assertEquals(listOf("丁", "Beta", "丙 [有改动]", "甲"), rows())
        menu(R.id.item_byname_z)
        // Pinyin order: Beta before bing (丙), ding (丁) and jia (甲); item_byname_n reverses it.
        assertEquals(listOf("Beta", "丙 [有改动]", "丁", "甲"), rows())
        menu(R.id.item_byname_n)
        assertEquals(listOf("甲", "丁", "丙 [有改动]", "Beta"), rows())
        // The last sort choice is kept in sortWay.
        assertEquals(3, prefs.getInt("sortWay", -1))
    }

    @Test
    fun filtersByDeviceWithAHeader() {
        start()
        menu(R.id.item_mb5)
        // The filter header comes first as its own row, read through tv_infos.
        assertEquals(listOf("筛选设置：仅显示适用于米环5的表盘", "Beta"), rows())
        menu(R.id.item_mb6)
        assertEquals(listOf("筛选设置：仅显示适用于米环6的表盘", "丙 [有改动]"), rows())
        // A second start shows the filter is stored and applied at launch.
        start()
        assertEquals(listOf("筛选设置：仅显示适用于米环6的表盘", "丙 [有改动]"), rows())
        menu(R.id.item_all)
        // item_all drops the header too: four rows, all faces.
        assertEquals(4, rows().size)
    }

    @Test
    fun rowClickShowsTheFaceDetails() {
        start()
        row("丙").performClick()
        settle()
        val details = dialog("丙")!!
        // The first line appears only for a changed face and names what was replaced, followed by
        // model, source and id.
        assertEquals("表盘文件已被用户替换\n适用型号：小米手环6代\n原表盘下载来源：小米运动APP\n表盘ID：cs", details.message)
        // Only a changed face offers the restore button.
        assertNotNull(details.customView.findViewById(R.id.restoreWFbin))
        row("Beta").performClick()
        settle()
        // An unchanged face's message starts straight with the model.
        assertEquals("适用型号：小米手环5代\n原表盘下载来源：AmazFaces\n表盘ID：bs", dialog("Beta")!!.message)
    }

    @Test
    fun androidElevenAndLaterGetsTheClosingNotice() {
        start()
        // start has already shown the notice; its OK finishes the activity.
        dialog("非常抱歉")!!.ok()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "night")
    fun startAppliesColumnsAndDarkMode() {
        // Stored before start, because the activity applies both at launch.
        prefs.edit().putString("displayCols", "2").putString("darkMode", "enabled").commit()
        start()
        // displayCols "2" gives a grid of two spans.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // DialogX follows the app into its dark theme.
        assertEquals(DialogX.THEME.DARK, DialogX.globalTheme)
        assertEquals(activity.getColor(R.color.statusBarColor), activity.window.statusBarColor)
        // In dark mode the status bar icons are light.
        assertFalse(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }
}
