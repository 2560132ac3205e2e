package com.solravia.messenger.data.crypto

/** A crypto_box result as it travels: Base64 (NO_WRAP) ciphertext and nonce. */
data class EncryptedPayload(val ciphertextBase64: String, val nonceBase64: String)
