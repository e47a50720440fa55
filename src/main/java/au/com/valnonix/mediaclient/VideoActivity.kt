/*
 * Runs a full-screen media player that keeps its playlist in sync with a server. onCreate restores
 * or requests a device identity, processes the stored initial playlist, configures the web views
 * and starts repeating jobs on pollHandler: a playlist poll (first after 10 s, then every 45 s),
 * an app version check (every 120 s) and a connectivity check (every 20 s). Playlist responses go
 * through processPlaylist, which downloads media, rewrites slides with local file paths and
 * rebuilds the PlayerHolder only when the slide list's JSON text changes. playlistSlides and
 * playlistOverlay are shared by the UI thread and doAsync work. The version check can lead to an
 * APK download, a signature comparison and then an install or a broadcast.
 */
package au.com.valnonix.mediaclient

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.crashlytics.android.Crashlytics
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.fabric.sdk.android.Fabric

import java.io.File

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.info

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

class VideoActivity : AppCompatActivity(), AnkoLogger {
    /**
     * Assigned by createPlayer, which must run before startPlayer or releasePlayer read it.
     */
    private lateinit var playerHolder: PlayerHolder
    /**
     * Last overlay shown; null means the overlay web view is hidden. Compared as JSON text in
     * updateOverlay and predownloadOverlay.
     */
    private var playlistOverlay: JsonObject? = null
    /**
     * Created once and handed to every PlayerHolder, so it outlives player rebuilds.
     */
    private val playerState: PlayerState by lazy { PlayerState() }

    /**
     * Slides with local media paths added. Replaced only when a non-empty list arrives, so an
     * empty server playlist keeps the old slides playing.
     */
    var playlistSlides: ArrayList<JsonObject> = arrayListOf()
    /**
     * Empty until registration gives an identity. The playlist, version and overlay routes are
     * built from it.
     */
    var identifier: String = ""
    /**
     * Set by the version check and read when downloadLatestApp builds the file name and URL.
     */
    private var androidDownloadUrl: String = ""
    /**
     * Set before an APK download starts and cleared when it ends or fails, so overlapping update
     * triggers start only one download.
     */
    private var isDownloadingNewApp = false
    // Runs the polling loops, so that onDestroy can remove what they posted.
    private val pollHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so exceptions thrown on any thread from here on reach
        // FusionExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(FusionExceptionHandler(this))
        Fabric.with(this, Crashlytics())

        setContentView(R.layout.activity_video)
        // Starts the polling loops, so it belongs in onCreate and must not run on every onStart.
        initialiseFusionSpecificState()

