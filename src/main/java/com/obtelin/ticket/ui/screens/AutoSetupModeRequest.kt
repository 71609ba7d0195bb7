/*
 * Asks the router, through the repository, for advanced device mode, passing the audit's version
 * and blocked features. The outcome goes into caller-owned state: the returned value and a request
 * time on success, or an error message on failure. The busy flag is cleared at the end.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.requestAdvancedDeviceMode
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.i18n.Strings
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

internal class AutoSetupModeRequest(
    private val repo: RouterRepository,
    private val audit: RouterAutoSetup.Audit,
    private val modeRequestedState: MutableState<String?>,
    private val modeRequestedAtState: MutableState<Long?>,
    private val modeErrorState: MutableState<String?>,
    private val modeBusyState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
    try {
        val res = repo.requestAdvancedDeviceMode(
            audit.version,
            audit.blockedFeatures,
        )
        res.onSuccess {
            modeRequestedState.value = it
            // Epoch milliseconds from kotlinx Clock give the moment the request was accepted.
            modeRequestedAtState.value = Clock.System.now().toEpochMilliseconds()
        }
        res.onFailure {
            // A failure with no message falls back to a localized "request refused" text.
            modeErrorState.value = it.message
                ?: Strings.tr("Demande refusée", "Request refused")
        }
    } catch (c: CancellationException) {
        // Rethrowing keeps coroutine cancellation working instead of reporting it as an error.
        throw c
    } catch (t: Throwable) {
        // Other thrown errors get the same fallback message.
        modeErrorState.value = t.message
            ?: Strings.tr("Demande refusée", "Request refused")
    }
    // Runs after a success, a failed Result or a caught error.
    modeBusyState.value = false
    }
}
