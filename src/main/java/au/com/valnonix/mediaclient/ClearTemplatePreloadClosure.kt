/*
 * Resets the activity's template_preload WebView when run: it clears its cache while keeping disk
 * files, blanks the view, loads about:blank and reloads that page.
 */
package au.com.valnonix.mediaclient

import android.webkit.WebView

class ClearTemplatePreloadClosure(private val activity: VideoActivity) : Runnable {
    override fun run() {
        activity.findViewById<WebView>(R.id.template_preload).clearCache(false)
        activity.findViewById<WebView>(R.id.template_preload).clearView()
        activity.findViewById<WebView>(R.id.template_preload).loadUrl("about:blank")
        activity.findViewById<WebView>(R.id.template_preload).reload()
    }
}
