package com.solravia.messenger

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.local.TokenStore
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 16: settings. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun showsBackendAndKeyResetsTheKeyOnConfirmAndKeepsTheReadReceiptsChoice() {
        val me = Peer("Me", publishKey = false)
        launchSignedIn(me).use {
            compose.waitForText("Messages")
            val oldKey = me.keyOf(me.id)
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.waitForText(BuildConfig.API_BASE_URL)
            compose.waitForText(ChatCrypto.fingerprint(oldKey))

            compose.onNodeWithText("Сбросить ключ шифрования").performClick()
            compose.onNodeWithText("Сбросить").performClick()
            compose.waitFor { !me.keyOf(me.id).contentEquals(oldKey) }
            compose.waitForText(ChatCrypto.fingerprint(me.keyOf(me.id)))

            compose.onNode(isToggleable()).performClick()
            compose.waitFor { !TokenStore(ApplicationProvider.getApplicationContext()).sendReadReceipts }
        }
        assertFalse(TokenStore(ApplicationProvider.getApplicationContext()).sendReadReceipts)
    }
}
