/*
 * Answers GeckoView content permission requests by type number.
 */
package au.com.valnonix.mediaclient

import android.util.Log
import org.mozilla.geckoview.GeckoSession

internal class FusionPermissionDelegate : GeckoSession.PermissionDelegate {
    override fun onContentPermissionRequest(session: GeckoSession, uri: String?, type: Int, callback: GeckoSession.PermissionDelegate.Callback) {
        // Types 2, 4 and 5 are all granted. Any other type is logged as unknown and rejected.
        if (2 == type) {
            callback.grant()
            return
        }
        if (5 == type || 4 == type) {
            callback.grant()
        } else {
            Log.w("PERMISSION_REQUEST", "Unknown permission: $type")
            callback.reject()
        }
    }
}
