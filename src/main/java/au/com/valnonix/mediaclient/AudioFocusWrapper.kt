package au.com.valnonix.mediaclient

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import androidx.media.AudioAttributesCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Hands every call to the player, and holds audio focus while the player is meant to play: focus
 * is asked for when playback is to start, a loss pauses, a gain resumes, and release gives it back.
 */
class AudioFocusWrapper(
    private val audioAttributes: AudioAttributesCompat,
    private val audioManager: AudioManager,
    private val player: SimpleExoPlayer
) : ExoPlayer by player {

    private var shouldPlayWhenReady = false

    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> player.playWhenReady = shouldPlayWhenReady
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player.playWhenReady = false
        }
    }

    private val focusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes.unwrap() as AudioAttributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
        } else {
            null
        }
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        shouldPlayWhenReady = playWhenReady
        if (!playWhenReady) {
            player.playWhenReady = false
        } else if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.playWhenReady = true
        }
    }

    override fun getPlayWhenReady(): Boolean = shouldPlayWhenReady

    override fun release() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            ?: @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener)
        player.release()
    }

    @Suppress("DEPRECATION")
    private fun requestAudioFocus(): Int = focusRequest?.let { audioManager.requestAudioFocus(it) }
        ?: audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
}
