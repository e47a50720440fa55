/*
 * Shows a looping signage playlist in which an ExoPlayer timeline drives every slide change. Video
 * slides and transparent templates are played as media, and all other slides become silent spans
 * of the same length. Images, templates and websites each get two views, picked by the parity of a
 * counter. While one view is showing, the next slide is loaded into the other view and swapped in
 * just before the current span ends. `start` must run first, each timeline change moves the cycle
 * on, and `release` sets `removed` so that callbacks still waiting become no-ops.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import androidx.media.AudioAttributesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.gson.JsonObject

import java.io.File

import kotlin.math.roundToLong

import org.jetbrains.anko.AnkoLogger

class PlayerHolder(
    internal val context: VideoActivity,
    internal val rebuildPlayer: () -> Unit,
    private val playerState: PlayerState,
    private val playerView: PlayerView,
    private val websiteView: WebView,
    private val website2View: WebView,
    private val templateView: WebView,
    private val template2View: WebView,
    private val imageDisplay1View: ImageView,
    private val imageDisplay2View: ImageView
) : AnkoLogger {

    /**
     * Set only by `release`. Every delayed callback checks it, so work posted earlier does nothing
     * once the holder is torn down.
     */
    var removed = false

    val audioFocusPlayer: ExoPlayer

    /**
     * Holds only slides with a non-empty media value. Its indices match the player's window
     * indices, because the playlist is built from this same list in the same order.
     */
    internal var validSlides = arrayListOf<JsonObject>()

    /**
     * Carries the watchdog posted by `handleTimeout`. It is bound to the looper of the thread that
     * builds the holder.
     */
    val frozenMediaHandler = Handler()

    init {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioAttributes: AudioAttributesCompat = AudioAttributesCompat.Builder()
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .build()
        val player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
        playerView.player = player

        // Player calls go through this wrapper and not the raw player, which is attached only to
        // the `PlayerView` for rendering.
        this.audioFocusPlayer = AudioFocusWrapper(audioAttributes, audioManager, player)
        // Repeat-all makes the concatenated playlist loop, so the timeline keeps moving past the
        // last slide back to the first.
        audioFocusPlayer.repeatMode = Player.REPEAT_MODE_ALL
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "SimpleExoPlayer created")
        }
    }

    /**
     * Drops any slide whose media property is missing or empty, keeping the order of the rest.
     */
    private fun filterValidSlides(playlist: ArrayList<JsonObject>): ArrayList<JsonObject> {
        val validSlides = arrayListOf<JsonObject>()
        for (slide in playlist) {
            if (slide.has(FusionConfig.mediaProp) && slide.get(FusionConfig.mediaProp).asString.isNotEmpty()) {
                validSlides.add(slide)
            }
        }
        return validSlides
    }

    /**
     * Gives one window per valid slide, so window index N always means `validSlides[N]`.
     */
    private fun buildPlaylist(validSlides: ArrayList<JsonObject>): MediaSource {
        val mediaSources = arrayListOf<MediaSource>()

        for (slide in validSlides) {

            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "Video, build into playlist")
            }

            val typeProp = slide.get("type").asString

            if (typeProp == "video" || (typeProp == "template" && FusionUtil.getTemplateType(slide) == "transparent")) {
                val videoUri = Uri.parse(slide.get(FusionConfig.mediaProp).asString)
                mediaSources.add(createExtractorMediaSource(videoUri))
            } else {
                // The duration is in seconds and `SilenceMediaSource` takes microseconds, so a
                // 10-second image becomes a 10,000,000 µs silent window.
                mediaSources.add(createSilence(slide.get("duration").asLong * 1000000))
            }
        }
        return ConcatenatingMediaSource(*mediaSources.toTypedArray())
    }

    private fun createSilence(duration: Long): MediaSource {
        return SilenceMediaSource(duration)
    }

    private fun createExtractorMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(DefaultDataSourceFactory(context, "exoplayer-fusion"))
            .createMediaSource(uri)
    }

    private fun templateVisibleHook(iteration: Int) {
        // The `setTimeout` of 0 defers the call, and the `&&` guard skips pages that define no
        // `onFusionVisible`.
        getTemplateDisplay(iteration)
            .loadUrl("javascript:setTimeout(function() { window.onFusionVisible && window.onFusionVisible() }, 0)")
    }

    /**
     * Handles only indices 0 and 1 to fill both view slots before the first timeline event. With a
     * single slide, the same slide also fills slot 1, so the odd-parity view is never empty when
     * the loop wraps. Only index 0 is shown at once, and video slides are left to the player view.
     */
    fun contentFirstPreload(slides: ArrayList<JsonObject>) {
        for ((index, slide) in slides.withIndex()) {
            if (index < 0 || index > 1) {
                continue
            }
            val typeProp = slide.get("type").asString
            when (typeProp) {
                "image" -> {
                    preloadImage(index, slide)
                    if (slides.size == 1) {
                        preloadImage(1, slide)
                    }
                    if (index == 0) {
                        playImage(0)
                    }
                }
                "template" -> {
                    preloadTemplate(index, slide)
                    if (slides.size == 1) {
                        preloadTemplate(1, slide)
                    }
                    if (index == 0) {
                        playTemplate(0)
                    }
                }
                "website" -> {
                    preloadWebsite(index, slide)
                    if (slides.size == 1) {
                        preloadWebsite(1, slide)
                    }
                    if (index == 0) {
                        playWebsite(0)
                    }
                }
            }
        }
    }

    fun start(slides: ArrayList<JsonObject>) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "Player.kt - start()")
        }
        this.validSlides = filterValidSlides(slides)
        // The playlist is built from the list just filtered, which keeps window indices in step
        // with `validSlides`.
        audioFocusPlayer.prepare(buildPlaylist(validSlides))
        audioFocusPlayer.playWhenReady = playerState.whenReady
        // Resumes from the window and position saved in `playerState`, for example after
        // `rebuildPlayer` recreates the holder.
        audioFocusPlayer.seekTo(playerState.window, playerState.position)

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "playerState $playerState")
        }
        // Listeners are added after `prepare`, and the custom listener here indexes `validSlides`,
        // which must already be set.
        attachPlayerEvents(audioFocusPlayer)
        contentFirstPreload(validSlides)

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "SimpleExoPlayer is started")
        }
    }

    fun release() {
        // Set first so that callbacks already posted with a 100 ms or 500 ms delay see it and skip
        // their work.
        removed = true
        unloadPreviousImage(0)
        unloadPreviousImage(1)
        unloadPreviousTemplate(0)
        unloadPreviousTemplate(1)
        unloadPreviousWebsite(0)
        unloadPreviousWebsite(1)
        audioFocusPlayer.release()
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "SimpleExoPlayer is released")
        }
    }

    /**
     * The counter starts at 0, so the first timeline event skips index 0's predecessor check via
     * -1 and shows views at odd parity for the second slide.
     */
    var iterations: Int = 0

    /**
     * Exactly one of the six overlay views ends up visible, or none if the argument is none of
     * them. The `PlayerView` is left untouched.
     */
    fun makeVisible(view: View) {
        if (websiteView == view) {
            websiteView.visibility = View.VISIBLE
        } else {
            websiteView.visibility = View.INVISIBLE
        }

        if (website2View == view) {
            website2View.visibility = View.VISIBLE
        } else {
            website2View.visibility = View.INVISIBLE
        }

        if (templateView == view) {
            templateView.visibility = View.VISIBLE
        } else {
            templateView.visibility = View.INVISIBLE
        }

        if (template2View == view) {
            template2View.visibility = View.VISIBLE
        } else {
            template2View.visibility = View.INVISIBLE
        }

        if (imageDisplay1View == view) {
            imageDisplay1View.visibility = View.VISIBLE
        } else {
            imageDisplay1View.visibility = View.INVISIBLE
        }

        if (imageDisplay2View == view) {
            imageDisplay2View.visibility = View.VISIBLE
        } else {
            imageDisplay2View.visibility = View.INVISIBLE
        }
    }

    /**
     * Even indices map to the first view and odd indices to the second, so consecutive iterations
     * always alternate between the two slots.
     */
    private fun getImageDisplay(index: Int): ImageView {
        return if (index % 2 == 0) {
            imageDisplay1View
        } else {
            imageDisplay2View
        }
    }

    private fun getWebsiteDisplay(index: Int): WebView {
        return if (index % 2 == 0) {
            websiteView
        } else {
            website2View
        }
    }

    private fun getTemplateDisplay(index: Int): WebView {
        return if (index % 2 == 0) {
            templateView
        } else {
            template2View
        }
    }

    /**
     * Waits 500 ms before loading the next slide into slot `index`. The visible view keeps the
     * other slot, so loading there does not disturb it. When `visibilityChange` is set, it also
     * schedules the swap-in for just before the current slide ends.
     */
    private fun preloadLogic(
        index: Int,
        duration: Long,
        nextSlide: JsonObject,
        elem: View,
        visibilityChange: Boolean,
        successHandler: (Int, JsonObject) -> Unit
    ) {

        Handler().postDelayed({
            if (!removed) {
                successHandler(index, nextSlide)
                if (visibilityChange) {
                    setVisibleBeforeNextSlide(duration, elem)
                }
            }
        }, 500)
    }

    private fun preloadImage(index: Int, nextSlide: JsonObject) {
        Glide.with(context)
            .clear(getImageDisplay(index))
        val slideUrl = nextSlide[FusionConfig.mediaProp].asString
        Glide.with(context)
            .load(File(slideUrl))
            .apply(
                RequestOptions()
                    .override(1920, 1920)
                    .fitCenter()
            )
            .into(getImageDisplay(index))
    }

    private fun preloadTemplate(index: Int, nextSlide: JsonObject) {
        if (nextSlide.has("template_hash")) {
            val templateHash = nextSlide.get("template_hash").asString
            // Skipped after release, so a late preload cannot load into a torn-down view.
            if (templateHash.isNotEmpty() && !removed) {
                getTemplateDisplay(index).loadUrl(
                    FusionConfig.serverBase + FusionUtil.generateTemplateRenderRoute(
                        nextSlide,
                        context.identifier
                    )
                )
            }
        }
    }

    private fun preloadWebsite(index: Int, nextSlide: JsonObject) {
        if (nextSlide.has("website_url")) {
            val websiteUrl = nextSlide.get("website_url").asString
            if (websiteUrl.isNotEmpty() && !removed) {
                // When offline, cached copies are preferred, so a site visited before can still
                // render.
                if (!FusionUtil.isNetworkAvailable(context)) {
                    getWebsiteDisplay(index).settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                } else {
                    getWebsiteDisplay(index).settings.cacheMode = WebSettings.LOAD_DEFAULT
                }

                getWebsiteDisplay(index).loadUrl(nextSlide.get("website_url").asString)
            }
        }
    }

    /**
     * Wraps around after the last window. With 3 slides, window 1 gives 2 and window 2 gives 0,
     * and a single slide always gives 0.
     */
    private fun getNextSlideInd(): Int {
        val totalSlidesIndex = validSlides.size - 1

        return if (totalSlidesIndex == 0) {
            0
        } else {
            if (audioFocusPlayer.currentWindowIndex == totalSlidesIndex) {
                0
            } else {
                audioFocusPlayer.currentWindowIndex + 1
            }
        }
    }

    private fun setVisibleBeforeNextSlide(duration: Long, elem: View) {
        // `duration` is in milliseconds, from `getDuration`.
        val currentTime = audioFocusPlayer.currentPosition
        // Fires 50 ms before the current span ends. Example: a 10,000 ms slide preloaded at
        // position 600 gives 10,000 − 600 − 50 = 9,350 ms.
        val timeout = duration - currentTime - 50

        Handler().postDelayed({
            if (!removed) {
                makeVisible(elem)
            }
        }, timeout)
    }

    private fun unloadLogic(index: Int, hideCall: (Int) -> Unit) {
        Handler().postDelayed({
            // On the first timeline event `iterations` is 0, so the index passed is −1 and nothing
            // is unloaded.
            if (index >= 0 && !removed) {
                hideCall(index)
            }
        }, 100)
    }

    private fun unloadPreviousImage(index: Int) {
        getImageDisplay(index).visibility = View.INVISIBLE
        Glide.with(context).clear(getImageDisplay(index))
    }

    private fun unloadPreviousTemplate(index: Int) {

        val template = getTemplateDisplay(index)

        template.visibility = View.INVISIBLE

        // `false` clears only the in-memory cache and leaves disk files.
        template.clearCache(false)
        template.clearView()

        // Loading a blank page stops scripts and media of the old page that would otherwise keep
        // running in the hidden view.
        template.loadUrl("about:blank")
        template.reload()
    }

    private fun unloadPreviousWebsite(index: Int) {
        val website = getWebsiteDisplay(index)

        website.visibility = View.INVISIBLE

        website.clearCache(false)
        website.clearView()

        website.loadUrl("about:blank")
        website.reload()
    }

    private fun playTemplate(iteration: Int) {
        templateVisibleHook(iteration)
        getTemplateDisplay(iteration).visibility = View.VISIBLE
    }

    private fun playWebsite(iteration: Int) {
        getWebsiteDisplay(iteration).visibility = View.VISIBLE
    }

    private fun playImage(iteration: Int) {
        getImageDisplay(iteration).visibility = View.VISIBLE
    }

    /**
     * Each handler runs on every slide change, whatever the type. It always clears its own kind
     * from the previous slot and shows the current slot only when the type matches.
     */
    private fun handleImage(typeProp: String) {
        unloadLogic(iterations - 1, ::unloadPreviousImage)

        if (typeProp == "image") {
            playImage(iterations)
        }
    }

    private fun handleTemplate(typeProp: String) {
        unloadLogic(iterations - 1, ::unloadPreviousTemplate)

        if (typeProp == "template") {
            playTemplate(iterations)
        }
    }

    private fun handleWebsite(typeProp: String) {
        unloadLogic(iterations - 1, ::unloadPreviousWebsite)

        if (typeProp == "website") {
            playWebsite(iterations)
        }
    }

    /**
     * Returns milliseconds. For video it uses the player's reported duration once known, and
     * otherwise the slide's seconds × 1000. Example: an image with duration 8 gives 8,000.
     */
    internal fun getDuration(typeProp: String, durationProp: Long): Long {
        return if (typeProp == "video" && audioFocusPlayer.duration != C.TIME_UNSET) {
            audioFocusPlayer.duration
        } else {
            durationProp * 1000
        }
    }

    /**
     * The handlers show slot `iterations`. This must run before the counter is incremented, while
     * the preload that follows targets the next parity.
     */
    internal fun handleActiveSlide(typeProp: String) {
        handleTemplate(typeProp)
        handleWebsite(typeProp)
        handleImage(typeProp)
    }

    /**
     * Loads into slot `iterations`, which the caller has already incremented, so this is the slot
     * opposite the one just shown.
     */
    internal fun preloadNextSlide(duration: Long) {
        val nextSlideIndex = getNextSlideInd()
        val nextSlide = validSlides[nextSlideIndex]
        val nextTypeProp = nextSlide.get("type").asString
        when (nextTypeProp) {
            "website" -> preloadLogic(iterations, duration, nextSlide, getWebsiteDisplay(iterations), true, ::preloadWebsite)
            "image" -> preloadLogic(iterations, duration, nextSlide, getImageDisplay(iterations), true, ::preloadImage)
            "template" -> {
                // Only standard templates are swapped in early. Other template types become
                // visible when `playTemplate` runs as they turn active.
                val nextImmediate = FusionUtil.getTemplateType(nextSlide) == "standard"
                preloadLogic(iterations, duration, nextSlide, getTemplateDisplay(iterations), nextImmediate, ::preloadTemplate)
            }
        }
    }

    internal fun handleTimeout(duration: Long) {
        // Clears the previous watchdog, so each slide change restarts the countdown instead of
        // stacking timers.
        frozenMediaHandler.removeCallbacksAndMessages(null)

        // Example: a 10,000 ms slide gives 21,000 ms. A 500 ms slide would give 1,050 ms and is
        // raised to the 2,000 ms floor. If no timeline change arrives in that time, the player is
        // rebuilt.
        val rebootInterval = duration * 2.1

        var timeout = rebootInterval.roundToLong()
        if (timeout <= 2000) {
            timeout = 2000
        }

        frozenMediaHandler.postDelayed({ if (!removed) rebuildPlayer() }, timeout)
    }

    private fun attachPlayerEvents(exoPlayer: ExoPlayer) {
        exoPlayer.addListener(PlayerEventListener(this))
        exoPlayer.addListener(object : Player.EventListener {

            override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "onTimelineChanged" + reason + audioFocusPlayer.currentWindowIndex)
                }

                // With no valid slides there is no window to show.
                if (validSlides.isEmpty()) return
                // Picks the slide for the window now playing. Because the playlist mirrors
                // `validSlides`, the window index is used directly as the list index.
                val nextSlide = if (iterations < 0) {
                    iterations = 0
                    validSlides[iterations]
                } else {
                    validSlides[audioFocusPlayer.currentWindowIndex]
                }

                val nextTypeProp = nextSlide.get("type").asString
                val nextDurationProp = getDuration(nextTypeProp, nextSlide.get("duration").asLong)

                // Order matters: show and unload against the current `iterations`, then increment,
                // then preload into the new parity, then re-arm the watchdog.
                handleActiveSlide(nextTypeProp)

                if (validSlides.size > 0) {
                    iterations++
                } else {
                    iterations = 0
                }
                preloadNextSlide(nextDurationProp)

                handleTimeout(nextDurationProp)
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "onPlayerError", error)
                }
                // Any playback error rebuilds the player instead of trying to recover this
                // instance.
                rebuildPlayer()
            }
        })
    }
}
