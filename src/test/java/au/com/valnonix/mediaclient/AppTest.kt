package au.com.valnonix.mediaclient

import android.os.Looper
import android.view.View
import android.widget.TextView

import contentserver.ContentServer

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs

/**
 * Starts the app as Android does, against the content-server stand-in on one loopback port per
 * test JVM (FusionConfig reads its address once), serving a fresh folder for each test.
 */
abstract class AppTest {
    lateinit var folder: File
    var server: ContentServer? = null

    @Before
    fun startServer() {
        folder = Files.createTempDirectory("content").toFile()
        server = ContentServer(folder, port)
    }

    @After
    fun stopServer() {
        server?.stop()
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /** Copies the named files (all when none is named) of the stand-in's sample folder. */
    fun serveSample(vararg names: String) {
        for (file in File("stubs/contentserver/sample").listFiles()!!) {
            if (names.isEmpty() || file.name in names) file.copyTo(File(folder, file.name), overwrite = true)
        }
    }

    /** Stores a playlist as an earlier run kept it, with its media already downloaded. */
    fun storePlaylist(slides: String, vararg media: String) {
        val context = RuntimeEnvironment.getApplication()
        for (name in media) {
            File("stubs/contentserver/sample", name).copyTo(File(FusionUtil.mediaDirectory(context), name), overwrite = true)
        }
        FusionUtil.writeJSON(context, FusionConfig.playlistConfigName, "{\"data\":{\"slides\":[$slides]}}")
    }


    companion object {
        val port: Int = System.getProperty("mediaclient.serverBase")?.substringAfterLast(':')?.toInt()
            ?: ServerSocket(0).use { it.localPort }.also {
                System.setProperty("mediaclient.serverBase", "http://127.0.0.1:$it")
            }

        /** The disk as the host's StatFs reports it for the media folder: roomy or full. */
        fun freeSpace(roomy: Boolean) {
            val media = FusionUtil.mediaDirectory(RuntimeEnvironment.getApplication())
            ShadowStatFs.registerStats(media, 1 shl 20, 1 shl 20, if (roomy) 1 shl 20 else 0)
        }

        /** Launches SplashActivity and the activity it starts, as Android would. */
        fun launch(): ActivityController<VideoActivity> {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
            val next = shadowOf(splash.get()).nextStartedActivity
            return Robolectric.buildActivity(VideoActivity::class.java, next).setup()
        }

        /** Runs the main looper until the condition holds, letting background threads work. */
        fun waitFor(seconds: Long = 10, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                Thread.sleep(5)
            }
            return false
        }

        /** Runs the main looper for the given app time, in 100 ms steps. */
        fun advance(millis: Long) {
            for (step in 0 until millis / 100) {
                Thread.sleep(2)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }

        fun VideoActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

        /** A sample slide; file names are those of the stand-in's sample folder. */
        fun slide(id: Int, type: String, file: String, extra: String = "") =
            """{"id":$id,"name":"Slide $id","type":"$type","duration":${id + 3},"size":1024,$extra
               "file_path":"http://127.0.0.1:$port/$file"}"""

        fun VideoActivity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
    }
}
