/*
 * Lists each incoming message kind with the command string it carries, read through cmd. Every
 * entry except RemoteControl has a string ending in "-response", so that one entry does not follow
 * the reply naming pattern.
 */
package au.com.valnonix.mediaclient

enum class AndroidReceiveTypes(val cmd: String) {
    InitInformationResponse("init-information-response"),
    DisplayOnInformationResponse("display-on-information-response"),
    SaveVideoPlaybackFileResponse("save-video-playback-file-response"),
    DownloadResponse("download-response"),
    RemoteControl("fusion-remote-control"),
    EstablishCommunicationResponse("establish-communication-response"),
    SaveTemplateDataResponse("save-template-data-response"),
    UnzipTemplateAssetsResponse("unzip-template-assets-response"),
    RetrieveFileContentsResponse("retrieve-file-contents-response"),
    ScreenCommandResponse("screen-command-response"),
    LogResponse("log-response")
}
