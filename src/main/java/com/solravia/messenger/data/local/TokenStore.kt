package com.solravia.messenger.data.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The signed-in session (token, user id, email) and the user's settings, kept in
 * SharedPreferences. Setting a nullable value to null removes its key.
 */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext ctx: Context) {
    private val prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /** 0 when nobody is signed in (server ids start at 1). */
    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)
        set(value) = prefs.edit().putLong(KEY_USER_ID, value).apply()

    var userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    var sendReadReceipts: Boolean
        get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
        set(value) = prefs.edit().putBoolean(KEY_READ_RECEIPTS, value).apply()

    /** Drops the session only; settings such as [sendReadReceipts] survive a sign-out. */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_EMAIL).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "user_email"
        const val KEY_READ_RECEIPTS = "send_read_receipts"
    }
}
