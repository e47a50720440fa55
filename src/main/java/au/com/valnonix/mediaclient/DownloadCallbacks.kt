package au.com.valnonix.mediaclient

import java.io.IOException

/**
 * Receives lifecycle events of a download. I/O failures come through downloadError and then
 * downloadIOError, which other errors never reach.
 */
interface DownloadCallbacks {
    fun downloadComplete()
    fun downloadError(error: Throwable)
    fun downloadStart()
    fun downloadProgress(progress: Int)
    fun downloadIOError(e: IOException)
}
