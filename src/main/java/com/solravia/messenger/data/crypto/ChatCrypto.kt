package com.solravia.messenger.data.crypto

import android.util.Base64
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import com.goterl.lazysodium.interfaces.SecretBox
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Message encryption with libsodium. crypto_box (X25519 + XSalsa20-Poly1305) between my identity
 * secret key and a peer's public key, each call with a fresh random nonce; secretbox with a random
 * one-off key for attachment bytes.
 *
 * Key and nonce sizes are checked before each native call, since libsodium reads fixed lengths
 * from the arrays it is given.
 */
@Singleton
class ChatCrypto @Inject constructor(
    private val sodium: LazySodiumAndroid,
    private val store: CryptoStore,
) {
    class SecretBoxKey(val key: ByteArray)

    class SecretBoxSealed(val nonce: ByteArray, val ciphertext: ByteArray)

    fun encryptFor(peerPublic: ByteArray, text: String): EncryptedPayload =
        encryptBytesFor(peerPublic, text.toByteArray(Charsets.UTF_8))

    /** Throws when the payload was not made for this key pair or was altered. */
    fun decryptFrom(peerPublic: ByteArray, payload: EncryptedPayload): String =
        String(decryptBytesFrom(peerPublic, payload), Charsets.UTF_8)

    fun encryptBytesFor(peerPublic: ByteArray, bytes: ByteArray): EncryptedPayload {
        require(peerPublic.size == Box.PUBLICKEYBYTES) { "bad public key size" }
        val nonce = sodium.nonce(Box.NONCEBYTES)
        val ct = ByteArray(bytes.size + Box.MACBYTES)
        check(sodium.cryptoBoxEasy(ct, bytes, bytes.size.toLong(), nonce, peerPublic, store.identity().secretKey)) {
            "crypto_box_easy failed"
        }
        return EncryptedPayload(b64(ct), b64(nonce))
    }

    fun decryptBytesFrom(peerPublic: ByteArray, payload: EncryptedPayload): ByteArray {
        require(peerPublic.size == Box.PUBLICKEYBYTES) { "bad public key size" }
        val ct = Base64.decode(payload.ciphertextBase64, Base64.NO_WRAP)
        val nonce = Base64.decode(payload.nonceBase64, Base64.NO_WRAP)
        require(nonce.size == Box.NONCEBYTES && ct.size >= Box.MACBYTES) { "bad payload" }
        val plain = ByteArray(ct.size - Box.MACBYTES)
        check(sodium.cryptoBoxOpenEasy(plain, ct, ct.size.toLong(), nonce, peerPublic, store.identity().secretKey)) {
            "crypto_box_open_easy failed"
        }
        return plain
    }

    fun newSecretBoxKey(): SecretBoxKey =
        SecretBoxKey(ByteArray(SecretBox.KEYBYTES).also { sodium.cryptoSecretBoxKeygen(it) })

    fun secretBoxEncrypt(key: SecretBoxKey, bytes: ByteArray): SecretBoxSealed {
        require(key.key.size == SecretBox.KEYBYTES) { "bad secretbox key size" }
        val nonce = sodium.nonce(SecretBox.NONCEBYTES)
        val ct = ByteArray(bytes.size + SecretBox.MACBYTES)
        check(sodium.cryptoSecretBoxEasy(ct, bytes, bytes.size.toLong(), nonce, key.key)) { "secretbox failed" }
        return SecretBoxSealed(nonce, ct)
    }

    /** Opens what [secretBoxEncrypt] sealed; throws when the key is wrong or the bytes altered. */
    fun secretBoxDecrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        require(key.size == SecretBox.KEYBYTES && nonce.size == SecretBox.NONCEBYTES) { "bad key or nonce size" }
        require(ciphertext.size >= SecretBox.MACBYTES) { "ciphertext too short" }
        val plain = ByteArray(ciphertext.size - SecretBox.MACBYTES)
        check(sodium.cryptoSecretBoxOpenEasy(plain, ciphertext, ciphertext.size.toLong(), nonce, key)) {
            "secretbox open failed"
        }
        return plain
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        /**
         * A short text two people can compare to check a key: the first 16 bytes of the key's
         * SHA-256 as hex in groups of 4, e.g. "1a2b 3c4d 5e6f 7081 92a3 b4c5 d6e7 f809".
         */
        fun fingerprint(publicKey: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(16)
                .joinToString("") { "%02x".format(it) }
                .chunked(4).joinToString(" ")
    }
}
