/*
 * Logs the target URL of each load request GeckoView reports.
 */
package au.com.valnonix.mediaclient

import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

internal class FusionNavigationDelegate : GeckoSession.NavigationDelegate {

    override fun onLoadRequest(session: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest): GeckoResult<AllowOrDeny>? {
        println("LOAD REQUEST RECEIVED")

        val url = request.target

        println(url)

    // Returning null gives no result of its own and leaves the load decision to GeckoView's
    // default.
    return null
    }
}
