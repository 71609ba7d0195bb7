/*
 * Sends the fair-use rules with the current rate fields to FupService and sets a success or
 * failure message from the returned Result. It then clears the busy flag and calls reload, passing
 * every state holder so they are all refilled.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

/** Applique les règles FUP puis recharge, avec message de résultat. */
internal suspend fun applyFupAndReload(
  fup: FupService, rules: List<FupService.Rule>, down: MutableState<String>, up: MutableState<String>,
  message: MutableState<Pair<Boolean, String>?>, busy: MutableState<Boolean>,
  repo: RouterRepository, sites: SiteFilterService, loading: MutableState<Boolean>,
  profiles: MutableState<List<String>>, status: MutableState<FupService.Status?>,
  thresholds: SnapshotStateMap<String, String>,
  filters: MutableState<Map<String, SiteFilterService.ProfileFilter>>,
  selected: MutableState<String>, cats: MutableState<Set<String>>, custom: MutableState<String>,
) {
  val result = fup.apply(FupService.Config(rules, down.value, up.value))
  if (result.isSuccess) {
    message.value = true to Strings.tr("FUP actif sur ${rules.size} forfait(s).", "FUP active.")
  }
  // On failure the message holds the exception text, or "Échec" when that text is null. Reload
  // runs whether or not apply succeeded.
  result.exceptionOrNull()?.let { message.value = false to (it.message ?: "Échec") }
  busy.value = false
  reload(repo, fup, sites, loading, profiles, status, thresholds, down, up, filters, selected, cats, custom)
}
