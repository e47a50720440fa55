package au.com.valnonix.mediaclient

import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()
    private val fourSlides = listOf(slide(1, "video", "clip.mp4"), slide(2, "image", "picture.png"),
        slide(3, "template", "template.png", "\"template_hash\":\"a1b2c3\","),
        slide(4, "website", "site.html", "\"website_url\":\"http://127.0.0.1:$port/site.html\",")).joinToString()
    private val fourFiles = arrayOf("clip.mp4", "picture.png", "template.png", "site.html")

    private fun VideoActivity.player() = findViewById<PlayerView>(R.id.exoplayerview_activity_video).player

    private fun VideoActivity.recordTexts(id: Int) = mutableListOf<String>().also { texts ->
        findViewById<TextView>(id).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { texts.add(s.toString()) }
        })
    }

    /** The page's side of a template preload: waits for the template to load, then calls fusionPreload. */
    private fun VideoActivity.preloadPage(templateId: Int, complete: Boolean = true) {
        val preload = shadowOf(findViewById<WebView>(R.id.template_preload))
        assertTrue(waitFor { preload.lastLoadedUrl?.contains("render?id=$templateId&") == true })
        val page = preload.getJavascriptInterface("fusionPreload")
        page.javaClass.getMethod("count", Int::class.javaPrimitiveType).invoke(page, 2)
        repeat(2) { page.javaClass.getMethod("progress").invoke(page) }
        if (complete) page.javaClass.getMethod("complete").invoke(page)
    }

    @Test
    fun pollDownloadsPreloadsShowsTheOverlayAndKeepsThePlaylist() {
        serveSample()
        freeSpace(roomy = true)
        val activity = launch().get()
        val firstPlayer = activity.player()
        val names = activity.recordTexts(R.id.text_file_name)
        val percents = activity.recordTexts(R.id.text_download_percent)
        assertTrue(waitFor { activity.text(R.id.identity).isNotEmpty() })

        advance(10_000)
        activity.preloadPage(3)
        activity.preloadPage(9)
        val overlay = activity.findViewById<WebView>(R.id.playlist_overlay)
        assertTrue(waitFor { activity.shown(R.id.playlist_overlay) && !activity.shown(R.id.panel_view) })

        // Each media download, then the template and overlay preloads, by the names the server gave.
        assertEquals(listOf("Clip", "Picture", "Welcome", "Website", "Welcome", "Overlay"),
            names.filter { it != "No file currently downloading." })
        assertEquals("No file currently downloading.", names.last())
        assertTrue(percents.containsAll(listOf("50%", "100%")))
        assertTrue(fourFiles.all { File(FusionUtil.mediaDirectory(context), it).isFile })
        assertTrue(shadowOf(overlay).lastLoadedUrl.endsWith("/v1/template/render?id=9&hash=f9e8d7&screenIdentity=robolectric-020000000000"))
        assertEquals(4, FusionUtil.getInitialPlaylist(context, context)["data"].asJsonObject["slides"].asJsonArray.size())
        assertNotSame(firstPlayer, activity.player())
        assertTrue(waitFor { activity.player().duration == 4000L })
    }

    @Test
    fun templateRequestsAreFetchedOnceThenAnsweredFromTheCache() {
        val template = launch().get().findViewById<WebView>(R.id.template)
        val client = shadowOf(template).webViewClient
        val url = "http://127.0.0.1:$port/v1/template/render?id=3&hash=a1&screenIdentity="
        val fetched = client.shouldInterceptRequest(template, url)!!.data.readBytes()

        assertArrayEquals(fetched, client.shouldInterceptRequest(template, url)!!.data.readBytes())
        assertTrue(String(fetched).contains("fusionPreload.complete()"))
        assertEquals(1, server!!.requests().count { it.startsWith("GET /v1/template/render") })
        assertEquals(1, File(context.cacheDir, "template_cache").listFiles()!!.size)
    }

    @Test
    fun slidesPlayInALoopEachInItsViewWithTheNextOnePreloaded() {
        storePlaylist(fourSlides, *fourFiles)
        val activity = launch().get()
        val views = listOf(R.id.image_display1, R.id.image_display2, R.id.template, R.id.template2, R.id.website, R.id.website2)
        fun showing() = views.filter { activity.shown(it) }

        advance(3_000)
        assertEquals(emptyList<Int>(), showing())
        assertNotNull(activity.findViewById<ImageView>(R.id.image_display2).drawable)
        advance(1_200)
        assertEquals(listOf(R.id.image_display2), showing())
        advance(5_000)
        assertEquals(listOf(R.id.template), showing())
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.template)).lastLoadedUrl.contains("onFusionVisible"))
        advance(6_000)
        assertEquals(listOf(R.id.website2), showing())
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.website2)).lastLoadedUrl.endsWith("/site.html"))
        advance(7_000)
        assertEquals(emptyList<Int>(), showing())
        advance(4_000)
        assertEquals(listOf(R.id.image_display2), showing())
    }

    @Test
    fun failedDownloadShowsTheFailureText() {
        File(folder, "playlist.json").writeText("""{"data":{"slides":[${slide(1, "video", "missing.mp4")}]}}""")
        freeSpace(roomy = true)
        val activity = launch().get()
        advance(10_000)

        assertTrue(waitFor { activity.text(R.id.text_file_name) == "Last file failed to download. Will try again soon." })
        assertFalse(File(FusionUtil.mediaDirectory(context), "missing.mp4").exists())
        assertTrue(activity.shown(R.id.panel_view))
    }

    @Test
    fun downloadThatFailsWithAnIOErrorDeletesMediaThatThePlaylistDoesNotName() {
        storePlaylist(slide(2, "image", "picture.png"), "picture.png")
        File(FusionUtil.mediaDirectory(context), "old.mp4").writeText("stale")
        File(folder, "playlist.json").writeText("""{"data":{"slides":[${slide(1, "video", "clip.mp4").replace(":$port/", ":1/")}]}}""")
        freeSpace(roomy = true)
        val activity = launch().get()
        advance(10_000)

        assertTrue(waitFor { activity.text(R.id.text_file_name) == "Last file failed to download. Will try again soon." })
        assertTrue(waitFor { !File(FusionUtil.mediaDirectory(context), "old.mp4").exists() })
        assertTrue(File(FusionUtil.mediaDirectory(context), "picture.png").isFile)
    }

    @Test
    fun shortStorageDeletesOnlyMediaThatNoPlaylistNames() {
        storePlaylist(slide(2, "image", "picture.png"), "picture.png")
        File(FusionUtil.mediaDirectory(context), "old.mp4").writeText("stale")
        serveSample("clip.mp4", "picture.png")
        File(folder, "playlist.json").writeText("""{"data":{"slides":[${slide(2, "image", "picture.png")},${slide(1, "video", "clip.mp4")}]}}""")
        freeSpace(roomy = false)
        launch()
        advance(10_000)

        val media = FusionUtil.mediaDirectory(context)
        assertTrue(waitFor { File(media, "clip.mp4").isFile })
        assertFalse(File(media, "old.mp4").exists())
        assertTrue(File(media, "picture.png").isFile)
    }

    @Test
    fun templatePreloadThatNeverCompletesGivesWayAfter120Seconds() {
        serveSample("template.png")
        File(folder, "playlist.json").writeText("""{"data":{"slides":[${slide(3, "template", "template.png", "\"template_hash\":\"a1\",")}]}}""")
        freeSpace(roomy = true)
        val activity = launch().get()
        advance(10_000)
        activity.preloadPage(3, complete = false)

        advance(119_000)
        assertTrue(activity.shown(R.id.panel_view))
        advance(2_000)
        assertTrue(waitFor { !activity.shown(R.id.panel_view) })
    }

    @Test
    fun playlistButtonWithAnEmptyResponseKeepsTheSlidesAndClosesThePanel() {
        storePlaylist(slide(2, "image", "picture.png"), "picture.png")
        File(folder, "playlist.json").writeText("""{"data":{"slides":[]}}""")
        val activity = launch().get()
        val player = activity.player()
        activity.toggleController(activity.findViewById(R.id.fullscreen_content))
        assertTrue(activity.shown(R.id.panel_view))

        activity.findViewById<Button>(R.id.get_playlist_button).performClick()
        assertTrue(waitFor { !activity.shown(R.id.panel_view) })
        assertTrue(server!!.requests().any { it.startsWith("GET /v1/content/by_screen_and_time") })
        assertEquals(1, activity.playlistSlides.size)
        assertSame(player, activity.player())
    }

    @Test
    fun aPlaylistWithNoPlayableSlideKeepsTheAppRunning() {
        storePlaylist("""{"id":0,"name":"blank","type":"video","duration":3,"file_path":"${FusionConfig.blankName}"}""")
        val activity = launch().get()
        advance(3_000)

        assertTrue(activity.shown(R.id.panel_view))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun audioFocusIsAskedForWhenPlayingPausesOnLossResumesOnGainAndIsGivenBack() {
        val controller = launch()
        val player = controller.get().player()
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(android.media.AudioAttributes.USAGE_MEDIA, request.audioAttributes.usage)

        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player.playWhenReady)
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player.playWhenReady)
        controller.stop()
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun frozenPlaybackIsRebuiltByTheWatchdog() {
        val activity = launch().get()
        val player = activity.player()
        advance(1_000)
        shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        advance(5_000)
        assertSame(player, activity.player())
        advance(1_000)
        assertNotSame(player, activity.player())
    }

    @Test
    fun playerErrorShowsWhichSlideFailedAndRebuildsThePlayer() {
        File(FusionUtil.mediaDirectory(context), "bad.mp4").writeText("not a movie")
        storePlaylist(slide(1, "video", "bad.mp4"))
        val activity = launch().get()
        val player = activity.player()
        advance(6_500)

        assertEquals("Slide 1 Failed to Play", ShadowToast.getTextOfLatestToast())
        assertNotSame(player, activity.player())
    }
}
