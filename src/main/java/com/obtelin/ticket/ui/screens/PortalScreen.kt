/*
 * Lets the user pick a sector preset, enter a business name and switch between portal pages while
 * an HTML preview is rebuilt from those three choices. It then sends generated files to the router
 * repository and reports how many were applied. The business name and template id start from
 * AppPreferences and are written back on every edit, so the choices persist beyond this
 * composition. One LaunchedEffect keyed on template, name and page drives the preview. The deploy
 * button's coroutine builds its files from the same preset and name. SectorCard draws one
 * selectable preset tile, colored through hexColor.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.deployPortalFiles
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.portal.PortalAssets
import com.obtelin.ticket.ui.portal.PortalPreset
import com.obtelin.ticket.ui.portal.PortalPresets
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.web.HtmlView

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

// Parses "#RRGGBB" as an opaque color; falls back to gray when the value is malformed.
internal fun hexColor(hex: String): Color =
    runCatching { Color(("ff" + hex.removePrefix("#")).toLong(16)) }.getOrDefault(Color.Gray)

@Composable
fun PortalScreen() {
    // The repository and preferences come from Koin. The scope belongs to this composition, so a
    // running deploy is cancelled if the screen leaves composition.
    val repo = koinInject<RouterRepository>()
    val prefs = koinInject<AppPreferences>()
    val scope = rememberCoroutineScope()

    // Preferences are read only when this state is first remembered. Later changes to the stored
    // values made elsewhere are not picked up while the screen stays composed.
    var business by remember { mutableStateOf(prefs.businessName) }
    var templateId by remember { mutableStateOf(prefs.portalTemplate) }
    // PortalAssets.pages must not be empty, because first() throws on an empty list.
    var page by remember { mutableStateOf(PortalAssets.pages.first()) }
    var preview by remember { mutableStateOf("") }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    var deploying by remember { mutableStateOf(false) }
    var deployFailed by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from templateId, so the preview and deploy always use the
    // currently selected preset.
    val preset = PortalPresets.byId(templateId)

    // Aperçu HTML recalculé à chaque changement de secteur, de nom ou de page.
    LaunchedEffect(templateId, business, page) {
        // A blank name is replaced by "Nimbus" only for rendering; the business state itself stays
        // blank. Until this effect first runs, preview is "", so HtmlView starts with empty
        // content.
        preview = PortalAssets.renderPreview(page, preset, business.ifBlank { "Nimbus" })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.Screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.Md),
    ) {
        JpScreenHeader(
            title = Strings.portal,
            subtitle = Strings.chooseSector,
            icon = {
                Icon(
                    Icons.Filled.Language,
                    null,
                    tint = ObteLinColors.Cyan,
                    modifier = Modifier.size(22.dp),
                )
            },
        )

        // The field keeps the raw text, but preferences receive the trimmed value. For example, "
        // Café " is stored as "Café", and an all-blank entry is stored as "Nimbus Voucher".
        OutlinedTextField(
            value = business,
            onValueChange = {
                business = it
                prefs.businessName = it.trim().ifBlank { "Nimbus Voucher" }
            },
            label = { Text(Strings.businessName) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )

        // Sélecteur de secteur (templates multi-métiers)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.Sm),
            verticalAlignment = Alignment.Top,
        ) {
            // A tap updates both the state and the stored template. Because templateId is an
            // effect key, the preview re-renders with the new preset.
            PortalPresets.all.forEach { t ->
                SectorCard(
                    preset = t,
                    selected = t.id == templateId,
                    onClick = { templateId = t.id; prefs.portalTemplate = t.id },
                )
            }
        }

        // Onglets des pages du portail
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.Xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips strip the ".html" suffix for display, so "index.html" shows as "index". The
            // selected chip is found by string equality with page.
            PortalAssets.pages.forEach { p ->
                FilterChip(
                    selected = page == p,
                    onClick = { page = p },
                    label = { Text(p.removeSuffix(".html")) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = ObteLinColors.Cyan.copy(alpha = 0.22f),
                        selectedLabelColor = ObteLinColors.Cyan,
                    ),
                )
            }
        }

        // The HtmlView gets a fixed 460dp height because it sits inside a vertically scrolling
        // Column, which gives its children no upper height bound.
        JpCard(padding = ObteLinSpacing.Xs) {
            HtmlView(
                html = preview,
                modifier = Modifier.fillMaxWidth().height(460.dp),
            )
        }

        // While deploying is true, the button is disabled and its label switches to provisioning,
        // so only one deploy runs at a time. Clearing resultMessage hides the previous outcome.
        JpPrimaryButton(
            text = if (deploying) Strings.provisioning else Strings.deployPortal,
            enabled = !deploying,
            onClick = {
                deploying = true
                resultMessage = null
                scope.launch {
                    // The name and preset are read when the coroutine runs, and the same "Nimbus"
                    // fallback is used as in the preview.
                    val files = PortalAssets.deployableFiles(preset, business.ifBlank { "Nimbus" })
                    val result = repo.deployPortalFiles(files)
                    // Success is counted as the returned lines that start with "✓", shown against
                    // the number of files sent. For example, 5 files with 4 such lines gives
                    // "(4/5)". On failure, the exception message is shown, or a fixed text when
                    // the message is null.
                    result.onSuccess { lines ->
                        val ok = lines.count { it.startsWith("✓") }
                        deployFailed = false
                        resultMessage = "${Strings.portalApplied} ($ok/${files.size})"
                    }.onFailure {
                        deployFailed = true
                        resultMessage = it.message ?: "Echec du deploiement"
                    }
                    // Runs after either outcome, which re-enables the button.
                    deploying = false
                }
            },
        )
        // Shown only once a deploy has finished, and hidden again as soon as a new one starts.
        resultMessage?.let {
            Text(
                text = it,
                color = if (deployFailed) MaterialTheme.colorScheme.error else ObteLinColors.Success,
            )
        }

        // Fonctionnalités du plugin
        JpCard(content = {
            Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.Sm)) {
                Text(
                    text = Strings.pluginFeatures,
                    style = MaterialTheme.typography.titleSmall,
                    color = ObteLinColors.Cyan,
                    fontWeight = FontWeight.Bold,
                )
                // Each row pairs a fixed icon with one of the localized feature strings.
                Feature(Icons.Filled.Speed, Strings.feat1)
                Feature(Icons.Filled.Router, Strings.feat2)
                Feature(Icons.Filled.Bolt, Strings.feat3)
            }
        })
    }
}

/**
 * Draws a 150dp-wide clickable tile for one preset. A selected tile uses the elevated surface
 * color and a 2dp border in the preset's primary color; an unselected tile has no border. The clip
 * comes before clickable so the touch ripple stays inside the rounded shape. Below a 56dp header
 * band filled with the primary color, which shows the emoji, the tile lists the preset name and
 * category. A malformed color string makes both the band and the border gray; for example,
 * "#1E88E5" becomes the opaque 0xFF1E88E5, while "blue" fails to parse and yields gray.
 */
@Composable
private fun SectorCard(preset: PortalPreset, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .width(150.dp)
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) ObteLinColors.SurfaceElevated else MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(2.dp, hexColor(preset.primary)) else null,
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(hexColor(preset.primary)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = preset.emoji, style = MaterialTheme.typography.headlineMedium)
            }
            Column(modifier = Modifier.padding(ObteLinSpacing.Sm)) {
                Text(
                    text = preset.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = preset.category,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
