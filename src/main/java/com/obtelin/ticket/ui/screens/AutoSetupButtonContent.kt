/*
 * Shows an error message above a button that retries loading the router audit, as the content of a
 * Column-like card. Clicking launches a coroutine in the given scope and hands the repository and
 * every caller-owned state holder to AutoSetupScreenReload. The caller and that call share the
 * same MutableState objects, so anything the reload writes is shown by the screen that created
 * them.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content that shows an error message and a button to reload the router audit.
 */
internal class AutoSetupButtonContent(
    private val text: String,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val auditState: MutableState<RouterAutoSetup.Audit?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val identityState: MutableState<String>,
    private val ssidState: MutableState<String>,
    private val wanState: MutableState<String?>,
    private val gatewayState: MutableState<String>,
    private val bridgeNameState: MutableState<String>,
    private val tzState: MutableState<String>,
    private val bridgePortsState: MutableState<Set<String>>,
    private val modeRequestedAtState: MutableState<Long?>,
    private val modeRequestedState: MutableState<String?>,
) {
    /**
     * The receiver of the composable ColumnScope lambda type comes in as this explicit parameter.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
    // The message is drawn in the theme's error colour so it reads as a failure notice.
    Text(text, color = ObteLinColors.error)
    // onClick is not a suspend context, so the reload runs in a coroutine launched in the caller's
    // scope and lives only as long as that scope.
    OutlinedButton(onClick = {
        scope.launch {
            // The last argument tells whether no audit has been loaded yet.
            AutoSetupScreenReload(
                repo,
                loadingState,
                errorState,
                auditState,
                identityState,
                ssidState,
                wanState,
                gatewayState,
                bridgeNameState,
                tzState,
                bridgePortsState,
                modeRequestedAtState,
                modeRequestedState,
                auditState.value == null,
            )
        }
    }) {
        // Fixed button label placed in the button's row content slot.
        Text("Reconnecter (re-importer)")
    }
    }
}
