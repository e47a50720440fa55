/*
 * Robolectric tests of the app's start-up. Each test launches the video activity through the
 * shared test base, then checks what the screen shows and which requests reached the local test
 * server. The cases are: the version label and panel over the bundled playlist, registering an
 * identity on first run, reusing a stored identity, a registration with no server to reach, and a
 * stored image playlist that the player starts on. Tests that seed state write it to the store or
 * the media directory before calling launch.
 */
package au.com.valnonix.mediaclient

import android.view.View
import android.widget.ImageView

import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    /**
     * This is a getter, so each use asks Robolectric for the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsVersionAndPanelOverTheBundledPlaylist() {
        val activity = launch().get()
        assertEquals(FusionConfig.version, activity.text(R.id.app_version))
        assertTrue(activity.shown(R.id.panel_view))

        // data.json's blank video is what the player starts on: its MP4 header gives 3 s.
        val player = activity.findViewById<PlayerView>(R.id.exoplayerview_activity_video).player
        // This polls rather than asserting once, because the duration stays unset until the player
        // has entered its first window.
        assertTrue(waitFor { player.duration == 3000L })
        // No image, template or web view may be visible during the video. The filter keeps the ids
        // that are shown, so a failure names them.
        assertEquals(listOf(R.id.image_display1, R.id.image_display2, R.id.template, R.id.website).filter { activity.shown(it) }, emptyList<Int>())
    }

    @Test
    fun firstRunRegistersAndShowsTheIdentity() {
        val activity = launch().get()
        assertTrue(waitFor { activity.text(R.id.identity).isNotEmpty() })

        // The label puts two spaces after the colon. The same value must reach the store under the
        // key identity, after exactly one register POST.
        assertEquals("Identity:  robolectric-020000000000", activity.text(R.id.identity))
        assertEquals("robolectric-020000000000", FusionUtil.store(context).getString("identity", ""))
        assertEquals(1, server!!.requests().count { it == "POST /v1/screen/register" })
    }

    @Test
    fun storedIdentityIsShownAndNothingIsSent() {
        FusionUtil.store(context).edit().putString("identity", "screen-7").commit()
        val activity = launch().get()
        // A condition that never holds just waits out the limit, so that a register request, if
        // one were sent, has time to arrive.
        waitFor(1) { false }

        assertEquals("Identity:  screen-7", activity.text(R.id.identity))
        assertFalse(server!!.requests().any { it.contains("/v1/screen/register") })
    }

    @Test
    fun failedRegistrationLeavesTheIdentityEmptyAndTheAppRunning() {
        // With the server stopped and the field nulled, registration has nothing to reach.
        server!!.stop()
        server = null
        val controller = launch()
        waitFor(2) { false }

        assertEquals("", controller.get().text(R.id.identity))
        assertEquals("", FusionUtil.store(context).getString("identity", ""))
        // The failure must neither finish the activity nor hide the panel.
        assertFalse(controller.get().isFinishing)
        assertTrue(controller.get().shown(R.id.panel_view))
    }

    @Test
    fun storedPlaylistWithSlidesIsWhatThePlayerStartsOn() {
        // The picture is put in the media directory before launch, under the name its slide URL
        // ends in. That is why the last assert can require that it was never fetched.
        File("stubs/contentserver/sample/picture.png").copyTo(File(FusionUtil.mediaDirectory(context), "picture.png"))
        FusionUtil.writeJSON(context, FusionConfig.playlistConfigName,
            """{"data":{"slides":[{"id":2,"name":"Picture","type":"image","duration":5,"size":1024,
               "file_path":"http://127.0.0.1:$port/picture.png"}]}}""")

        val activity = launch().get()
        waitFor(1) { false }

        assertTrue(activity.shown(R.id.image_display1))
        assertNotNull(activity.findViewById<ImageView>(R.id.image_display1).drawable)
        // The panel must be exactly INVISIBLE, not GONE, once a slide is on screen.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.panel_view).visibility)
        assertFalse(server!!.requests().any { it.startsWith("GET /picture.png") })
    }
}
