/*
 * Drives the in-app update prompt by publishing UpdateState through a StateFlow. A startup check
 * yields Available; DownloadNow enqueues the APK and polls the installer until a local file
 * exists, then checks its SHA-256 before moving to ReadyToInstall; InstallNow checks the file and
 * install permission before handing off. Each action acts only in its matching state, and the
 * shared pollJob is cancelled on dismiss or on a new download.
 */
package com.solravia.messenger.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel @Inject constructor(
    private val repo: UpdateRepository,
    private val installer: ApkInstaller
) : ViewModel() {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Hidden)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private var pollJob: Job? = null

    /** Checks for a newer version and shows it as available if one exists. */
    fun checkOnStart() {
        viewModelScope.launch {
            // A null result returns early and leaves the current state untouched, so an up-to-date
            // app stays Hidden.
            val manifest = repo.checkForUpdate() ?: return@launch
            _state.value = UpdateState.Available(manifest)
        }
    }

    fun onAction(a: UpdateAction) {
        when (a) {
            UpdateAction.DownloadNow -> startDownload()
            UpdateAction.InstallNow -> install()
            UpdateAction.Dismiss -> {
                pollJob?.cancel()
                _state.value = UpdateState.Hidden
            }
            // Retry only reruns the check, so a Failed state stays visible unless a newer manifest
            // is returned.
            UpdateAction.Retry -> checkOnStart()
        }
    }

    private fun startDownload() {
        // Outside Available this returns without doing anything, so extra taps while Downloading
        // don't enqueue a second download.
        val available = _state.value as? UpdateState.Available ?: return
        val manifest = available.manifest
        val id = installer.enqueueDownload(manifest.url, manifest.version)
        _state.value = UpdateState.Downloading(manifest, progress = 0f)
        // Poll download progress every 500 ms and verify on completion.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                val file = installer.localFile(id)
                // A non-null local file is the only completion signal the loop uses.
                if (file != null) {
                    // Download complete → SHA-256 verify before going to ReadyToInstall
                    val expected = manifest.sha256
                    // A missing hash is treated like a mismatch, so an unverifiable download never
                    // reaches ReadyToInstall.
                    if (expected == null || !installer.verifySha256(file, expected)) {
                        _state.value = UpdateState.Failed(
                            manifest, "Signature mismatch — aborting install."
                        )
                        return@launch
                    }
                    _state.value = UpdateState.ReadyToInstall(manifest, id)
                    return@launch
                }
                // Unknown progress is shown as 0 rather than dropping back to a non-download
                // state.
                val p = installer.progress(id) ?: 0f
                _state.value = UpdateState.Downloading(manifest, p)
                delay(500)
            }
        }
    }

    private fun install() {
        // After a successful hand-off the state remains ReadyToInstall, so InstallNow can be
        // triggered again.
        val s = _state.value as? UpdateState.ReadyToInstall ?: return
        val file = installer.localFile(s.downloadId)
        if (file == null) {
            _state.value = UpdateState.Failed(s.manifest, "Downloaded file not found.")
            return
        }
        if (!installer.canRequestInstalls()) {
            _state.value = UpdateState.Failed(
                s.manifest,
                "App is not allowed to install packages. Enable in Settings → Install unknown apps."
            )
            return
        }
        installer.install(file)
    }
}
