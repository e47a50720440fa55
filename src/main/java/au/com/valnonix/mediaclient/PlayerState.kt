/*
 * Holds a player's window index, playback position and play-when-ready flag.
 */
package au.com.valnonix.mediaclient

data class PlayerState (var window: Int = 0, var position: Long = 0, var whenReady: Boolean = true)
