/*
 * Renders one voucher as a row of a lazy list, taking it by index from the list given at
 * construction. The voucher's state string picks a localized label and a color, and that color
 * tints one summary line built from the state, profile, usage against limit and expiry. Two
 * buttons get click handlers built from the repository, the coroutine scope and the shared mutable
 * states (loading, routers, message, vouchers, sessions). The class only hands these states on and
 * never reads them itself.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/** Un ticket : code, statut, profil, données, échéance et actions. */
class VoucherItemContent(private val items: List<RoamingVoucher>, private val scope: CoroutineScope, private val repo: RouterRepository, private val loading: MutableState<Boolean>, private val routers: MutableState<List<Router>>, private val message: MutableState<String?>, private val vouchers: MutableState<List<RoamingVoucher>>, private val sessions: MutableState<List<RouterSession>>)
{
	@Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
	{
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val it = items[index]
        // Any state other than the four listed, including unknown strings, shows as disabled in
        // the outline color.
        val (state, color) = when (it.state)
		{
            "new" -> Strings.tr("Neuf", "New") to ObteLinColors.cyan
            "used" -> Strings.tr("En cours", "In use") to ObteLinColors.success
            "expired" -> Strings.tr("Expiré", "Expired") to ObteLinColors.error
            "exhausted" -> Strings.tr("Volume épuisé", "Exhausted") to ObteLinColors.amber
            else -> Strings.tr("Désactivé", "Disabled") to MaterialTheme.colorScheme.outline
        }
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically)
		{
            // Weight 1 gives the text column all the width the two buttons leave, so the buttons
            // keep their natural size at the end of the row.
            Column(Modifier.weight(1f))
			{
                Text(it.code, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // listOfNotNull drops missing parts, so a blank profile, a null limit and a null
                // expiry leave just the state label. Inside the expiry lambda, the name it means
                // the expiry string. French shows its first 16 characters with T replaced by a
                // space, and English shows it whole.
                Text(listOfNotNull(state, it.profile.ifBlank { null },
                    it.dataLimitBytes?.let { limit -> "${gb(it.bytesUsed)} / ${gb(limit)}" },
                    it.expiresAt?.let { Strings.tr("jusqu'au ${it.take(16).replace('T', ' ')}", "until $it") }
                ).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = color)
            }
            // The name this@VoucherItemContent.scope selects the constructor's CoroutineScope, because the parameter
            // with the same name is a LazyItemScope.
            TextButton(renewVoucherClick(this@VoucherItemContent.scope, repo, it, loading, routers, message, vouchers, sessions)) { Text(voucherActionLabel(it)) }
            TextButton(voucherDetailsClick(this@VoucherItemContent.scope, repo, it, loading, routers, message, vouchers, sessions))
			{
                Text(Strings.tr("Détails", "Details"))
            }
        }
    }
}
