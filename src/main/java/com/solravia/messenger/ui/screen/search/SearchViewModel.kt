/*
 * Runs debounced full-text message search and exposes the results, a more-pages flag and a loading
 * flag as state flows. Each query call cancels pending work and clears the results when the
 * trimmed text is shorter than two characters; otherwise it waits 150 ms, builds a prefix
 * expression and loads the first page. loadMore appends the next page, keyed by the last result's
 * id. Both paths share loadPage, which resolves chat titles through a cache kept for each query.
 */
package com.solravia.messenger.ui.screen.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solravia.messenger.data.local.ChatDao
import com.solravia.messenger.data.local.MessageDao
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// How many results to load per page
private const val PAGE_SIZE = 30

class SearchViewModel @Inject constructor(
    private val messageDao: MessageDao,
    private val chatDao: ChatDao,
) : ViewModel() {

    private val _results  = MutableStateFlow<List<SearchHit>>(emptyList())
    val results: StateFlow<List<SearchHit>> = _results.asStateFlow()

    private val _hasMore  = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loading  = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private var debounceJob:    Job? = null
    private var currentQuery    = ""
    private var ftsExpr         = ""
    private var loadJob:        Job? = null

    // Memoize chat titles to avoid repeated DB lookups
    private val titleCache = mutableMapOf<Long, String>()

    fun query(text: String) {
        debounceJob?.cancel()
        loadJob?.cancel()
        currentQuery = text.trim()
        // A one-character query such as "a" returns here with empty results and starts no load.
        if (currentQuery.length < 2) {
            _results.value = emptyList()
            _hasMore.value = false
            return
        }
        debounceJob = viewModelScope.launch {
            delay(150) // 150ms debounce
            // Quote marks are stripped and a trailing star is added, so "hi" becomes hi*.
            ftsExpr = currentQuery.replace("\"", "") + "*"
            // Titles are re-read once for each new query instead of kept across searches.
            titleCache.clear()
            loadPage(null, append = false)
        }
    }

    fun loadMore() {
        if (_loading.value || !_hasMore.value) return
        // With no results there is no id to page from, so nothing loads.
        val lastId = _results.value.lastOrNull()?.id ?: return
        loadJob = viewModelScope.launch { loadPage(lastId, append = true) }
    }

    private suspend fun loadPage(beforeId: Long?, append: Boolean) {
        _loading.value = true
        val rows = runCatching {
            // Any thrown failure yields an empty page, which also sets hasMore to false.
            messageDao.search(ftsExpr, PAGE_SIZE, beforeId)
        }.getOrElse { emptyList() }

        val hits = rows.map { m ->
            val title = titleCache.getOrPut(m.chatId) {
                // Uses the chat title, then the peer display name, then a placeholder when the
                // chat row is missing.
                chatDao.byId(m.chatId)?.let { it.title ?: it.peerDisplayName } ?: "Chat #${m.chatId}"
            }
            SearchHit(m.id, m.chatId, title, m.body, m.createdAt)
        }

        _results.value = if (append) _results.value + hits else hits
        // A full page of 30 rows means more may exist; 29 or fewer ends paging.
        _hasMore.value = rows.size == PAGE_SIZE
        _loading.value = false
    }
}
