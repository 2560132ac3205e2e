/*
 * Draws the sign-in form and shares its two credential fields with the registration screen through
 * CredentialFields. Email and password live in rememberSaveable state inside the composable, so
 * they survive configuration changes. Loading and error come from the view model's form flow.
 * Tapping Log in hands the current text to vm.login, and every keystroke calls vm.clearError after
 * storing the new text.
 */
package com.solravia.messenger.ui.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Email and password sign-in. Success changes the auth status, and the route effect leaves this
 * screen; only loading and the error are shown here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onRegister: () -> Unit, vm: AuthViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and the screen recomposes whenever
    // the form value changes.
    val form by vm.form.collectAsStateWithLifecycle()
    // Field text is kept in the composable rather than in the view model and leaves it only when
    // Log in is tapped.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("Sign in") }) }) { inner ->
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Editing any field hides the previous error.
            CredentialFields(email, { email = it; vm.clearError() }, password, { password = it; vm.clearError() })
            // A null error emits nothing, so the column closes up instead of keeping an empty
            // line.
            form.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (form.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Disabled while loading, so further taps cannot start another login until the form
            // state turns isLoading off.
            Button(
                onClick = { vm.login(email, password) },
                enabled = !form.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Log in") }
            // Only navigates: onRegister takes no arguments, so the typed email and password are
            // not carried to the next screen.
            TextButton(onClick = onRegister) { Text("Create account") }
        }
    }
}

/** The email and password fields both sign-in screens start with. */
@Composable
internal fun CredentialFields(email: String, onEmail: (String) -> Unit, password: String, onPassword: (String) -> Unit) {
    // CredentialFields holds no state of its own; it renders the values it is given and reports
    // edits through the callbacks, so each caller owns the text.
    OutlinedTextField(
        value = email,
        onValueChange = onEmail,
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    // PasswordVisualTransformation masks only what is drawn; onPassword still receives the plain
    // text.
    OutlinedTextField(
        value = password,
        onValueChange = onPassword,
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
