/*
 * Holds one message search result with its chat id, chat title, body and creation time.
 */
package com.solravia.messenger.ui.screen.search

data class SearchHit(val id: Long, val chatId: Long, val chatTitle: String, val body: String, val createdAt: Long)