        val appVersion = findViewById<TextView>(R.id.app_version)
        appVersion.text = FusionConfig.version

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onStart() {
        super.onStart()
        // force is true so the stored overlay is loaded again on each start, even though the
        // comparison would find it unchanged.
        updateOverlay(playlistOverlay, true)
        // A new holder is built on every start because onStop released the previous one.
        createPlayer()
        startPlayer()
        val fullscreenContentControls: FrameLayout = findViewById(R.id.fullscreen_content)
        FusionUtil.applyPreferences(fullscreenContentControls, this)
        offlineErrorVisibility()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        pollHandler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ENTER -> remoteKeyDown()
        }
        // Returns false in every case, so the key is reported as not handled even after the panel
        // is toggled.
        return false
    }

    private fun createPlayer() {
        // rebuildPlayer is passed in so the holder can ask for the release/create/start cycle
        // itself.
        this.playerHolder = PlayerHolder(
                this,
                this::rebuildPlayer,
                playerState,
                findViewById(R.id.exoplayerview_activity_video),
                findViewById(R.id.website),
                findViewById(R.id.website2),
                findViewById(R.id.template),
                findViewById(R.id.template2),
                findViewById(R.id.image_display1),
                findViewById(R.id.image_display2))
    }

    private fun startPlayer() {
        this.fullScreen()
        // Starts with whatever playlistSlides holds, which is empty if the initial playlist failed
        // to load.
        this.playerHolder.start(this.playlistSlides)
    }

    private fun releasePlayer() {
        this.playerHolder.release()
    }

    private fun initialiseFusionSpecificState() {
        // Starts its own 20 s connectivity loop.
        showErrorIfOffline()
        // A stored identity is applied at once. Only when none is stored is the server asked, and
        // that answer arrives later, so the first polls may run with an empty identifier.
        val identity = FusionUtil.store(this).getString("identity", "")
        processRegistration(identity)
        if (this.identifier.isEmpty()) {
            retrieveAndProcessRegistration()
        }

        // Basic init of activity
        val controller = findViewById<ConstraintLayout>(R.id.panel_view)
        controller.visibility = View.VISIBLE

        this.initWebView()

        // The initial playlist is processed without template downloads. On any failure it is
        // logged and playlistSlides stays empty and the overlay null.
        try {
            val (playlist, overlay) = processJsonToPlaylist(
                    FusionUtil.getInitialPlaylist(this, this.application),
                    false
            )
            this.playlistSlides = playlist
            this.playlistOverlay = overlay
        } catch (t: Throwable) {
            Crashlytics.logException(t)
            println("A fusion download error occured: ${t.message}")
        }

        // Runs the version check now and schedules the next one itself.
        findLatestAppVersion()

        // The first playlist poll waits 10 000 ms. After that, each run schedules the next.
        pollHandler.postDelayed({
            // Start polling, loopPlaylistRetrievalAndProcessing will recursively call itself each time
            loopPlaylistRetrievalAndProcessing()
        }, 10000)
    }

    private fun initWebView() {
        // Cache support for templates
        templateCacheInit()

        preloadTemplateWebView(findViewById(R.id.template))
        preloadTemplateWebView(findViewById(R.id.template2))
        preloadTemplateWebView(findViewById(R.id.template_preload))
        preloadTemplateWebView(findViewById(R.id.playlist_overlay))

        preloadRegularWebView(findViewById(R.id.website))
        preloadRegularWebView(findViewById(R.id.website2))
    }

    private fun templateCacheInit() {
        val builder = WebViewCacheInterceptor.Builder(this)
        // 1024 * 1024 * 800 = 838,860,800 bytes, computed as Int and widened to Long.
        val cacheSize: Long = 1024 * 1024 * 800

        builder.setCachePath(File(this.cacheDir, "template_cache"))
                .setCacheSize(cacheSize)
                .setConnectTimeoutSecond(20L)
                .setReadTimeoutSecond(20L)

        // Configures the shared interceptor instance that both template web view clients below
        // call.
        WebViewCacheInterceptorInst.getInstance().initAssetsData()
        WebViewCacheInterceptorInst.getInstance().init(builder)
    }

    private fun preloadTemplateWebView(webView: WebView) {
        webView.settings.userAgentString = FusionConfig.ua
        webView.settings.javaScriptEnabled = true
        webView.setInitialScale(100)
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.settings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Route template loads through the template cache
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The interceptor performs the load. Returning true stops the web view from
                // loading the URL itself.
                WebViewCacheInterceptorInst.getInstance().loadUrl(webView, url)
                return true
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                // A null result from the interceptor lets the web view fetch the resource
                // normally, as WebViewClient defines.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url)
            }
        }
    }

    private fun preloadRegularWebView(webView: WebView) {
        webView.settings.userAgentString = FusionConfig.ua
        webView.settings.javaScriptEnabled = true
        webView.setInitialScale(100)
        webView.settings.domStorageEnabled = true
        // 1024 * 1024 * 100 = 104,857,600 bytes of app cache, stored in the media directory.
        webView.settings.setAppCacheMaxSize(1024 * 1024 * 100)
        webView.settings.setAppCachePath(FusionUtil.mediaDirectory(this).path)
        webView.settings.allowFileAccess = true
        webView.settings.setAppCacheEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.settings.mediaPlaybackRequiresUserGesture = false
        }

        // Keep navigation inside the web view
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the web view load the link itself rather than handing it to
                // another app.
                return false
            }
        }
    }

    //registration
    internal fun processRegistration(idString: String) {
        // An empty string is ignored, so the stored identity and identifier stay as they were.
        if (idString.count() > 0) {
            // Persisted so the next launch finds it and skips the registration request.
            FusionUtil.store(this).edit().putString("identity", idString).apply()
            this.identifier = idString
            val identityObj = findViewById<TextView>(R.id.identity)
            identityObj.text = "Identity:  " + this.identifier
            Crashlytics.setUserIdentifier(this.identifier)

        }
    }

    internal fun retrieveAndProcessRegistration() {
        val mac = FusionUtil.getMacAddr()

        // Posts the MAC address and Build.MODEL as a JSON body. A success response is expected to
        // hold data.identifier.
        val request = Fuel.post("${FusionConfig.serverBase}${FusionConfig.registerRoute}")
        request.header("Content-Type", "application/json")
        request
                .body(
                        "{ \"mac_address\" : \"" +
                                mac +
                                "\", " +
                                "\"screen_model\":\"" +
                                Build.MODEL +
                                "\" }"
                )
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // Each as/get call in this chain throws if the response lacks the
                            // expected data object or identifier.
                            val data = JsonParser().parse(result.value)
                                    .asJsonObject.get("data")
                                    .asJsonObject
                            processRegistration(data.get("identifier").asString)
                        }
                        is Result.Failure -> {
                            info(result.error)
                        }
                    }
                }
    }

    fun updatePlaylistBtn(view: View) {
        // humanInteraction true makes the panel close once the fetched playlist has been
        // processed.
        retrieveAndProcessPlaylist(true)
    }

    fun openWifiBtn(view: View) {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    //playlist loops

    private fun retrieveAndProcessPlaylist(humanInteraction: Boolean = false) {
        Fuel.get("${FusionConfig.serverBase}${FusionUtil.generateServerRoute(this.identifier)}")
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // The raw response is written to the playlist config file before
                            // processing. writeJSON returns the JsonObject that is processed.
                            val json = FusionUtil.writeJSON(this, FusionConfig.playlistConfigName, result.value)
                            // Processing can download media files, so it runs off the callback's
                            // thread.
                            doAsync {
                                processPlaylist(json)
                                if (humanInteraction) {
                                    closeView()
                                }
                            }
                        }
                        is Result.Failure -> {
                            info(result.error)
                        }
                    }
                }
    }

    private fun findLatestAppVersion() {
        // A throw while starting the request is logged, and the next check is still scheduled
        // below, so the loop keeps running.
        try {
            retrieveAndProcessApiVersion()
        } catch (t: Throwable) {
            Crashlytics.logException(t)
        }
        pollHandler.postDelayed({
            // Start polling, findLatestAppVersion will recursively call itself each time
            findLatestAppVersion()
        }, 120000)
    }

    // Do request to api and get the endpoint that return the latest version of the Android app
    private fun retrieveAndProcessApiVersion() {
        Fuel.get("${FusionConfig.serverBase}${FusionUtil.generateAppVersionRoute(this.identifier)}")
                .responseString { _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            // Get the data object
                            val data = JsonParser().parse(result.value)
                                    .asJsonObject.get("data")
                                    .asJsonObject
                            // If new version doesn't match current version, then show apk file update to user.
                            if (data.get("android_app_version").asString != FusionConfig.version) {
                                androidDownloadUrl = data.get("android_app_url").asString
                                val appUpdateButton = findViewById<Button>(R.id.app_update_button)
                                appUpdateButton.visibility = View.VISIBLE

                                attemptAutoUpdate()
                            }
                        }
                        is Result.Failure -> {
                            info(result.error)
                        }
                    }
                }
    }

    fun updateAppToLatest(view: View) {
        // The manual path installs only after the same package and signature check used by the
        // automatic path.
        this.downloadLatestApp { file ->
            if (hasMatchingSignature(file)) {
                ApkUtil.installApk(this, file)
            } else {
                Log.w("Download APK", "Downloaded APK does not match this app's package or signature")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun hasMatchingSignature(file: File): Boolean {
        return try {
            val pm = packageManager
            // Null when the downloaded file cannot be parsed as a package, which counts as no
            // match.
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
            val installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures
            val installedSigs = installed.signatures
            // Signature sets are compared as strings with order ignored. An empty archive
            // signature list never matches, even if the installed list is also empty.
            archive.packageName == packageName &&
                    archiveSigs != null && installedSigs != null &&
                    archiveSigs.isNotEmpty() &&
                    archiveSigs.map { it.toCharsString() }.toSet() == installedSigs.map { it.toCharsString() }.toSet()
        } catch (e: PackageManager.NameNotFoundException) {
            // Thrown by getPackageInfo when the installed package cannot be found, which also
            // counts as no match.
            false
        }
    }

    fun downloadLatestApp(onDownloaded: (File) -> Unit) {
        val filename = FusionUtil.getFilename(this.androidDownloadUrl)
        //don't start a new download if one is already running.
        if (!this.isDownloadingNewApp) {
            this.isDownloadingNewApp = true
            Log.d("Download APK", "APK not downloaded before, download it")
            val activity = this
            doAsync {
                val cacheDirectory = activity.cacheDir
                // An APK already in the cache under the same file name may be an older build, so it
                // is deleted and downloaded again.
                val file = File(cacheDirectory, filename).also {
                    // Downloads when no file exists or the old one was deleted. If delete returns
                    // false, the download is skipped and the existing file is passed on.
                    if (!it.exists() || it.delete()) {
                        try {
                            Download.downloadFile(
                                    activity,
                                    this@VideoActivity.androidDownloadUrl,
                                    filename,
                                    cacheDirectory
                            )
                        } catch (e: Throwable) {
                            // A failed download must not block the next attempt.
                            this@VideoActivity.isDownloadingNewApp = false
                            // Rethrown so onDownloaded is not called for a failed download.
                            throw e
                        }
                    }
                }
                // Made readable by all users so a process outside this app can open the APK in the
                // cache directory.
                file.setReadable(true, false)
                this@VideoActivity.isDownloadingNewApp = false
                // Called on the background thread that did the download.
                onDownloaded(file)
            }
        }
    }

    fun attemptAutoUpdate() {
        //get saved preference setting for auto update
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true when the setting has never been saved.
        val auto = prefs.getBoolean("automatic_updates", true)
        //do not auto update if disabled in settings
        if (auto) {
            val root = ApkUtil.isRooted(this)
            // Empty arguments are used only to ask whether a receiver exists for this intent.
            val broadcast = ApkUtil.broadcastReceiverExists(this, ApkUtil.phillipsUpdateAppIntent("", "", ""))

            if (root || broadcast) {
                // The download starts 10 000 ms later. Root install is chosen over the broadcast
                // when both are available.
                Handler().postDelayed({
                    downloadLatestApp { file ->
                        if (!hasMatchingSignature(file)) {
                            Log.w("Download APK", "Downloaded APK does not match this app's package or signature")
                        } else if (root) {
                            ApkUtil.installApk(this, file)
                        } else if (broadcast) {
                            sendBroadcast(ApkUtil.phillipsUpdateAppIntent(file.absolutePath, packageName, ""))
                        }
                    }
                }, 10000)
            }
        }
    }

    private fun loopPlaylistRetrievalAndProcessing() {
        // The request is asynchronous, so the next run is scheduled 45 000 ms from now regardless
        // of when the response arrives.
        retrieveAndProcessPlaylist()

        pollHandler.postDelayed({
            // Start polling, loopPlaylistRetrievalAndProcessing will recursively call itself each time
            loopPlaylistRetrievalAndProcessing()
        }, 45000)
    }

    /**
     * Synchronized on the activity, so overlapping poll and button results are processed one at a
     * time.
     */
    @Synchronized
    internal fun processPlaylist(json: JsonObject) {
        val (playlist, overlay) = processJsonToPlaylist(json, true)
        // Slides count as changed only if the list is non-empty and its JSON text differs from the
        // current one. An identical list with a new overlay updates only the overlay.
        val newPlaylistSlidesReceived = playlist.size > 0
        val newPlaylistSlides = newPlaylistSlidesReceived && playlist.toString() != playlistSlides.toString()

        if (newPlaylistSlidesReceived) {
            this.playlistSlides = playlist
        }
        // Runs even when no slides arrived, so an overlay can be added or removed alone.
        updateOverlay(overlay, false)

        // Rebuild the player when the slides have changed
        if (newPlaylistSlides) {
            rebuildPlayer()
        }
    }

    private fun rebuildPlayer() {
        // Runs on the UI thread because processPlaylist is called from background work.
        runOnUiThread {
            releasePlayer()
            createPlayer()
            startPlayer()
        }
    }


    private fun serialisedObj(obj: JsonObject?): String? {
        return obj?.toString()
    }

    private fun updateOverlay(newOverlay: JsonObject?, force: Boolean) {
        // Both sides are compared as JSON text. Two nulls compare equal, so nothing happens unless
        // force is set.
        if (force || serialisedObj(newOverlay) != serialisedObj(this.playlistOverlay)) {
            // playlistOverlay is assigned inside this block, so a second call before it runs still
            // compares against the old value.
            this.runOnUiThread {
                if (newOverlay == null) {
                    // Hides the overlay, clears its cache and view, and loads a blank page so the
                    // old overlay content does not stay visible.
                    findViewById<WebView>(R.id.playlist_overlay).visibility = View.INVISIBLE
                    findViewById<WebView>(R.id.playlist_overlay).clearCache(false)
                    findViewById<WebView>(R.id.playlist_overlay).clearView()
                    findViewById<WebView>(R.id.playlist_overlay).loadUrl("about:blank")
                    findViewById<WebView>(R.id.playlist_overlay).reload()
                } else {
                    // The page to show is built from the overlay object and the identifier.
                    findViewById<WebView>(R.id.playlist_overlay).loadUrl(
                            "${FusionConfig.serverBase}${FusionUtil.generateTemplateRenderRoute(newOverlay, this.identifier)}"
                    )
                    findViewById<WebView>(R.id.playlist_overlay).visibility = View.VISIBLE
                }

                this.playlistOverlay = newOverlay
            }
        }
    }

    @Synchronized
    private fun processJsonToPlaylist(json: JsonObject, downloadTemplates: Boolean): Pair<ArrayList<JsonObject>, JsonObject?> {
        // Expects data.slides as an array. data.overlay is optional and may be JSON null. A
        // missing data or slides field throws.
        val slidesData = json.get("data").asJsonObject
        val slides = slidesData.get("slides").asJsonArray
        val overlay = if (slidesData.has("overlay") && !slidesData.get("overlay").isJsonNull) {
            slidesData.get("overlay").asJsonObject
        } else {
            null
        }

        val cleanPlaylist = arrayListOf<JsonObject>()
        for (entry in slides) {
            val item = entry.asJsonObject

            // Default video entries are added unchanged, with no download and no media path.
            if (!FusionUtil.isDefaultMp4(item)) {
                this.runOnUiThread {
                    // cleanPlaylist.size + 1 is the 1-based position of this slide; for example,
                    // with two slides already kept it logs "Processing slide 3".
                    info("Processing slide ${cleanPlaylist.size + 1}: ${item.get("name")}")
                }
                val name = item.get("name").asString
                val mediaUrl = FusionUtil.getDownloadUrl(item)
                val filename = FusionUtil.getFilename(mediaUrl)
                // The local path is the media directory plus "/" plus the file name taken from the
                // media URL.
                val filePath = FusionUtil.mediaDirectory(this).absolutePath + "/" + filename

                if (!FusionUtil.checkFileExists(this, filePath)) {
                    val mediaDirectory = FusionUtil.mediaDirectory(this)

                    // When the item's size does not fit, files used by neither the current
                    // playlist nor the slides kept so far in this pass are removed, so media still
                    // playing is kept.
                    if (!Download.hasEnoughStorage(mediaDirectory, item.get("size").asLong)) {
                        val usedFiles = Download
                                .getFilePathsFromPlaylist(this.playlistSlides)
                                .union(Download.getFilePathsFromPlaylist(cleanPlaylist))
                                .toList()

                        Download.clearUnusedStorage(mediaDirectory, usedFiles)
                    }
                    // Downloaded synchronously on the calling thread before the next slide is
                    // handled.
                    Download.downloadFile(this, mediaUrl, name, mediaDirectory)
                }

                // Set whether the file was just downloaded or already present.
                item.addProperty(FusionConfig.mediaProp, filePath)
            }

            cleanPlaylist.add(item)
        }

        // Templates are downloaded only when the new list differs from the current one and the
        // caller asked for it. The initial load passes false.
        if (cleanPlaylist.toString() != this.playlistSlides.toString() && downloadTemplates) {
            Download.downloadTemplatesFromPlaylist(this, cleanPlaylist)
        }

        // Overlay templates are fetched only when the overlay has changed.
        predownloadOverlay(overlay, downloadTemplates)

        // A non-default first slide hides the control panel.
        if (cleanPlaylist.size > 0) {
            removeVisibilityOnContent(cleanPlaylist[0])
        }
        return Pair(cleanPlaylist, overlay)
    }

    private fun predownloadOverlay(newOverlay: JsonObject?, downloadTemplates: Boolean) {
        // True only when the new overlay is non-null and either none is current or its JSON text
        // differs. A null new overlay never downloads anything.
        if ((newOverlay != null && playlistOverlay == null)
                || (newOverlay != null && playlistOverlay != null && newOverlay.toString() != playlistOverlay.toString())) {
            if (downloadTemplates) {
                val overlays = arrayListOf<JsonObject>()
                overlays.add(newOverlay)
                Download.downloadTemplatesFromPlaylist(this, overlays)
            }
        }
    }

    private fun removeVisibilityOnContent(item: JsonObject) {
        // Hide the controller panel when the first slide is not the default video
        if (!FusionUtil.isDefaultMp4(item)) {
            closeView()
        }
    }

    internal fun closeView() {
        this.runOnUiThread {
            val controller = findViewById<ConstraintLayout>(R.id.panel_view)
            controller.visibility = View.INVISIBLE

            fullScreen()
        }
    }

    /* Controls will show/hide the controller */
    private fun remoteKeyDown() {
        offlineErrorVisibility()
        val controller = findViewById<ConstraintLayout>(R.id.panel_view)
        // Toggles the panel each time a center, enter or back key goes down.
        controller.visibility = if (controller.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE

        if (findViewById<ConstraintLayout>(R.id.panel_view).visibility == View.VISIBLE) {
            // Gives focus to the playlist button so a remote's D-pad starts on it.
            findViewById<Button>(R.id.get_playlist_button).requestFocus()
        }

        if (findViewById<ConstraintLayout>(R.id.panel_view).visibility == View.INVISIBLE) {
            // Full-screen flags are applied again whenever the panel is hidden.
            fullScreen()
        }
    }

    fun toggleController(view: View) {
        offlineErrorVisibility()
        val controller = findViewById<ConstraintLayout>(R.id.panel_view)
        controller.visibility = if (controller.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE

        if (findViewById<ConstraintLayout>(R.id.panel_view).visibility == View.INVISIBLE) {
            fullScreen()
        }
    }

    private fun fullScreen() {
        val decorView = window.decorView
        // Hides the status and navigation bars and lays content out behind them.
        decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }

    fun openSettingsBtn(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    fun offlineErrorVisibility() {
        // Shows the connectivity message and Wi-Fi settings button when offline and hides both
        // otherwise.
        if (!FusionUtil.isNetworkAvailable(this)) {
            val wifiIssue = findViewById<TextView>(R.id.app_connectivity)
            wifiIssue.visibility = View.VISIBLE

            val wifiSettingButton = findViewById<Button>(R.id.open_wifi_settings)
            wifiSettingButton.visibility = View.VISIBLE
        } else {
            val wifiIssue = findViewById<TextView>(R.id.app_connectivity)
            wifiIssue.visibility = View.INVISIBLE

            val wifiSettingButton = findViewById<Button>(R.id.open_wifi_settings)
            wifiSettingButton.visibility = View.INVISIBLE
        }
    }

    fun showErrorIfOffline() {
        // Applies the current state now, then schedules the next check below.
        offlineErrorVisibility()

        // This repeats every 20 s until onDestroy removes the posted callback.
        pollHandler.postDelayed({
            // Start polling, showErrorIfOffline will recursively call itself each time
            showErrorIfOffline()
        }, 20000)
    }
}
