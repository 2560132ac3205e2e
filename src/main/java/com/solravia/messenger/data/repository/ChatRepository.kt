/*
 * Keeps the local chat and message tables in step with the server, and sends outgoing messages
 * end-to-end encrypted when keys are available. From construction onward, socket events are
 * collected on the repository's own IO scope and handed to WsEventCollector. Refresh calls pull
 * chats and messages over REST and store them through the DAOs. Every message stored here first
 * passes through decode, so the database holds plaintext bodies or a placeholder. Sends try the
 * WebSocket first and fall back to a REST post whose returned message is decoded and stored; the
 * UI reads the tables through Flow wrappers that take this repository.
 */
package com.solravia.messenger.data.repository

import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.crypto.EncryptedPayload
import com.solravia.messenger.data.local.ChatDao
import com.solravia.messenger.data.local.ChatEntity
import com.solravia.messenger.data.local.MessageDao
import com.solravia.messenger.data.local.MessageEntity
import com.solravia.messenger.data.local.TokenStore
import com.solravia.messenger.data.media.MediaRepository
import com.solravia.messenger.data.media.SimpleSounds
import com.solravia.messenger.data.remote.AddMemberRequest
import com.solravia.messenger.data.remote.ChatApi
import com.solravia.messenger.data.remote.CreateChatRequest
import com.solravia.messenger.data.remote.CreateGroupChatRequest
import com.solravia.messenger.data.remote.MessageDto
import com.solravia.messenger.data.remote.RecipientPayloadDto
import com.solravia.messenger.data.remote.SendMessageRequest
import com.solravia.messenger.data.remote.UserDto
import com.solravia.messenger.data.remote.WsClient
import com.solravia.messenger.notify.ActiveChatTracker
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Scoped as a singleton, so the socket collection started in init runs once per injection
 * component rather than once per consumer.
 */
