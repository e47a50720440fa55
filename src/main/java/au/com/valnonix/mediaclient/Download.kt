/*
 * Downloads media files and HTML templates for a VideoActivity and shows their progress in its
 * download bar and labels. downloadFile wraps downloadSync with callbacks that post UI updates
 * through runOnUiThread. downloadSync writes to a uniquely named temp file through Fuel, renames
 * it on success, and rethrows any failure after notifying the callbacks. A template is loaded into
 * a WebView whose page reports asset counts, progress and completion through a JavaScript
 * interface; blockingTemplateDownload suspends until the page completes or two minutes pass.
 * Storage helpers measure free space and delete folder entries that no playlist slide refers to.
 */
package au.com.valnonix.mediaclient

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.JsonObject

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object Download {

    /**
     * Each callback posts its view changes with runOnUiThread, since the callbacks can be invoked
     * from whatever thread runs downloadSync.
     */
    fun downloadFile(activity: VideoActivity, filePath: String, cleanName: String, directory: File) {
        class VideoActivityDownloader : DownloadCallbacks {
            override fun downloadStart() = activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.text_file_name).text = cleanName
                activity.findViewById<ProgressBar>(R.id.download_bar).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.text_download_percent).visibility = View.VISIBLE
            }

            override fun downloadProgress(percent: Int) {
                activity.runOnUiThread {
                    activity.findViewById<ProgressBar>(R.id.download_bar).progress = percent
                    activity.findViewById<TextView>(R.id.text_download_percent).text = "$percent%"
                }
            }

            override fun downloadComplete() {
                activity.runOnUiThread {
                    activity.findViewById<TextView>(R.id.text_file_name).text = "No file currently downloading."
                    resetDownloadBar(activity)
                }
            }

            override fun downloadError(e: Throwable) = activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.text_file_name).text = "Last file failed to download. Will try again soon."
                resetDownloadBar(activity)
            }

            /**
             * Deletes every entry in the media directory whose name is not a filename derived from
             * a playlist slide's download URL.
             */
            override fun downloadIOError(e: IOException) {
                // assume that the storage is full and try and clear some up
                clearUnusedStorage(FusionUtil.mediaDirectory(activity), getFilePathsFromPlaylist(activity.playlistSlides))
            }
        }

        downloadSync(filePath, directory, VideoActivityDownloader())
    }

    fun downloadSync(filePath: String, directory: File, callbacks: DownloadCallbacks) {
        // Holds the last reported percent, so downloadProgress fires only when the integer value
        // changes; for example, 512 of 2048 bytes gives 25, and later chunks that still round to
        // 25 are not reported again.
        var downloadPercent = 0

        val fileName = FusionUtil.getFilename(filePath)
        // The extension is the text after the last dot, so "clip.mp4" becomes
        // "temp-file-<uuid>.mp4"; a name without a dot puts the whole name in that place. The
        // final name is used only on success.
        val tempFileName = "temp-file-${UUID.randomUUID()}.${fileName.split(".").last()}"

        callbacks.downloadStart()
        try {
            val (_, _, result) = Fuel.download(filePath)
                    .destination {_, _ -> File(directory, tempFileName)}
                    .progress{ readBytes, totalBytes ->
                        val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100).toInt()
                        if (downloadPercent != progress) {
                            downloadPercent = progress
                            callbacks.downloadProgress(downloadPercent)
                        }
                    }
                    .responseString()

            // A failure is thrown here so that the catch blocks below report it; an unwrapped
            // IOException takes the I/O path.
            when (result) {
                is Result.Failure -> {
                    // Fuel wraps the cause; an I/O cause, such as a full disk, is thrown as it is.
                    throw result.error.exception as? IOException ?: result.error
                }
                is Result.Success -> {
                    File(directory, tempFileName).renameTo(File(directory, fileName))
                    callbacks.downloadComplete()
                }
            }
        } catch (e: IOException) {
            // The I/O path reports the error and then runs the storage-clearing hook; it does not
            // log to Crashlytics.
            callbacks.downloadError(e)
            callbacks.downloadIOError(e)
            throw e
        } catch (e: Throwable) {
            // Any other failure, including a wrapped Fuel error, is logged, reported and rethrown
            // to the caller.
            Crashlytics.logException(e)
            callbacks.downloadError(e)
            println("A fusion download error occured: ${e.message}")
            throw e
        }
    }

    /**
     * Template slides are handled one at a time, each blocking the calling thread until it
     * finishes. Every slide must have a "type" member, because asString on a missing member
     * throws.
     */
    fun downloadTemplatesFromPlaylist(activity: VideoActivity, slides: ArrayList<JsonObject>) {
        slides.forEach { slide: JsonObject ->
            if (slide.get("type").asString == "template") {
                runBlocking(block = DownloadTemplateClosure(activity, slide))
            }
        }

        activity.runOnUiThread(ClearTemplatePreloadClosure(activity))
    }

    /**
     * Resumes with true either on completion or when the 120000 ms timeout on the main looper
     * fires, so a caller cannot tell a timeout from success.
     */
    suspend fun blockingTemplateDownload(activity: VideoActivity, webView: WebView, url: String, name: String): Boolean {
        return suspendCoroutine {
            continuation ->

            val timeout = Handler(Looper.getMainLooper())
            timeout.postDelayed({continuation.resume(true)}, 1000*120)

            downloadTemplate(activity, webView, url, name) {
                try {
                    // Cancelling the timeout stops it from resuming a second time. A completion
                    // that arrives after the timeout has already resumed throws, and the catch
                    // below absorbs that.
                    timeout.removeCallbacksAndMessages(null)
                    continuation.resume(true)
                } catch (e: Exception) {
                    println("Called multiple times")
                }
            }
        }
    }

    fun downloadTemplate(activity: VideoActivity, webView: WebView, url: String, name: String, completedCb: () -> Unit) {
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.text_file_name).text = name
            activity.findViewById<ProgressBar>(R.id.download_bar).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.text_download_percent).visibility = View.VISIBLE
        }

        // The counters are captured by FusionPreload. progress divides by the count, so the page
        // should call count before progress; with a count of 4, the third progress call shows 75%.
        var assetCount = 0
        var assetsDownloaded = 0

        class FusionPreload {
            @JavascriptInterface
            fun count(count: Int): String {
                assetCount = count
                return ""
            }

            @JavascriptInterface
            fun progress(): String {
                assetsDownloaded++
                val downloadPercentage = ((assetsDownloaded.toFloat() / assetCount.toFloat()) * 100).toInt()
                activity.runOnUiThread {
                    activity.findViewById<ProgressBar>(R.id.download_bar).progress = downloadPercentage
                    activity.findViewById<TextView>(R.id.text_download_percent).text = "$downloadPercentage%"
                }
                return ""
            }

            @JavascriptInterface
            fun complete(): String {
                activity.runOnUiThread {
                    activity.findViewById<TextView>(R.id.text_file_name).text = "No file currently downloading."
                    resetDownloadBar(activity)
                    completedCb()
                }
                return ""
            }
        }

        activity.runOnUiThread {
            // The interface is registered before loadUrl so that the page's scripts can reach
            // "fusionPreload" while it loads.
            webView.addJavascriptInterface(FusionPreload(), "fusionPreload")
            webView.loadUrl(url)
        }
    }

    /**
     * Returns -1 for a null, missing or non-directory folder, and otherwise the available bytes.
     */
    fun getFreeStorage(folder: File?): Long {
        //constraints
        if (folder == null || !folder.exists() || !folder.isDirectory) return -1
        val stats = StatFs(folder.absolutePath)
        val availableBlocks: Long
        val blockSize: Long
        // Below API 18, StatFs offers only int getters; they are widened to Long before
        // multiplying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stats.availableBlocks.toLong()
            blockSize = stats.blockSize.toLong()
        }
        else {
            availableBlocks = stats.availableBlocksLong
            blockSize = stats.blockSizeLong
        }

        //return available free space in bytes
        return availableBlocks * blockSize
    }

    /**
     * Requires 20% headroom: 100 MB needed means more than 120 MB must be free. A -1 from
     * getFreeStorage fails for any non-negative requirement.
     */
    fun hasEnoughStorage(folder: File, storageRequiredBytes: Long): Boolean {
        return getFreeStorage(folder) > storageRequiredBytes*1.2
    }

    /**
     * Compares bare file names. The folder must be an existing directory, because listFiles
     * returns null otherwise.
     */
    fun clearUnusedStorage(folder: File, keepFilePaths: List<String>) {
        folder.listFiles().forEach {
            if (keepFilePaths.contains(it.name)) {
                return@forEach
            } else {
                it.delete()
            }
        }
    }

    /**
     * Yields one filename per slide, derived the same way downloaded files are named.
     */
    fun getFilePathsFromPlaylist(items: List<JsonObject>): List<String> {
        return items.map {
            FusionUtil.getFilename(FusionUtil.getDownloadUrl(it))
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread; each caller here wraps it in
     * runOnUiThread.
     */
    internal fun resetDownloadBar(activity: VideoActivity) {
        activity.findViewById<ProgressBar>(R.id.download_bar).progress = 0
        activity.findViewById<TextView>(R.id.text_download_percent).text = "0%"
        activity.findViewById<ProgressBar>(R.id.download_bar).visibility = View.INVISIBLE
        activity.findViewById<TextView>(R.id.text_download_percent).visibility = View.INVISIBLE
    }
}
