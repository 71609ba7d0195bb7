/*
 * Site speed: block or slow whole services (SiteFilter's categories) for everyone, a plan or an
 * account. Written from its parts: the header's apply control (SiteSpeedRowLambda, which reloads),
 * the new-rule card (SiteSpeedRuleContent, saved through siteSpeedRuleAction), the rules read back
 * from the router with their remove button (removeRule), the removal of every rule
 * (removeAllRules) and the hit counters. Every action goes through act, which posts its outcome
 * and reads the lists again (siteSpeedReload).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.ui.components.JpBanner
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The site filter of the active router. */
internal fun siteFilter(repo: RouterRepository): SiteFilter = SiteFilter(repo.routerOps())

/**
 * These accessors read or write the holder's value as it is, with no checks. For example, setRate
 * stores any string it is given.
 */
internal fun selectedCategory(s: MutableState<String>) = s.value
internal fun setSelectedCategory(s: MutableState<String>, v: String) { s.value = v }
internal fun blockSelected(s: MutableState<Boolean>) = s.value
internal fun setBlock(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun selectedRate(s: MutableState<String>) = s.value
internal fun setRate(s: MutableState<String>, v: String) { s.value = v }
internal fun selectedTarget(s: MutableState<String>) = s.value
internal fun setTarget(s: MutableState<String>, v: String) { s.value = v }
internal fun plansValue(s: MutableState<List<String>>) = s.value
internal fun accountsValue(s: MutableState<List<String>>) = s.value
internal fun busyValue(s: MutableState<Boolean>) = s.value
internal fun rulesValue(s: MutableState<List<SiteFilter.Rule>>): List<SiteFilter.Rule>? = s.value

/** Runs [block] while busy, posts its text (or the failure), then reads the lists again. */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
    repo: RouterRepository,
    rules: MutableState<List<SiteFilter.Rule>>,
    hits: MutableState<List<SiteFilter.Hits>>,
    plans: MutableState<List<String>>,
    accounts: MutableState<List<String>>,
    block: suspend () -> String,
) {
    // busy is set before launch, so the controls that check it turn off at once, before the
    // coroutine has started.
    busy.value = true
    scope.launch {
        // A successful block posts its text with true. A failure posts the exception message with
        // false, or "Failed" when the exception has no message.
        runCatching { block() }
            .onSuccess { msg.value = it to true }
            .onFailure { msg.value = (it.message ?: Strings.tr("Échec", "Failed")) to false }
        // siteSpeedReload returns a suspend function that is invoked here. The reload runs whether
        // block succeeded or failed, so the lists show the router's state after the attempt. A
        // reload failure is dropped: the block's message stays and the lists keep their previous
        // values.
        runCatching { siteSpeedReload(repo, rules, hits, plans, accounts)() }
        // busy is cleared only after both the action and the reload have finished.
        busy.value = false
    }
}

@Composable
fun SiteSpeedScreen() {
    val repo: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    val rules = remember { mutableStateOf<List<SiteFilter.Rule>>(emptyList()) }
    val hits = remember { mutableStateOf<List<SiteFilter.Hits>>(emptyList()) }
    val plans = remember { mutableStateOf<List<String>>(emptyList()) }
    val accounts = remember { mutableStateOf<List<String>>(emptyList()) }
    // The category starts at the first entry of SiteFilter.CATEGORIES. The rate starts at "512k"
    // and the target at "*".
    val cat = remember { mutableStateOf(SiteFilter.CATEGORIES.first().id) }
    val block = remember { mutableStateOf(false) }
    val rate = remember { mutableStateOf("512k") }
    val target = remember { mutableStateOf("*") }
    // busy starts true, and the first load below clears it, so the form passed busy stays disabled
    // until the lists have been read once.
    val busy = remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The apply control is built once for each scope and repo pair. It shares the same holders as
    // act, so both update the same lists and message.
    val apply = remember(scope, repo) { SiteSpeedRowLambda(scope, repo, busy, rules, hits, plans, accounts, msg) }

    // The first load runs once when the screen enters composition. Unlike act, it posts nothing on
    // success, only a failure, and it clears busy either way.
    LaunchedEffect(Unit) {
        runCatching { siteSpeedReload(repo, rules, hits, plans, accounts)() }
            .onFailure { msg.value = (it.message ?: Strings.tr("Échec", "Failed")) to false }
        busy.value = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            JpScreenHeader(
                Strings.tr("Vitesse par site", "Site speed"),
                subtitle = Strings.tr("Bloquer ou ralentir un service entier, pour tous, un forfait ou un compte.",
                    "Block or slow a whole service, for everyone, a plan or an account."),
                actions = { val row = this; with(apply) { row.invoke() } },
            )
        }
        // The banner shows the latest posted message, in danger style when ok is false. It stays
        // until another action or load replaces it.
        msg.value?.let { (text, ok) -> item { JpBanner(text, danger = !ok) } }
        item {
            JpCard {
                SiteSpeedRuleContent(scope, repo, cat, block, rate, plans, accounts, target, busy, msg, rules, hits)
            }
        }
        items(rules.value) { r ->
            JpCard {
                // The label falls back to the raw category id when SiteFilter.category finds no
                // entry for it. A blocking rule shows "blocked", and any other rule shows its
                // rate, such as "512k".
                Text("${SiteFilter.category(r.category)?.label ?: r.category} · " +
                    (if (r.action == SiteFilter.Action.BLOCK) Strings.tr("bloqué", "blocked") else r.rate) +
                    " · ${SiteFilter.scopeLabel(r.scope)}")
                // Each removal goes through act, so busy is set while it runs and the rules and
                // hits are read again afterwards.
                TextButton(onClick = { act(scope, busy, msg, repo, rules, hits, plans, accounts) { removeRule(repo, r) } }) {
                    Text(Strings.tr("Retirer", "Remove"))
                }
            }
        }
        item {
            // The Remove all button is always listed, even when no rule is shown. Like every
            // action here, it goes through act.
            TextButton(onClick = { act(scope, busy, msg, repo, rules, hits, plans, accounts) { removeAllRules(repo) } }) {
                Text(Strings.tr("Tout retirer", "Remove all"))
            }
        }
        // There is one line per hit counter, showing the category label, or its raw id, then the
        // scope and the packet count.
        items(hits.value) { h ->
            Text("${SiteFilter.category(h.category)?.label ?: h.category} · ${SiteFilter.scopeLabel(h.scope)} : ${h.packets}")
        }
    }
}
