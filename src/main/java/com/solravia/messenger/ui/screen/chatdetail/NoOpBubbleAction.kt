/*
 * A stateless callback that does nothing, for bubble actions that need no behaviour.
 */
package com.solravia.messenger.ui.screen.chatdetail

internal object NoOpBubbleAction : () -> Unit {
    override fun invoke() {}
}
