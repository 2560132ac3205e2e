/*
 * Registers ChatDetailViewModel with Hilt's ViewModel lookup through two Dagger map multibindings
 * keyed by its class. BindsModule binds the view model as a ViewModel under that key. KeyModule
 * places the same key, with the value true, into the key-set map.
 */
package com.solravia.messenger.ui.screen.chatdetail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatDetailViewModel_HiltModules {
  private ChatDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
