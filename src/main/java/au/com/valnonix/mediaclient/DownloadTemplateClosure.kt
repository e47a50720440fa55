/*
 * When invoked as a suspend function, it builds one item's template render URL from the server
 * base, the item and the activity's identifier, and returns Download.blockingTemplateDownload's
 * result for that URL, the preload WebView and the item's name.
 */
package au.com.valnonix.mediaclient

import android.webkit.WebView

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

class DownloadTemplateClosure(
    private val activity: VideoActivity,
    private val item: JsonObject
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val webView = activity.findViewById<WebView>(R.id.template_preload)
        val url = FusionConfig.serverBase + FusionUtil.generateTemplateRenderRoute(item, activity.identifier)
        val fileName = item.get("name").asString
        return Download.blockingTemplateDownload(activity, webView, url, fileName)
    }
}
