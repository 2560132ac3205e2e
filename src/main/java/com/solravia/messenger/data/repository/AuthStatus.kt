/*
 * Session states that AuthRepository publishes: Loading at first, then SignedOut or SignedIn with
 * the user.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.remote.UserDto

sealed interface AuthStatus {
    data object Loading : AuthStatus
    data object SignedOut : AuthStatus
    data class SignedIn(val user: UserDto) : AuthStatus
}
