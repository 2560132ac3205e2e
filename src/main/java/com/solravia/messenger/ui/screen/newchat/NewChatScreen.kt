/*
 * Screen for starting a chat, with one tab per NewChatMode that switches the view model's mode. In
 * direct mode, tapping a result calls startChat. In group mode, taps toggle a selection and a
 * button calls createGroup. Both suspend calls run in the screen's coroutine scope, and the chat
 * is opened only when the call returns a non-null result. The search field feeds onQuery in both
 * modes, and the title field appears only for groups.
 */
package com.solravia.messenger.ui.screen.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solravia.messenger.ui.component.Avatar
import kotlinx.coroutines.launch

/**
 * Starts a direct chat with a found user, or builds a group from chosen users. The new chat is
 * opened through onOpenChat once the server has returned its id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(
    onBack: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    vm: NewChatViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    // This scope belongs to the composition, so leaving the screen cancels a pending startChat or
    // createGroup, and onOpenChat is then not called.
    val scope = rememberCoroutineScope()
    val group = state.mode == NewChatMode.Group
    // In group mode the chosen members stay listed (checked) even when a new query no longer
    // finds them; the remaining results follow.
    val rows = if (group) {
        // For example, chosen [A, B] and results [B, C] give rows [A, B, C]. B is not listed
        // twice, which matters because the list below keys rows by id.
        state.groupMembers + state.results.filterNot { r -> state.groupMembers.any { it.id == r.id } }
    } else {
        state.results
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New chat") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon has no content description, so tests and accessibility services
                        // find the back button only by its role.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // Tabs are built in values() order, so the mode's ordinal is also its tab index.
            TabRow(selectedTabIndex = state.mode.ordinal) {
                NewChatMode.values().forEach { mode ->
                    Tab(selected = state.mode == mode, onClick = { vm.setMode(mode) }, text = { Text(mode.name) })
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (group) {
                    OutlinedTextField(
                        value = state.groupTitle,
                        onValueChange = vm::setGroupTitle,
                        label = { Text("Group title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // One query field serves both modes. Its text comes from state.query, not from
                // local state.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::onQuery,
                    label = { Text("Search people") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (group) {
                    // createGroup returns null for a blank title or no members, so the button is
                    // enabled only when it can succeed, and never twice at once.
                    Button(
                        onClick = { scope.launch { vm.createGroup()?.let { (id, title) -> onOpenChat(id, title) } } },
                        enabled = !state.creating && state.groupTitle.isNotBlank() && state.groupMembers.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // While creating, the spinner replaces the label inside the disabled
                        // button.
                        if (state.creating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("Create group")
                    }
                }
                // The bar sits under the fields and shows only while state.isLoading is true.
                if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn requires unique keys, and the merge in rows keeps ids unique in group
                // mode. Keys keep each row's state tied to its user when the order changes.
                items(rows, key = { it.id }) { user ->
                    val chosen = group && state.groupMembers.any { it.id == user.id }
                    // The row shows the display name, email and a 40 dp avatar built from the name
                    // with a null second argument. In group mode a check icon marks chosen users.
                    ListItem(
                        headlineContent = { Text(user.display_name) },
                        supportingContent = { Text(user.email) },
                        leadingContent = { Avatar(user.display_name, null, 40.dp) },
                        trailingContent = { if (chosen) Icon(Icons.Filled.Check, contentDescription = "Chosen") },
                        modifier = Modifier.clickable {
                            if (group) {
                                // In group mode a tap only changes the selection. Nothing is
                                // opened until the group is created.
                                vm.toggleGroupMember(user)
                            } else {
                                // A failed start gives null, and the screen stays where it is.
                                scope.launch { vm.startChat(user.id)?.let { onOpenChat(it, user.display_name) } }
                            }
                        },
                    )
                }
            }
        }
    }
}
