/*
 * Shows a group's members together with a search field for adding people, all driven by
 * MembersViewModel's state flow. Every keystroke updates the local query and calls vm.search. The
 * results arrive as state.candidates and are listed above a divider, followed by state.members, in
 * one lazy list. Add and remove pass only the user id to the view model. The remove button is left
 * out of the row whose id equals state.currentUserId.
 */
package com.solravia.messenger.ui.screen.members

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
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
import com.solravia.messenger.ui.component.Avatar

/**
 * Members of a group chat: found people can be added, and anyone but the current user removed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembersScreen(onBack: () -> Unit, vm: MembersViewModel = hiltViewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The query text lives here; the view model only hears it through search.
    var query by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Members") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // search is called on every change, including deletions down to an empty query.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; vm.search(it) },
                label = { Text("Add people") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            // Unlike on the sign-in screens, typing does not clear this error; it stays until the
            // state drops it.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // The progress bar sits between the error and the list, so the rows shift down while
            // it shows.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.fillMaxSize()) {
                // Prefixed keys keep the two lists apart even if a user briefly appears in both.
                items(state.candidates, key = { "c${it.id}" }) { user ->
                    ListItem(
                        headlineContent = { Text(user.display_name) },
                        supportingContent = { Text(user.email) },
                        leadingContent = { Avatar(user.display_name, null, 40.dp) },
                        trailingContent = {
                            IconButton(onClick = { vm.add(user.id) }) { Icon(Icons.Outlined.PersonAdd, contentDescription = "Add") }
                        },
                    )
                }
                // The divider is a separate item without a key and appears only when there are
                // candidates, so an empty search leaves the members at the top of the list.
                if (state.candidates.isNotEmpty()) item { HorizontalDivider() }
                // Avatars here get no image url, so every row shows initials on the colour derived
                // from the display name.
                items(state.members, key = { "m${it.id}" }) { user ->
                    ListItem(
                        headlineContent = { Text(user.display_name) },
                        supportingContent = { Text(user.email) },
                        leadingContent = { Avatar(user.display_name, null, 40.dp) },
                        trailingContent = {
                            if (user.id != state.currentUserId) {
                                // The button is left out only for the row whose id matches
                                // currentUserId; every other member can be removed from here.
                                IconButton(onClick = { vm.remove(user.id) }) { Icon(Icons.Outlined.PersonRemove, contentDescription = "Remove") }
                            }
                        },
                    )
                }
            }
        }
    }
}
