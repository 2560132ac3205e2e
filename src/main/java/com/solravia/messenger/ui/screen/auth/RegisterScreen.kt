/*
 * Draws the account-creation form: the shared email and password fields plus a display-name field,
 * with loading and error read from AuthViewModel's form state as on the login screen. All three
 * texts are held in rememberSaveable state here and are passed to vm.register only when Register
 * is tapped. Every edit stores the new text and then clears the shown error. The back arrow calls
 * onBack and nothing else, so typed values are not handed anywhere.
 */
package com.solravia.messenger.ui.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Account creation. Like login, success is picked up by the auth route effect, not here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(onBack: () -> Unit, vm: AuthViewModel = hiltViewModel()) {
    val form by vm.form.collectAsStateWithLifecycle()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Kept apart from the credential state because CredentialFields only takes an email and a
    // password.
    var displayName by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New account") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // With a null contentDescription, accessibility services get no label for
                        // this button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Editing any field hides the previous error.
            CredentialFields(email, { email = it; vm.clearError() }, password, { password = it; vm.clearError() })
            // Edits here clear the error too, so a stale message never sits under a field the user
            // has changed.
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it; vm.clearError() },
                label = { Text("Display name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error emits nothing, and the progress bar below appears only while loading.
            form.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (form.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Disabled while loading, so a second tap cannot send the same registration again
            // before the first one finishes.
            Button(
                onClick = { vm.register(email, password, displayName) },
                enabled = !form.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Register") }
        }
    }
}
