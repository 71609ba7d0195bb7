/*
 * Decides whether a newer build from the cloud should be offered, and stages its download in the
 * background. check compares the local version code with the latest remote release, marks it
 * forced when required, and hides optional releases that were snoozed through
 * prefs.dismissedUpdateCode. prefetch reuses check with the snooze ignored, downloads only on
 * unmetered networks, and records the path and code in prefs. preparedPath later returns that path
 * only while both still match. ping separately reports this install to the cloud.
 */
package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppPingRequest
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.platform.AppUpdateInstaller
import com.obtelin.ticket.platform.UpdateDownloadResult
import com.obtelin.ticket.platform.appVersionCode
import com.obtelin.ticket.platform.appVersionName
import com.obtelin.ticket.platform.deviceDescription
import com.obtelin.ticket.platform.isIosPlatform
import com.obtelin.ticket.platform.isUnmeteredNetwork

class AppUpdateService(
    private val api: ObteLinApiClient,
    private val prefs: AppPreferences,
) {
    /** Reports this install, its version and device to the cloud. */
    suspend fun ping(routers: Int, signedIn: Boolean) {
        // If the device lookup throws, brand and model fall back to blank strings so the ping is
        // still sent.
        val (brand, model) = try { deviceDescription() } catch (_: Throwable) { "" to "" }
        api.appPing(AppPingRequest(
            prefs.installId,
            if (isIosPlatform()) "ios" else "android",
            appVersionCode(),
            appVersionName(),
            model,
            brand,
            routers,
            signedIn,
        ))
    }

    /**
     * Returns an [AppUpdateInfo] when a newer build is available for this platform,
     * else null.
     *
     * @param ignoreSnooze true to report a release even if the user dismissed it.
     */
    suspend fun check(ignoreSnooze: Boolean = false): AppUpdateInfo? {
        val current = appVersionCode()
        if (current <= 0) return null // no local version — skip
        val remote = api.latestAppVersion().getOrNull() ?: return null
        // For example, with current 120, remote 120 returns null, and remote 121 with a blank
        // install URL also returns null.
        if (remote.versionCode <= current || remote.clientInstallUrl().isBlank()) return null
        // For example, current 100 with minSupportedCode 105 is forced even when isForced is
        // false.
        val forced = remote.isForced || current < remote.minSupportedCode
        // Forced updates always show; optional ones honor the snooze.
        if (!forced && !ignoreSnooze && prefs.dismissedUpdateCode >= remote.versionCode) {
            // Snoozing 121 hides 121 and anything lower, but 122 is offered again.
            return null
        }
        return AppUpdateInfo(remote = remote, currentCode = current, forced = forced)
    }

    /**
     * Quietly pre-downloads the update when the user opted into "auto-download on Wi-Fi"
     * and the network is unmetered. Returns true if an update is (now) staged and ready,
     * otherwise false.
     */
    suspend fun prefetch(installer: AppUpdateInstaller): Boolean {
        if (isIosPlatform() || !prefs.autoDownloadUpdatesWifi) return false
        if (!isUnmeteredNetwork()) return false
        // The snooze is ignored here, so a dismissed release is still staged.
        val remote = check(ignoreSnooze = true) ?: return false
        val code = remote.remote.versionCode
        // A recorded code that matches and a file the installer still accepts skip the download.
        if (prefs.preparedUpdateCode == code &&
            installer.isPrepared(prefs.preparedUpdatePath, code)) return true
        val result = installer.download(
            url = remote.remote.clientInstallUrl(),
            expectedSha256 = remote.remote.clientInstallSha(),
            expectedVersionCode = code,
            onProgress = {},
        )
        // Only a Ready result updates prefs, and any other result leaves the previous staged
        // values untouched.
        return if (result is UpdateDownloadResult.Ready) {
            prefs.preparedUpdatePath = result.path
            prefs.preparedUpdateCode = code
            true
        } else false
    }

    /** The file path of a verified pre-downloaded update for [versionCode], or null. */
    fun preparedPath(installer: AppUpdateInstaller, versionCode: Long): String? {
        val path = prefs.preparedUpdatePath
        // Requiring both checks keeps a file staged for another version, or one that no longer
        // passes the installer, from being returned.
        return if (prefs.preparedUpdateCode == versionCode &&
            installer.isPrepared(path, versionCode)) path else null
    }

    /** Remember that the user dismissed this release. */
    fun snooze(versionCode: Long) {
        prefs.dismissedUpdateCode = versionCode
    }
}
