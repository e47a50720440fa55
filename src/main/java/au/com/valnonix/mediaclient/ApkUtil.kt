/*
 * Gets an APK file installed in one of three ways: a silent root install through su and pm, an
 * intent carrying the file path for a receiver that handles its action, or the system installer
 * activity. broadcastReceiverExists lets callers check that some receiver matches such an intent
 * before sending it. getApkInstallIntent chooses a content or file URI by platform level for the
 * installer route.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import io.fabric.sdk.android.services.common.CommonUtils

import java.io.File
import java.io.IOException

import org.jetbrains.anko.runOnUiThread

object ApkUtil {
    fun isRooted(context: Context): Boolean {
        return CommonUtils.isRooted(context)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun autoInstall(context: Context, file: File) {
        val filePath = file.path
        System.out.print("FUSION LOG ATTEMPTING INSTALL")
        if (file.exists()) {
            // Makes the file world-readable so the installing process can read it; waitFor makes
            // chmod finish before pm starts.
            Runtime.getRuntime().exec(arrayOf("chmod", "644", filePath)).apply { waitFor() }.destroy()
            // The path is single-quoted so the shell run by su treats it as one literal argument
            val command = "pm install -r '" + filePath.replace("'", "'\\''") + "'"
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            // Blocks the calling thread until pm exits, so callers should stay off the main
            // thread.
            val exitCode = process.waitFor()
            // destroy closes the process's pipes, which are otherwise left open.
            process.destroy()
            Log.d("a", "FUSION LOG $exitCode")
        } else {
            System.out.print("UNABLE TO FIND FILE")
        }
    }

    fun phillipsUpdateAppIntent(path: String, packageName: String, activityName: String): Intent {
        val intent = Intent()
        intent.action = "php.intent.action.UPDATE_APK"
        intent.putExtra("filePath", path)
        intent.putExtra("keep", false)
        intent.putExtra("packageName", packageName)
        intent.putExtra("activityName", activityName)
        intent.putExtra("isAllowDowngrade", true)
        return intent
    }
    fun broadcastReceiverExists(context: Context, intent: Intent): Boolean {
        val queryBroadcastReceivers = context.packageManager.queryBroadcastReceivers(intent, 0)
        // A null list or zero matching receivers both give false.
        return queryBroadcastReceivers != null && queryBroadcastReceivers.size != 0
    }

    fun installApk(context: Context, apkFile: File) {
        // startActivity is posted to the UI thread, whatever thread calls installApk.
        context.runOnUiThread { context.startActivity(getApkInstallIntent(context, apkFile)) }
    }

    internal fun getApkInstallIntent(context: Context, apkFile: File): Intent {
        val installIntent = Intent(Intent.ACTION_VIEW)
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val apkFileUri = FileProvider.getUriForFile(context, context.packageName + ".update.provider", apkFile)
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            installIntent.setDataAndType(apkFileUri, "application/vnd.android.package-archive")
        } else {
            installIntent.setDataAndType(getApkUri(apkFile), "application/vnd.android.package-archive")
        }

        return installIntent
    }

    private fun getApkUri(apkFile: File): Uri {
        try {
            val builder = ProcessBuilder("chmod", "644", apkFile.path)
            builder.start()
        } catch (e: IOException) {
        }

        return Uri.fromFile(apkFile)
    }
}
