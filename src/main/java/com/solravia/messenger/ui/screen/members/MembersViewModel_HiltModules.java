/*
 * Adds MembersViewModel to Hilt's ViewModel map under its class key. BindsModule supplies the
 * instance for that key. KeyModule puts the same key into the key set that lists the ViewModels
 * available for injection.
 */
package com.solravia.messenger.ui.screen.members;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MembersViewModel_HiltModules {
  private MembersViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The method is abstract because the injected MembersViewModel is used directly as the map's
     * ViewModel value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MembersViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MembersViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MembersViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This return value is irrelevant, only the key in the map is needed.
      return true;
    }
  }
}
