package com.solravia.messenger.data.media

import android.content.Context
import com.goterl.lazysodium.interfaces.SecretBox
import com.solravia.messenger.data.crypto.ChatCrypto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Decrypted copies of end-to-end encrypted attachments, one file per attachment id in the cache
 * dir. The uploaded blob is the secretbox nonce followed by the ciphertext.
 */
@Singleton
class EncryptedAttachmentCache @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val client: OkHttpClient,
    private val crypto: ChatCrypto,
) {
    private val dir get() = File(ctx.cacheDir, "decrypted")

    /** The decrypted file of [attachmentId], downloading and opening it on first use; throws on failure. */
    suspend fun ensure(attachmentId: Long, url: String, key: ByteArray): File = withContext(Dispatchers.IO) {
        val out = File(dir, "att_$attachmentId")
        if (out.exists()) return@withContext out
        val blob = client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
            resp.body!!.bytes()
        }
        if (blob.size < SecretBox.NONCEBYTES) throw IOException("attachment blob too short")
        val plain = crypto.secretBoxDecrypt(
            key,
            blob.copyOfRange(0, SecretBox.NONCEBYTES),
            blob.copyOfRange(SecretBox.NONCEBYTES, blob.size),
        )
        // Written beside the target and renamed into place, so an interrupted write never leaves
        // a partial file that the exists() check above would hand out.
        dir.mkdirs()
        val tmp = File.createTempFile("att_$attachmentId", ".part", dir)
        tmp.writeBytes(plain)
        if (!tmp.renameTo(out)) { tmp.delete(); throw IOException("cannot write ${out.path}") }
        out
    }
}
