/*
 * Presents an available app update either as a full-screen overlay or as a modal bottom sheet,
 * then downloads the package, prepares it and hands it to the system installer. AppUpdateGate
 * chooses the container from info.forced and info.autoInstall and passes everything to
 * UpdateContent. UpdateContent runs a small state machine over UpdatePhase, keyed on the remote
 * versionCode. Control flows from startDownload to installer.download (which reports progress
 * through a callback), then to installReady and installer.install. Any point where
 * installer.canInstall() is false diverts to NEED_PERMISSION. A lifecycle observer resumes that
 * flow on ON_RESUME, and leaving composition cancels any running download job.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obtelin.ticket.data.update.AppUpdateInfo
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.data.update.clientInstallSha
import com.obtelin.ticket.data.update.clientInstallSize
import com.obtelin.ticket.data.update.clientInstallUrl
import com.obtelin.ticket.platform.AppUpdateInstaller
import com.obtelin.ticket.platform.UpdateDownloadResult
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.theme.ObteLinColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Mise à jour RÉELLE intégrée :
 *  - téléchargement du .apk (progression),
 *  - vérification SHA-256 anti-corruption,
 *  - bascule VERS L'APP SYSTÈME D'INSTALLATION — l'utilisateur
 *    ne fait que taper « Mettre à jour », il n'y a RIEN d'autre à
 *    faire,
 *  - gestion fine de l'autorisation « sources inconnues » (écran système ;
 *    au retour, la mise à jour reprend toute seule),
 *  - reprise d'un APK déjà téléchargé mais pas encore installé.
 *
 * Deux UX selon le mode de publication :
 *  - OBLIGATOIRE / auto-install = [forced] ou [info.autoInstall] : écran plein
 *    écran (« Plus tard » seulement si la mise à jour n'est pas obligatoire) ;
 *  - proposée : feuille du bas avec choix « Plus tard » / « Mettre à jour ».
 * Le téléchargement démarre seul si [autoStart].
 */
