/*
 * Base of the Robolectric tests. Each test builds face folders with face, starts MainActivity with
 * start and drives it through menu, rows, row, dialog and pick, and every wait goes through
 * settle. Before each test UpdateAndHelpUtils.updateUrl points at a local MockWebServer, so update
 * checks read the versions queued with version. After each test the dialogs are cleared, the
 * started activities are destroyed and the server stops.
 */
package com.lanlero.watchfacereplace

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import com.lanlero.watchfacereplace.utils.UpdateAndHelpUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Helpers: faces in Mi Fit's folder, MainActivity started as the phone would, its rows and dialogs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder MainActivity lists faces from, on Robolectric's external storage.
     */
    val faces get() = File(Environment.getExternalStorageDirectory(), "Android/data/com.xiaomi.hm.health/files/watch_skin_local")
    /**
     * The default preferences file of the package, which SHActivity's screen writes and start
     * seeds.
     */
    val prefs get() = app.getSharedPreferences("com.lanlero.watchfacereplace_preferences", 0)
    /** Answers 404 when no version is queued, so no update check of one test is still open in the next. */
    val server = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(true) } }
    /**
     * Set by start; the helpers below act on the latest started MainActivity.
     */
    lateinit var activity: MainActivity
    /**
     * Every controller launched, so stop can destroy all of them when a test starts several.
     */
    private val started = ArrayList<ActivityController<*>>()

    @Before
    fun freshProcess() {
        // Night mode is static and a dark-mode test changes it, so each test resets it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Set before any activity starts, so every check, including one made at launch, reaches
        // the mock server.
        UpdateAndHelpUtils.updateUrl = server.url("/version.json").toString()
    }

    @After
    fun stop() {
        // DialogX keeps dialogs in a static list that dialog searches, so leftovers would leak
        // into the next test.
        BaseDialog.cleanAll()
        // Lets pending background work land before the activities are destroyed.
        settle()
        started.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    fun version(name: String) = server.enqueue(MockResponse().setBody("""{"versionName": "$name", "url": "https://dl.example/$name"}"""))

    /** A face folder; [head] is the .bin header: MB4, MB5, MB6 or anything else for unknown. */
    fun face(id: String, head: String, name: String, key: String = "o0OOO0oO"): File {
        val dir = File(faces, id).apply { mkdirs() }
        // Each bin is 18 bytes: a 4-byte magic, 12 zero bytes and a 2-byte tail. MB5 and MB6 share
        // the magic and differ only in the tail's first byte.
        val magic = when (head) { "MB4" -> "HMDI"; "MB5", "MB6" -> "UIHH"; else -> "ABCD" }.toByteArray()
        val tail = byteArrayOf(if (head == "MB6") 0x3e else 0x3d, 0)
        File(dir, "$id.bin").writeBytes(magic + ByteArray(12) + tail)
        // The path is relative to the working directory, so the tests must run from the module
        // folder.
        File(dir, "$id.png").writeBytes(File("example/watch_skin_local/1000s/1000s.png").readBytes())
        // The name goes under key. Passing "a" instead of the default gives the face that ListTest
        // shows under the other source label.
        File(dir, "infos.xml").writeText("""{"$key":"$name","o0OOO0oo":"$id"}""")
        return dir
    }

    fun start(granted: Boolean = true, firstUse: Boolean = false): MainActivity {
        // commit rather than apply, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("isFirstUseApp", firstUse).commit()
        // Without the grant, the activity asks for the permission first, which PermissionTest
        // uses.
        if (granted) shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        activity = launch(MainActivity::class.java)
        // Lets the list load and any launch dialogs show before the test looks.
        settle()
        return activity
    }

    fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { started.add(it) }.setup().get()

    /** Lets the app's threads finish and the main looper run what they posted. */
    fun settle(ms: Long = 300) {
        // Real sleeps let background threads advance while idleFor runs what they posted to the
        // paused main looper. For example, 300 ms gives six rounds of 50 ms, and anything under 50
        // runs none.
        repeat((ms / 50).toInt()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        // A refresh gets 1500 ms, thirty rounds; every other item gets 300.
        settle(if (id == R.id.action_refresh) 1500 else 300)
    }

    val list get() = activity.findViewById<RecyclerView>(R.id.wfrv)

    /** Each row as "name", or "name [label]" when its label shows; the header as its text. */
    fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        val label = row.findViewById<TextView>(R.id.rtv1)
        (row.findViewById<TextView>(R.id.wfName) ?: row.findViewById(R.id.tv_infos)).text.toString() +
                if (label?.visibility == View.VISIBLE) " [${label.text}]" else ""
    }

    /**
     * Only rows with a wfName can match, so the filter header never does. Only attached children
     * are searched, and first throws if no shown row has the name.
     */
    fun row(name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.wfName)?.text == name }

    /**
     * lastOrNull picks the newest showing dialog with that title when several exist.
     */
    fun dialog(title: String) = BaseDialog.getRunningDialogList().filterIsInstance<MessageDialog>()
        .lastOrNull { it.title == title && it.isShow }

    /**
     * Clicks the buttons directly through the dialog's implementation, then settles.
     */
    fun MessageDialog.ok() = dialogImpl.btnSelectPositive.performClick().also { settle() }

    fun MessageDialog.cancel() = dialogImpl.btnSelectNegative.performClick().also { settle() }

    /** Gives the system picker's answer: the content of [file]. */
    fun pick(file: File) {
        // Takes the picker intent that EasyMediaFile launched and answers it with RESULT_OK (-1)
        // and a file uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, -1, Intent().setData(Uri.fromFile(file)))
        settle()
    }
}
