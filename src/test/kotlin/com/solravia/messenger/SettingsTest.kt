/*
 * Drives the settings screen as a signed-in user, checking each result at its source rather than
 * only on screen. It reads the user's published key before opening settings, then expects the API
 * base URL and that key's fingerprint to be shown. It resets the key and confirms, uploads an
 * avatar, and turns off read receipts. The final assertion runs after the scenario has closed, so
 * the choice must be saved in TokenStore, not just held by the screen.
 */
package com.solravia.messenger

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solravia.messenger.data.crypto.ChatCrypto
import com.solravia.messenger.data.local.TokenStore
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 16: settings: backend, avatar, key fingerprint and reset, read receipts. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun showsBackendAndKeyResetsTheKeyOnConfirmAndKeepsTheReadReceiptsChoice() {
        val me = Peer("Me", publishKey = false)
        launchSignedIn(me).use { scenario ->
            compose.waitForText("Messages")
            // Captured before the reset so that the wait below can tell the new key apart by its
            // bytes.
            val oldKey = me.keyOf(me.id)
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.waitForText(BuildConfig.API_BASE_URL)
            compose.waitForText(ChatCrypto.fingerprint(oldKey))

            compose.onNodeWithText("Сбросить ключ шифрования").performClick()
            compose.onNodeWithText("Сбросить").performClick()
            // The wait is on the server: the published key must change before the new fingerprint
            // is looked for.
            compose.waitFor { !me.keyOf(me.id).contentEquals(oldKey) }
            compose.waitForText(ChatCrypto.fingerprint(me.keyOf(me.id)))

            val photo = png(0xFF884400.toInt())
            compose.onNodeWithText("Выбрать фото").performClick()
            answerPicker(scenario, photo)
            compose.waitForText("Заменить фото")
            val avatar = me.call("GET", "auth/me")["user"]!!.jsonObject.str("avatar_attachment_id").toLong()
            assertArrayEquals(photo, me.download(avatar))
            compose.onNode(isToggleable()).performClick()
            compose.waitFor { !TokenStore(ApplicationProvider.getApplicationContext()).sendReadReceipts }
        }
        assertFalse(TokenStore(ApplicationProvider.getApplicationContext()).sendReadReceipts)
    }
}
