package com.solravia.messenger.ui.screen.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Список результатов поиска и индикатор загрузки в конце списка. */
@Composable
internal fun SearchResultsContent(
    results: List<SearchHit>,
    onOpenChat: (Long, String) -> Unit,
    loading: Boolean,
    state: LazyListState,
) {
    LazyColumn(state = state) {
        // Keys must be unique in the list, so two hits with the same id make Compose throw.
        // Keying also keeps each row's state with its message when results change.
        items(
            items = results,
            key = { hit -> hit.id },
        ) { hit ->
            SearchResultItem(
                hit = hit,
                onClick = { onOpenChat(hit.chatId, hit.chatTitle) },
            )
        }
        // This is added after the hits, so the spinner sits at the end of the list, or stands
        // alone when results is empty.
        if (loading) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
