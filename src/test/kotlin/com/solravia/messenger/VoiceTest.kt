/*
 * Records a voice note in a group chat and follows it through to playback. The test grants
 * RECORD_AUDIO, stands in for the microphone by writing bytes into the recorder's voice_ file, and
 * advances Robolectric's clock 3 s before tapping Stop. The peer receives the sent message over
 * its socket, and the attachment's kind, duration and downloaded bytes are checked. Playback is
 * observed through ShadowMediaPlayer: a create listener collects every player, and media info is
 * registered for the upload URL so that a player can prepare it.
 */
package com.solravia.messenger

import android.Manifest
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Job 12: a voice note is recorded, sent with its duration, then played and stopped. */
@RunWith(AndroidJUnit4::class)
class VoiceTest {
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun recordedNoteIsSentWithItsDurationAndPlaysUntilStopped() {
        val me = Peer("Vic", publishKey = false)
        val peer = Peer("Wes").connect()
        peer.startGroup("Band", me)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Registered before launch so that every player created is captured; single() below
        // requires that exactly one was created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        launchSignedIn(me).use {
            compose.openChat("Band")
            compose.onNodeWithContentDescription("Record voice").performClick()
            compose.waitForText("Recording…")
            // The microphone: bytes land in the recorder's new file in the cache dir.
            val voice = ByteArray(3000) { it.toByte() }
            // single() fails if recording created no voice_ file or more than one.
            app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single().writeBytes(voice)
            SystemClock.sleep(3_000) // Robolectric's clock: the user speaks for 3 s
            compose.onNodeWithContentDescription("Stop").performClick()

            val att = peer.next("message")["message"]!!.jsonObject["attachment"]!!.jsonObject
            assertEquals("voice", att["kind"]!!.jsonPrimitive.content)
            // The range accepts up to 2 s above the 3 s that was slept.
            assertTrue(att["duration_ms"]!!.jsonPrimitive.long in 3_000..5_000)
            assertArrayEquals(voice, peer.download(att["id"]!!.jsonPrimitive.long))
            val url = BuildConfig.API_BASE_URL + "uploads/" + att["id"]!!.jsonPrimitive.long
            // MediaInfo gives the source a 60 000 ms duration and no preparation delay; without
            // registered info for this URL the shadow player cannot prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(60_000, 0))

            compose.waitForDescription("Play")
            compose.onNodeWithContentDescription("Play").performClick()
            compose.waitForDescription("Stop")
            val player = players.single()
            assertEquals(DataSource.toDataSource(url), player.dataSource)
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            compose.onNodeWithContentDescription("Stop").performClick()
            compose.waitForDescription("Play")
            // END is the state a released player reaches, so Stop must release the player, not
            // just pause it.
            assertEquals(ShadowMediaPlayer.State.END, player.state)
        }
    }
}
