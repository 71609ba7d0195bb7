/*
 * Outcome of an APK download by AppUpdateInstaller: the verified file's path, or the reason shown
 * to the user.
 */
package com.obtelin.ticket.platform

sealed class UpdateDownloadResult {
    data class Ready(val path: String) : UpdateDownloadResult()
    data class Failed(val reason: String) : UpdateDownloadResult()
}
