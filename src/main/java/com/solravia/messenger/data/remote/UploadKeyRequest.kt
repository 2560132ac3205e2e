/*
 * Request body with a single string field, identity_x25519; kotlinx.serialization uses the
 * snake_case property name as its key.
 */
package com.solravia.messenger.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UploadKeyRequest(
    val identity_x25519: String,
)
