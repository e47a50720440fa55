/*
 * On any uncaught exception, prints the message, schedules VideoActivity to reopen about five
 * seconds later with a "crash" extra set to true, and then finishes the activity and ends the
 * process.
 */
package au.com.valnonix.mediaclient

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class FusionExceptionHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler{
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        println("FUSION EXCEPTION/ERROR OCCURED: " + ex.message)

        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("crash", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The relaunch is a one-shot PendingIntent held by AlarmManager, so it still fires after
        // the process is gone.
        val pendingIntent = PendingIntent.getActivity(FusionApplication.instance?.baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val alarmManager = FusionApplication.instance?.baseContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent)

        activity.finish()
        // The process exits only after the alarm is set; reversing the order would lose the
        // relaunch.
        System.exit(2)
    }
}
