/*
 * Reacts to a GeckoSession's content being killed or crashing by showing a short toast. It then
 * restarts the whole app process through ProcessPhoenix, opening VideoActivity, so that signage
 * playback starts again.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.jakewharton.processphoenix.ProcessPhoenix
import org.mozilla.geckoview.GeckoSession

internal class FusionContentDelegate(private val context: Context) : GeckoSession.ContentDelegate {
    override fun onKill(session: GeckoSession) {
        handleGeckoNonFatalCrash("tab killed")
    }

    override fun onCrash(session: GeckoSession) {
        handleGeckoNonFatalCrash("tab crashed")
    }

    private fun handleGeckoNonFatalCrash(cause: String) {

        Toast.makeText(context, "Lost connection to Browser engine - restarting signage", Toast.LENGTH_SHORT).show()

        // triggerRebirth ends the current process and starts a new one with this intent.
        ProcessPhoenix.triggerRebirth(context, Intent(context, VideoActivity::class.java))
    }
}
