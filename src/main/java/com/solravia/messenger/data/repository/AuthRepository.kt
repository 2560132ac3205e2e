package com.solravia.messenger.data.repository

import com.solravia.messenger.data.local.AppDb
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.AuthApi
import com.solravia.messenger.data.remote.AuthRequest
import com.solravia.messenger.data.remote.UserDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Owns the authenticated session. Holds the token in [TokenStore] and exposes
 * the current [AuthStatus] as a state flow.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
    private val tokenStore: TokenStore,
    private val keys: KeyRepository,
    private val db: AppDb,
) {
    /**
     * Stays Loading until bootstrap decides, which separates "not yet checked" from signed out.
     */
    private val _status = MutableStateFlow<AuthStatus>(AuthStatus.Loading)
    val status: StateFlow<AuthStatus> = _status.asStateFlow()

    /** Validate any persisted session on startup. */
    suspend fun bootstrap() {
        if (tokenStore.token == null) {
            _status.value = AuthStatus.SignedOut
            return
        }
        // Only a rejected token (401) clears the session. An exception from publishMyKey escapes,
        // since it runs outside this catch.
        runCatching { api.me() }
            .onSuccess {
                _status.value = AuthStatus.SignedIn(it.user)
                // Make sure our public key is registered.
                keys.publishMyKey()
            }
            .onFailure {
                if (it is CancellationException) throw it
                if (it is HttpException && it.code() == 401) {
                    // Session could not be validated — fall back to sign-in.
                    tokenStore.clear()
                    _status.value = AuthStatus.SignedOut
                } else {
                    // Offline, a timeout or a server error: the stored session stays signed in.
                    _status.value = AuthStatus.SignedIn(UserDto(tokenStore.userId, tokenStore.userEmail.orEmpty(), ""))
                }
            }
    }

    suspend fun login(email: String, password: String): Result<UserDto> =
        runCatching {
            val res = api.login(AuthRequest(email, password))
            // Persisting comes before key publishing. If publishMyKey throws, the result is a
            // failure, yet the token stays stored and status SignedIn.
            persist(res.token, res.user)
            keys.publishMyKey()
            res.user
        }

    suspend fun register(email: String, password: String, displayName: String): Result<UserDto> =
        runCatching {
            val res = api.register(AuthRequest(email, password, displayName))
            persist(res.token, res.user)
            keys.publishMyKey()
            res.user
        }

    /**
     * Local only: no server call is made. The local database (chats, messages, search index) is
     * emptied off the main thread before the status changes, so the next account sees none of it.
     */
    suspend fun signOut() {
        tokenStore.clear()
        keys.forgetSession()
        withContext(Dispatchers.IO) { db.clearAllTables() }
        _status.value = AuthStatus.SignedOut
    }

    private fun persist(token: String, user: UserDto) {
        tokenStore.token = token
        tokenStore.userId = user.id
        tokenStore.userEmail = user.email
        _status.value = AuthStatus.SignedIn(user)
    }
}
