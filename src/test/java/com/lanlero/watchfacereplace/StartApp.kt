/*
 * Prepares the fake device before MainActivity is built, then reads the results back from its
 * views and from DialogX's list of running dialogs, and saves a screenshot. Setup comes first so
 * the files, permissions and update address are already in place when the activity's setup runs.
 * The reads come only after the main looper has been drained many times.
 */
package com.lanlero.watchfacereplace

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import com.lanlero.watchfacereplace.utils.UpdateAndHelpUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric plays the phone. It puts the watch_skin_local folder named by -Dfaces where Mi Fit
 * keeps it, grants the storage permission as a user would, serves -Dversion (the latest version's file) on
 * this machine for the update check, starts MainActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * The system properties faces, version and shot replace the example paths, so other inputs can
     * be tried without editing the test.
     */
    @Test
    fun start() {
        val faces = File(System.getProperty("faces", "example/watch_skin_local"))
        // With its default overwrite = false, copyRecursively fails if a target file already
        // exists there.
        faces.copyRecursively(File(Environment.getExternalStorageDirectory(), "Android/data/com.xiaomi.hm.health/files/watch_skin_local"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        val server = MockWebServer()
        // Only one response is queued, so only the first request to the server gets the version
        // file.
        server.enqueue(MockResponse().setBody(File(System.getProperty("version", "example/version.json")).readText()))
        // This is set before the activity is built, so an update check that starts during setup
        // already sees the local address.
        UpdateAndHelpUtils.updateUrl = server.url("/version.json").toString()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of a 50 ms sleep give background work about 1000 ms to post results, and
        // each idle() runs on the main thread what was posted so far.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.shutdown()
        println("title: " + activity.title)
        val rows = activity.findViewById<RecyclerView>(R.id.wfrv)
        // childCount counts only the rows laid out on screen, not every model in the adapter.
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val label = row.findViewById<TextView>(R.id.rtv1)
            // A row whose layout lacks wfName falls back to tv_infos, and the rtv1 label is added
            // in brackets only when it exists and is visible, giving output such as "row: name
            // [label]".
            println("row: " + (row.findViewById<TextView>(R.id.wfName) ?: row.findViewById(R.id.tv_infos)).text +
                    if (label?.visibility == View.VISIBLE) " [" + label.text + "]" else "")
        }
        // Only the MessageDialog instances among the running dialogs are printed.
        for (dialog in BaseDialog.getRunningDialogList().filterIsInstance<MessageDialog>()) {
            println("dialog: " + dialog.title + " | " + dialog.message)
        }
        val window = activity.window.decorView
        // The decor view must already be laid out with a nonzero size, because createBitmap throws
        // on a width or height of 0.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Drawing produces real pixels because the class runs in NATIVE graphics mode.
        window.draw(Canvas(bitmap))
        val shot = File(System.getProperty("shot", "target/start.png"))
        // The folder that holds the shot file must already exist, or outputStream throws. use
        // closes the stream even if compress fails. For PNG, which is lossless, the quality value
        // 100 is ignored.
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + shot.absolutePath)
    }
}