@Singleton
class ChatRepository @Inject constructor(
    private val api: ChatApi,
    internal val chatDao: ChatDao,
    internal val messageDao: MessageDao,
    internal val ws: WsClient,
    private val keys: KeyRepository,
    internal val tokenStore: TokenStore,
    internal val sounds: SimpleSounds,
    internal val activeChat: ActiveChatTracker,
    private val media: MediaRepository,
    private val crypto: ChatCrypto,
) {
    /** Отдельный scope репозитория — живёт в синглтоне, сбор ws.events никогда не завершается. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // The collector gets this repository and the shared scope; it is built once and reused for
        // every event.
        val collector = WsEventCollector(this, scope)
        scope.launch {
            ws.events.collect { evt ->
                // One failing event is logged and skipped, so it cannot end the collection.
                runCatching { collector.emit(evt) }.onFailure { e -> e.printStackTrace() }
            }
        }
    }

    /** Расшифровывает E2E-сообщение (если нужно) в entity с уже plaintext-телом.
     *  Для не-зашифрованных просто пробрасывает server body. Авто-получение публика
     *  собеседника / группы через KeyRepository.
     */
    internal suspend fun decode(dto: MessageDto): MessageEntity {
        // The encrypted path is taken only when the flag is exactly 1 and both ciphertext and
        // nonce are present. Otherwise the message is stored as the server sent it, including an
        // is_encrypted 1 message missing its nonce.
        if (dto.is_encrypted == 1 && dto.ciphertext != null && dto.nonce != null) {
            val myId = tokenStore.userId
            // A chat missing from the local DB counts as a DM, as sendAttachment and send treat it.
            val isDm = chatDao.byId(dto.chat_id)?.isGroup != true
            // Своё сообщение в ЛС расшифровываем через dmPeerPub(chatId); своё в группе и
            // любое чужое — через userPub(sender).
            val useDmWay = dto.sender_id == myId && isDm
            val peerPub = if (useDmWay) keys.dmPeerPub(dto.chat_id) else keys.userPub(dto.sender_id)
            // If no public key is found or decryption throws, the body becomes the literal
            // "[encrypted]". The message is still stored and shown rather than dropped.
            val decoded = peerPub?.let {
                runCatching {
                    crypto.decryptFrom(
                        peerPublic = it,
                        payload = EncryptedPayload(dto.ciphertext, dto.nonce),
                    )
                }.getOrNull()
            } ?: "[encrypted]"
            // The attachment key fields keep their received, still-encrypted values; this method
            // does not open them.
            return dto.toEntity().copy(
                body = decoded,
                isEncrypted = true,
                attKeyCt = dto.att_key_ct,
                attKeyNonce = dto.att_key_nonce,
            )
        }
        return dto.toEntity()
    }

    /** Шлёт read receipt на последнее сообщение чата.
     *  Если sendReadReceipts выключен — ничего не отправляем. */
    suspend fun markRead(chatId: Long) {
        if (!tokenStore.sendReadReceipts) return
        // A chat with no stored messages sends nothing. Otherwise the receipt names the highest
        // message id stored locally, not the one on screen.
        val topId = messageDao.maxIdForChat(chatId) ?: return
        ws.sendRead(chatId, topId)
    }

    fun observeChats(): Flow<List<ChatSummary>> = ChatSummaryFlow(chatDao.observeAll())

    fun observeMessages(chatId: Long, currentUserId: Long): Flow<List<ChatMessage>> =
        ChatMessageFlow(messageDao.observeForChat(chatId), this, currentUserId)

    /** Removes the chat and its messages from the local database; the server is not asked. */
    suspend fun deleteChat(chatId: Long) {
        // Messages are removed before the chat row; if the second call fails, the chat remains
        // with no messages.
        messageDao.deleteForChat(chatId)
        chatDao.delete(chatId)
    }

    /** Header-инфо чата — имя, аватар и признак группы. */
    suspend fun chatHeader(chatId: Long): ChatHeaderRow? {
        // An unknown chat gives null rather than an empty header.
        val entity = chatDao.byId(chatId) ?: return null
        // The title wins when set; peerDisplayName is used only when the title is null, and both
        // null gives a null name.
        return ChatHeaderRow(
            avatarAttachmentId = entity.peerAvatarAttachmentId,
            displayName = entity.title ?: entity.peerDisplayName,
            isGroup = entity.isGroup,
        )
    }

    data class ChatHeaderRow(
        val avatarAttachmentId: Long?,
        val displayName: String?,
        val isGroup: Boolean,
    )

    suspend fun refreshChats() {
        /**
         * Exceptions from listChats reach the caller. Chats already stored but absent from the
         * response are not removed, because this only upserts.
         */
        val resp = api.listChats()
        chatDao.upsertAll(resp.chats.map {
            // Any nonzero is_group counts as a group.
            ChatEntity(
                id = it.id, title = it.title, isGroup = it.is_group != 0, createdAt = it.created_at,
                lastMessagePreview = previewFor(it.last_message, it.last_is_encrypted == 1, it.last_attachment_kind),
                lastMessageAt = it.last_message_at,
                peerUserId = it.peer_user_id,
                peerDisplayName = it.peer_display_name,
                peerAvatarAttachmentId = it.peer_avatar_attachment_id,
            )
        })
    }

    /** Короткий label для превью чата в списке («Фото», «🔒 ...», оригинальный текст и т.д.). */
    internal fun previewFor(body: String?, isEncrypted: Boolean, attKind: String?): String? = when {
        // The order of these cases matters. A non-blank body beats every label, and an encrypted
        // blank body shows the lock even with an attachment. For example, body "  ", not
        // encrypted, kind "voice" gives the voice label, while an unknown kind gives null.
        !body.isNullOrBlank() -> body
        isEncrypted -> "🔒 Шифрованное сообщение"
        attKind == "image" -> "📷 Фото"
        attKind == "voice" -> "🎙 Голосовое"
        attKind == "file" -> "📎 Файл"
        else -> null
    }

    suspend fun refreshMessages(chatId: Long, beforeId: Long? = null) {
        // primeChat runs before the fetch and before any decode call on the fetched messages. The
        // upsert means a page loaded twice simply overwrites the same rows.
        keys.primeChat(chatId)
        val resp = api.messages(chatId, beforeId)
        messageDao.upsertAll(resp.messages.map { decode(it) })
    }

    /** Шлёт вложение: если не группа и есть peer-pub — E2E path; иначе обычный
     *  upload+POST. `caption` отправляется body-полем одновременно с медиа.
     *  Для group chats используем open path. */
    suspend fun sendAttachment(
        chatId: Long,
        bytes: ByteArray,
        mime: String,
        name: String,
        durationMs: Long? = null,
        caption: String = "",
    ) {
        val chat = chatDao.byId(chatId)
        // A chat missing locally counts as a DM here, as in decode.
        val isDm = chat?.isGroup != true
        // Groups never get a peer key, so group attachments always take the open path.
        val peerPub = if (isDm) keys.dmPeerPub(chatId) else null

        // Группа или нет peer-pub (контакт без публичного ключа): передаём файл открытым.
        if (peerPub == null) {
            // The caption goes through send, so a non-empty caption may still be encrypted there
            // while the file bytes stay open.
            val uploaded = media.uploadBytes(bytes, mime, name, durationMs)
            send(chatId, body = caption, attachmentId = uploaded.id)
            return
        }

        // DM E2E: случайный ключ секретбокса, байты шифруем локально, ключ — для адресата.
        val key = crypto.newSecretBoxKey()
        val sealed = crypto.secretBoxEncrypt(key, bytes)
        // The uploaded blob is the nonce followed by the ciphertext. For example, a 24-byte nonce
        // and a 1000-byte ciphertext give 1024 bytes, with the ciphertext starting at offset 24. A
        // reader must split at the nonce length before decrypting.
        val encrypted = ByteArray(sealed.nonce.size + sealed.ciphertext.size)
        System.arraycopy(sealed.nonce, 0, encrypted, 0, sealed.nonce.size)
        System.arraycopy(sealed.ciphertext, 0, encrypted, sealed.nonce.size, sealed.ciphertext.size)

        // Only the stored name gets ".enc"; the declared mime and duration are the original ones.
        val att = media.uploadBytes(encrypted, mime, "$name.enc", durationMs = durationMs)
        // Only the symmetric key is encrypted to the peer's public key; the file itself is sealed
        // with that key alone.
        val keyEnc = crypto.encryptBytesFor(peerPub, key.key)
        // An empty caption gives no body ciphertext, so null reaches both the socket and the REST
        // request.
        val bodyEnc = if (caption.isNotEmpty()) crypto.encryptFor(peerPub, caption) else null

        val sentViaWs = ws.sendEncryptedAttachment(
            chatId = chatId,
            bodyEnc = bodyEnc,
            attachmentId = att.id,
            attKeyCt = keyEnc.ciphertextBase64,
            attKeyNonce = keyEnc.nonceBase64,
        )
        // On socket success nothing is written to the database here; only the REST fallback stores
        // the server's message.
        if (sentViaWs) { sounds.playSent(); return }

        // The plaintext body is empty, so a caption travels only as ciphertext/nonce, which are
        // null when there is no caption.
        val resp = api.send(chatId, SendMessageRequest(
            body = "",
            attachment_id = att.id,
            ciphertext = bodyEnc?.ciphertextBase64,
            nonce = bodyEnc?.nonceBase64,
            att_key_ct = keyEnc.ciphertextBase64,
            att_key_nonce = keyEnc.nonceBase64,
        ))
        // The returned message is decoded like any incoming one, so its caption is stored as
        // plaintext.
        messageDao.upsert(decode(resp.message))
        sounds.playSent()
    }

    suspend fun createDirectChat(otherUserId: Long): Long {
        val response = api.createDirect(CreateChatRequest(otherUserId))
        // A failed refresh is swallowed so the new chat id is still returned, though the local
        // list may be stale.
        runCatching { refreshChats() }
        return response.chat_id
    }

    suspend fun createGroupChat(title: String, memberIds: List<Long>): Long {
        val response = api.createGroup(
            CreateGroupChatRequest(title, memberIds),
        )
        // Same as createDirectChat: the refresh is best-effort and the id is returned regardless.
        runCatching { refreshChats() }
        return response.chat_id
    }

    /**
     * Fetched live on each call; members are not cached in the database.
     */
    suspend fun members(chatId: Long): List<UserDto> = api.members(chatId).members

    suspend fun addMember(chatId: Long, userId: Long) {
        // Only the server is changed here; the local chat rows stay as they were until a later
        // refresh.
        api.addMember(chatId, AddMemberRequest(userId))
    }

    suspend fun removeMember(chatId: Long, userId: Long) {
        api.removeMember(chatId, userId)
    }

    suspend fun searchUsers(query: String): List<UserDto> =
        api.searchUsers(query).users

    suspend fun send(chatId: Long, body: String, attachmentId: Long? = null) {
        // E2E если текст + получатели имеют публичные ключи (DM либо группа).
        // Если body пустой (только attachment) или публик недоступен — шлём plaintext.
        if (body.isNotEmpty()) {
            // A chat missing locally counts as a DM, since only an explicit isGroup true selects
            // the group path.
            val isGroup = chatDao.byId(chatId)?.isGroup == true
            if (isGroup) {
                // A null result skips the group branch and ends in the plaintext path below, so
                // the text is sent in the clear.
                val recipients = keys.encryptForGroup(chatId, body)
                if (recipients != null) {
                    if (ws.sendGroupEncrypted(chatId = chatId, perRecipient = recipients, attachmentId = attachmentId)) {
                        sounds.playSent(); return
                    }
                    // User ids become string map keys for the request body, e.g. user 42 becomes
                    // "42".
                    val restRecipients = recipients.entries.associate { (userId, payload) ->
                        userId.toString() to RecipientPayloadDto(
                            ct = payload.ciphertextBase64,
                            nonce = payload.nonceBase64,
                        )
                    }
                    // The body is left empty so the server receives only the per-recipient
                    // ciphertexts.
                    val response = api.send(chatId, SendMessageRequest(
                        body = "",
                        attachment_id = attachmentId,
                        recipients = restRecipients,
                    ))
                    messageDao.upsert(decode(response.message))
                    sounds.playSent()
                    return
                }
            } else {
                // A null payload falls through to the plaintext path, as in the group case.
                val payload = keys.encryptForDm(chatId, body)
                if (payload != null) {
                    if (ws.sendEncrypted(chatId = chatId, enc = payload, attachmentId = attachmentId)) {
                        sounds.playSent()
                        return
                    }
                    // REST fallback с полями ciphertext/nonce.
                    val response = api.send(chatId, SendMessageRequest(
                        body = "",
                        attachment_id = attachmentId,
                        ciphertext = payload.ciphertextBase64,
                        nonce = payload.nonceBase64,
                    ))
                    messageDao.upsert(decode(response.message))
                    sounds.playSent()
                    return
                }
            }
        }
        // Reached for an empty body or when no encryption payload was produced. Every path that
        // returns plays the sent sound once.
        if (ws.send(chatId, body, attachmentId)) { sounds.playSent(); return }
        val response = api.send(chatId, SendMessageRequest(body, attachment_id = attachmentId))
        messageDao.upsert(decode(response.message))
        sounds.playSent()
    }

    /**
     * With no attachment, every attachment field is null. The body is the server's; decode
     * replaces it for encrypted messages.
     */
    private fun MessageDto.toEntity(): MessageEntity = MessageEntity(
        id = id, chatId = chat_id, senderId = sender_id, body = body,
        createdAt = created_at,
        attachmentId = attachment?.id,
        attachmentKind = attachment?.kind,
        attachmentMime = attachment?.mime,
        attachmentSize = attachment?.size,
        attachmentWidth = attachment?.width,
        attachmentHeight = attachment?.height,
        attachmentDurationMs = attachment?.duration_ms,
        attachmentOriginalName = attachment?.original_name,
        deliveredAt = delivered_at,
        readAt = read_at,
        attKeyCt = att_key_ct,
        attKeyNonce = att_key_nonce,
    )

    /**
     * isOutgoing is true only when the stored sender id equals the id passed in.
     */
    internal fun toDomain(e: MessageEntity, currentUserId: Long): ChatMessage = with(e) { ChatMessage(
        id = id, chatId = chatId, senderId = senderId, body = body,
        createdAt = createdAt,
        isOutgoing = senderId == currentUserId,
        attachment = attachmentId?.let {
            // An attachment object is built only when attachmentId is set. Missing kind, mime and
            // size default to "file", "application/octet-stream" and 0.
            AttachmentInfo(
                id = it,
                kind = attachmentKind ?: "file",
                mime = attachmentMime ?: "application/octet-stream",
                size = attachmentSize ?: 0L,
                width = attachmentWidth,
                height = attachmentHeight,
                durationMs = attachmentDurationMs,
                originalName = attachmentOriginalName,
            )
        },
        isEncrypted = isEncrypted,
        deliveredAt = deliveredAt,
        readAt = readAt,
        attKeyCt = attKeyCt,
        attKeyNonce = attKeyNonce,
    ) }
}
