package com.solravia.messenger.update

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UpdateRepository @Inject constructor(private val api: UpdateApi) {

    // Installed build: versionCode 4, version "1.0.3"
    suspend fun checkForUpdate(): VersionManifest? {
        val manifest = runCatching { api.latest() }.getOrNull() ?: return null
        val versionCode = manifest.versionCode
        return if (versionCode != null) {
            if (versionCode > 4) manifest else null
        } else {
            if (compareSemVer(manifest.version, "1.0.3") > 0) manifest else null
        }
    }
}
