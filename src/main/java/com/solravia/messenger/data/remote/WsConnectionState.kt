/*
 * Three connection states, declared from Disconnected through Connecting to Connected.
 */
package com.solravia.messenger.data.remote

enum class WsConnectionState {
    Disconnected,
    Connecting,
    Connected
}
