/*
 * Caches users' public identity keys and chat member lists in memory, fetching them from the keys
 * API on a miss. The encrypt, decrypt and peer helpers first get a chat's members through
 * primeChat, then each member's key through userPub, and pass that key to ChatCrypto. A
 * per-session flag keeps this device's own key from being uploaded more than once. forgetSession
 * and resetIdentity reset that flag and clear the key cache.
 */
package com.solravia.messenger.data.repository

import android.util.Base64
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.crypto.CryptoStore
import com.solravia.messenger.data.crypto.EncryptedPayload
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.remote.KeysApi
import com.solravia.messenger.data.remote.UploadKeyRequest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class KeyRepository @Inject constructor(
    private val api: KeysApi,
    private val store: CryptoStore,
    private val tokenStore: TokenStore,
    private val crypto: ChatCrypto
) {
    /**
     * Set only after a successful upload, and reset by forgetSession and resetIdentity.
     */
    @Volatile private var publishedThisSession = false
    /**
     * Maps a user id to that user's decoded key; entries are not refreshed until the map is
     * cleared.
     */
    private val userPubs = ConcurrentHashMap<Long, ByteArray>()
    private val chatMembers = ConcurrentHashMap<Long, List<Long>>()

    // Uploads this device's public key once per session; failures are ignored.
    suspend fun publishMyKey() {
        if (publishedThisSession) return
        val id = store.identity()
        runCatching {
            api.upload(UploadKeyRequest(id.publicKeyBase64))
            publishedThisSession = true; userPubs[tokenStore.userId] = id.publicKey
        }
    }

    fun forgetSession() {
        publishedThisSession = false
        userPubs.clear(); chatMembers.clear()
    }

    // Wipes this device's identity, mints a new one and uploads it.
    // Returns the new fingerprint.
    suspend fun resetIdentity(): String {
        // The flag is reset before the upload, so if the upload throws it stays false and the
        // error reaches the caller, unlike in publishMyKey.
        store.clear()
        publishedThisSession = false
        userPubs.clear()
        val id = store.identity()
        api.upload(UploadKeyRequest(id.publicKeyBase64))
        publishedThisSession = true
        userPubs[tokenStore.userId] = id.publicKey
        return ChatCrypto.fingerprint(id.publicKey)
    }

    /**
     * A failed request gives null and caches nothing, so the next call tries again.
     */
    suspend fun userPub(userId: Long): ByteArray? =
        userPubs[userId] ?: runCatching { api.userKey(userId) }.getOrNull()
            ?.let { Base64.decode(it.identity_x25519, Base64.NO_WRAP) }
            ?.also { userPubs[userId] = it }

    suspend fun primeChat(chatId: Long): List<Long> {
        chatMembers[chatId]?.let { return it }
        // A failed request is not stored, so it is retried on the next call; an empty key list
        // from a successful request is cached.
        val resp = runCatching { api.chatKeys(chatId) }.getOrNull() ?: return emptyList()
        // Every member's key is cached as a side effect, so later userPub calls for them skip the
        // network.
        val ids = resp.keys.map {
            userPubs[it.user_id] = Base64.decode(it.identity_x25519, Base64.NO_WRAP)
            it.user_id
        }
        chatMembers[chatId] = ids
        return ids
    }

    // --- encrypt helpers (null => no key / peers not ready) ---

    suspend fun encryptForDm(chatId: Long, plaintext: String): EncryptedPayload? {
        val me = tokenStore.userId
        // The peer is the first member who isn't the current user; a chat listing only me gives
        // null.
        val other = primeChat(chatId).firstOrNull { it != me } ?: return null
        val pub = userPub(other) ?: return null
        return crypto.encryptFor(pub, plaintext)
    }

    suspend fun encryptForGroup(chatId: Long, plaintext: String): Map<Long, EncryptedPayload>? {
        val ids = primeChat(chatId)
        if (ids.isEmpty()) return null
        val out = LinkedHashMap<Long, EncryptedPayload>()
        for (uid in ids) {
            // Members without a key are skipped, so the map can miss recipients; my own id gets an
            // entry too if the chat lists it.
            val pub = userPub(uid) ?: continue
            out[uid] = crypto.encryptFor(pub, plaintext)
        }
        // Returns null instead of an empty map when no member had a key.
        return out.ifEmpty { null }
    }

    // --- decrypt helper ---

    suspend fun decryptFromSender(senderId: Long, payload: EncryptedPayload): String? {
        val pub = userPub(senderId) ?: return null
        // A decryption error gives null, just like a missing sender key.
        return runCatching { crypto.decryptFrom(pub, payload) }.getOrNull()
    }

    suspend fun dmPeerPub(chatId: Long): ByteArray? {
        val me = tokenStore.userId
        val other = primeChat(chatId).firstOrNull { it != me } ?: return null
        return userPub(other)
    }

    /**
     * Picks the peer the same way as encryptForDm, but does not need the peer's key.
     */
    suspend fun dmPeerId(chatId: Long): Long? {
        val me = tokenStore.userId
        return primeChat(chatId).firstOrNull { it != me }
    }

    fun myFingerprint(): String = ChatCrypto.fingerprint(store.identity().publicKey)
}
