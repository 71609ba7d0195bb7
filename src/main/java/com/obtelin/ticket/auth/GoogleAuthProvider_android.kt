/*
 * Converts any sign-in throwable into a GoogleAuthException with a category and a French message,
 * passing existing GoogleAuthExceptions through unchanged. The checks run in order and the first
 * match wins: specific Credential Manager exception types first, then the developer-error text
 * heuristic, then any other GetCredentialException, and last the network keywords in the message.
 */
package com.obtelin.ticket.auth

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

/** Map any failure to a [GoogleAuthException] with a French, user-facing message. */
internal fun Throwable.toGoogleAuthException(): GoogleAuthException {
    if (this is GoogleAuthException) return this

    // The message is lowercased once, so every keyword test ignores case; a null message becomes
    // empty and matches no keyword.
    val msg = message.orEmpty().lowercase()
    // DEVELOPER_ERROR (Google error code 10) is the classic mismatch of
    // package name / SHA-1 fingerprint / default web client ID.
    val looksLikeDeveloperError = "developer_error" in msg ||
        "audience" in msg || "10:" in msg || "unregistered" in msg ||
        "client id" in msg

    return when {
        this is GetCredentialCancellationException ->
            GoogleAuthException(GoogleAuthError.CANCELLED, "Connexion Google annulee.", this)

        this is NoCredentialException ->
            GoogleAuthException(
                GoogleAuthError.NO_ACCOUNT,
                "Aucun compte Google sur cet appareil. " +
                    "Ajoutez-en un, ou utilisez la connexion par email.",
                this,
            )

        this is GetCredentialUnsupportedException ->
            GoogleAuthException(
                GoogleAuthError.MISCONFIGURED,
                "Services Google Play indisponibles sur cet appareil. " +
                    "Utilisez la connexion par email.",
                this,
            )

        this is GetCredentialInterruptedException ->
            GoogleAuthException(
                GoogleAuthError.NETWORK,
                "Connexion Google interrompue. Verifiez Internet et reessayez.",
                this,
            )

        // The text heuristic applies to any throwable. For example, a message "10: Developer
        // console is not set up" lowercases to contain "10:" and lands here as MISCONFIGURED,
        // before the generic GetCredentialException branch.
        this is GetCredentialProviderConfigurationException || looksLikeDeveloperError ->
            GoogleAuthException(
                GoogleAuthError.MISCONFIGURED,
                "Cette version de l'app n'est pas declaree cote Google " +
                    "(client Android + empreinte SHA-1). " +
                    "Utilisez la connexion par email en attendant.",
                this,
            )

        // Other Credential Manager exceptions keep their own message when they have one. Because
        // this branch comes before the keyword test below, such an exception mentioning "network"
        // still ends up UNKNOWN. Only non-Credential Manager throwables reach the network, timeout
        // or DNS keywords, and anything left over becomes UNKNOWN.
        this is GetCredentialException ->
            GoogleAuthException(GoogleAuthError.UNKNOWN, message ?: "Connexion Google impossible.", this)

        "network" in msg || "timeout" in msg || "unable to resolve" in msg ->
            GoogleAuthException(GoogleAuthError.NETWORK, "Pas de connexion Internet pour joindre Google.", this)

        else ->
            GoogleAuthException(GoogleAuthError.UNKNOWN, message ?: "Connexion Google impossible.", this)
    }
}
