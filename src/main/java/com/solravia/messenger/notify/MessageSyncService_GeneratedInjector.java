/*
 * Declares the hook a component calls to fill a MessageSyncService's injected fields.
 */
package com.solravia.messenger.notify;

public interface MessageSyncService_GeneratedInjector {
  void injectMessageSyncService(MessageSyncService messageSyncService);
}
