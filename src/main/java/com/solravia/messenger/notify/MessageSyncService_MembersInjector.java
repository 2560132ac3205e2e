/*
 * Fills five fields of an existing MessageSyncService from providers instead of through its
 * constructor. The constructor or create stores one provider per dependency. Later, injectMembers
 * asks each provider for a value and hands it to the matching static setter, which writes the
 * field directly. Those setters can also be called alone to set one field without building this
 * class.
 */
package com.solravia.messenger.notify;

import com.solravia.messenger.data.local.ChatDao;
import com.solravia.messenger.data.local.TokenStore;
import com.solravia.messenger.data.remote.WsClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageSyncService_MembersInjector implements MembersInjector<MessageSyncService> {
  /**
   * Each provider is asked again on every injectMembers call, so whether injected objects are
   * shared depends on the provider, not on this class.
   */
  private final Provider<WsClient> wsProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<Notifications> notificationsProvider;

  private final Provider<ActiveChatTracker> activeChatTrackerProvider;

  public MessageSyncService_MembersInjector(Provider<WsClient> wsProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<ChatDao> chatDaoProvider,
      Provider<Notifications> notificationsProvider,
      Provider<ActiveChatTracker> activeChatTrackerProvider) {
    this.wsProvider = wsProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.notificationsProvider = notificationsProvider;
    this.activeChatTrackerProvider = activeChatTrackerProvider;
  }

  /**
   * Does the same as the constructor, offered as a static entry point.
   */
  public static MembersInjector<MessageSyncService> create(Provider<WsClient> wsProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<ChatDao> chatDaoProvider,
      Provider<Notifications> notificationsProvider,
      Provider<ActiveChatTracker> activeChatTrackerProvider) {
    return new MessageSyncService_MembersInjector(wsProvider, tokenStoreProvider, chatDaoProvider, notificationsProvider, activeChatTrackerProvider);
  }

  @Override
  public void injectMembers(MessageSyncService instance) {
    injectWs(instance, wsProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
    injectChatDao(instance, chatDaoProvider.get());
    injectNotifications(instance, notificationsProvider.get());
    injectActiveChatTracker(instance, activeChatTrackerProvider.get());
  }

  /**
   * Assigns the field directly, so each target field must be visible from this package.
   */
  public static void injectWs(MessageSyncService instance, WsClient ws) {
    instance.ws = ws;
  }

  public static void injectTokenStore(MessageSyncService instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }

  public static void injectChatDao(MessageSyncService instance, ChatDao chatDao) {
    instance.chatDao = chatDao;
  }

  public static void injectNotifications(MessageSyncService instance, Notifications notifications) {
    instance.notifications = notifications;
  }

  public static void injectActiveChatTracker(MessageSyncService instance,
      ActiveChatTracker activeChatTracker) {
    instance.activeChatTracker = activeChatTracker;
  }
}
