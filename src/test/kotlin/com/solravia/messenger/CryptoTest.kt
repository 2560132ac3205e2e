package com.solravia.messenger

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.crypto.CryptoStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** The rule the E2E jobs rest on: a message opens for its pair of identities only. */
@RunWith(AndroidJUnit4::class)
class CryptoTest {
    @Test
    fun boxOpensForItsRecipientOnly() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val sodium = LazySodiumAndroid(SodiumAndroid())
        val aliceStore = CryptoStore(ctx, sodium)
        val alicePub = aliceStore.identity().publicKey
        // Both stores share one prefs file: clearing it through Bob's store lets him mint his own
        // pair while Alice keeps hers cached.
        val bobStore = CryptoStore(ctx, sodium).apply { clear() }
        val bobPub = bobStore.identity().publicKey
        val alice = ChatCrypto(sodium, aliceStore)
        val bob = ChatCrypto(sodium, bobStore)

        val sealed = alice.encryptFor(bobPub, "привет, Bob")
        assertEquals("привет, Bob", bob.decryptFrom(alicePub, sealed))
        assertThrows(IllegalStateException::class.java) { bob.decryptFrom(bobPub, sealed) }
    }
}
