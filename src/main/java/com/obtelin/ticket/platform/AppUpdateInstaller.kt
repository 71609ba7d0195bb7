/*
 * Downloads an app update APK into the cache's updates folder, checks it, and hands a checked file
 * to the system package installer. A download takes a shared lock, clears old files from the
 * folder, streams the body through copyVerifiedUpdate, and then checks the signer, package and
 * version code before renaming the ".part.apk" file to ".apk". isPrepared and install accept only
 * such renamed files lying directly in that folder, so callers are expected to use download first.
 */
package com.obtelin.ticket.platform

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class AppUpdateInstaller {
    /**
     * Read again on every access and may be null, so each public method checks it first and
     * returns false or does nothing without it.
     */
    private val appCtx: Context? get() = AndroidRuntime.appContext

    fun canInstall(): Boolean {
        val ctx = appCtx ?: return false
        return ctx.packageManager.canRequestPackageInstalls()
    }

    /**
     * Launches from the current activity if there is one, otherwise from the application context,
     * which is why FLAG_ACTIVITY_NEW_TASK is set; runCatching discards any launch failure.
     */
    fun openInstallPermissionSettings() {
        val ctx = appCtx ?: return
        runCatching {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (AndroidRuntime.currentActivity ?: ctx).startActivity(intent)
        }
    }

    suspend fun download(
        url: String,
        expectedSha256: String,
        expectedVersionCode: Long = 0L,
        onProgress: (Float) -> Unit
    ): UpdateDownloadResult = withContext(Dispatchers.IO) {
        // tryLock rather than lock, so a second caller gets Failed at once instead of waiting; the
        // lock is taken before the try block, so the finally unlock only runs for the call that
        // holds it.
        if (!downloadMutex.tryLock()) {
            return@withContext UpdateDownloadResult.Failed("Un téléchargement est déjà en cours.")
        }
        var temporary: File? = null
        var connection: HttpURLConnection? = null
        try {
            val ctx = appCtx
                ?: return@withContext UpdateDownloadResult.Failed("Contexte application indisponible.")
            val directory = File(ctx.cacheDir, "updates").apply {
                if (!isDirectory && !mkdirs()) {
                    error("Impossible de préparer le dossier de mise à jour.")
                }
            }
            // Drop stale cached archives that are not a newer build of this app.
            cleanUpdateCache(
                directory,
                System.currentTimeMillis() - 24L * 60L * 60L * 1000L
            ) { candidate ->
                val info = ctx.packageManager.getPackageArchiveInfo(candidate.absolutePath, 0)
                info == null ||
                    info.packageName != ctx.packageName ||
                    (if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()) <=
                    appVersionCode()
            }
            // nanoTime gives each attempt its own name, and the ".part.apk" suffix keeps the file
            // rejected by isPrepared and install until every check has passed.
            temporary = File(directory, "update-${System.nanoTime()}.part.apk")

            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            connection.connect()
            // A blocking connect does not respond to cancellation, so the job is checked again
            // before the response is read.
            coroutineContext.ensureActive()
            if (connection.responseCode !in 200..299) {
                error("Téléchargement refusé (HTTP ${connection.responseCode}).")
            }
            // Any exception from copyVerifiedUpdate, including a hash mismatch it reports, lands
            // in the catch blocks below, which delete the partial file.
            connection.inputStream.use { input ->
                FileOutputStream(temporary).use { output ->
                    copyVerifiedUpdate(
                        input,
                        output,
                        connection.contentLengthLong,
                        expectedSha256,
                        onProgress
                    )
                }
            }
            if (!signatureMatches(ctx, temporary)) {
                error("Signature de l'APK non reconnue. Installation bloquée.")
            }
            val archive = ctx.packageManager.getPackageArchiveInfo(temporary.absolutePath, 0)
                ?: error("Fichier APK invalide.")
            val downloadedVersion =
                if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
            // The download must be newer than the installed build and, if a code was announced,
            // equal to it: installed 40 and download 41 passes with expected 0 or 41, but fails
            // with expected 42.
            if (downloadedVersion <= appVersionCode() ||
                (expectedVersionCode > 0L && downloadedVersion != expectedVersionCode)
            ) {
                error("La version téléchargée ne correspond pas à la mise à jour annoncée.")
            }
            coroutineContext.ensureActive()
            val final = File(directory, temporary.name.removeSuffix(".part.apk") + ".apk")
            if (!temporary.renameTo(final)) {
                error("Impossible de conserver la mise à jour vérifiée.")
            }
            // Pointing temporary at the renamed file means the catch still deletes it if
            // onProgress throws.
            temporary = final
            onProgress(1f)
            UpdateDownloadResult.Ready(final.absolutePath)
        } catch (error: CancellationException) {
            temporary?.delete()
            throw error
        } catch (error: Exception) {
            temporary?.delete()
            // Rethrows if the job was cancelled while the error happened, so cancellation is not
            // turned into a Failed result.
            coroutineContext.ensureActive()
            UpdateDownloadResult.Failed(error.message ?: "Échec du téléchargement.")
        } finally {
            connection?.disconnect()
            downloadMutex.unlock()
        }
    }

    fun isPrepared(path: String, versionCode: Long): Boolean {
        val ctx = appCtx ?: return false
        // A blank path or a version not above the installed one returns false before any file is
        // touched.
        if (path.isBlank() || versionCode <= appVersionCode()) return false
        return runCatching {
            val file = File(path)
            val updates = File(ctx.cacheDir, "updates")
            // Canonical paths resolve ".." and symbolic links, so only a file whose real parent is
            // the updates folder passes.
            file.isFile &&
                !file.name.endsWith(".part.apk") &&
                file.canonicalFile.parentFile == updates.canonicalFile &&
                ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?.let {
                        it.packageName == ctx.packageName &&
                            (if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()) ==
                            versionCode &&
                            signatureMatches(ctx, file)
                    } == true
        }.getOrDefault(false)
    }

    fun install(path: String): Boolean {
        val ctx = appCtx ?: return false
        if (canInstall().not()) return false
        return runCatching {
            val file = File(path)
            val updates = File(ctx.cacheDir, "updates")
            // Only finished ".apk" files directly inside the updates folder are handed to the
            // installer; anything else returns false.
            if (file.isFile && file.extension == "apk" &&
                file.name.endsWith(".part.apk").not() &&
                file.canonicalFile.parentFile == updates.canonicalFile
            ) {
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The ClipData, together with FLAG_GRANT_READ_URI_PERMISSION, lets the
                    // launched installer read the content URI.
                    clipData = ClipData.newRawUri("Mise à jour ObteLin", uri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                (AndroidRuntime.currentActivity ?: ctx).startActivity(intent)
                // True means only that the installer activity was started; any exception, such as
                // an unmatched FileProvider authority, gives false.
                true
            } else false
        }.getOrDefault(false)
    }

    private fun signatureMatches(ctx: Context, apk: File): Boolean =
        runCatching {
            val manager = ctx.packageManager
            if (Build.VERSION.SDK_INT >= 28) {
                val downloaded = manager.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val installedPackage = downloaded?.packageName == ctx.packageName
                val installedCerts = manager.getPackageInfo(
                    ctx.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.certSet().orEmpty()
                val downloadedCerts = downloaded?.signingInfo?.certSet().orEmpty()
                // An empty installed set is rejected, so an APK with no readable signers cannot
                // match through two empty sets.
                installedPackage && installedCerts.isNotEmpty() && installedCerts == downloadedCerts
            } else {
                @Suppress("DEPRECATION")
                val downloaded = manager.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.GET_SIGNATURES
                )
                val installedPackage = downloaded?.packageName == ctx.packageName
                @Suppress("DEPRECATION")
                val installedCerts = manager.getPackageInfo(
                    ctx.packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures.orEmpty().map { it.toCharsString() }.toSet()
                @Suppress("DEPRECATION")
                val downloadedCerts = downloaded?.signatures.orEmpty()
                    .map { it.toCharsString() }.toSet()
                installedPackage && installedCerts.isNotEmpty() && installedCerts == downloadedCerts
            }
        }.getOrDefault(false)

    /**
     * With several signers the current signer set is compared; otherwise the full rotation history
     * is, so both APKs must share the same certificate lineage.
     */
    private fun SigningInfo.certSet(): Set<String> =
        (if (hasMultipleSigners()) apkContentsSigners else signingCertificateHistory)
            ?.toList().orEmpty().map { it.toCharsString() }.toSet()

    private companion object {
        // Held in the companion object, so it blocks overlapping downloads across all instances,
        // not just one.
        private val downloadMutex = Mutex()
    }
}
