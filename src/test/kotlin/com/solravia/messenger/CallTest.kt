/*
 * Robolectric tests of voice and video calls. Peers send signalling frames over the stub's
 * WebSocket and read the app's frames with next. The app's CallManager is taken from the
 * activity's CallViewModel and inspected through its private fields, such as the peer connection,
 * TURN credentials and camera flag. The outgoing test covers a hang-up during setup, ICE in both
 * directions, mute, speaker and a video call with a camera switch. The incoming test accepts one
 * call, turns a second caller away as busy, and shows the remote end.
 */
package com.solravia.messenger

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.media.AudioManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.call.CallManager
import com.solravia.messenger.call.CallState
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.data.remote.WsConnectionState
import com.solravia.messenger.ui.screen.call.CallViewModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate

/** Job 17: calls from the DM screen and from peers, signalled through the stub. */
@RunWith(AndroidJUnit4::class)
class CallTest {
    @get:Rule val compose = appComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Minimal SDP bodies with one audio m-line, and with a video m-line added, used for the peers'
     * offers and answers.
     */
    private val audioSdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n"
    private val videoSdp = audioSdp + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n"

    @Test
    fun outgoingVoiceThenVideoCallFromTheDm() {
        val me = Peer("Ann", publishKey = false)
        val bob = Peer("Bob").connect()
        bob.startDm(me)
        // Both permissions are granted up front so the call buttons start calls without a
        // permission prompt.
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA)
        launchSignedIn(me).use { scenario ->
            compose.waitForText("Bob")
            // Waits until the app's WebSocket is connected, so frames from peers reach it.
            val calls = connectedCallManager(scenario)
            // hung up while the TURN credentials are still fetched: no connection, no offer
            calls.callUser(bob.id)
            // Hangs up straight away, before the connection is built.
            calls.hangup()
            // Bob still gets a call_end with reason "ended".
            assertEquals("ended", bob.next("call_end").str("reason"))
            compose.waitForText("Call ended")
            compose.waitFor(10) { compose.onAllNodesWithText("Call ended").fetchSemanticsNodes().isEmpty() }
            // A null pc shows that no peer connection was kept after the early hang-up.
            assertTrue(calls.field("pc") == null && bob.frames.none { it.str("type") == "call_offer" })
            compose.openChat("Bob")
            tap("Голосовой звонок")
            compose.waitForText("Calling…")
            val offer = bob.next("call_offer")
            val callId = offer.str("call_id")
            // A voice call offers audio only.
            assertTrue("m=audio " in offer.sdp() && "m=video" !in offer.sdp())
            // the stub's TURN credentials were fetched before the connection was built
            assertEquals(bob.call("GET", "turn")["urls"]!!.jsonArray.map { it.jsonPrimitive.content },
                calls.field("turnCreds")!!.field("urls"))
            // ICE both ways: the app's candidate reaches Bob; Bob's, before and after the answer, reach the engine
            assertEquals(callId, bob.next("call_ice").str("call_id"))
            // This candidate arrives before the answer, so the app has to hold it until the remote
            // description is set.
            bob.ice(me.id, callId, "candidate:early")
            bob.signal("call_answer", me.id, callId, sdp(audioSdp))
            // Substring match: any text containing "0:0" passes.
            compose.waitForText("0:0", substring = true)
            bob.ice(me.id, callId, "candidate:late")
            // remoteCandidates locks the engine object and reads its candidate list, so both the
            // early and the late candidate must arrive.
            compose.waitFor(10) { remoteCandidates(calls) == setOf("candidate:early", "candidate:late") }

            tap("Mute")
            compose.waitFor(5) { (calls.state.value as CallState.Active).muted }
            tap("Speaker")
            // The speaker toggle is checked on the system AudioManager.
            compose.waitFor(5) { app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn }
            tap("Hang up")
            val end = bob.next("call_end")
            // Comparing pairs checks the call id and the reason in one assert.
            assertEquals(callId to "ended", end.str("call_id") to end.str("reason"))
            compose.waitForText("Call ended")
            compose.waitFor(10) { compose.onAllNodesWithText("Call ended").fetchSemanticsNodes().isEmpty() }

            tap("Видеозвонок")
            compose.waitForText("Video calling…")
            val video = bob.next("call_offer")
            // str reads the primitive's content, so a JSON true reads as "true".
            assertTrue("m=video " in video.sdp() && video.str("video") == "true")
            bob.signal("call_answer", me.id, video.str("call_id"), sdp(videoSdp))
            // A video call starts with the front camera, and the switch must turn it off.
            assertEquals(true, calls.field("usingFrontCamera"))
            tap("Switch camera")
            compose.waitFor(5) { calls.field("usingFrontCamera") == false }
            tap("Hang up")
            assertEquals(video.str("call_id"), bob.next("call_end").str("call_id"))
        }
    }

    @Test
    fun incomingCallIsAcceptedAndASecondCallerGetsBusy() {
        val me = Peer("Dan", publishKey = false)
        val eve = Peer("Eve").connect()
        val fay = Peer("Fay").connect()
        launchSignedIn(me).use { scenario ->
            compose.waitForText("Messages")
            val calls = connectedCallManager(scenario)
            // The caller chooses the call id "in-1", and the app must use it in its answer.
            eve.signal("call_offer", me.id, "in-1", sdp(audioSdp))
            compose.waitForText("Входящий звонок")
            compose.waitForDescription("Decline")
            tap("Accept")
            // Accepting sends an answer with audio for the offered audio-only SDP.
            val answer = eve.next("call_answer")
            assertTrue(answer.str("call_id") == "in-1" && "m=audio " in answer.sdp())
            compose.waitForText("0:0", substring = true)

            // a second caller during the call is turned away; the call goes on
            fay.signal("call_offer", me.id, "in-2", sdp(audioSdp))
            // A second offer during an active call gets call_end with reason "busy" and the second
            // call's id.
            val busy = fay.next("call_end")
            assertEquals("in-2" to "busy", busy.str("call_id") to busy.str("reason"))
            // The active call is still the first one.
            assertEquals("in-1", (calls.state.value as CallState.Active).callId)

            eve.signal("call_end", me.id, "in-1")
            // A peer's call_end shows the reason text "remote_ended".
            compose.waitForText("remote_ended")
        }
    }

    /**
     * Waiting first avoids a click on a node that is not on screen yet.
     */
    private fun tap(description: String) {
        compose.waitForDescription(description)
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** The app's CallManager (through the overlay's view model), once its WebSocket is up. */
    private fun connectedCallManager(scenario: ActivityScenario<MainActivity>): CallManager {
        var vm: CallViewModel? = null
        // The activity is the owner, so ViewModelProvider returns the same CallViewModel the
        // overlay uses.
        scenario.onActivity { vm = ViewModelProvider(it)[CallViewModel::class.java] }
        val calls = vm!!.field("callManager") as CallManager
        // Up to 20 seconds are allowed for the connection before the test sends any frames.
        compose.waitFor(20) { (calls.field("ws") as WsClient).state.value == WsConnectionState.Connected }
        return calls
    }

    /** Candidates the stand-in engine was given on the current connection. */
    private fun remoteCandidates(calls: CallManager) = calls.field("pc")!!.let { pc ->
        synchronized(pc) { (pc.field("remoteCandidates") as List<*>).map { (it as IceCandidate).sdp }.toSet() } }

    /**
     * The "sdp" field is an object whose own "sdp" field holds the text.
     */
    private fun JsonObject.sdp() = this["sdp"]!!.jsonObject.str("sdp")
    private fun sdp(text: String) = "sdp" to buildJsonObject { put("sdp", text) }

    /**
     * The extra pairs are added last, so they replace any base key of the same name.
     */
    private fun Peer.signal(type: String, to: Long, callId: String, vararg extra: Pair<String, JsonElement>) = send(
        JsonObject(mapOf("type" to JsonPrimitive(type), "to_user_id" to JsonPrimitive(to), "call_id" to JsonPrimitive(callId)) + extra).toString())

    /**
     * sdpMid "0" and index 0 point at the audio m-line, which carries a=mid:0 in both SDP bodies.
     */
    private fun Peer.ice(to: Long, callId: String, candidate: String) = signal("call_ice", to, callId,
        "ice" to buildJsonObject { put("sdpMid", "0"); put("sdpMLineIndex", 0); put("candidate", candidate) })
}
