/*
 * Renders the cloud-account sign-in card, with a Google sign-in button, email and password fields,
 * a registration step that sends and confirms a six-digit code, and buttons that switch to saved
 * accounts. The class keeps no state of its own. Every field is a holder owned by the caller, and
 * the card reads and writes it directly. Each action calls a helper and passes those same holders,
 * so the helper reports results through message, isError, lastBackup and verifyMode. While busy is
 * true every button is disabled, and verifyMode decides whether the code-entry step is shown.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.obtelin.ticket.auth.GoogleAuthProvider
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.SavedCloudAccount
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All constructor values are references shared with the caller. Swapping one for a copy would cut
 * the card off from the screen that observes it.
 */
internal class AccountScreenCardContent(
    private val scope: CoroutineScope,
    private val api: ObteLinApiClient,
    private val prefs: AppPreferences,
    private val session: CloudSession,
    private val sync: CloudSyncService,
    private val busy: MutableState<Boolean>,
    private val googleClientId: MutableState<String>,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val google: GoogleAuthProvider,
    private val lastBackup: MutableState<Long>,
    private val email: MutableState<String>,
    private val verifyMode: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val verifyCode: MutableState<String>,
    private val savedAccounts: State<List<SavedCloudAccount>>,
) {
    /**
     * Reads busy, email, password, verifyMode, verifyCode and savedAccounts, so a change to any of
     * them recomposes the card.
     */
    @Composable
    operator fun invoke(jpCard: ColumnScope) {
            // Cuenta JP-Cloud (inicio de sesión)
            JpSectionHeader(Strings.signIn)
            // Unlike the email buttons, this click neither sets busy nor clears the message. Both
            // holders go to googleSignIn with the rest of the state.
            JpPrimaryButton(
                text = Strings.continueWithGoogle,
                onClick = {
                    googleSignIn(
                        scope, googleClientId, message, isError, busy,
                        google, api, prefs, session, sync, lastBackup, email, verifyMode,
                    )
                },
                enabled = !busy.value,
            )
            // The hint depends only on a blank client id, and the Google button above stays
            // enabled either way.
            if (googleClientId.value.isBlank()) {
                Text(
                    Strings.googleUnavailableUseEmail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A blank field short-circuits to false before looksLikeEmail runs, so an empty field
            // is not marked as an error when the card first appears.
            val emailError = email.value.isNotBlank() && !looksLikeEmail(email.value)
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(Strings.email) },
                isError = emailError,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            )
            // passwordVisible switches between plain text and masked dots, and the trailing button
            // flips it.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(Strings.password) },
                singleLine = true,
                visualTransformation = if (passwordVisible.value) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(
                            imageVector = if (passwordVisible.value) {
                                // The icon and its description name the action a tap will take:
                                // while the text is shown it offers hiding, and while masked it
                                // offers showing.
                                Icons.Filled.VisibilityOff
                            } else {
                                Icons.Filled.Visibility
                            },
                            contentDescription = if (passwordVisible.value) {
                                Strings.hideValue
                            } else {
                                Strings.showValue
                            },
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            )
            // busy is set and the old message cleared before the coroutine starts, so this button
            // and the others turn disabled on the next recomposition. Sign-in is only enabled for
            // an email that passes looksLikeEmail and a non-blank password.
            JpPrimaryButton(
                text = Strings.signIn,
                onClick = {
                    busy.value = true
                    report(message, isError, null)
                    scope.launch {
                        // verifyMode and lastBackup are handed over with the session and sync
                        // service, so the result of this call can change what the card shows next.
                        emailSignIn(
                            api, prefs, email, password, session, scope, sync,
                            message, isError, lastBackup, verifyMode, busy,
                        )
                    }
                },
                enabled = !busy.value &&
                    looksLikeEmail(email.value) &&
                    password.value.isNotBlank(),
            )
            // Registro: mandar el código de verificación al correo indicado.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    report(message, isError, null)
                    scope.launch { resendVerificationEmail(api, email, message, isError, busy) }
                },
                enabled = !busy.value && looksLikeEmail(email.value),
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) { Text("${Strings.registerAccount} · ${Strings.sendCode}") }
            // The code step appears only while verifyMode is true. Its field keeps digits only and
            // at most six of them, so pasting "12-34 567" leaves "123456".
            if (verifyMode.value) {
                // Paso del código de verificación (6 dígitos).
                OutlinedTextField(
                    value = verifyCode.value,
                    onValueChange = { verifyCode.value = it.filter(Char::isDigit).take(6) },
                    label = { Text(Strings.verifyCode) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                )
                // Confirmation needs exactly six digits as well as a valid email. Because of the
                // filter above, shorter input simply keeps the button disabled.
                JpPrimaryButton(
                    text = Strings.confirmCode,
                    onClick = {
                        busy.value = true
                        report(message, isError, null)
                        scope.launch {
                            verifyEmailAndSignIn(
                                api, prefs, email, verifyCode, session, verifyMode,
                                scope, sync, message, isError, lastBackup, busy,
                            )
                        }
                    },
                    enabled = !busy.value &&
                        looksLikeEmail(email.value) &&
                        verifyCode.value.length == 6,
                )
                // Unlike the other actions, this click sets busy but leaves the current message
                // untouched, so the previous text stays visible while the resend runs.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            resendVerificationEmail(api, email, message, isError, busy)
                        }
                    },
                    enabled = !busy.value && looksLikeEmail(email.value),
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.resendCode) }
            }
            // Cambio entre cuentas guardadas que conservan su sesión (token no vacío).
            val switchable = savedAccounts.value.filter { it.token.isNotBlank() }
            // Only accounts whose token is not blank can be switched to. When none qualify, the
            // header and buttons are left out entirely.
            if (switchable.isNotEmpty()) {
                JpSectionHeader(Strings.switchAccount)
                // Each saved account gets its own button. The click hands busy to switchTo instead
                // of setting it here, like the Google button.
                switchable.forEach { account ->
                    OutlinedButton(
                        onClick = {
                            switchTo(
                                scope, busy, message, isError, sync, prefs, lastBackup, account,
                            )
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        // The button text comes from accountSwitchLabel for that account.
                        accountSwitchLabel(account)
                    }
                }
            }
    }
}
