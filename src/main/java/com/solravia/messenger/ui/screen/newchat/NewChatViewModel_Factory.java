/*
 * Supplies NewChatViewModel instances for injection from a single ChatRepository provider. get()
 * asks the provider on each call and returns a new ViewModel through newInstance, while create
 * only wraps the provider.
 */
package com.solravia.messenger.ui.screen.newchat;

import com.solravia.messenger.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NewChatViewModel_Factory implements Factory<NewChatViewModel> {
  private final Provider<ChatRepository> repoProvider;

  public NewChatViewModel_Factory(Provider<ChatRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public NewChatViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static NewChatViewModel_Factory create(Provider<ChatRepository> repoProvider) {
    return new NewChatViewModel_Factory(repoProvider);
  }

  public static NewChatViewModel newInstance(ChatRepository repo) {
    return new NewChatViewModel(repo);
  }
}
