/*
 * Lists each outgoing message kind with the command string sent for it, read through cmd.
 */
package au.com.valnonix.mediaclient

enum class AndroidSendTypes(val cmd: String) {
    Download("download"),
    Settings("settings"),
    WifiSettings("wifi-settings"),

    /**
     * Most entries from here on have a "-response" counterpart in AndroidReceiveTypes.
     * UpdateApplication and SaveScreenValues have none.
     */
    InitInformation("init-information"),
    DisplayOnInformation("display-on-information"),
    SaveVideoPlaybackFile("save-video-playback-file"),
    EstablishCommunication("establish-communication"),
    UpdateApplication("update-application"),
    SaveTemplateData("save-template-data"),
    UnzipTemplateAssets("unzip-template-assets"),
    RetrieveFileContents("retrieve-file-contents"),
    ScreenCommands("screen-commands"),
    Log("log"),
    SaveScreenValues("save-screen-values")
}
