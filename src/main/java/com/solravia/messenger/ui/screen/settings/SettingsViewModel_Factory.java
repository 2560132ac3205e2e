/*
 * Builds SettingsViewModel instances for injection from four providers: a key repository, a media
 * repository, AuthApi and TokenStore. get() draws one value from each provider per call, in that
 * order, and passes them to newInstance, so every call yields a new ViewModel.
 */
package com.solravia.messenger.ui.screen.settings;

import com.solravia.messenger.data.local.TokenStore;
import com.solravia.messenger.data.media.MediaRepository;
import com.solravia.messenger.data.remote.AuthApi;
import com.solravia.messenger.data.repository.KeyRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<KeyRepository> keysProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public SettingsViewModel_Factory(Provider<KeyRepository> keysProvider,
      Provider<MediaRepository> mediaProvider, Provider<AuthApi> authApiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.keysProvider = keysProvider;
    this.mediaProvider = mediaProvider;
    this.authApiProvider = authApiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(keysProvider.get(), mediaProvider.get(), authApiProvider.get(), tokenStoreProvider.get());
  }

  /**
   * create only stores the four providers, and no dependency is fetched until get() is called.
   */
  public static SettingsViewModel_Factory create(Provider<KeyRepository> keysProvider,
      Provider<MediaRepository> mediaProvider, Provider<AuthApi> authApiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new SettingsViewModel_Factory(keysProvider, mediaProvider, authApiProvider, tokenStoreProvider);
  }

  /**
   * newInstance takes values that are already built, so a caller can construct the ViewModel
   * directly in the constructor's parameter order (keys, media, authApi, tokenStore) without any
   * providers.
   */
  public static SettingsViewModel newInstance(KeyRepository keys, MediaRepository media,
      AuthApi authApi, TokenStore tokenStore) {
    return new SettingsViewModel(keys, media, authApi, tokenStore);
  }
}
