/*
 * The names that the IP bindings parts call: the rule card's content (IpBindingCardContent) for
 * IpBindingRuleItem, the seen-device buttons (blockDeviceAction, bypassDeviceAction) and their
 * labels for SeenDeviceItem. Those items hold the screen's state holders untyped; the holders are
 * the screen's own, so they are handed on as the typed holders the parts take.
 */
@file:Suppress("UNCHECKED_CAST")

package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a card body and does no work until it is composed. Each time it is composed, it casts
 * the untyped rule row and holders to the types IpBindingCardContent takes, then composes that
 * part's Content in the caller's ColumnScope. Each holder must really hold the type it is cast to.
 * Generic types are erased, so a mismatch does not fail at the cast but only where the part reads
 * or writes the value.
 */
internal fun RuleCardContent(
    disabled: Boolean,
    type: IpBindingRules.Type,
    r: Map<*, *>,
    scope: CoroutineScope,
    repo: RouterRepository,
    message: MutableState<*>,
    loading: MutableState<*>,
    rows: MutableState<*>,
    seen: MutableState<*>,
    servers: MutableState<*>,
    editing: MutableState<*>,
    toDelete: MutableState<*>,
): @Composable ColumnScope.() -> Unit = {
    with(IpBindingCardContent(disabled, type, r as Map<String, String>, scope, repo,
        message as MutableState<Pair<Boolean, String>?>, loading as MutableState<Boolean>,
        rows as MutableState<List<Map<String, String>>>, seen as MutableState<List<SeenDevice>>,
        servers as MutableState<List<String>>, editing as MutableState<Pair<String?, IpBindingRules.Draft>?>,
        toDelete as MutableState<Map<String, String>?>)) { Content() }
}

/**
 * Hands the same holders, cast the same way, to blockDeviceAction and returns the click handler it
 * builds unchanged. The holder order differs from RuleCardContent: message comes before repo, and
 * editing comes before loading.
 */
internal fun DeviceFirstAction(
    dev: SeenDevice, scope: CoroutineScope, message: MutableState<*>, repo: RouterRepository, editing: MutableState<*>,
    loading: MutableState<*>, rows: MutableState<*>, seen: MutableState<*>, servers: MutableState<*>,
): () -> Unit = blockDeviceAction(dev, scope, message as MutableState<Pair<Boolean, String>?>, repo,
    editing as MutableState<Pair<String?, IpBindingRules.Draft>?>, loading as MutableState<Boolean>,
    rows as MutableState<List<Map<String, String>>>, seen as MutableState<List<SeenDevice>>, servers as MutableState<List<String>>)

/**
 * Same casts and argument order as DeviceFirstAction, but builds the free-access handler with
 * bypassDeviceAction.
 */
internal fun DeviceSecondAction(
    dev: SeenDevice, scope: CoroutineScope, message: MutableState<*>, repo: RouterRepository, editing: MutableState<*>,
    loading: MutableState<*>, rows: MutableState<*>, seen: MutableState<*>, servers: MutableState<*>,
): () -> Unit = bypassDeviceAction(dev, scope, message as MutableState<Pair<Boolean, String>?>, repo,
    editing as MutableState<Pair<String?, IpBindingRules.Draft>?>, loading as MutableState<Boolean>,
    rows as MutableState<List<Map<String, String>>>, seen as MutableState<List<SeenDevice>>, servers as MutableState<List<String>>)

/**
 * Pairs with DeviceFirstAction, and the label below pairs with DeviceSecondAction. Strings.tr
 * picks the French or English text for the current language.
 */
internal val ipButtonLabelFirst: @Composable RowScope.() -> Unit = { Text(Strings.tr("Bloquer", "Block")) }
internal val ipButtonLabelSecond: @Composable RowScope.() -> Unit = { Text(Strings.tr("Accès libre", "Free access")) }
