/*
 * Shows an editable identity field with an apply button that sends the trimmed text to the
 * repository from a coroutine. The three MutableState values belong to the caller, so edits and
 * results are visible to the rest of the screen. Success writes a confirmation into message, and
 * failure writes the exception text into error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension, this can only be called inside a Column, which stacks the header,
 * field and button vertically.
 */
@Composable
internal fun ColumnScope.IdentityCardContent(
    scope: CoroutineScope,
    repository: RouterRepository,
    identity: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    JpSectionHeader(text = Strings.identityLabel)
    OutlinedTextField(
            value = identity.value,
            onValueChange = { identity.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.identityLabel) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
    JpPrimaryButton(
            text = Strings.apply,
            onClick = remember(scope, repository) {
                        fun() {
                            // launch returns at once, so each click starts its own request, and
                            // two quick clicks send two.
                            scope.launch { 
                                // Surrounding whitespace is dropped, so "  gw1 " is sent as "gw1".
                                val sent = identity.value.trim()
                                val result = repository.setIdentity(sent)
                                if (result.isSuccess) {
                                    // The message names the value that was sent, even if the
                                    // field was edited during the request.
                                    message.value = (Strings.applied + ": ") + sent
                                }
                                if (result.isFailure) {
                                    // This can still be null when the exception has no message.
                                    error.value = result.exceptionOrNull()?.message
                                }
                            }
                        }
                    },
            modifier = Modifier.padding(top = ObteLinSpacing.sm),
        )
}
