/*
 * Drives SHActivity from MainActivity's menu. Settings changed on its screen must show after a
 * refresh and read back through EasySharedPreferences. Help and about open their pages, and first
 * use offers the help once. The update check answers from versions queued on the mock server.
 */
package com.lanlero.watchfacereplace

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.lanlero.watchfacereplace.utils.EasySharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private lateinit var settings: SHActivity

    @Before
    fun faces() {
        face("as", "MB4", "甲")
        // The .bak marks Beta as changed, so its name color shows whether isReplacedGray applies.
        face("bs", "MB5", "Beta").resolve("bs.bin").copyTo(java.io.File(faces, "bs/bs.bin.bak"))
    }

    /** The menu's settings item, then the settings screen it asks for. */
    private fun openSettings(): PreferenceFragmentCompat {
        menu(R.id.action_settings_and_help)
        // Launched from the intent that the menu click started.
        settings = launch(SHActivity::class.java, shadowOf(activity).nextStartedActivity)
        return settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.click(key: String) {
        findPreference<Preference>(key)!!.performClick()
        settle()
    }

    /**
     * The next started activity's action and data, joined by a space.
     */
    private fun viewed(from: android.app.Activity) = shadowOf(from).nextStartedActivity.let { it.action + " " + it.dataString }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun settingsChangedThereShowInTheList() {
        start()
        val screen = openSettings()
        // Setting a value on these preferences stores it in the default preferences file.
        screen.findPreference<ListPreference>("labelSettings")!!.value = "device"
        screen.findPreference<ListPreference>("displayCols")!!.value = "4"
        screen.findPreference<ListPreference>("darkMode")!!.value = "auto"
        screen.findPreference<SwitchPreferenceCompat>("isReplacedGray")!!.isChecked = false
        menu(R.id.action_refresh)
        assertEquals(setOf("甲 [米环4]", "Beta [米环5]"), rows().toSet())
        // With isReplacedGray off, the changed Beta keeps the normal color.
        assertEquals(activity.getColor(R.color.forColor), row("Beta").findViewById<TextView>(R.id.wfName).currentTextColor)
        // load refills SAndI from the values the screen stored.
        val stored = EasySharedPreferences.load(MainActivity.SAndI::class.java)
        assertEquals("4" to "auto", stored.displayCols to stored.darkMode)
    }

    @Test
    fun helpOpensTheHelpPage() {
        start()
        openSettings().click("help")
        assertEquals(Intent.ACTION_VIEW + " https://watchfacereplace.example/help", viewed(activity))
    }

    @Test
    fun firstUseOffersTheHelpOnce() {
        start(firstUse = true)
        // OK opens the help page and clears the first-use flag.
        dialog("欢迎使用本软件")!!.ok()
        assertEquals(Intent.ACTION_VIEW + " https://watchfacereplace.example/help", viewed(activity))
        assertFalse(prefs.getBoolean("isFirstUseApp", true))
        start(firstUse = true)
        // Cancel opens nothing but clears the flag all the same.
        dialog("欢迎使用本软件")!!.cancel()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(prefs.getBoolean("isFirstUseApp", true))
    }

    @Test
    fun updateCheckOffersANewerVersionAndAnswersByHand() {
        // Answers the check made at launch. 1.0.2 matches the V1.0.2 the about page shows, so it
        // is not newer, and an automatic check stays silent.
        version("1.0.2")
        start()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(dialog("发现新版本"))
        val screen = openSettings()
        // Numerically 10 > 2, so 1.0.10 is newer even though it sorts lower as text.
        version("1.0.10")
        screen.click("checkUpdate")
        dialog("发现新版本")!!.ok()
        assertEquals(Intent.ACTION_VIEW + " https://dl.example/1.0.10", viewed(activity))
        version("1.0.2")
        screen.click("checkUpdate")
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
        // With the server down the request fails, latest is null, and a manual check toasts the
        // failure.
        server.shutdown()
        screen.click("checkUpdate")
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutPageShowsItsHeaderAndOpensAContributor() {
        start()
        openSettings().click("about")
        val about = launch(AboutActivity::class.java, shadowOf(settings).nextStartedActivity)
        val root = about.window.decorView
        assertEquals("V1.0.2", (findText(root, "V1.0.2") as TextView).text)
        findText(root, "表盘替换")!!
        (findText(root, "酷安 @示例用户")!!.parent.parent as View).performClick()
        assertEquals(Intent.ACTION_VIEW + " https://coolapk.example/u/10002", viewed(about))
        (findText(root, "TinyPinyin - promeG")!!.parent as View).performClick()
        assertEquals(Intent.ACTION_VIEW + " https://github.com/promeG/TinyPinyin", viewed(about))
    }
}
