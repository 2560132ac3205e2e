/*
 * Builds MembersViewModel instances for injection from three providers: a SavedStateHandle, a chat
 * repository and a TokenStore. get() takes one value from each provider per call and passes them
 * through newInstance. Each ViewModel therefore gets the saved-state handle that is supplied for
 * that particular creation.
 */
package com.solravia.messenger.ui.screen.members;

import androidx.lifecycle.SavedStateHandle;

import com.solravia.messenger.data.local.TokenStore;
import com.solravia.messenger.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembersViewModel_Factory implements Factory<MembersViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public MembersViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repoProvider, Provider<TokenStore> tokenStoreProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public MembersViewModel get() {
    // The arguments are evaluated left to right, so savedState is fetched first, then repo, then
    // tokenStore, and each call yields a new MembersViewModel.
    return newInstance(savedStateProvider.get(), repoProvider.get(), tokenStoreProvider.get());
  }

  public static MembersViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repoProvider, Provider<TokenStore> tokenStoreProvider) {
    return new MembersViewModel_Factory(savedStateProvider, repoProvider, tokenStoreProvider);
  }

  /**
   * Being static, this lets a caller build the ViewModel from ready values without creating a
   * factory.
   */
  public static MembersViewModel newInstance(SavedStateHandle savedState, ChatRepository repo,
      TokenStore tokenStore) {
    return new MembersViewModel(savedState, repo, tokenStore);
  }
}