@Composable
fun AppUpdateGate(
    info: AppUpdateInfo,
    installer: AppUpdateInstaller,
    autoStart: Boolean,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Either flag selects the full-screen path. For example, autoInstall = true with forced =
    // false gives the overlay with "Plus tard" still shown, because showSnooze is !info.forced.
    val blocking = info.forced || info.autoInstall
    if (blocking) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ObteLinColors.navyDeep.copy(alpha = 0.97f)),
            contentAlignment = Alignment.Center,
        ) {
            // In this mode "Plus tard" is wired to onDismiss alone, so onSnooze is never called
            // from the overlay.
            UpdateContent(
                info = info,
                installer = installer,
                autoStart = autoStart,
                showSnooze = !info.forced,
                onSnooze = onDismiss,
                onDismiss = onDismiss,
            )
        }
    } else {
        // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a
        // half-height state.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Swiping the sheet away or tapping outside it is treated the same as "Plus tard":
        // onSnooze runs first, then onDismiss.
        ModalBottomSheet(
            onDismissRequest = {
                onSnooze()
                onDismiss()
            },
            sheetState = sheet,
            containerColor = ObteLinColors.surface,
        ) {
            UpdateContent(
                info = info,
                installer = installer,
                autoStart = autoStart,
                showSnooze = true,
                onSnooze = {
                    onSnooze()
                    onDismiss()
                },
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * PROMPT is the initial state. DOWNLOADING lasts while the job runs, NEED_PERMISSION means
 * canInstall() returned false, READY means install() returned true, and ERROR displays errorMsg.
 */
internal enum class UpdatePhase {
    PROMPT,
    DOWNLOADING,
    NEED_PERMISSION,
    READY,
    ERROR,
}

@Composable
private fun UpdateContent(
    info: AppUpdateInfo,
    installer: AppUpdateInstaller,
    autoStart: Boolean,
    showSnooze: Boolean,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Les états vivent le temps du contenu monté — une feuille par version.
    val versionCode = info.remote.versionCode
    // These remembered values are keyed on versionCode, so a different remote version resets the
    // phase, progress and error and re-reads the prepared path.
    var phase by remember(versionCode) { mutableStateOf(UpdatePhase.PROMPT) }
    var progress by remember(versionCode) { mutableFloatStateOf(0f) }
    var errorMsg by remember(versionCode) { mutableStateOf("") }
    val service = koinInject<AppUpdateService>()
    // A non-null value means a package for this versionCode is already on disk. PROMPT then offers
    // "Installer maintenant", and startDownload installs that file instead of downloading again.
    var readyPath by remember(versionCode) { mutableStateOf(service.preparedPath(installer, info.remote.versionCode)) }
    // Vrai quand le téléchargement doit reprendre après le retour des réglages.
    var awaitingPermission by remember { mutableStateOf(false) }
    // Référence au travail en cours pour pouvoir l'annuler (et ne pas en
    // lancer deux empilés si on re-touche « Mettre à jour »).
    var downloadJob by remember { mutableStateOf<Job?>(null) }

    // Lance l'installation du fichier déjà téléchargé.
    fun installReady() {
        // With no prepared file this returns silently and leaves the phase unchanged.
        val path = readyPath ?: return
        // Permission is checked again here because this is also reached directly from the READY
        // and ERROR buttons, not only after startDownload.
        if (!installer.canInstall()) {
            phase = UpdatePhase.NEED_PERMISSION
            return
        }
        // READY means the system installer was opened (install returned true), not that the
        // installation has finished.
        if (installer.install(path)) {
            phase = UpdatePhase.READY
        } else {
            errorMsg = "Impossible d'ouvrir l'installation. Réessayez ou téléchargez à nouveau le fichier."
            phase = UpdatePhase.ERROR
        }
    }

    fun startDownload() {
        // Double taps are ignored while a job runs, so two downloads never stack.
        if (phase == UpdatePhase.DOWNLOADING) return // déjà en cours : ne rien empiler
        // Permission is checked before any bytes are fetched, so a file is never downloaded that
        // could not be installed.
        if (!installer.canInstall()) {
            phase = UpdatePhase.NEED_PERMISSION
            return
        }
        // APK déjà téléchargé mais pas installé (reprise) → installer direct.
        if (readyPath != null) {
            // The already prepared file is reused, which skips both the download and the progress
            // phase.
            installReady()
            return
        }
        // The phase is set before launching, so a tap arriving during the launch already hits the
        // DOWNLOADING guard above.
        phase = UpdatePhase.DOWNLOADING
        progress = 0f
        errorMsg = ""
        // The job is kept so the dispose effect can cancel it when the content leaves composition.
        downloadJob = scope.launch {
            try {
                val url = info.remote.clientInstallUrl()
                val sha = info.remote.clientInstallSha()
                // The callback writes progress straight into Compose state on each report. On
                // Ready the path is stored and installation starts at once; on Failed the
                // installer's reason becomes the error text.
                when (val r = installer.download(url, sha, info.remote.versionCode) { p -> progress = p }) {
                    is UpdateDownloadResult.Ready -> {
                        readyPath = r.path
                        installReady()
                    }
                    is UpdateDownloadResult.Failed -> {
                        errorMsg = r.reason
                        phase = UpdatePhase.ERROR
                    }
                }
            } catch (e: CancellationException) {
                // On the JVM, kotlinx's CancellationException is an alias of this class, so
                // cancellation from dispose arrives here. Rethrowing it lets cancellation
                // propagate and leaves the phase unchanged instead of switching to ERROR.
                throw e // annulation : ne pas afficher d'erreur
            } catch (e: Exception) {
                // Any other exception shows its message, or a generic failure text when the
                // message is null.
                errorMsg = e.message ?: "Échec du téléchargement."
                phase = UpdatePhase.ERROR
            }
        }
    }

    // Retour des réglages : si l'autorisation est accordée pendant qu'on
    // attend (NEED_PERMISSION), on reprend seul. Ne réagit QU'APRÈS le clic
    // « Ouvrir les réglages » (évite de relancer un téléchargement au
    // changement quelconque d'état de l'autorisation).
    val currentOnResume by rememberUpdatedState(newValue = {
        if (awaitingPermission && phase == UpdatePhase.NEED_PERMISSION && installer.canInstall()) {
            // The flag is cleared before restarting, so a later resume cannot trigger a second
            // automatic restart.
            awaitingPermission = false
            startDownload()
        }
    })
    // Quitte la feuille → annule tout téléchargement en cours.
    DisposableEffect(versionCode) {
        // Any running download is cancelled when the content leaves composition or when
        // versionCode changes.
        onDispose { downloadJob?.cancel() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, versionCode) {
        // The observer calls through currentOnResume, which always holds the latest lambda, so it
        // does not need to be re-registered on each recomposition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed on dispose, so a discarded sheet never reacts to later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(info.remote.versionCode) {
        // autoStart fires once per versionCode. If permission is missing, the UI goes straight to
        // NEED_PERMISSION without the user tapping anything.
        if (autoStart) startDownload()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(ObteLinColors.surfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (info.forced) Icons.Filled.Warning else Icons.Filled.CloudDownload,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = if (info.forced) ObteLinColors.magentaBright else ObteLinColors.cyan,
            )
        }

        Text("Nouvelle version disponible", color = ObteLinColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        Text(
            text = buildString {
                // A blank versionName falls back to the code, for example versionCode 42 shows
                // "v42".
                append(info.remote.versionName.ifBlank { "v" + info.remote.versionCode })
                // The size is appended only when positive, for example 12 900 000 bytes adds " ·
                // 12.3 Mo".
                if (info.remote.clientInstallSize() > 0) append(" · " + formatSize(info.remote.clientInstallSize()))
            },
            color = ObteLinColors.textSecondary,
            fontSize = 13.sp,
        )

        if (info.forced) {
            Text(
                "Mise à jour obligatoire pour corriger des problèmes importants. Elle doit être installée pour continuer.",
                color = ObteLinColors.magentaBright,
                fontSize = 13.sp,
            )
        }

        if (info.remote.changelog.trim().isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ObteLinColors.surfaceElevated)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Quoi de neuf", color = ObteLinColors.cyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Each changelog line is trimmed and stripped of leading '-', '•' and spaces, and
                // empty results are dropped. For example "- • Fix crash" becomes "Fix crash" and
                // is drawn with its own bullet.
                info.remote.changelog.trim().lines().map { it.trim().trimStart('-', '•', ' ') }
                    .filter { it.isNotEmpty() }
                    .forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•  ", color = ObteLinColors.textMuted, fontSize = 13.sp)
                            Text(line, color = ObteLinColors.textSecondary, fontSize = 13.sp)
                        }
                    }
            }
        }

        when (phase) {
            UpdatePhase.DOWNLOADING -> {
                // Progress is clamped to 0..1 for the bar. Below 0.99 the label shows the
                // truncated percentage, for example 0.456 gives "Téléchargement… 45 %"; from 0.99
                // on it switches to the verification text.
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    color = ObteLinColors.magentaBright,
                    trackColor = ObteLinColors.surfaceElevated,
                )
                // ≥ 99 % = téléchargement fini, phase sha256 en cours : wording
                // honnête plutôt que « Téléchargement… 99 % » qui semble figé.
                Text(
                    if (progress >= 0.99f) "Vérification du fichier et de la signature…"
                    else "Téléchargement… ${(progress * 100).toInt()} %",
                    color = ObteLinColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            UpdatePhase.NEED_PERMISSION -> {
                Text(
                    "Autorisez « l'installation d'applications inconnues » pour cette app, puis revenez : la mise à jour reprendra automatiquement.",
                    color = ObteLinColors.textSecondary,
                    fontSize = 13.sp,
                )
                // Setting awaitingPermission before opening settings is what arms the automatic
                // restart when the app resumes.
                JpPrimaryButton(
                    text = "Ouvrir les réglages d'autorisation",
                    onClick = {
                        awaitingPermission = true
                        installer.openInstallPermissionSettings()
                    },
                )
                // The manual path goes through startDownload, which checks permission again and
                // stays on NEED_PERMISSION if it is still denied.
                TextButton(onClick = { startDownload() }) { Text("J'ai autorisé, continuer", color = ObteLinColors.cyan) }
            }
            UpdatePhase.ERROR -> {
                Text(
                    if (errorMsg.isBlank()) "Échec de la mise à jour." else errorMsg,
                    color = Color(0xFFE5484D),
                    fontSize = 13.sp,
                )
                // If a prepared file exists, retrying reinstalls that same file rather than
                // downloading it again.
                JpPrimaryButton(text = "Réessayer", onClick = { startDownload() })
                // Offered only when a file exists: clearing readyPath first forces startDownload
                // to fetch a fresh copy.
                if (readyPath != null) {
                    // Fichier déjà téléchargé mais invalide ⇒ re-télécharger.
                    TextButton(onClick = { readyPath = null; startDownload() }) {
                        Text("Télécharger à nouveau", color = ObteLinColors.cyan)
                    }
                }
            }
            UpdatePhase.READY -> {
                // Téléchargé + vérifié : l'utilisateur ne doit RIEN faire d'autre
                // que confirmer dans la boîte système.
                Text(
                    "Fichier vérifié. Confirmez l'installation dans la fenêtre du système.",
                    color = ObteLinColors.textSecondary,
                )
                // Reopens the system installer on the same file, for example after the user closed
                // the system dialog.
                JpPrimaryButton(text = "Ouvrir l'installation", onClick = { installReady() })
            }
            UpdatePhase.PROMPT -> {
                val ready = readyPath != null
                JpPrimaryButton(
                    text = if (ready) "Installer maintenant (déjà téléchargée)" else "Mettre à jour maintenant",
                    onClick = { startDownload() },
                )
            }
        }

        // "Plus tard" is hidden during a download, so the user cannot leave mid-transfer through
        // this button.
        if (showSnooze && phase != UpdatePhase.DOWNLOADING) {
            TextButton(onClick = onSnooze) { Text("Plus tard", color = ObteLinColors.textSecondary) }
        }
    }
}

/**
 * Sizes are computed in binary units (1024-based) and truncated rather than rounded.
 */
private fun formatSize(bytes: Long): String {
    // Returns an empty string for zero or negative sizes; the caller already skips those values.
    if (bytes <= 0) return ""
    val mb = bytes / (1024.0 * 1024.0)
    // For example, 12 900 000 bytes gives mb ≈ 12.30, ×10 truncated to 123, then /10 gives "12.3
    // Mo". 500 000 bytes stays under 1 Mo and gives 500000/1024 = "488 Ko".
    return if (mb >= 1.0) "${(mb * 10).toLong() / 10.0} Mo" else "${bytes / 1024} Ko"
}
