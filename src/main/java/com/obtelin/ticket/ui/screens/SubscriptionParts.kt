/*
 * Draws the subscription screen's plan-picker cards and the billing card, which also lets the user
 * share a receipt. SubscriptionPlanCard keeps no state of its own. The caller decides which plan
 * is selected and which is current, passes in ready-made price and router labels, and receives
 * taps through onSelect and onDetails. BillingSection takes the invoice list and a function that
 * maps a gateway code to a display name. It shows totals per currency and the latest payment, then
 * lists every invoice newest first. Every date shown, including the one in the shared receipt
 * text, comes from invoiceDate, which returns an empty string for non-positive timestamps.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.Invoice
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.koinInject

/**
 * Cartes de l'écran d'abonnement : choix du forfait (cartes
 * sélectionnables) et factures pour la PREUVE DE PAIEMENT.
 */

@Composable
internal fun SubscriptionPlanCard(
    plan: CloudPlan,
    selected: Boolean,
    current: Boolean,
    priceLabel: String,
    altPrice: String,
    routersLabel: String,
    onSelect: () -> Unit,
    onDetails: () -> Unit,
) {
    // The selected card settles at full size and the others shrink to 98% over 220 ms, so changing
    // the selection lifts one card while the previous one eases back.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.98f,
        animationSpec = tween(220),
        label = "planScale"
    )
    // Selection takes precedence over highlighting, so a highlighted plan that is selected gets
    // the selection colour and the thicker 2 dp border.
    val borderColor = when {
        selected -> ObteLinColors.signal
        plan.highlight -> ObteLinColors.magentaBright
        else -> Color.White.copy(alpha = 0.10f)
    }
    // Modifier order matters here. Clip comes before background so the fill follows the rounded
    // corners, and the border is drawn over the fill. Clickable precedes padding so the inner
    // margin also reacts to taps. AnimateContentSize smooths the height change when the feature
    // list grows from three lines to eight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .clip(RoundedCornerShape(22.dp))
            .background(
                if (selected) Brush.linearGradient(listOf(Color(0xFF0F3533), Color(0xFF0B1A26)))
                else Brush.linearGradient(listOf(ObteLinColors.surface, ObteLinColors.surface))
            )
            .border(if (selected) 2.dp else 1.dp, borderColor, RoundedCornerShape(22.dp))
            .clickable(onClick = onSelect)
            .animateContentSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The plan name takes all remaining width through weight, which pushes the badge to the
        // end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // At most one badge is shown, chosen by priority: the user's current plan, then the
            // plan's own badge text, then the popular label for highlighted plans. An empty result
            // hides the pill. Its colours depend only on current, so a custom badge and the
            // popular label share one style.
            val badge = when {
                current -> Strings.tr("Votre forfait", "Your plan")
                plan.badge.isNotBlank() -> plan.badge
                plan.highlight -> Strings.popular
                else -> ""
            }
            if (badge.isNotBlank()) {
                Text(
                    badge,
                    color = if (current) ObteLinColors.navyDeep else Color.White,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (current) ObteLinColors.signal else ObteLinColors.magenta)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }

        // The price and the per-month suffix are bottom-aligned, and the suffix gets 4 dp of
        // bottom padding so it sits nearer the baseline of the larger price text.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(priceLabel, color = Color.White, fontSize = 26.sp,
                fontWeight = FontWeight.Black)
            Spacer(Modifier.width(4.dp))
            Text(Strings.perMonth, color = ObteLinColors.textSecondary, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 4.dp))
        }
        // The alternative price is optional, and a blank string adds no empty row.
        if (altPrice.isNotBlank()) {
            Text(altPrice, color = ObteLinColors.textMuted, fontSize = 12.sp)
        }
        Text(
            routersLabel,
            color = ObteLinColors.cyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Caractéristiques utiles — huit au plus quand sélectionnée, trois sinon.
        val bullets = if (selected) plan.features.take(8) else plan.features.take(3)
        bullets.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text("✓", color = ObteLinColors.signal, fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(20.dp))
                Text(line, color = ObteLinColors.textSecondary, fontSize = 13.sp)
            }
        }

        // The radio indicator has no click handler of its own, so selection comes only from the
        // card's clickable. The details button handles its own taps and calls onDetails without
        // selecting the plan.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Indicateur radio
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(
                        2.dp,
                        if (selected) ObteLinColors.signal else ObteLinColors.textMuted,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The inner dot is drawn only when the card is selected, which turns the outlined
                // ring into a filled radio indicator.
                if (selected) {
                    Box(
                        modifier = Modifier.size(10.dp).clip(CircleShape)
                            .background(ObteLinColors.signal)
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The label and its colour follow the same selected flag as the ring, so the text and
            // the indicator always change together.
            Text(
                Strings.tr(
                    if (selected) "Forfait choisi" else "Choisir ce forfait",
                    if (selected) "Selected" else "Choose this plan"
                ),
                color = if (selected) ObteLinColors.signal else ObteLinColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onDetails) {
                Text(Strings.details, color = ObteLinColors.cyan, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** Section « Facturation » : statistiques, factures et partage du reçu. */
@Composable
internal fun BillingSection(
    invoices: List<Invoice>,
    gatewayName: (String) -> String
) {
    // The share helper is resolved from the dependency container during composition, and each
    // receipt button's click lambda captures it.
    val share = koinInject<ShareHelper>()
    JpCard {
        JpSectionHeader(
            title = Strings.tr("Facturation", "Billing"),
            subtitle = Strings.tr("Vos paiements confirmés et leurs reçus.",
                "Your confirmed payments and receipts.")
        )
        if (invoices.isEmpty()) {
            Text(
                Strings.tr(
                    "Aucun paiement pour le moment. Vos factures apparaîtront ici après chaque paiement.",
                    "No payment yet. Your invoices will appear here after each payment."
                ),
                color = ObteLinColors.textSecondary,
                fontSize = 13.sp
            )
            // Returning from the card's content lambda leaves only the header and this message.
            // Everything below can therefore assume at least one invoice.
            return@JpCard
        }
        // Récap compact : total payé (par devise) + dernier paiement.
        val totals = invoices.groupBy { it.currency }
            .map { (cur, list) ->
                "${ActivityAssistant.formatAmount(list.sumOf { it.amount })} $cur"
            }
        // Totals are grouped by currency in the order each currency first appears, with no
        // conversion between currencies. Three invoices in one currency and one in another produce
        // two total lines.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The two summary tiles share the row equally through weight and use the same tinted
            // rounded background.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(Strings.tr("Total payé", "Total paid"),
                    color = ObteLinColors.textSecondary, fontSize = 11.sp)
                totals.forEach {
                    Text(it, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(Strings.tr("Dernier paiement", "Last payment"),
                    color = ObteLinColors.textSecondary, fontSize = 11.sp)
                // Because the list is known to be non-empty, maxByOrNull finds an invoice here. If
                // that latest invoice has a zero or negative timestamp, the date comes out empty
                // and is shown as a dash.
                val date = invoices.maxByOrNull { it.createdAtEpochMs }
                    ?.let { invoiceDate(it.createdAtEpochMs) }.orEmpty()
                Text(date.ifBlank { "—" }, color = Color.White, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
            }
        }

        // The list is sorted into a new copy, newest first. Because the sort is stable, invoices
        // with equal timestamps keep their incoming order.
        invoices.sortedByDescending { it.createdAtEpochMs }.forEach { inv ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            inv.planName.ifBlank { Strings.tr("Abonnement", "Subscription") },
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The reference falls back from invoiceNo to ref, and blank parts are
                        // dropped before joining. An invoice without a usable date therefore shows
                        // only its number, with no dangling separator.
                        Text(
                            listOf(
                                inv.invoiceNo.ifBlank { inv.ref },
                                invoiceDate(inv.createdAtEpochMs)
                            ).filter { it.isNotBlank() }.joinToString(" · "),
                            color = ObteLinColors.textMuted,
                            fontSize = 11.sp
                        )
                    }
                    // The amount is formatted by formatAmount and the currency code is appended
                    // exactly as stored on the invoice.
                    Text(
                        "${ActivityAssistant.formatAmount(inv.amount)} ${inv.currency}",
                        color = ObteLinColors.success,
                        fontWeight = FontWeight.Bold
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The months part is never blank because it always includes the months label.
                    // A blank gateway name or method is dropped, so three months with no gateway
                    // name and method card gives the month count, one separator and card.
                    val detail = listOf(
                        "${inv.months} ${Strings.months}",
                        gatewayName(inv.gateway),
                        inv.method
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(
                        detail,
                        color = ObteLinColors.textSecondary, fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The pill text is fixed and no status is read from the invoice, so every
                    // invoice passed in is shown as paid.
                    Text(
                        Strings.tr("Payée", "Paid"),
                        color = ObteLinColors.success,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(ObteLinColors.success.copy(alpha = 0.14f))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
                // The receipt text is built only when the button is tapped, from the invoice
                // captured for this row.
                TextButton(onClick = {
                    val receipt = buildString {
                        appendLine("Reçu Nimbora")
                        appendLine("Facture : ${inv.invoiceNo.ifBlank { inv.ref }}")
                        appendLine("Date : ${invoiceDate(inv.createdAtEpochMs)}")
                        appendLine("Forfait : ${inv.planName} (${inv.months} mois)")
                        appendLine("Montant : ${ActivityAssistant.formatAmount(inv.amount)} ${inv.currency}")
                        // Trim applies to the whole line before it is appended, so a blank method
                        // leaves no trailing space after the gateway name.
                        appendLine("Moyen de paiement : ${gatewayName(inv.gateway)} ${inv.method}".trim())
                        appendLine("Statut : payée")
                    }
                    share.shareText(
                        receipt,
                        Strings.tr("Reçu", "Receipt")
                    )
                }) {
                    Text(Strings.tr("Partager le reçu", "Share receipt"),
                        color = ObteLinColors.cyan,
                        fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Formats a timestamp as day/month/year in the device's current time zone. The same invoice can
 * therefore show a different calendar day on devices set to different zones.
 */
private fun invoiceDate(ms: Long): String {
    // Zero or negative timestamps count as missing and return an empty string, which callers
    // either filter out or replace with a dash.
    if (ms <= 0L) return ""
    val ldt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
    // Day and month are padded to two digits and the year is left as is. Day 5 of month 3 gives
    // 05/03/ followed by the year.
    return "${ldt.dayOfMonth.toString().padStart(2, '0')}/" +
            "${ldt.monthNumber.toString().padStart(2, '0')}/" +
            "${ldt.year}"
}
