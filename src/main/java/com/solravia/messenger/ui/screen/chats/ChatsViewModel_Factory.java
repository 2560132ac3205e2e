/*
 * Builds ChatsViewModel instances for injection from three providers: a chat repository, a
 * WsClient and a media repository. get() asks each provider for a value on every call and passes
 * the three to newInstance. Whether the ViewModels share those dependencies depends on how the
 * providers are scoped.
 */
package com.solravia.messenger.ui.screen.chats;

import com.solravia.messenger.data.media.MediaRepository;
import com.solravia.messenger.data.remote.WsClient;
import com.solravia.messenger.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatsViewModel_Factory implements Factory<ChatsViewModel> {
  private final Provider<ChatRepository> repoProvider;

  private final Provider<WsClient> wsProvider;

  private final Provider<MediaRepository> mediaProvider;

  public ChatsViewModel_Factory(Provider<ChatRepository> repoProvider,
      Provider<WsClient> wsProvider, Provider<MediaRepository> mediaProvider) {
    this.repoProvider = repoProvider;
    this.wsProvider = wsProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public ChatsViewModel get() {
    // Java evaluates the arguments left to right, so repo is fetched first, then ws, then media,
    // and each call returns a new ChatsViewModel.
    return newInstance(repoProvider.get(), wsProvider.get(), mediaProvider.get());
  }

  public static ChatsViewModel_Factory create(Provider<ChatRepository> repoProvider,
      Provider<WsClient> wsProvider, Provider<MediaRepository> mediaProvider) {
    return new ChatsViewModel_Factory(repoProvider, wsProvider, mediaProvider);
  }

  public static ChatsViewModel newInstance(ChatRepository repo, WsClient ws, MediaRepository media) {
    return new ChatsViewModel(repo, ws, media);
  }
}
