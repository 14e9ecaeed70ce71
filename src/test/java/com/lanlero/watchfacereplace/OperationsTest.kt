/*
 * Runs the operations in a face's details dialog on 甲 and on Beta: replacing the bin and the
 * picture, renaming, restoring from the .bak files, and reporting a failed pick. Only 甲 can be
 * renamed. Each operation starts with a row click, then a button in the dialog's custom view. pick
 * answers the picker that the button opened.
 */
package com.lanlero.watchfacereplace

import com.kongzue.dialogx.dialogs.MessageDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

class OperationsTest : AppTest() {
    /**
     * 甲's folder, holding as.bin, as.png, infos.xml and their .bak files.
     */
    lateinit var dir: File

    @Before
    fun faces() {
        dir = face("as", "MB4", "甲")
        face("bs", "MB5", "Beta", "a")
    }

    /**
     * Returns the details dialog, which the tests expect to update its title and message in place
     * after the operation.
     */
    private fun open(name: String, operation: Int): MessageDialog {
        row(name).performClick()
        settle()
        val details = dialog(name)!!
        details.customView.findViewById<android.view.View>(operation).performClick()
        settle()
        return details
    }

    /**
     * Written to the app's files folder, outside the face folder, so the pick copies a real file.
     */
    private fun picked(content: String) = File(app.filesDir, "picked").apply { writeText(content) }

    @Test
    fun replacingTheFileKeepsTheFirstBackup() {
        start()
        // The first row is whichever face sorts first; the check only needs a dialog titled with
        // that row's text.
        list.getChildAt(0).performClick()
        settle()
        assertNotNull("the first row opens its face", dialog(rows()[0]))
        val original = File(dir, "as.bin").readBytes()
        val details = open("甲", R.id.changeWFbin)
        pick(picked("new face"))
        assertEquals("new face", File(dir, "as.bin").readText())
        assertTrue(details.message.startsWith("表盘文件已被用户替换\n"))
        assertEquals(listOf("甲 [有改动]"), rows().filter { it.startsWith("甲") })
        // The dialog is still showing, so its button is clicked directly for a second replacement.
        details.customView.findViewById<android.view.View>(R.id.changeWFbin).performClick()
        pick(picked("newer face"))
        assertEquals("newer face", File(dir, "as.bin").readText())
        // The .bak still holds the 18-byte original, not "new face": a backup is made only when
        // none exists yet.
        assertTrue(original.contentEquals(File(dir, "as.bin.bak").readBytes()))
    }

    @Test
    fun renamingWritesTheNameOfAMiFitFaceOnly() {
        start()
        val before = File(dir, "infos.xml").readText()
        val details = open("甲", R.id.renameWF)
        val input = dialog("更改表盘名称")!!
        input.dialogImpl.txtInput.setText("乙")
        input.ok()
        // Only the name value changes; the id and the key order stay.
        assertEquals("""{"o0OOO0oO":"乙","o0OOO0oo":"as"}""", File(dir, "infos.xml").readText())
        assertEquals(before, File(dir, "infos.xml.bak").readText())
        assertEquals("乙", details.title)
        assertTrue(rows().contains("乙 [有改动]"))
        open("乙", R.id.renameWF)
        // Quotes, a dollar sign and a backslash must survive, so the file stays valid JSON and
        // reads back exactly.
        dialog("更改表盘名称")!!.apply { dialogImpl.txtInput.setText("""乙 "2" $1 \""") }.ok()
        assertEquals("""乙 "2" $1 \""", JSONObject(File(dir, "infos.xml").readText()).getString("o0OOO0oO"))

        open("Beta", R.id.renameWF)
        assertEquals("只有原表盘是从小米运动下载的，才能更改名字", dialog("抱歉")!!.message)
        // A refused rename makes no backup.
        assertFalse(File(faces, "bs/infos.xml.bak").exists())
    }

    @Test
    fun replacingThePictureKeepsABackup() {
        start()
        val original = File(dir, "as.png").readBytes()
        val details = open("甲", R.id.changeWFpic)
        pick(picked("new picture"))
        assertEquals("new picture", File(dir, "as.png").readText())
        assertTrue(original.contentEquals(File(dir, "as.png.bak").readBytes()))
        assertTrue(details.message.startsWith("表盘图片已被用户替换\n"))
    }

    @Test
    fun restoreBringsEveryPartBack() {
        // Every part is changed and backed up before start, so the list reads the face as fully
        // changed.
        val parts = listOf("as.bin", "as.png", "infos.xml")
        val originals = parts.map { File(dir, it).copyTo(File(dir, "$it.bak")).readText() }
        File(dir, "as.bin").appendText("replaced")
        File(dir, "as.png").appendText("replaced")
        File(dir, "infos.xml").writeText("""{"o0OOO0oO":"改","o0OOO0oo":"as"}""")
        start()
        row("改").performClick()
        settle()
        assertTrue(dialog("改")!!.message.startsWith("表盘文件、名称和图片已被用户替换\n"))
        val details = open("改", R.id.restoreWFbin)
        // The title returns to 甲 from the restored infos.xml.
        assertEquals("甲", details.title)
        assertEquals("适用型号：小米手环4代\n原表盘下载来源：小米运动APP\n表盘ID：as", details.message)
        // Restoring removes every .bak, so the face counts as unchanged again.
        assertNull(dir.listFiles()!!.firstOrNull { it.name.endsWith(".bak") })
        assertEquals(originals, parts.map { File(dir, it).readText() })
        assertTrue(rows().contains("甲"))
    }

    @Test
    fun aFailedPickIsReported() {
        start()
        open("甲", R.id.changeWFbin)
        // Opening a file that does not exist fails before anything is backed up.
        pick(File(app.filesDir, "missing"))
        assertEquals("操作出错：没有找到对应的文件", dialog("提示")!!.message)
        assertFalse(File(dir, "as.bin.bak").exists())
        // The disk fills up while the original is backed up: the original stays.
        val original = File(dir, "as.bin").readText()
        // On Linux every write to /dev/full fails with an IOException, so backing up through this
        // link fails.
        Files.createSymbolicLink(File(dir, "as.bin.bak").toPath(), Paths.get("/dev/full"))
        open("甲", R.id.changeWFbin)
        pick(picked("new face"))
        assertTrue(dialog("提示")!!.message.startsWith("操作出错：发生java.io.IOException"))
        // The backup comes before the overwrite, so the failed write leaves as.bin as it was.
        assertEquals(original, File(dir, "as.bin").readText())
    }
}
