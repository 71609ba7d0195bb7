/*
 * Deployment step that has PortalAutoDeploy bring the hotspot portal up to date, then returns a
 * localized "up to date" label.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.portal.PortalAutoDeploy

/** Met à jour le portail Hotspot si nécessaire. */
suspend fun runDeployStep(repo: RouterRepository, prefs: AppPreferences): String {
    PortalAutoDeploy.ensureUpToDate(repo, prefs)
    // The label is returned whenever ensureUpToDate completes, and any exception it throws passes
    // to the caller.
    return Strings.tr("à jour", "up to date")
}
