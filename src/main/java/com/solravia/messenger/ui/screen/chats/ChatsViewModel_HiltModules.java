/*
 * Registers ChatsViewModel with Hilt's ViewModel map under its class key. BindsModule maps that
 * key to the injected instance. KeyModule adds the same key to the key set that marks which
 * ViewModels can be injected.
 */
package com.solravia.messenger.ui.screen.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatsViewModel_HiltModules {
  private ChatsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The method has no body because Dagger uses the injected ChatsViewModel itself as the
     * ViewModel value in the map.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This return value is irrelevant, only the key in the map is needed.
      return true;
    }
  }
}
