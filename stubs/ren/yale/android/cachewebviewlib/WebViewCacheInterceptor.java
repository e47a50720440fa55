// Stand-in for cachewebviewlib (not served by any reachable registry): the template cache. It
// answers a WebView's intercepted http(s) requests from a disk cache under the configured path,
// fetching and storing a missed URL with the configured timeouts, and trims the cache to the
// configured size, oldest used first. After initAssetsData, a URL whose path names one of the
// app's assets is answered from that asset.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCacheInterceptor";

    private final Context context;
    private final File cachePath;
    private final long cacheSize;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    WebViewCacheInterceptor(Builder builder) {
        this.context = builder.context;
        this.cachePath = builder.cachePath;
        this.cacheSize = builder.cacheSize;
        this.connectTimeoutMs = (int) (builder.connectTimeoutSecond * 1000);
        this.readTimeoutMs = (int) (builder.readTimeoutSecond * 1000);
    }

    public static class Builder {
        final Context context;
        File cachePath;
        long cacheSize = 100L * 1024 * 1024;
        long connectTimeoutSecond = 20;
        long readTimeoutSecond = 20;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.cachePath = new File(context.getCacheDir(), "cache_path");
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            this.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            this.readTimeoutSecond = seconds;
            return this;
        }
    }

    /** Answers url from the cache, fetching it on a miss; with assetsData, an app asset of its path first. */
    WebResourceResponse interceptRequest(String url, boolean assetsData) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        String path = uriPath(url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "text/html";
        }
        if (assetsData && path.length() > 1) {
            try {
                return new WebResourceResponse(mimeType, "UTF-8", context.getAssets().open(path.substring(1)));
            } catch (IOException notAnAsset) {
                // fall through to the disk cache
            }
        }
        try {
            File cached = new File(cachePath, key(url));
            // A stored copy is served again with no check against the server; the library itself
            // caches through OkHttp, which follows the responses' HTTP cache headers.
            if (!cached.exists() && !fetch(url, cached)) {
                return null;
            }
            cached.setLastModified(System.currentTimeMillis());
            return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(cached));
        } catch (IOException e) {
            Log.w(TAG, "Not cached: " + url, e);
            return null;
        }
    }

    private static String uriPath(String url) {
        String path = android.net.Uri.parse(url).getPath();
        return path == null ? "" : path;
    }

    private boolean fetch(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            cachePath.mkdirs();
            File part = new File(cachePath, target.getName() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Could not store " + target);
            }
        } finally {
            connection.disconnect();
        }
        trim();
        return true;
    }

    private void trim() {
        File[] files = cachePath.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > cacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String key(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
