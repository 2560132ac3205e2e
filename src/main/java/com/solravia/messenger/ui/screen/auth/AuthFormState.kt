/*
 * Holds the auth form's loading flag and an optional error message.
 */
package com.solravia.messenger.ui.screen.auth

data class AuthFormState(val isLoading: Boolean = false, val error: String? = null)
