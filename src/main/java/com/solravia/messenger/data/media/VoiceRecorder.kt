package com.solravia.messenger.data.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/** A finished voice note: an AAC file in an MPEG-4 container. */
data class Recording(val file: File, val mime: String, val durationMs: Long)

/** Records voice notes from the microphone into new files in the cache dir. */
class VoiceRecorder @Inject constructor(@ApplicationContext private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    /** Throws when the recorder cannot start (e.g. no microphone permission); nothing is left behind then. */
    fun start() {
        val f = File.createTempFile("voice_", ".m4a", ctx.cacheDir)
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            f.delete()
            throw e
        }
        recorder = r
        file = f
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Ends the recording. Null, with the file deleted, when it failed or holds no bytes. */
    fun stop(): Recording? {
        val r = recorder ?: return null
        val f = file!!
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        recorder = null
        file = null
        // stop() throws when no audio was captured, e.g. when called right after start().
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        if (!stopped || !f.exists() || f.length() == 0L) {
            f.delete()
            return null
        }
        return Recording(f, "audio/mp4", durationMs)
    }

    /** Ends the recording and throws it away. */
    fun cancel() {
        stop()?.file?.delete()
    }
}
