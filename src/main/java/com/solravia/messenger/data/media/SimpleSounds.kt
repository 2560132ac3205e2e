package com.solravia.messenger.data.media

import android.media.AudioManager
import android.media.ToneGenerator
import javax.inject.Inject
import javax.inject.Singleton

/** Short system tones for message events. Sound is a nicety, so any failure is ignored. */
@Singleton
class SimpleSounds @Inject constructor() {
    // One generator for the app's lifetime: each one holds a native audio track.
    private val tones: ToneGenerator? by lazy {
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull()
    }

    /** A message arrived in a chat that is not open. */
    fun playIncoming() = play(ToneGenerator.TONE_PROP_ACK, 150)

    fun playSent() = play(ToneGenerator.TONE_PROP_BEEP, 80)

    /** A message arrived in the chat on screen. */
    fun playReceived() = play(ToneGenerator.TONE_PROP_BEEP2, 120)

    private fun play(tone: Int, durationMs: Int) {
        runCatching { tones?.startTone(tone, durationMs) }
    }
}
