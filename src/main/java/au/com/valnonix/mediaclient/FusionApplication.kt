/*
 * Keeps a process-wide reference to the running application so that code without its own context
 * can reach one.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import androidx.multidex.MultiDexApplication

class FusionApplication : MultiDexApplication() {

    companion object {
        /**
         * This stays null until onCreate runs, and the crash handlers read it through
         * instance?.baseContext.
         */
        var instance: FusionApplication? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun getApplicationContext(): Context {
        return super.getApplicationContext()
    }
}
