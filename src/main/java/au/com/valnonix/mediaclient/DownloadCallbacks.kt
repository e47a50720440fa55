package au.com.valnonix.mediaclient

import java.io.IOException

/**
 * Receives lifecycle events of a download. I/O failures come through downloadIOError, separately
 * from other errors.
 */
interface DownloadCallbacks {
    fun downloadComplete()
    fun downloadError(error: Throwable)
    fun downloadStart()
    fun downloadProgress(progress: Int)
    fun downloadIOError(e: IOException)
}
