/*
 * Wraps the list of users that a user search returns, decoded with kotlinx.serialization.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchUsersResponse(val users: List<UserDto>)
