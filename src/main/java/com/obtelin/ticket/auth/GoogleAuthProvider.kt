/*
 * Runs Google sign-in through Credential Manager and returns the ID token as a Result instead of
 * throwing. A blank client ID or a missing current activity fails before any UI is shown.
 * Otherwise up to two credential requests are made, and any thrown failure is mapped by
 * toGoogleAuthException. requestIdToken reports "nothing found" as null, so signIn can try the
 * wider account list before giving up with NO_ACCOUNT.
 */
package com.obtelin.ticket.auth

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import kotlin.coroutines.cancellation.CancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.obtelin.ticket.platform.AndroidRuntime

/**
 * Launches the Android Credential Manager "Sign in with Google" sheet and returns
 * a Google ID token.
 */
class GoogleAuthProvider {

    private companion object {
        const val TAG = "ObteLinGoogle"
    }

    /**
     * @return the Google ID token on success.
     */
    suspend fun signIn(serverClientId: String): Result<String> {
        // A blank client ID is rejected here as MISCONFIGURED without contacting Credential
        // Manager.
        if (serverClientId.isBlank()) {
            return Result.failure(
                GoogleAuthException(
                    GoogleAuthError.MISCONFIGURED,
                    "Client OAuth Google absent de la configuration du serveur.",
                )
            )
        }
        // The sign-in sheet is launched from an activity, so with no activity registered in
        // AndroidRuntime the call fails with UNKNOWN.
        val activity = AndroidRuntime.currentActivity
            ?: return Result.failure(
                GoogleAuthException(
                    GoogleAuthError.UNKNOWN,
                    "Fenetre de l'application indisponible. Reouvrez l'application.",
                )
            )

        return try {
            // Only the first 24 characters of the client ID go to the log.
            Log.i(TAG, "signIn: serverClientId=${serverClientId.take(24)}…")
            // Two passes: accounts already authorized for this app first, then
            // the full account list.
            val idToken = requestIdToken(activity, serverClientId, authorizedAccountsOnly = true)
                ?: requestIdToken(activity, serverClientId, authorizedAccountsOnly = false)
                ?: return Result.failure(
                    GoogleAuthException(
                        GoogleAuthError.NO_ACCOUNT,
                        "Aucun compte Google disponible sur cet appareil. " +
                            "Ajoutez-en un dans les reglages Android.",
                    )
                )
            // Reached only when one of the two passes returned a token; if both return null, the
            // elvis chain has already returned NO_ACCOUNT.
            Result.success(idToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Exceptions thrown by either pass end here, including the GoogleAuthException for an
            // unexpected credential type, which the mapper returns unchanged.
            Log.w(TAG, "Google sign-in FAILED: ${e::class.simpleName}: ${e.message}", e)
            Result.failure(e.toGoogleAuthException())
        }
    }

    /** Returns the ID token, or null when this pass found no credential. */
    private suspend fun requestIdToken(
        activity: Activity,
        serverClientId: String,
        authorizedAccountsOnly: Boolean,
    ): String? {
        // Auto-select is off, so even a single matching account is not signed in without the user
        // picking it.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setFilterByAuthorizedAccounts(authorizedAccountsOnly)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        // NoCredentialException means this pass found no matching account, so it becomes null and
        // signIn moves on; any other exception propagates to signIn's catch.
        val result = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (e: NoCredentialException) {
            return null
        }

        val cred = try {
            result.credential
        } catch (e: NoCredentialException) {
            return null
        }
        // Only a custom credential of the Google ID token type is accepted; anything else is
        // thrown as UNKNOWN with the received type in the message.
        if (cred !is CustomCredential ||
            cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw GoogleAuthException(
                GoogleAuthError.UNKNOWN,
                "Identifiant Google inattendu (${cred.type}).",
            )
        }
        // createFrom reads the credential's data bundle, and only the ID token is kept from it.
        return GoogleIdTokenCredential.createFrom(cred.data).idToken
    }
}
