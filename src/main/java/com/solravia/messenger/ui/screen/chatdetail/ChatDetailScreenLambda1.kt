package com.solravia.messenger.ui.screen.chatdetail

// Callback that does nothing.
internal object ChatDetailScreenLambda1 : Function0<Unit> {
    /**
     * Singleton, so every use shares one instance, and invoking it has no effect.
     */
    override fun invoke() {}
}
