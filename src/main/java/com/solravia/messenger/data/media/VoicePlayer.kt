package com.solravia.messenger.data.media

import android.media.MediaPlayer
import javax.inject.Inject

/** Plays one voice note at a time from a URL or local file path. */
class VoicePlayer @Inject constructor() {
    private var player: MediaPlayer? = null

    /**
     * Stops whatever plays now and starts [url]. [onDone] runs once when playback ends or fails,
     * but not after [stop] or a newer [play].
     */
    fun play(url: String, onDone: () -> Unit) {
        stop()
        val p = MediaPlayer()
        player = p
        val finish = {
            if (player === p) {
                player = null
                p.release()
                onDone()
            }
        }
        p.setOnPreparedListener { it.start() }
        p.setOnCompletionListener { finish() }
        p.setOnErrorListener { _, _, _ -> finish(); true }
        try {
            p.setDataSource(url)
            p.prepareAsync()
        } catch (e: Exception) {
            finish()
        }
    }

    fun stop() {
        val p = player ?: return
        player = null
        runCatching { p.stop() }
        p.release()
    }
}
