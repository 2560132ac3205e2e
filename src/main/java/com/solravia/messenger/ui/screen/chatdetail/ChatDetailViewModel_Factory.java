/*
 * Assembles a ChatDetailViewModel from thirteen dependencies, each held as a provider. get pulls
 * one value from every provider and passes them to newInstance, which calls the view model's
 * constructor. create is a static alternative to this factory's constructor. The argument order in
 * get, newInstance and the constructor call must stay aligned with the view model's constructor
 * parameters. Adding or removing a dependency therefore means changing the field list, both
 * constructors and newInstance together.
 */
package com.solravia.messenger.ui.screen.chatdetail;

import androidx.lifecycle.SavedStateHandle;

import com.solravia.messenger.call.CallManager;
import com.solravia.messenger.data.crypto.ChatCrypto;
import com.solravia.messenger.data.local.TokenStore;
import com.solravia.messenger.data.media.EncryptedAttachmentCache;
import com.solravia.messenger.data.media.MediaRepository;
import com.solravia.messenger.data.media.VoicePlayer;
import com.solravia.messenger.data.media.VoiceRecorder;
import com.solravia.messenger.data.remote.WsClient;
import com.solravia.messenger.data.repository.ChatRepository;
import com.solravia.messenger.data.repository.KeyRepository;
import com.solravia.messenger.notify.ActiveChatTracker;
import com.solravia.messenger.notify.Notifications;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatDetailViewModel_Factory implements Factory<ChatDetailViewModel> {
  /**
   * Supplies the saved state given to each new view model. Like the other twelve providers, it is
   * read once per get call.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repoProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<VoiceRecorder> recorderProvider;

  private final Provider<VoicePlayer> playerProvider;

  /**
   * Tracker and notifications are also injected into MessageSyncService. Whether both classes see
   * the same instances depends on how those bindings are scoped, not on this factory.
   */
  private final Provider<ActiveChatTracker> activeChatTrackerProvider;

  private final Provider<Notifications> notificationsProvider;

  private final Provider<KeyRepository> keysProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<WsClient> wsProvider;

  private final Provider<ChatCrypto> cryptoProvider;

  private final Provider<EncryptedAttachmentCache> encCacheProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  /**
   * Only stores the providers without calling them, so no dependency is created until get runs.
   */
  public ChatDetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repoProvider, Provider<MediaRepository> mediaProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<VoicePlayer> playerProvider,
      Provider<ActiveChatTracker> activeChatTrackerProvider,
      Provider<Notifications> notificationsProvider, Provider<KeyRepository> keysProvider,
      Provider<CallManager> callManagerProvider, Provider<WsClient> wsProvider,
      Provider<ChatCrypto> cryptoProvider, Provider<EncryptedAttachmentCache> encCacheProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.mediaProvider = mediaProvider;
    this.recorderProvider = recorderProvider;
    this.playerProvider = playerProvider;
    this.activeChatTrackerProvider = activeChatTrackerProvider;
    this.notificationsProvider = notificationsProvider;
    this.keysProvider = keysProvider;
    this.callManagerProvider = callManagerProvider;
    this.wsProvider = wsProvider;
    this.cryptoProvider = cryptoProvider;
    this.encCacheProvider = encCacheProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ChatDetailViewModel get() {
    return newInstance(savedStateProvider.get(), repoProvider.get(), mediaProvider.get(), recorderProvider.get(), playerProvider.get(), activeChatTrackerProvider.get(), notificationsProvider.get(), keysProvider.get(), callManagerProvider.get(), wsProvider.get(), cryptoProvider.get(), encCacheProvider.get(), tokenStoreProvider.get());
  }

  /**
   * Works the same as the constructor, exposed as a static method.
   */
  public static ChatDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<ChatRepository> repoProvider,
      Provider<MediaRepository> mediaProvider, Provider<VoiceRecorder> recorderProvider,
      Provider<VoicePlayer> playerProvider,
      Provider<ActiveChatTracker> activeChatTrackerProvider,
      Provider<Notifications> notificationsProvider, Provider<KeyRepository> keysProvider,
      Provider<CallManager> callManagerProvider, Provider<WsClient> wsProvider,
      Provider<ChatCrypto> cryptoProvider, Provider<EncryptedAttachmentCache> encCacheProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new ChatDetailViewModel_Factory(savedStateProvider, repoProvider, mediaProvider, recorderProvider, playerProvider, activeChatTrackerProvider, notificationsProvider, keysProvider, callManagerProvider, wsProvider, cryptoProvider, encCacheProvider, tokenStoreProvider);
  }

  /**
   * Lets callers that already hold concrete instances build the view model directly, skipping the
   * providers. The arguments pass through unchanged and in the same order.
   */
  public static ChatDetailViewModel newInstance(SavedStateHandle savedState, ChatRepository repo,
      MediaRepository media, VoiceRecorder recorder, VoicePlayer player,
      ActiveChatTracker activeChatTracker, Notifications notifications, KeyRepository keys,
      CallManager callManager, WsClient ws, ChatCrypto crypto, EncryptedAttachmentCache encCache,
      TokenStore tokenStore) {
    return new ChatDetailViewModel(savedState, repo, media, recorder, player, activeChatTracker, notifications, keys, callManager, ws, crypto, encCache, tokenStore);
  }
}
