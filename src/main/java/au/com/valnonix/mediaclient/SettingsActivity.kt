/*
 * Shows the app's preference screen and keeps the surrounding container in step with stored
 * preferences, reapplying them on start and after each preference change. The nested fragment
 * inflates the preference hierarchy and wires one preference to open the Teamviewer app. When that
 * app is missing, the fragment asks the server for an APK URL, downloads the file into the cache
 * directory on a background thread and hands it to the installer. Download callbacks report start,
 * completion and failure as toasts posted back to the UI thread.
 */
package au.com.valnonix.mediaclient

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result

import java.io.File
import java.io.IOException

import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync

class SettingsActivity : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsFragment = SettingsFragment()
        setContentView(R.layout.settings_activity)
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.settings,
                settingsFragment
            )
            .commit()

        // Registered here and unregistered in onDestroy, so the activity hears changes made
        // through the fragment for as long as it exists.
        PreferenceManager
            .getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // findPreference returns null if the key is absent from the XML, so the click handler
            // is attached only when the preference is present.
            val launchTeamviewerPreference: Preference? =
                findPreference(getString(R.string.open_teamviewer))
            launchTeamviewerPreference?.setOnPreferenceClickListener {
                Toast.makeText(activity, "Launching Teamviewer", Toast.LENGTH_SHORT)
                    .show()
                // Returns null when no launchable Teamviewer package is installed, which sends the
                // flow to the download branch below.
                var launchIntent = activity?.packageManager?.getLaunchIntentForPackage("com.teamviewer.quicksupport.market")
                launchIntent?.addCategory(Intent.CATEGORY_LAUNCHER)
                if (launchIntent != null) {
                    activity?.startActivity(launchIntent)
                } else {
                    Toast.makeText(activity, "Teamviewer is not installed", Toast.LENGTH_SHORT)
                        .show()
                    getTeamviewerUrlAndDownload()
                }
                // Returning true tells the preference framework the click was handled.
                true
            }
        }

        /**
         * Called from a background block in getTeamviewerUrlAndDownload, so each toast here goes
         * through runOnUiThread. When activity is null because the fragment has been detached, the
         * toasts and the install are skipped.
         */
        fun downloadAndInstallTeamviewer(androidDownloadUrl: String) {

            val filename = FusionUtil.getFilename(androidDownloadUrl)
            val storageDir = activity?.cacheDir
            if (storageDir == null) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, "Unable to download Teamviewer.", Toast.LENGTH_SHORT)
                        .show()
                }
                return
            }
            val destFile = File(storageDir, filename)

            // A file with the same name already in the cache is reused and installed without
            // downloading again.
            if (!destFile.exists()) {
                // downloadSync blocks, so it runs off the main thread, and the install call after
                // it is reached only once downloadSync returns.
                doAsync {
                    Download.downloadSync(
                        androidDownloadUrl,
                        storageDir,
                        object : DownloadCallbacks {
                            override fun downloadStart() {
                                activity?.runOnUiThread {
                                    Toast.makeText(activity, "Downloading Teamviewer", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }

                            override fun downloadProgress(percent: Int) {
                            }

                            override fun downloadComplete() {
                                activity?.runOnUiThread {
                                    Toast.makeText(activity, "Finished Download", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }

                            override fun downloadIOError(e: IOException) {
                                activity?.runOnUiThread {
                                    Toast.makeText(activity, "Failed Downloading Teamviewer", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }

                            override fun downloadError(e: Throwable) {
                                activity?.runOnUiThread {
                                    Toast.makeText(activity, "Failed Downloading Teamviewer", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    )
                    activity?.let { ApkUtil.installApk(it, destFile) }
                }
            } else {
                activity?.let { ApkUtil.installApk(it, destFile) }
            }
        }

        /**
         * Fetches the APK URL from the server, expecting JSON whose data object holds a
         * teamviewer_apk_url string, then passes that URL to downloadAndInstallTeamviewer.
         */
        fun getTeamviewerUrlAndDownload() {
            Fuel.get("${FusionConfig.serverBase}/v1/application/teamviewer_apk/")
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // Parsing and the download step run in a background block, so missing
                            // or wrongly typed JSON fields throw here rather than on the callback
                            // thread.
                            doAsync {
                                val json = JsonParser().parse(result.value)

                                val androidDownloadUrl =
                                    json.asJsonObject["data"].asJsonObject["teamviewer_apk_url"].asString
                                downloadAndInstallTeamviewer(androidDownloadUrl)
                            }
                        }
                        is Result.Failure -> {
                            // On a failed request the error message is printed and the user is
                            // told the download could not start.
                            println(result.error.message)
                            Toast.makeText(activity, "Unable to download Teamviewer.", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
        }
    }

    override fun onStart() {
        super.onStart()
        // Applies stored preferences to the settings container each time the activity becomes
        // visible.
        val container = findViewById<LinearLayout>(R.id.settings_container)
        FusionUtil.applyPreferences(container, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager
            .getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Any changed key triggers a full reapply, and the key itself is not inspected.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val container = findViewById<LinearLayout>(R.id.settings_container)
        FusionUtil.applyPreferences(container, this)
    }
}
