package com.solravia.messenger.update

/** Actions the update UI can dispatch. */
sealed interface UpdateAction {
    /** Begin downloading the update APK. */
    data object DownloadNow : UpdateAction

    /** Hand the downloaded APK to the system installer. */
    data object InstallNow : UpdateAction

    /** Dismiss the update prompt. */
    data object Dismiss : UpdateAction

    /** Retry after a failure. */
    data object Retry : UpdateAction
}
