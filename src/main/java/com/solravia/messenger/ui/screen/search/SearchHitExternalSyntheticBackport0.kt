/*
 * Declares an empty class that has no fields, methods or behavior.
 */
package com.solravia.messenger.ui.screen.search

class SearchHitExternalSyntheticBackport0
