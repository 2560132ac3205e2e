/*
 * Names the two kinds of chat the new-chat screen can create.
 */
package com.solravia.messenger.ui.screen.newchat

enum class NewChatMode { Direct, Group }
