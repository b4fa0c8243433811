/*
 * Keeps the signed-in remote session: tokens from the API client are encrypted through the crypto
 * manager, stored Base64-encoded in private shared preferences, and exposed as state flows
 * alongside a cached account profile and an in-memory billing plan list. On construction the
 * stored tokens are read back and decrypted, and the cached profile is loaded only when a session
 * exists. Register, login and email-code confirmation save tokens and then fetch the profile.
 * Authenticated calls read the current session first, and two of them retry once after a token
 * refresh on a 401. clear wipes tokens and profile from disk and memory together.
 */
package com.qualetix.totp.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.qualetix.totp.data.crypto.EncryptedValue
import com.qualetix.totp.data.crypto.SecretCryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteSessionRepository(
    context: Context,
    private val apiClient: TotpApiClient,
    private val cryptoManager: SecretCryptoManager,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * readSession runs during construction and reads preferences, so this property must stay
     * declared after preferences or it would see an uninitialized field.
     */
    private val mutableSession = MutableStateFlow(readSession())
    /**
     * Profile keys are read only when tokens were restored, so a profile left on disk without a
     * session is not shown.
     */
    private val mutableAccountProfile = MutableStateFlow<AccountProfile?>(
        if (mutableSession.value == null) null else readAccountProfile(),
    )
    /**
     * Plans are never persisted; the list stays empty until refreshBillingPlans succeeds.
     */
    private val mutableBillingPlans = MutableStateFlow<List<BillingPlan>>(emptyList())

    val session: StateFlow<RemoteSession?> = mutableSession.asStateFlow()
    val accountProfile: StateFlow<AccountProfile?> = mutableAccountProfile.asStateFlow()
    val billingPlans: StateFlow<List<BillingPlan>> = mutableBillingPlans.asStateFlow()

    suspend fun register(email: String, password: String): RemoteSession {
        val tokens = apiClient.register(email, password)
        // save runs first so refreshAccountProfile finds the new session in session.value; if the
        // profile fetch throws, the tokens are already stored and published but this call throws
        // instead of returning the session.
        return save(tokens).also { refreshAccountProfile() }
    }

    suspend fun login(email: String, password: String): RemoteSession {
        val tokens = apiClient.login(email, password)
        return save(tokens).also { refreshAccountProfile() }
    }

    suspend fun requestEmailLoginCode(email: String) {
        // Email and code are trimmed before sending, while passwords in register and login are
        // passed unchanged.
        apiClient.requestEmailLoginCode(email.trim())
    }

    suspend fun confirmEmailLoginCode(email: String, code: String): RemoteSession {
        val tokens = apiClient.confirmEmailLoginCode(email.trim(), code.trim())
        return save(tokens).also { refreshAccountProfile() }
    }

    suspend fun requestEmailVerification(email: String) {
        apiClient.requestEmailVerification(email.trim())
    }

    suspend fun confirmEmailVerificationCode(email: String, code: String) {
        apiClient.confirmEmailVerificationCode(email.trim(), code.trim())
    }

    suspend fun requestPasswordReset(email: String) {
        apiClient.requestPasswordReset(email.trim())
    }

    suspend fun refresh(): RemoteSession? {
        // Without a session this returns null and makes no network call; if the API refresh
        // throws, the stored session stays as it was.
        val currentSession = session.value ?: return null
        return save(apiClient.refresh(currentSession.refreshToken))
    }

    suspend fun logout() {
        val refreshToken = session.value?.refreshToken
        // The token is captured before clear nulls the session, and the local sign-out happens
        // before the network call so a failed revocation cannot leave the device signed in.
        clear()
        refreshToken ?: return
        try {
            apiClient.logout(refreshToken)
        } catch (_: Throwable) {
            // Local session is already cleared; backend revocation is best-effort.
        }
    }

    suspend fun deleteAccount(password: String) {
        // error throws IllegalStateException with this message; local data is cleared only after
        // the server deletion succeeds.
        val currentSession = session.value ?: error("Сначала войдите в аккаунт.")
        apiClient.deleteAccount(currentSession.accessToken, password)
        clear()
    }

    suspend fun refreshAccountProfile(): AccountProfile? {
        val currentSession = session.value ?: return null
        // On a 401 the tokens are refreshed once and the fetch retried once; a 401 from either the
        // refresh or the retry clears the local session before rethrowing, while any other error
        // propagates and leaves the session in place. If refresh returns null because the session
        // is gone, the original 401 is rethrown.
        val profile = try {
            apiClient.getAccountProfile(currentSession.accessToken)
        } catch (error: Throwable) {
            if (error is ApiException && error.statusCode == 401) {
                val refreshedSession = try {
                    refresh() ?: throw error
                } catch (refreshError: Throwable) {
                    if (refreshError is ApiException && refreshError.statusCode == 401) {
                        clear()
                    }
                    throw refreshError
                }
                try {
                    apiClient.getAccountProfile(refreshedSession.accessToken)
                } catch (retriedError: Throwable) {
                    if (retriedError is ApiException && retriedError.statusCode == 401) {
                        clear()
                    }
                    throw retriedError
                }
            } else {
                throw error
            }
        }
        // apply writes asynchronously; a null proUntil passed to putString removes that key
        // instead of storing a value.
        preferences.edit()
            .putString(KEY_PROFILE_EMAIL, profile.email)
            .putBoolean(KEY_PROFILE_IS_PRO, profile.isPro)
            .putString(KEY_PROFILE_PRO_UNTIL, profile.proUntil)
            .putBoolean(KEY_PROFILE_HAS_PASSWORD, profile.hasPassword)
            .apply()
        mutableAccountProfile.value = profile
        return profile
    }

    suspend fun createCheckoutUrl(client: String = "android"): String {
        val currentSession = session.value ?: error("Сначала войдите в аккаунт.")
        // Same single refresh-and-retry as the profile fetch, except that a 401 here never clears
        // the local session.
        return try {
            apiClient.createCheckoutHandoff(currentSession.accessToken, client).checkoutUrl
        } catch (error: Throwable) {
            if (error is ApiException && error.statusCode == 401) {
                val refreshedSession = refresh() ?: throw error
                apiClient.createCheckoutHandoff(refreshedSession.accessToken, client).checkoutUrl
            } else {
                throw error
            }
        }
    }

    suspend fun getGuides(): List<SetupGuide> = apiClient.getGuides()

    suspend fun refreshBillingPlans() {
        mutableBillingPlans.value = apiClient.getBillingPlans()
    }

    suspend fun changePassword(
        currentPassword: String?,
        newPassword: String,
    ) {
        val currentSession = session.value ?: error("Сначала войдите в аккаунт.")
        apiClient.changePassword(currentSession.accessToken, currentPassword, newPassword)
        // After a password change the local session is dropped, so the user has to sign in again.
        clear()
    }

    /**
     * Tokens and profile are removed in one edit, and the flows become null immediately even
     * though apply persists later.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN_CIPHERTEXT)
            .remove(KEY_ACCESS_TOKEN_IV)
            .remove(KEY_REFRESH_TOKEN_CIPHERTEXT)
            .remove(KEY_REFRESH_TOKEN_IV)
            .remove(KEY_PROFILE_EMAIL)
            .remove(KEY_PROFILE_IS_PRO)
            .remove(KEY_PROFILE_PRO_UNTIL)
            .remove(KEY_PROFILE_HAS_PASSWORD)
            .apply()
        mutableSession.value = null
        mutableAccountProfile.value = null
    }

    /**
     * Both tokens are encrypted before anything is written, so a failure in encrypt leaves the
     * stored pair untouched; the returned session holds the plaintext tokens in memory only.
     */
    private fun save(tokens: AuthTokens): RemoteSession {
        val accessToken = cryptoManager.encrypt(tokens.accessToken)
        val refreshToken = cryptoManager.encrypt(tokens.refreshToken)
        preferences.edit()
            .putEncryptedValue(KEY_ACCESS_TOKEN_CIPHERTEXT, KEY_ACCESS_TOKEN_IV, accessToken)
            .putEncryptedValue(KEY_REFRESH_TOKEN_CIPHERTEXT, KEY_REFRESH_TOKEN_IV, refreshToken)
            .apply()
        return RemoteSession(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
        ).also { mutableSession.value = it }
    }

    /**
     * Returns null when either the access or the refresh pair is missing; decrypt is not wrapped
     * in a try here, so an exception from it surfaces from the constructor.
     */
    private fun readSession(): RemoteSession? {
        val encryptedAccessToken = readEncryptedValue(
            ciphertextKey = KEY_ACCESS_TOKEN_CIPHERTEXT,
            ivKey = KEY_ACCESS_TOKEN_IV,
        ) ?: return null
        val accessToken = cryptoManager.decrypt(encryptedAccessToken)
        val encryptedRefreshToken = readEncryptedValue(
            ciphertextKey = KEY_REFRESH_TOKEN_CIPHERTEXT,
            ivKey = KEY_REFRESH_TOKEN_IV,
        ) ?: return null
        val refreshToken = cryptoManager.decrypt(encryptedRefreshToken)
        return RemoteSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
        )
    }

    private fun readAccountProfile(): AccountProfile? {
        // The email key marks whether a profile was cached; missing flags default to isPro false
        // and hasPassword true.
        val email = preferences.getString(KEY_PROFILE_EMAIL, null) ?: return null
        return AccountProfile(
            email = email,
            isPro = preferences.getBoolean(KEY_PROFILE_IS_PRO, false),
            proUntil = preferences.getString(KEY_PROFILE_PRO_UNTIL, null),
            hasPassword = preferences.getBoolean(KEY_PROFILE_HAS_PASSWORD, true),
        )
    }

    private fun readEncryptedValue(
        ciphertextKey: String,
        ivKey: String,
    ): EncryptedValue? {
        // Both the ciphertext and the IV string must be present; the ciphertext is decoded before
        // the IV key is even checked.
        val ciphertextEncoded = preferences.getString(ciphertextKey, null) ?: return null
        val ciphertext = decodeBase64(ciphertextEncoded)
        val ivEncoded = preferences.getString(ivKey, null) ?: return null
        val iv = decodeBase64(ivEncoded)
        return EncryptedValue(ciphertext = ciphertext, iv = iv)
    }

    private fun SharedPreferences.Editor.putEncryptedValue(
        ciphertextKey: String,
        ivKey: String,
        value: EncryptedValue,
    ): SharedPreferences.Editor {
        return putString(ciphertextKey, encodeBase64(value.ciphertext))
            .putString(ivKey, encodeBase64(value.iv))
    }

    private fun encodeBase64(bytes: ByteArray): String {
        // NO_WRAP keeps the encoding on one line, and decodeBase64 uses the same flag so stored
        // strings read back unchanged.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decodeBase64(value: String): ByteArray {
        return Base64.decode(value, Base64.NO_WRAP)
    }

    /**
     * These keys are shared by save, the read helpers and clear, so renaming one would orphan data
     * already written under the old name.
     */
    private companion object {
        const val PREFERENCES_NAME = "remote_session"
        const val KEY_ACCESS_TOKEN_CIPHERTEXT = "access_token_ciphertext"
        const val KEY_ACCESS_TOKEN_IV = "access_token_iv"
        const val KEY_REFRESH_TOKEN_CIPHERTEXT = "refresh_token_ciphertext"
        const val KEY_REFRESH_TOKEN_IV = "refresh_token_iv"
        const val KEY_PROFILE_EMAIL = "profile_email"
        const val KEY_PROFILE_IS_PRO = "profile_is_pro"
        const val KEY_PROFILE_PRO_UNTIL = "profile_pro_until"
        const val KEY_PROFILE_HAS_PASSWORD = "profile_has_password"
    }
}
