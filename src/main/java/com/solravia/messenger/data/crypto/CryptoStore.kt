package com.solravia.messenger.data.crypto

import android.content.Context
import android.util.Base64
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * This device's X25519 identity key pair. It is made on the first [identity] call and kept in
 * SharedPreferences, so it survives restarts until [clear].
 */
@Singleton
class CryptoStore @Inject constructor(
    @ApplicationContext ctx: Context,
    private val sodium: LazySodiumAndroid,
) {
    class Identity(val publicKey: ByteArray, val secretKey: ByteArray) {
        val publicKeyBase64: String get() = Base64.encodeToString(publicKey, Base64.NO_WRAP)
    }

    private val prefs = ctx.getSharedPreferences("crypto_identity", Context.MODE_PRIVATE)
    private var cached: Identity? = null

    /** Synchronized so two first callers cannot each mint and store a different key pair. */
    @Synchronized
    fun identity(): Identity {
        cached?.let { return it }
        val pub = prefs.getString(KEY_PUBLIC, null)
        val sec = prefs.getString(KEY_SECRET, null)
        val id = if (pub != null && sec != null) {
            Identity(Base64.decode(pub, Base64.NO_WRAP), Base64.decode(sec, Base64.NO_WRAP))
        } else {
            val p = ByteArray(Box.PUBLICKEYBYTES)
            val s = ByteArray(Box.SECRETKEYBYTES)
            check(sodium.cryptoBoxKeypair(p, s)) { "crypto_box_keypair failed" }
            // commit, not apply: the key must be on disk before the public half is published.
            prefs.edit()
                .putString(KEY_PUBLIC, Base64.encodeToString(p, Base64.NO_WRAP))
                .putString(KEY_SECRET, Base64.encodeToString(s, Base64.NO_WRAP))
                .commit()
            Identity(p, s)
        }
        cached = id
        return id
    }

    /** Forgets the key pair; the next [identity] call makes a new one. */
    @Synchronized
    fun clear() {
        cached = null
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_PUBLIC = "x25519_public"
        const val KEY_SECRET = "x25519_secret"
    }
}
