/*
 * Screen for searching messages. A text field keeps its own saved text and passes every change to
 * vm.query. Results, hasMore and loading come from three view model flows. A derived end-of-list
 * flag and a LaunchedEffect drive paging through loadMore. SearchResultItem draws one hit, with
 * the send time in the default locale's short date and time.
 */
package com.solravia.messenger.ui.screen.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date

/**
 * Full-text search over the locally stored messages. Tapping a hit opens its chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    vm: SearchViewModel = hiltViewModel(),
) {
    val results by vm.results.collectAsStateWithLifecycle()
    val hasMore by vm.hasMore.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed text across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // The same LazyListState is handed to the results list, so atEnd reads the list the user
    // actually scrolls.
    val listState = rememberLazyListState()
    // True while the last list item (a hit, or the spinner during a load) is on screen.
    val atEnd by remember {
        // derivedStateOf makes atEnd change only when the boolean flips, so scrolling within the
        // list does not restart the effect below.
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index
            // With 20 items and index 19 visible, 19 >= 19 gives true. With no items, last is
            // null, so an empty result never asks for more.
            last != null && last >= info.totalItemsCount - 1
        }
    }
    // results.size is a key so that a page which still leaves the end visible asks for the next
    // one; loadMore itself ignores calls while loading or without more pages.
    LaunchedEffect(atEnd, hasMore, results.size) {
        // The effect restarts whenever any key changes, so it re-checks the end after every
        // appended page.
        if (atEnd && hasMore) vm.loadMore()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Search") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; vm.query(it) },
                label = { Text("Search messages") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            // loading is passed down so the list can show its spinner.
            SearchResultsContent(results = results, onOpenChat = onOpenChat, loading = loading, state = listState)
        }
    }
}

/** One hit: the chat it belongs to, the message text and when it was sent. */
@Composable
internal fun SearchResultItem(hit: SearchHit, onClick: () -> Unit) {
    // createdAt is used as milliseconds since the epoch. The formatter takes the default locale
    // and time zone and is fetched on each composition.
    ListItem(
        headlineContent = { Text(hit.chatTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(hit.body, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        trailingContent = {
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(hit.createdAt)),
                style = MaterialTheme.typography.labelSmall,
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
