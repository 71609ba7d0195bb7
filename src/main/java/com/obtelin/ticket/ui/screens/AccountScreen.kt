/*
 * The cloud account screen: signed out, the sign-in card (Google, e-mail and password, the e-mail
 * code, saved accounts); signed in, the account card (who is signed in, the session check and the
 * subscription), the cloud backup, the account switch and the sign-out. The screen owns the state
 * holders that its parts read and write, and the small helpers that those parts call.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.auth.GoogleAuthProvider
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.CloudVerifyRequiredException
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.SavedCloudAccount
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject

/**
 * Reads the user, subscription, verification flag and saved accounts from CloudSession. The rest
 * of the screen's state is kept in remembered holders that are handed to the sign-in, backup and
 * switch parts, so those parts and this screen share one busy flag and one message line. With no
 * user, the sign-in card is shown; with a user, the account, backup and switch cards and the
 * sign-out button are shown.
 */
@Composable
fun AccountScreen(onOpenSubscription: () -> Unit, onBack: () -> Unit) {
    val api = koinInject<ObteLinApiClient>()
    val prefs = koinInject<AppPreferences>()
    val session = koinInject<CloudSession>()
    val sync = koinInject<CloudSyncService>()
    // remember keeps one provider across recompositions, so the Google sign-in keeps the same
    // provider object while the screen stays composed.
    val google = remember { GoogleAuthProvider() }
    val scope = rememberCoroutineScope()

    // user, subscription and verified are read as plain values, so each change in the session's
    // flows recomposes the screen; savedAccounts below stays a State and is handed to the sign-in
    // card as it is.
    val user = session.user.collectAsState().value
    val subscription = session.subscription.collectAsState().value
    val verified = session.verified.collectAsState().value
    val savedAccounts = session.savedAccounts.collectAsState()
    // One busy flag for the whole screen: the session check and sign-out buttons here read it, and
    // the helpers below set it before they launch their work.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    // Starts from the cached Google client id, so the sign-in card has a value before appConfig
    // answers; it is replaced when that call succeeds.
    val googleClientId = remember { mutableStateOf(prefs.googleClientIdCache) }
    val lastBackup = remember { mutableStateOf(prefs.lastCloudBackupMs) }
    // Prefilled with the last address that emailSignIn stored after a successful sign-in.
    val email = remember { mutableStateOf(prefs.lastSignInEmail) }
    // Starts empty each time the screen is composed, and emailSignIn clears it after a successful
    // sign-in.
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    // verifyMode switches the sign-in card to the e-mail code step; emailSignIn turns it on when
    // the cloud answers that the address must be verified, and verifyCode holds the typed code.
    val verifyMode = remember { mutableStateOf(false) }
    val verifyCode = remember { mutableStateOf("") }
    val confirmSignOut = remember { mutableStateOf(false) }

    // The Google client id comes from the cloud's app settings and is cached for the next start.
    LaunchedEffect(Unit) {
        // On failure nothing changes, so the id cached on an earlier start stays in use.
        api.appConfig().onSuccess { config ->
            prefs.googleClientIdCache = config.googleWebClientId
            googleClientId.value = prefs.googleClientIdCache
        }
    }
    // Keyed on the user id: it runs when the screen opens signed in and again when another account
    // becomes the session user; on sign-out the id turns null and nothing is fetched.
    LaunchedEffect(user?.id) {
        if (user != null) accountScreenRefreshBilling(api, session)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            Strings.cloudAccount,
            subtitle = Strings.tr("Compte, sauvegarde et abonnement.", "Account, backup and subscription."),
        )
        // report with a null text leaves an empty message, which hides this line.
        if (message.value.isNotBlank()) {
            Text(
                message.value,
                color = if (isError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (user == null) {
            // The sign-in card content receives every holder it may change (busy, message, e-mail,
            // verify step and so on) and then runs inside the card, with the card's scope as its
            // receiver.
            val card = AccountScreenCardContent(
                scope, api, prefs, session, sync, busy, googleClientId, message, isError, google, lastBackup,
                email, verifyMode, password, passwordVisible, verifyCode, savedAccounts,
            )
            JpCard { card(this) }
        } else {
            JpCard {
                Text(user.displayName.ifBlank { user.email }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    if (verified) Strings.sessionVerified else Strings.tr("Session non vérifiée", "Session not verified"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Three cases, checked in order. An active subscription shows its plan name (the
                // plan code when the name is blank) and, when an expiry is known, its date.
                // Otherwise a pending request names its plan. Otherwise there is no subscription.
                // E.g. blank name, plan "pro" and an expiry set give "pro · until 05/03/2025
                // 14:07".
                Text(
                    "${Strings.subscription} : " + when {
                        session.hasActiveSubscription -> subscription.planName.ifBlank { subscription.plan } +
                            (subscription.expiresAtEpochMs?.let { " · ${Strings.tr("jusqu'au", "until")} ${fmtDate(it)}" } ?: "")
                        subscription.pendingPlanName.isNotBlank() ->
                            Strings.tr("demande en attente", "request pending") + " (${subscription.pendingPlanName})"
                        else -> Strings.tr("aucun abonnement actif", "no active subscription")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                JpPrimaryButton(Strings.subscription, onClick = onOpenSubscription)
                // Sets busy and clears the message before launching, so the button is disabled at
                // once; refreshSessionState receives busy along with the message holders.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        report(message, isError, null)
                        scope.launch { refreshSessionState(api, session, message, isError, busy) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.tr("Vérifier la session", "Check session")) }
            }
            JpCard { BackupSection(scope, sync, prefs, lastBackup, busy, message, isError) }
            JpCard {
                // The switch content is built from session.otherAccounts(), and its invoke runs
                // with that object as the receiver, inside the card.
                with(AccountSwitchContent(session.otherAccounts(), scope, sync, prefs, busy, message, isError, lastBackup)) { invoke() }
            }
            // Only opens the confirmation dialog; the sign-out itself starts from the dialog's
            // confirm button.
            OutlinedButton(
                onClick = { confirmSignOut.value = true },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.signOut) }
        }
        TextButton(onClick = onBack) { Text(Strings.back) }
    }

    // The dialog sits outside the scrolling column and shows while confirmSignOut is true.
    // Dismissing or cancelling resets the flag, and the confirm button receives confirmSignOut
    // together with the client, session and sync service.
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = { confirmSignOut.value = false },
            title = { Text(Strings.tr("Se déconnecter de ce compte ?", "Sign out of this account?")) },
            text = {
                Text(Strings.tr(
                    "Vos données sont sauvegardées dans le compte, puis toutes ses sessions sont fermées.",
                    "Your data is backed up to the account, then all its sessions are closed.",
                ))
            },
            confirmButton = { SignOutTextButton(scope, sync, api, session, confirmSignOut, message, isError) },
            dismissButton = { TextButton(onClick = { confirmSignOut.value = false }) { Text(Strings.cancel) } },
        )
    }
}

/** Shows [text] (nothing when null) as the screen's message, marked as an error when [error]. */
internal fun report(message: MutableState<String>, isError: MutableState<Boolean>, text: String?, error: Boolean = false) {
    // A null text becomes an empty string, which the screen hides. error defaults to false, so a
    // plain report shows in the primary colour rather than the error colour.
    message.value = text.orEmpty()
    isError.value = error
}

/** Day, month, year, hour and minute of [ms] in the device's time zone, e.g. "05/03/2025 14:07". */
internal fun fmtDate(ms: Long): String {
    // The device's current time zone is read on each call, so the same instant prints differently
    // after the zone changes.
    val t = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
    // Pads to two digits: 5 becomes "05" and 14 stays "14"; the year is printed as it is.
    fun two(n: Int) = n.toString().padStart(2, '0')
    return "${two(t.dayOfMonth)}/${two(t.monthNumber)}/${t.year} ${two(t.hour)}:${two(t.minute)}"
}

/** A plain check of an e-mail address's form: a name, an @ and a domain with a dot. */
internal fun looksLikeEmail(value: String): Boolean =
    Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value.trim())

/** The label of a saved account's switch button. */
@Composable
internal fun accountSwitchLabel(account: SavedCloudAccount) {
    // Shows the e-mail alone when the display name is blank or equal to it; otherwise it shows the
    // name, a middle dot and the e-mail.
    Text(if (account.displayName.isBlank() || account.displayName == account.email) account.email else "${account.displayName} · ${account.email}")
}

/** The content of a saved account's switch button. */
internal fun AccountButtonContent(account: SavedCloudAccount): @Composable RowScope.() -> Unit = { accountSwitchLabel(account) }

/** Starts the Google sign-in: busy while it runs, the old message cleared. */
internal fun googleSignIn(
    scope: CoroutineScope,
    googleClientId: MutableState<String>,
    message: MutableState<String>,
    isError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    google: GoogleAuthProvider,
    api: ObteLinApiClient,
    prefs: AppPreferences,
    session: CloudSession,
    sync: CloudSyncService,
    lastBackup: MutableState<Long>,
    email: MutableState<String>,
    verifyMode: MutableState<Boolean>,
) {
    // busy is set before the coroutine starts, so every button that checks it is disabled from
    // this frame; the message line is cleared at the same time.
    busy.value = true
    report(message, isError, null)
    scope.launch {
        // The same scope is passed on, so the work that follows a sign-in can be launched on it;
        // busy goes along with the other holders.
        accountScreenGoogleSignIn(
            google, googleClientId, api, prefs, session, scope, sync, message, isError, lastBackup, email, verifyMode, busy,
        )
    }
}

/**
 * Signs in with the typed e-mail and password. An address still to be verified opens the code
 * step (the cloud has sent the code); any other failure is shown as an error.
 */
internal suspend fun emailSignIn(
    api: ObteLinApiClient,
    prefs: AppPreferences,
    email: MutableState<String>,
    password: MutableState<String>,
    session: CloudSession,
    scope: CoroutineScope,
    sync: CloudSyncService,
    message: MutableState<String>,
    isError: MutableState<Boolean>,
    lastBackup: MutableState<Long>,
    verifyMode: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The address is trimmed for the call and sent with the device id from the preferences; the
    // password is sent as typed.
    api.loginEmail(email.value.trim(), password.value, prefs.deviceId())
        .onSuccess { auth ->
            prefs.lastSignInEmail = email.value
            // On failure the password stays in the field, so a retry needs no retyping.
            password.value = ""
            // The session is set first, so the billing refresh and the data step that afterLogin
            // launches see the new user.
            session.setSession(auth.user, auth.subscription)
            // afterLogin launches its own coroutine and returns, so busy is cleared below while
            // billing and the account's data may still be loading.
            afterLogin(scope, api, session, sync, prefs, message, isError, lastBackup)
        }
        .onFailure { e ->
            if (e is CloudVerifyRequiredException) {
                // A blank address in the answer keeps the one the user typed.
                email.value = e.email.ifBlank { email.value }
                verifyMode.value = true
                // Reported without the error flag, so the exception's message shows in the primary
                // colour, as a prompt rather than an error.
                report(message, isError, e.message)
            } else {
                // A failure without a message falls back to the generic sign-in failure text.
                report(message, isError, e.message ?: Strings.signInFailed, true)
            }
        }
    // Reached after either branch, so the buttons come back whether or not the sign-in worked.
    busy.value = false
}

/** Switches to a saved account: busy while it runs, the old message cleared. */
internal fun switchTo(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    isError: MutableState<Boolean>,
    sync: CloudSyncService,
    prefs: AppPreferences,
    lastBackup: MutableState<Long>,
    account: SavedCloudAccount,
) {
    // Works as the Google sign-in does: busy first, then the message cleared, then the switch runs
    // in the screen's scope and receives busy itself.
    busy.value = true
    report(message, isError, null)
    scope.launch { accountScreenSwitchTo(sync, account, prefs, message, isError, lastBackup, busy) }
}

/** After a sign-in: the billing state of the account, then its data on this device. */
internal fun afterLogin(
    scope: CoroutineScope,
    api: ObteLinApiClient,
    session: CloudSession,
    sync: CloudSyncService,
    prefs: AppPreferences,
    message: MutableState<String>,
    isError: MutableState<Boolean>,
    lastBackup: MutableState<Long>,
) {
    // The billing refresh is awaited first; only then is AccountAfterLoginAction built and called,
    // so the account's data step runs after billing is refreshed.
    scope.launch {
        accountScreenRefreshBilling(api, session)
        AccountAfterLoginAction(session, sync, prefs, message, isError, lastBackup)()
    }
}
