/*
 * Robolectric tests of the self-update path and of crash recovery. The update tests serve a
 * version file and an APK from the local test server, and use shadows to fake what the package
 * manager would read from the APK. They then follow the periodic version check, the update button,
 * automatic updates on a rooted device or through an update receiver, and the refusal of a
 * mismatched APK. The crash tests throw an uncaught exception on a thread and start the crash
 * service. Both expect an RTC alarm about five seconds out that relaunches the video activity with
 * the crash extra.
 */
package au.com.valnonix.mediaclient

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Button

import java.io.File
import java.security.Permission

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateAndCrashTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * This file name is what the tests serve, and what the install URI, the request counts and the
     * broadcast path all refer to.
     */
    private val apk = "mediaclient-v1.0.23.apk"
    /**
     * The running app gets this signature, and an APK's archive info matches only when it carries
     * an equal one.
     */
    private val signature = Signature("0a1b2c3d")

    /**
     * The match is exact, so two downloads count as 2 and unrelated requests count as 0.
     */
    private fun apkRequests() = server!!.requests().count { it == "GET /$apk" }

    /**
     * This peeks without consuming, so a later nextStartedActivity still returns the same install
     * intent.
     */
    private fun installRequested() = shadowOf(context).peekNextStartedActivity()?.action == Intent.ACTION_VIEW

    /**
     * Each refused APK adds one warning under this tag, so the count grows by one per refusal.
     */
    private fun refusals() = ShadowLog.getLogsForTag("Download APK").count { it.type == Log.WARN }

    /** What the host can't read from an APK here: the app's and the archive's package and signatures. */
    private fun signatures(archivePackage: String, archiveSignature: Signature) {
        // Archive info is keyed by the absolute path of the APK in the cache dir, so it applies to
        // the file the app downloads there.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(signature)
        shadowOf(context.packageManager).setPackageArchiveInfo(File(context.cacheDir, apk).absolutePath,
            PackageInfo().apply { packageName = archivePackage; signatures = arrayOf(archiveSignature) })
    }

    private fun automaticUpdates(on: Boolean, rooted: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("automatic_updates", on).commit()
        // Rootedness is signalled to the app only through the build tags: test-keys for rooted,
        // release-keys for not.
        ShadowBuild.setTags(if (rooted) "test-keys" else "release-keys")
    }

    /** Starts the app with a newer version on the server, and waits for the check's answer. */
    private fun launchWithNewerVersion(automatic: Boolean, rooted: Boolean): VideoActivity {
        serveSample("version.json", apk)
        automaticUpdates(automatic, rooted)
        val activity = launch().get()
        assertTrue(waitFor { activity.shown(R.id.app_update_button) })
        return activity
    }

    @Test
    fun versionCheckShowsTheUpdateButtonOnlyWhileTheServerVersionDiffers() {
        // The served version equals the app's own and the URL is empty, so the check must run but
        // no button may appear.
        File(folder, "version.json").writeText("""{"data":{"android_app_version":"${FusionConfig.version}","android_app_url":""}}""")
        automaticUpdates(on = false, rooted = false)
        val activity = launch().get()
        assertTrue(waitFor { server!!.requests().any { it.contains("/v1/application/version") } })
        // This gives the answer time to be handled before the button is checked.
        waitFor(1) { false }
        assertFalse(activity.shown(R.id.app_update_button))

        // The sample version file differs, and moving the clock 120 s on must bring a check that
        // shows the button.
        serveSample("version.json")
        advance(120_000)
        assertTrue(waitFor { activity.shown(R.id.app_update_button) })
    }

    @Test
    fun updateButtonDownloadsAndInstallsAnApkWhosePackageAndSignatureMatch() {
        signatures(context.packageName, signature)
        val activity = launchWithNewerVersion(automatic = false, rooted = false)

        activity.findViewById<Button>(R.id.app_update_button).performClick()
        assertTrue(waitFor { installRequested() })
        val install = shadowOf(context).nextStartedActivity
        // The install goes through the update file provider: the authority, then the root name
        // cache, then the APK name.
        assertEquals("content://au.com.valnonix.mediaclient.update.provider/cache/$apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The status text is back at its idle value once the install is requested.
        assertEquals("No file currently downloading.", activity.text(R.id.text_file_name))
        // The download happened exactly once.
        assertEquals(1, apkRequests())
    }

    @Test
    fun updateButtonReplacesAnOlderApkInTheCacheAndTriesAgainAfterAFailedDownload() {
        signatures(context.packageName, signature)
        // An older build already in the cache must be overwritten, not installed. The byte compare
        // at the end proves the cache now holds the served APK.
        File(context.cacheDir, apk).writeText("older build")
        val activity = launchWithNewerVersion(automatic = false, rooted = false)
        val button = activity.findViewById<Button>(R.id.app_update_button)
        // Removing the served APK makes the first download fail.
        File(folder, apk).delete()

        button.performClick()
        assertTrue(waitFor { activity.text(R.id.text_file_name) == "Last file failed to download. Will try again soon." })
        serveSample(apk)
        button.performClick()
        assertTrue(waitFor { installRequested() })
        assertArrayEquals(File(folder, apk).readBytes(), File(context.cacheDir, apk).readBytes())
    }

    @Test
    fun anApkWithoutReadableSignaturesOrWithAnotherPackageOrSignatureIsRefused() {
        val activity = launchWithNewerVersion(automatic = false, rooted = false)
        val button = activity.findViewById<Button>(R.id.app_update_button)

        // The first click has no archive info set, so no signatures can be read. The next two
        // clicks bring another package and then another signature. Each adds one warning, and none
        // starts an install.
        button.performClick()
        assertTrue(waitFor { refusals() == 1 })
        signatures("com.example.other", signature)
        button.performClick()
        assertTrue(waitFor { refusals() == 2 })
        signatures(context.packageName, Signature("ffff"))
        button.performClick()
        assertTrue(waitFor { refusals() == 3 })
        assertFalse(installRequested())
    }

    @Test
    fun automaticUpdateOnARootedDeviceInstallsTenSecondsAfterTheCheck() {
        signatures(context.packageName, signature)
        launchWithNewerVersion(automatic = true, rooted = true)
        // Nothing is fetched 9.5 s after the check, while by 10.5 s the APK has been fetched once
        // and installed. So the delay lies between the two.
        advance(9_500)
        assertEquals(0, apkRequests())

        advance(1_000)
        assertTrue(waitFor { installRequested() })
        assertEquals(1, apkRequests())
    }

    @Test
    fun automaticUpdateWithAnUpdateReceiverSendsTheBroadcast() {
        signatures(context.packageName, signature)
        // With a resolvable receiver for the update action, the app broadcasts the APK to it
        // instead of starting an install, even on a device that is not rooted.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("php.intent.action.UPDATE_APK"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "php.updater"; name = "php.updater.Receiver" } })
        launchWithNewerVersion(automatic = true, rooted = false)
        // 10.5 s covers the same ten-second delay as in the rooted case.
        advance(10_500)

        assertTrue(waitFor { shadowOf(context).broadcastIntents.any { it.action == "php.intent.action.UPDATE_APK" } })
        val broadcast = shadowOf(context).broadcastIntents.single { it.action == "php.intent.action.UPDATE_APK" }
        // The broadcast carries the APK's absolute cache path and the app's package name as
        // extras.
        assertEquals(File(context.cacheDir, apk).absolutePath, broadcast.getStringExtra("filePath"))
        assertEquals(context.packageName, broadcast.getStringExtra("packageName"))
        assertFalse(installRequested())
    }

    @Test
    fun automaticUpdateDoesNothingWhenOffOrWithNeitherRootNorReceiver() {
        // First phase: with automatic updates off, even a rooted device fetches nothing in 15 s.
        launchWithNewerVersion(automatic = false, rooted = true)
        advance(15_000)
        assertEquals(0, apkRequests())

        // Second phase: automatic is on, but there is neither root nor receiver. After 105 s more
        // (120 s in all) the second check must arrive, and 15 s after it still nothing is fetched.
        automaticUpdates(on = true, rooted = false)
        advance(105_000)
        assertTrue(waitFor { server!!.requests().count { it.contains("/v1/application/version") } == 2 })
        waitFor(1) { false }
        advance(15_000)
        assertEquals(0, apkRequests())
    }

    @Test
    fun uncaughtExceptionSchedulesTheRelaunchAndExits() {
        val activity = launch().get()
        var exitStatus: Int? = null
        // System.exit is turned into a SecurityException after its status is recorded, so the test
        // JVM keeps running. checkPermission is emptied so that the manager can be set back to
        // null.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit $status")
            }
        })
        try {
            // join returns only after the thread's uncaught-exception handler has run, so the
            // asserts see its effects.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
        }

        // The app exits with status 2.
        assertEquals(2, exitStatus)
        assertTrue(activity.isFinishing)
        assertRelaunchScheduled()
    }

    @Test
    fun crashServiceLogsTheExtrasDeletesThemAndSchedulesTheRelaunch() {
        // The crash service reads this extras file line by line.
        val extras = File(context.cacheDir, "crash.extra").apply { writeText("ProductName=mediaclient\nCrashTime=1\n") }
        val intent = Intent("org.mozilla.gecko.ACTION_CRASHED")
            .putExtra("minidumpPath", "/tmp/crash.dmp").putExtra("extrasPath", extras.path)
        // This passes flags 0 and start id 1 to onStartCommand, along with the crash intent.
        Robolectric.buildService(FusionGeckoCrashHandler::class.java, intent).create().startCommand(0, 1)

        val logged = ShadowLog.getLogsForTag("FusionGeckoCrashHandler").map { it.msg }
        // The dump path is logged, and each extras line is logged with a "> " prefix. containsAll
        // does not check their order.
        assertTrue(logged.containsAll(listOf("Dump File: /tmp/crash.dmp", "> ProductName=mediaclient", "> CrashTime=1")))
        assertFalse(extras.exists())
        assertRelaunchScheduled()

        // A start with a null intent must make the service stop itself.
        val idle = Robolectric.buildService(FusionGeckoCrashHandler::class.java).create().get()
        idle.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    private fun assertRelaunchScheduled() {
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm must fall 4 to 5 s from now, which leaves room for the time spent between
        // scheduling and this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 4_000..5_000)
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(VideoActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.getBooleanExtra("crash", false))
    }
}
