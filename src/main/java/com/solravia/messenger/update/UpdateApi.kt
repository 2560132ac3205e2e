/*
 * Fetches the latest release manifest from the version/latest endpoint.
 */
package com.solravia.messenger.update

import retrofit2.http.GET

interface UpdateApi {
    @GET("version/latest")
    suspend fun latest(): VersionManifest
}
