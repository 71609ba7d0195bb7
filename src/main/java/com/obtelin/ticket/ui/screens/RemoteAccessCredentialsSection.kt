/*
 * Renders a router credentials form inside a column: a username field, a masked password field,
 * optional error and success lines, and a submit button. All state is hoisted MutableState owned
 * by the caller. This function itself writes only the two text values and credJob. It passes the
 * rest, including host and port inputs, probe flags and probeJob, to updateCredentials in the
 * caller's scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The fields and the button share one lock: none can be used while initializing, credBusy,
 * activating or busy is true. The button also requires probing to be false and a non-blank
 * username, so an empty password is still accepted. While credBusy is true its label switches to
 * Strings.detecting.
 */
@Composable
internal fun ColumnScope.RemoteAccessCredentialsSection(
    scope: CoroutineScope,
    repository: RouterRepository,
    credUsername: MutableState<String>,
    initializing: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credPassword: MutableState<String>,
    credError: MutableState<String?>,
    credMessage: MutableState<String?>,
    probing: MutableState<Boolean>,
    router: MutableState<RouterConfig?>,
    localHostInput: MutableState<String>,
    remoteHostInput: MutableState<String>,
    sshPortInput: MutableState<String>,
    winboxPortInput: MutableState<String>,
    webPortInput: MutableState<String>,
    gwApiPortInput: MutableState<String>,
    gwWinboxPortInput: MutableState<String>,
    gwSshPortInput: MutableState<String>,
    gwWebPortInput: MutableState<String>,
    error: MutableState<String?>,
    reach: MutableState<RouterReachability?>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>,
    credJob: MutableState<Job?>
) {
    JpSectionHeader(title = Strings.routerCredentialsTitle)
    Text(
        text = Strings.routerCredentialsHint,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Each keystroke writes straight into the caller's state, so the typed value survives
    // recomposition and is what submitCredentials later reads.
    OutlinedTextField(value = credUsername.value, onValueChange = { value ->
        credUsername.value =
            value
    }, enabled = !initializing.value && !credBusy.value && !activating.value && !busy.value, label = { Text(Strings.username) }, singleLine = true, shape = MaterialTheme.shapes.medium, modifier = Modifier
        .fillMaxWidth())
    // Masking changes only what is displayed; credPassword still holds the plain text.
    OutlinedTextField(value = credPassword.value, onValueChange = { value ->
        credPassword.value =
            value
    }, enabled = !initializing.value && !credBusy.value && !activating.value && !busy.value, label = { Text(Strings.password) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), shape = MaterialTheme.shapes.medium, modifier = Modifier
        .fillMaxWidth())
    // The error and success lines are independent: if both are non-null, both show, because
    // nothing here clears one when the other is set.
    credError.value?.let { err ->
        Text(text = err, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
    // A null message renders nothing; a non-null one appears in the success color below any error
    // line.
    credMessage.value?.let { msg ->
        Text(text = msg, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.success)
    }
    // The running credential update is kept so it can be cancelled later.
    JpPrimaryButton(text = if (credBusy.value) Strings.detecting else Strings.updateCredentialsCta, onClick = { credJob.value = scope.launch { updateCredentials(repository, credBusy, credError, credMessage, credUsername, credPassword, router, localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput, scope, probing, activating, busy, error, reach, statuses, publicStatuses, probeJob) } }, enabled = !initializing.value && !credBusy.value && !activating.value && !busy.value && !probing.value && credUsername.value.isNotBlank())
}
