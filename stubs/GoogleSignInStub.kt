/*
 * Stand-in for Google sign-in on the device, used by tests and the start command; not part of the
 * app. It stands for the device's Credential Manager service (a Robolectric shadow of
 * android.credentials.CredentialManager, enabled with @Config(shadows = [GoogleSignInStub::class])):
 * asked for a Google ID token, it answers with the device's Google account, [account], as the id
 * token `test:<email>` that the cloud stand-in accepts, or with "no credential" when the device has
 * no Google account. The app's own sign-in code (Credential Manager, GoogleAuthProvider) runs
 * unchanged.
 */
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class GoogleSignInStub {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val wantsGoogle = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (email == null || !wantsGoogle) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Aucun compte Google"))
            } else {
                val token = GoogleIdTokenCredential.Builder().setId(email).setIdToken("test:$email").build()
                callback.onResult(GetCredentialResponse(Credential(token.type, token.data)))
            }
        }
    }

    companion object {
        /** The device's Google account; null means none. */
        @Volatile var account: String? = null
    }
}
