/*
 * Draws the body of a named-account card inside the caller's column. It shows a header row with a
 * tinted icon badge, the name and a dot-joined status line, then usage bars for the data cap and
 * the optional fair-use cap, a devices and blocked-sites line, and a wrapping row of actions. The
 * function only reads `account` and `on`. Every MutableState holder it receives is passed
 * unchanged to NamedAccountActions.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.DeviceMode
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/**
 * `on` only adds the "en ligne" tag to the status line.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.NamedCardContent(
    account: NamedAccount, on: Boolean, scope: CoroutineScope,
    repo: RouterRepository, clip: ClipboardManager, share: ShareHelper,
    original: MutableState<NamedAccount?>, edit: MutableState<AccountSpec?>,
    busy: MutableState<Boolean>, msg: MutableState<Pair<String, Boolean>?>,
    accounts: MutableState<List<NamedAccount>>, plans: MutableState<List<String>>,
    online: MutableState<Set<String>>, confirmDelete: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The badge background is the kind's colour at 18% alpha, so the icon text stays legible
        // on top of it.
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(kColor(account.spec.kind).copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { Text(account.spec.kind.icon) }
        // weight(1f) gives the text column all the row width left after the 38dp badge and the
        // 10dp gap.
        Column(Modifier.weight(1f)) {
            Text(account.name, fontWeight = FontWeight.Bold)
            val sub = buildList {
                add(account.spec.kind.label)
                // Lifetime accounts show "à vie" in place of their plan name.
                add(if (account.spec.lifetime) "à vie" else account.spec.plan)
                if (on) add("en ligne")
                if (account.throttled) add("ralenti (FUP)")
                if (account.expired) add("expiré")
                // An account that is both disabled and expired shows only "expiré", never
                // "suspendu" as well.
                if (account.disabled && !account.expired) add("suspendu")
                account.spec.until?.let { add("fin $it") }
            }.joinToString(" · ")
            Text(sub, color = Color.Gray, fontSize = 12.sp)
        }
    }

    // dataMb is multiplied by 1024 * 1024 before formatting, so 500 becomes 524288000 bytes. A
    // null cap is shown as "∞".
    Bar(
        Strings.tr("Volume", "Data"),
        bytes(account.bytes) + " / " + (account.spec.dataMb?.let { bytes(it * 1024 * 1024) } ?: "∞"),
        account.dataFraction,
    )
    // The FUP bar appears only when fupGb is set, and the cap is printed through toLong().
    account.spec.fupGb?.let { fup ->
        Bar("FUP", bytes(account.bytes) + " / " + fup.toLong() + " Go", account.fupFraction)
    }

    // LIST counts the configured MACs. FIRST shows learned over allowed, for example "2/3". Every
    // other mode shows the simultaneous-device limit.
    val shown = when (account.spec.deviceMode) {
        DeviceMode.LIST -> "${account.spec.macs.size} appareil(s) précis"
        DeviceMode.FIRST -> "${account.learned.size}/${account.spec.devices} appareil(s) retenu(s)"
        else -> "${account.spec.devices} appareil(s) en même temps"
    }
    // Blocked entries with no known category are dropped by mapNotNull, so if none match, the
    // suffix ends with "bloqués : " and no names.
    val sites = if (account.spec.blocked.isEmpty()) "" else
        " · bloqués : " + account.spec.blocked.mapNotNull { SiteFilter.category(it)?.label }.joinToString(", ")
    Text(shown + sites, color = Color.Gray, fontSize = 12.sp)

    // FlowRow moves action buttons to a new line when they don't fit across.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        NamedAccountActions(account, scope, repo, clip, share, original, edit, busy, msg, accounts, plans, online, confirmDelete)(this)
    }
}
