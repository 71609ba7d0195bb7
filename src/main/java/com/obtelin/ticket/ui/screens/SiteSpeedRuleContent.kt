/*
 * Renders the card body for composing a new site rule as rows of chips bound to MutableState owned
 * by the caller: content category, slow-or-block action, per-client rate and target. Every read
 * and write of a selection goes through helper accessors such as selectedCategory and setRate. The
 * apply button passes a snapshot of the four choices to siteSpeedRuleAction inside act, along with the
 * busy, message, rules, hits, plans and accounts states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/** Body of the "new rule" card: category, action, rate and target pickers plus the apply button. */
@Composable
internal fun ColumnScope.SiteSpeedRuleContent(
    scope: CoroutineScope,
    repo: RouterRepository,
    cat: MutableState<String>,
    block: MutableState<Boolean>,
    rate: MutableState<String>,
    plans: MutableState<List<String>>,
    accounts: MutableState<List<String>>,
    target: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
    rules: MutableState<List<SiteFilter.Rule>>,
    hits: MutableState<List<SiteFilter.Hits>>,
) {
    Text(
        Strings.tr("Nouvelle règle", "New rule"),
        fontWeight = FontWeight.Bold
    )

    /* ── Type de contenu ────────────────────────────────────────────── */
    val categoryIds = SiteFilter.CATEGORIES.map { it.id }
    // The label lambda asserts non-null, so every id taken from SiteFilter.CATEGORIES must resolve
    // through SiteFilter.category.
    Chips(
        categoryIds,
        { it: String -> it == selectedCategory(cat) },
        { id: String ->
            val category = SiteFilter.category(id)!!
            "${category.icon} ${category.label}"
        }
    ) { it: String -> setSelectedCategory(cat, it) }

    /* ── Action : ralentir ou bloquer ───────────────────────────────── */
    Chips(
        listOf(false, true),
        { it: Boolean -> it == blockSelected(block) },
        { it: Boolean -> if (it) "🚫 Bloquer" else "🐢 Ralentir" }
    ) { it: Boolean -> setBlock(block, it) }
    // The rate row shows only when slowing; the rate state keeps its last value while hidden, and
    // that value is still passed on apply.
    if (!blockSelected(block)) {
        Chips(
            listOf("256k", "512k", "1M", "2M", "5M"),
            { it: String -> it == selectedRate(rate) },
            { it: String -> "$it / client" }
        ) { it: String -> setRate(rate, it) }
    }

    /* ── Portée ─────────────────────────────────────────────────────── */
    Text(
        Strings.tr("Pour qui", "For whom"),
        fontWeight = FontWeight.SemiBold
    )
    // Targets are encoded as strings: "*" for everyone, "p:" plus a plan, "a:" plus an account;
    // plans ["1h"] and accounts ["u1"] give ["*", "p:1h", "a:u1"].
    val toOffers = listOf("*") + plansValue(plans).map { "p:$it" } +
            accountsValue(accounts).map { "a:$it" }
    // The label decoder treats any value that is neither "*" nor "p:"-prefixed as an account.
    Chips(
        toOffers,
        { it: String -> it == selectedTarget(target) },
        { it: String ->
            if (it == "*") "🌍 Tout le monde"
            else if (it.startsWith("p:")) "🎫 ${it.removePrefix("p:")}"
            else "👤 ${it.removePrefix("a:")}"
        }
    ) { it: String -> setTarget(target, it) }
    // Clicks are possible only while no action is running and the rule list has loaded, that is,
    // is non-null.
    JpPrimaryButton(
        Strings.tr("Appliquer sur le routeur", "Apply on router"),
        {
            // Snapshot the selection at click time before launching the update.
            val selectedTargetValue = selectedTarget(target)
            val selectedCategoryValue = selectedCategory(cat)
            val blockValue = blockSelected(block)
            val selectedRateValue = selectedRate(rate)
            act(
                scope, busy, msg, repo, rules, hits, plans, accounts, {
                    siteSpeedRuleAction(repo, selectedTargetValue, blockValue, selectedCategoryValue, selectedRateValue)
                }
            )
        },
        enabled = !busyValue(busy) && rulesValue(rules) != null
    )
}
