/*
 * A service started by GeckoView's crash broadcast action. It logs the minidump and extras paths,
 * echoes the extras file to the log, then schedules VideoActivity to relaunch with a crash flag.
 * The relaunch uses the same five-second one-shot alarm as FusionExceptionHandler. It never binds,
 * and it returns START_NOT_STICKY on every path, so the system does not restart it by itself.
 */
package au.com.valnonix.mediaclient

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

class FusionGeckoCrashHandler : Service(){
    private val LOGTAG = "FusionGeckoCrashHandler"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // With no intent there is nothing to handle, so the service stops at once.
        if(intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Any intent whose action is not this one is ignored, and nothing is scheduled for it.
        if ("org.mozilla.gecko.ACTION_CRASHED" == intent.action) {
            val minidumpPath = intent.getStringExtra("minidumpPath")
            Log.e(LOGTAG, "Dump File: $minidumpPath")
            val extrasPath = intent.getStringExtra("extrasPath")
            Log.e(LOGTAG, "Extras File: $extrasPath")
            // The extras file is read only when a path was supplied; reading it also deletes it.
            if (extrasPath != null) {
                logFileContentsToConsole(extrasPath)
            }
            Log.e(LOGTAG, "Fatal: " + intent.getBooleanExtra("fatal", false))

            val relaunchIntent = Intent(this, VideoActivity::class.java)
            relaunchIntent.putExtra("crash", true)
            relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(FusionApplication.instance?.baseContext, 0, relaunchIntent, PendingIntent.FLAG_ONE_SHOT)
            val alarmManager = FusionApplication.instance?.baseContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC uses wall-clock time, so the relaunch time is now plus 5000 ms, for example
            // 12:00:00.000 becomes 12:00:05.000.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent)
        }

        return START_NOT_STICKY
    }

    /**
     * Writes each line of the file at uri to the error log with a "> " prefix, then deletes the
     * file. A missing file is skipped without any output.
     */
    fun logFileContentsToConsole(uri: String) {
        val file = File(uri)
        if (file.exists()) {
            try {
                val fis = FileInputStream(file)
                val br = BufferedReader(InputStreamReader(fis))
                var line: String? = br.readLine()
                while (line != null) {
                    // Kotlin's split(String) matches literal text rather than a regex. This splits
                    // on the characters backslash-u000a backslash-u0009 as written in the file,
                    // not on a real newline and tab.
                    for (fixedLine in line.split("\\u000a\\u0009")) {
                        Log.e(LOGTAG, "> $fixedLine")
                    }
                    line = br.readLine()
                }
                br.close()
                // The file is deleted only after it has been fully read. If an IOException occurs,
                // the file stays on disk.
                file.delete()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
