/*
 * Tests the in-app update flow against a release manifest that each test can swap on the shared
 * server. It covers compareSemVer's ordering and which manifests UpdateRepository offers. It also
 * runs a full download from the UI: a wrong checksum fails, a retry succeeds, and Install either
 * hands the file to the package installer or asks for the unknown-apps permission. The test plays
 * DownloadManager itself and advances the paused main looper so that the view model's polling sees
 * each state. restoreManifest puts back the manifest captured at construction, so no swapped
 * release leaks into another test.
 */
package com.solravia.messenger

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.di.NetworkModule
import com.solravia.messenger.update.UpdateRepository
import com.solravia.messenger.update.compareSemVer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 19: the update check, download, checksum and install hand-off. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = Backend.server!!
    private val installed = server.manifest

    @After fun restoreManifest() { server.manifest = installed }

    @Test
    fun compareSemVerRanksReleasesNumerically() {
        // A pre-release ranks below its release, and each part compares as a number, so 1.0.10 is
        // above 1.0.9 and 1.10.0 is above 1.9.9.
        assertTrue(compareSemVer("1.0.0", "1.0.0-beta") > 0)
        assertTrue(compareSemVer("1.0.0-beta", "1.0.0") < 0)
        assertTrue(compareSemVer("1.0.1-rc.1", "1.0.0") > 0)
        assertTrue(compareSemVer("1.0.10", "1.0.9") > 0)
        assertTrue(compareSemVer("1.10.0", "1.9.9") > 0)
        assertEquals(0, compareSemVer("2.3.4", "2.3.4"))
    }

    @Test
    fun onlyANewerReleaseIsOffered() {
        val repo = UpdateRepository(NetworkModule.provideUpdateApi(NetworkModule.providePlainClient(), NetworkModule.provideJson()))
        fun offered(version: String, code: Int?) = runBlocking {
            server.manifest = installed.copy(version = version, versionCode = code)
            // True only when the offered release carries the version just set; a null result,
            // meaning nothing is offered, gives false.
            repo.checkForUpdate()?.version == version
        }
        // versionCode decides when present, SemVer when it is missing
        assertEquals(listOf(true, false, false), listOf(offered("1.0.2", 5), offered("2.0.0", 4), offered("1.0.4", 3)))
        // Without a code, 1.0.10 is offered while 1.0.3 is not, which a text comparison would
        // reverse, because "1" sorts before "3".
        assertEquals(listOf(true, false, false), listOf(offered("1.0.10", null), offered("1.0.3", null), offered("1.0.2", null)))
    }

    @Test
    fun badChecksumFailsRetryThenGoodDownloadIsHandedToTheInstaller() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The checksum here differs from the digest of the served file, so the first download must
        // fail verification.
        server.manifest = installed.copy(version = "1.1.0", versionCode = 5, sha256 = "00".repeat(32))
        ActivityScenario.launch(MainActivity::class.java).use {
            startDownload()
            download()
            // waitPolled is used rather than waitForText: the failure only appears after the view
            // model's next poll, and that poll needs the looper's clock moved.
            waitPolled("Update failed")
            compose.waitForText("Signature mismatch — aborting install.")
            // This copy keeps the manifest's own sha256, which the server computed from the served
            // file, so the second download passes.
            server.manifest = installed.copy(version = "1.1.0", versionCode = 5)
            compose.onNodeWithText("Retry").performClick()
            startDownload()
            val file = download()
            waitPolled("Ready to install v1.1.0")

            val pm = shadowOf(app.packageManager)
            pm.setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Install").performClick()
            // nextStartedActivity returns the intent started by the Install tap, or null if
            // nothing was started.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
            // The URI combines the FileProvider authority, the downloads path and the name of the
            // file that download() wrote.
            assertEquals("content://com.solravia.messenger.fileprovider/downloads/${file.name}", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            // With unknown-app installs disallowed, Install shows a prompt naming that setting
            // instead of starting the installer; dismissing it must leave no "Update failed" text
            // on screen.
            pm.setCanRequestPackageInstalls(false)
            compose.onNodeWithText("Install").performClick()
            compose.waitForText("Install unknown apps", substring = true)
            compose.onNodeWithText("Dismiss").performClick()
            compose.waitFor(5) { compose.onAllNodesWithText("Update failed").fetchSemanticsNodes().isEmpty() }
        }
    }

    // The view model polls DownloadManager every 500 ms of the main looper's paused clock.
    private fun waitPolled(text: String) = compose.waitFor(15) {
        // Each pass advances the paused main looper by 500 ms, which is one polling round, before
        // looking for the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun startDownload() {
        compose.waitForText("Update available — v1.1.0")
        compose.onNodeWithText("Update").performClick()
        compose.waitForText("Downloading v1.1.0…")
    }

    /** Plays DownloadManager: fetches the requested url from the stub into the request's destination. */
    private fun download(): File {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Takes the most recently queued request, so after Retry the second request is served
        // rather than the failed one.
        val req = shadowOf(dm.getRequest(dm.requestCount - 1L))
        val bytes = Backend.http.newCall(Request.Builder().url(req.uri.toString()).build()).execute().use { it.body!!.bytes() }
        req.totalSize = bytes.size.toLong()
        // Half the bytes with STATUS_RUNNING should make the next poll show 50%; for example, a
        // 1000-byte file reports 500 of 1000.
        req.bytesSoFar = bytes.size / 2L
        req.status = DownloadManager.STATUS_RUNNING
        waitPolled("50%")
        // The file is written only after the 50% check, and the status then turns SUCCESSFUL for
        // the caller's next poll to verify and offer.
        val file = File(req.destination.path!!).apply { writeBytes(bytes) }
        req.bytesSoFar = bytes.size.toLong()
        req.status = DownloadManager.STATUS_SUCCESSFUL
        return file
    }
}
