/*
 * Drives the sign-in and registration screen. It passes the repository's auth status through
 * unchanged and keeps its own form state for progress and errors. Bootstrapping starts as soon as
 * the view model is created. Login and register first mark the form loading and trim every input
 * except the password. On success they reset the form; on failure they store a readable message.
 * Each action returns its Job, so a caller can wait for it or cancel it.
 */
package com.solravia.messenger.ui.screen.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.repository.AuthRepository
import com.solravia.messenger.data.repository.AuthStatus
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val repo: AuthRepository,
) : ViewModel() {

    val status: StateFlow<AuthStatus> = repo.status

    private val _form = MutableStateFlow(AuthFormState())
    val form: StateFlow<AuthFormState> = _form.asStateFlow()

    init {
        viewModelScope.launch { repo.bootstrap() }
    }

    fun login(email: String, password: String): Job = viewModelScope.launch {
        _form.value = AuthFormState(isLoading = true)
        repo.login(email.trim(), password)
            .onSuccess { _form.value = AuthFormState() }
            .onFailure { _form.value = AuthFormState(error = friendly(it)) }
    }

    fun register(email: String, password: String, displayName: String): Job = viewModelScope.launch {
        _form.value = AuthFormState(isLoading = true)
        repo.register(email.trim(), password, displayName.trim())
            .onSuccess { _form.value = AuthFormState() }
            .onFailure { _form.value = AuthFormState(error = friendly(it)) }
    }

    fun clearError() { _form.value = _form.value.copy(error = null) }

    fun signOut(): Job = viewModelScope.launch { repo.signOut() }

    /**
     * Matching is by substring and the first match wins, so "HTTP 409 email_taken" becomes "This
     * email is already registered." An unmatched message is shown as is, and a null message gives
     * "Unknown error".
     */
    private fun friendly(t: Throwable): String = when {
        t.message.orEmpty().contains("invalid_credentials") -> "Wrong email or password."
        t.message.orEmpty().contains("email_taken") -> "This email is already registered."
        t.message.orEmpty().contains("password_too_short") -> "Password must be at least 8 characters."
        t.message.orEmpty().contains("missing_fields") -> "Fill in all fields."
        else -> t.message ?: "Unknown error"
    }
}
