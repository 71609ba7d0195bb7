/*
 * Display name of a plan's time type, as shown in the plan form's picker.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.ui.i18n.Strings

/** Libellé du type de décompte. */
internal fun PlanTimeType.label(): String = when (this) {
    PlanTimeType.ELAPSED -> Strings.elapsedMode
    PlanTimeType.PAUSED -> Strings.pausedMode
}
