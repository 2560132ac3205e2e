package com.solravia.messenger

import androidx.navigation.NavHostController

/** Navigates to the registration screen. */
internal class OpenRegisterAction(private val nav: NavHostController) : () -> Unit {
    /**
     * Without popUpTo, login stays below registration, so Back returns to it.
     */
    override fun invoke() { nav.navigate("auth/register") }
}
