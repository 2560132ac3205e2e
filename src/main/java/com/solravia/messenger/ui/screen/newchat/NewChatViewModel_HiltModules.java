/*
 * Registers NewChatViewModel in Hilt's ViewModel map by class key. BindsModule binds the key to
 * the instance itself. KeyModule adds the key to the key set that marks injectable ViewModels, so
 * both modules must use the same class.
 */
package com.solravia.messenger.ui.screen.newchat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewChatViewModel_HiltModules {
  private NewChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * With no body needed, Dagger stores the injected NewChatViewModel as this key's value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NewChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This return value is irrelevant, only the key in the map is needed.
      return true;
    }
  }
}
