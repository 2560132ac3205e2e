package com.solravia.messenger.update

import kotlinx.serialization.Serializable

/**
 * Decoding fails without version and url; fields that have defaults may be left out of the input.
 */
@Serializable
data class VersionManifest(
    /** Версия приложения */
    val version: String,
    /** Числовой код версии; опционально */
    val versionCode: Int? = null,
    /** URL скачивания */
    val url: String,
    val changelog: String = "",
    /** SHA-256 загружаемого файла для верификации */
    val sha256: String? = null,
    /** Минимальная поддерживаемая версия */
    val minSupported: String? = null,
)
