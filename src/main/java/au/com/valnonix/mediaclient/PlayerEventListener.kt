/*
 * Reacts to ExoPlayer events for one PlayerHolder. When playback moves to another window, it looks
 * up that slide's info and lets the holder mark the active slide, count the iteration and schedule
 * preloading and the timeout. On a playback error it logs the exception, shows a toast and
 * rebuilds the player three seconds later.
 */
package au.com.valnonix.mediaclient

import android.os.Handler
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player

class PlayerEventListener(val holder: PlayerHolder) : Player.DefaultEventListener() {

    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)

        // Skipped once the holder is removed or has no slides, because the current window index is
        // used directly as an index into validSlides.
        if (!holder.removed && holder.validSlides.isNotEmpty()) {
            val slideInfo = holder.validSlides[holder.audioFocusPlayer.currentWindowIndex]
            val type = slideInfo["type"].asString
            val duration = holder.getDuration(type, slideInfo["duration"].asLong)

            holder.handleActiveSlide(type)

            holder.iterations++

            holder.preloadNextSlide(duration)
            holder.handleTimeout(duration)
        }
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        super.onPlayerError(error)

        Crashlytics.logException(error)

        val slideNumber =
            if (holder.audioFocusPlayer.currentWindowIndex == 0)
                1 else holder.audioFocusPlayer.currentWindowIndex + 2
        val text = "Slide $slideNumber Failed to Play"
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(holder.context, text, duration)
        toast.show()

        // The rebuild is delayed and is dropped if the holder has been removed during the wait.
        Handler().postDelayed({
            if (!holder.removed) {
                holder.rebuildPlayer()
            }
        }, 3000)
    }
}
