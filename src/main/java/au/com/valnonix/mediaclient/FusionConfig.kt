package au.com.valnonix.mediaclient

object FusionConfig {
    /**
     * The server base and every route are built from this host, so changing it moves all requests;
     * the system property mediaclient.serverBase, where set, gives the base instead.
     */
    val hostname: String = "api.display-server.example"
    val serverBase: String = System.getProperty("mediaclient.serverBase") ?: "https://$hostname"
    val registerRoute: String = "/v1/screen/register"
    /**
     * Sent to the server as androidAppVersion when checking for application updates.
     */
    val version: String = "v1.0.22"

    val ua:String = "Mozilla/50.0.2 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/55.0.2883.75" +
                    "(Windows NT 10.0; Win64; x64) Safari/537.31"

    val playlistConfigName: String="playlistJSON"

    /**
     * An item whose file_path equals this asset URI is treated as the built-in blank video by
     * isDefaultMp4.
     */
    val blankName: String = "asset:///video/blank.mp4"
    val mediaProp: String="media_path"
}
