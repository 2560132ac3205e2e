/*
 * Returns the latest manifest only when it is newer than the installed build, otherwise null.
 */
package com.solravia.messenger.update

import com.solravia.messenger.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UpdateRepository @Inject constructor(private val api: UpdateApi) {

    // Compared with the installed build: its versionCode, else its version name.
    suspend fun checkForUpdate(): VersionManifest? {
        // A failed call gives null, so it reads as "no update".
        val manifest = runCatching { api.latest() }.getOrNull() ?: return null
        val versionCode = manifest.versionCode
        return if (versionCode != null) {
            if (versionCode > BuildConfig.VERSION_CODE) manifest else null
        } else {
            // For example, "1.3.0" against installed "1.2.9" compares 3 with 2 and returns the
            // manifest.
            if (compareSemVer(manifest.version, BuildConfig.VERSION_NAME) > 0) manifest else null
        }
    }
}
