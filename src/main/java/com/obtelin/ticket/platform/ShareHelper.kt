/*
 * Hands app content to other Android apps and system screens: text, PDF, CSV, Excel and router
 * configuration shares, browser links, the clipboard, an external client app and Bluetooth
 * settings. PDF, CSV, Excel and configuration exports are first written into the cache directory,
 * then every file share goes through shareFile, which turns the path into a FileProvider content
 * URI and grants read access to whichever app the user picks. Every intent carries
 * FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start it. The link, client-app and
 * settings launches catch failures, while the share methods let startActivity failures reach the
 * caller.
 */
package com.obtelin.ticket.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Partage natif Android : PDF/CSV écrits dans le cache puis partagés via FileProvider.
 */
class ShareHelper(private val context: Context) {

    fun shareText(text: String, title: String = "ObteLin Ticket") {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_TITLE, title)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser needs its own NEW_TASK flag, because the flag on the inner send intent does
        // not apply to the chooser activity that is actually started.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Partage [path] sous le type mime donné. */
    fun shareFile(path: String, mimeType: String, title: String = "ObteLin Ticket") {
        val file = File(path)
        // The authority must match a FileProvider declared by the app and the file must lie under
        // a path it exposes, otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this read grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Génère un PDF simple (texte monospace, pagination A4) puis le partage. */
    fun sharePdf(fileName: String, content: String, title: String = "ObteLin") {
        val doc = PdfDocument()
        val paint = Paint().apply { textSize = 11f; color = Color.BLACK; typeface = Typeface.MONOSPACE }
        val pageW = 595; val pageH = 842; val margin = 40f
        val lineH = 15f
        // (842 − 80) / 15 = 50.8, truncated to 50 lines per page.
        val linesPerPage = ((pageH - 2 * margin) / lineH).toInt()
        // Each source line becomes one or more lines fitting 515 points of width; empty lines stay
        // blank, and empty content still yields one blank line and so one page.
        val wrapped = content.split("\n").flatMap { raw ->
            if (raw.isEmpty()) listOf("") else {
                val out = mutableListOf<String>(); var rest = raw
                while (rest.isNotEmpty()) {
                    // coerceAtLeast(1) keeps the loop advancing even when not a single character
                    // fits the width.
                    val n = paint.breakText(rest, true, pageW - 2 * margin, null).coerceAtLeast(1)
                    // Prefers the last space inside the fitting run; a space at index 0 or none
                    // falls back to a hard cut. Example: rest "hello world" with n = 8 finds the
                    // space at 5 and emits "hello", and trimStart turns " world" into "world".
                    val cut = if (n < rest.length) { val sp = rest.lastIndexOf(' ', n - 1); if (sp > 0) sp else n } else n
                    out.add(rest.take(cut)); rest = rest.drop(cut).trimStart()
                }
                out
            }
        }
        var page = 1; var idx = 0
        while (idx < wrapped.size) {
            val pi = PdfDocument.PageInfo.Builder(pageW, pageH, page).create()
            val pg = doc.startPage(pi)
            // The first baseline is at 55 points and the fiftieth at 55 + 49 × 15 = 790, above the
            // 802-point bottom margin.
            var y = margin + lineH
            var lines = 0
            while (idx < wrapped.size && lines < linesPerPage) {
                pg.canvas.drawText(wrapped[idx], margin, y, paint)
                y += lineH; lines++; idx++
            }
            doc.finishPage(pg); page++
        }
        val out = File(context.cacheDir, if (fileName.endsWith(".pdf")) fileName else "$fileName.pdf")
        try { FileOutputStream(out).use { doc.writeTo(it) } } finally { doc.close() }
        shareFile(out.absolutePath, "application/pdf", title)
    }

    /** Partage un CSV (texte) sous forme de fichier. */
    fun shareCsv(fileName: String, content: String, title: String = "ObteLin") {
        val out = File(context.cacheDir, if (fileName.endsWith(".csv")) fileName else "$fileName.csv")
        // BOM UTF-8 pour que les accents s'affichent correctement dans Excel.
        out.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + content.encodeToByteArray())
        shareFile(out.absolutePath, "text/csv", title)
    }

    /** Partage un classeur Excel (.xlsx) déjà construit sous forme de fichier. */
    fun shareXlsx(fileName: String, bytes: ByteArray, title: String = "ObteLin") {
        val out = File(context.cacheDir, if (fileName.endsWith(".xlsx")) fileName else "$fileName.xlsx")
        out.writeBytes(bytes)
        shareFile(out.absolutePath, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", title)
    }

    /** Partage l'export texte de la configuration d'un routeur (script .rsc) sous forme de fichier. */
    fun shareRouterBackup(fileName: String, content: String, chooserTitle: String = "ObteLin") {
        val out = File(context.cacheDir, fileName)
        out.writeText(content)
        shareFile(out.absolutePath, "text/plain", chooserTitle)
    }

    /** Ouvre une URL dans le navigateur. */
    fun openUrl(url: String) {
        // Without a browser, startActivity throws ActivityNotFoundException, which becomes a long
        // toast instead of a crash.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure {
            toast("Impossible d’ouvrir le lien. Copiez l’adresse dans votre navigateur.")
        }
    }

    fun copyToClipboard(text: String, label: String = "ObteLin") {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * Ouvre le client Winbox MikroTik. L'adresse `host:port` est d'abord
     * copiée dans le presse-papiers, puis l'application s'ouvre.
     */
    fun launchWinbox(host: String, port: Int) {
        // Format host:port entre crochets si IPv6 (ex. [fd15::1]:1198).
        val cleanHost = host.removeSurrounding("[", "]")
        val endpoint = if (host.contains(':')) "[$cleanHost]:$port" else "$host:$port"
        // Copying comes first so the address can be pasted whether the app opens, fails to open or
        // is absent.
        copyToClipboard(endpoint, "Winbox")

        val launch = context.packageManager.getLaunchIntentForPackage(WINBOX_PACKAGE)
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(launch) }.onFailure {
                toast("Le client MikroTik ne peut pas être ouvert. L’adresse a été copiée.")
            }
        } else {
            // Winbox non installé : ouvre la page Play Store du client MikroTik.
            openUrl("https://play.google.com/store/apps/details?id=$WINBOX_PACKAGE")
        }
    }

    /** Ouvre les réglages Bluetooth d'Android, à défaut les réglages généraux. */
    fun openBluetoothSettings() {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            // If the Bluetooth screen cannot start, the general settings screen is tried, and a
            // failure there is silently dropped.
            runCatching {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        const val WINBOX_PACKAGE = "com.mikrotik.android.tikapp"
    }
}
