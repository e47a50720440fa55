package au.com.valnonix.mediaclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import au.com.valnonix.mediaclient.AppTest.Companion.advance
import au.com.valnonix.mediaclient.AppTest.Companion.freeSpace
import au.com.valnonix.mediaclient.AppTest.Companion.launch
import au.com.valnonix.mediaclient.AppTest.Companion.port
import au.com.valnonix.mediaclient.AppTest.Companion.shown
import au.com.valnonix.mediaclient.AppTest.Companion.text

import contentserver.ContentServer

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start under Robolectric, its host here: serves -Drun.folder (default: the
 * stand-in's sample) from the content-server stand-in, launches SplashActivity, runs the app's main
 * looper for -Drun.seconds of app time, prints what the screen shows and writes
 * target/screen.png. Run it with:
 * mvn test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds=270
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartRun {

    @Test
    fun run() {
        val server = ContentServer(File(System.getProperty("run.folder", "stubs/contentserver/sample")), port)
        try {
            freeSpace(roomy = true)
            val activity = launch().get()
            advance(System.getProperty("run.seconds", "270").toLong() * 1000)

            println("== Screen after ${System.getProperty("run.seconds", "270")} s of app time")
            println("Version:        ${activity.text(R.id.app_version)}")
            println("Identity:       ${activity.text(R.id.identity)}")
            println("Panel shown:    ${activity.shown(R.id.panel_view)}")
            println("Download text:  ${activity.text(R.id.text_file_name)}")
            println("Offline shown:  ${activity.shown(R.id.app_connectivity)}")
            println("Update button:  ${activity.shown(R.id.app_update_button)}")
            val content = listOf(R.id.image_display1, R.id.image_display2, R.id.website, R.id.website2, R.id.template, R.id.template2)
                .map { activity.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
            println("Content shown:  " + content.joinToString { describe(it) }.ifEmpty { "video player" })
            val overlay = activity.findViewById<WebView>(R.id.playlist_overlay)
            println("Overlay:        " + if (overlay.visibility == View.VISIBLE) shadowOf(overlay).lastLoadedUrl else "hidden")
            println("Requests:       " + server.requests().joinToString("\n                "))

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot:     target/screen.png")
        } finally {
            server.stop()
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    private fun describe(view: View): String = when (view) {
        is WebView -> "${view.resources.getResourceEntryName(view.id)} (${shadowOf(view).lastLoadedUrl})"
        is ImageView -> "${view.resources.getResourceEntryName(view.id)} (image ${if (view.drawable != null) "loaded" else "empty"})"
        else -> view.toString()
    }
}
