// Stand-in for cachewebviewlib's shared interceptor (see WebViewCacheInterceptor): holds the one
// interceptor that init builds, and loads URLs into a WebView so that its requests go through it.
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptor interceptor;
    private boolean assetsData;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void initAssetsData() {
        assetsData = true;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        interceptor = new WebViewCacheInterceptor(builder);
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(String url) {
        return interceptor == null ? null : interceptor.interceptRequest(url, assetsData);
    }
}
