/*
 * Adds SearchViewModel to Hilt's ViewModel map keyed by its class. BindsModule maps the key to the
 * injected instance. KeyModule enters the same key into the key set used to tell which ViewModels
 * are injectable.
 */
package com.solravia.messenger.ui.screen.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SearchViewModel_HiltModules {
  private SearchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The method is abstract because the SearchViewModel instance itself becomes the ViewModel
     * value for this key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SearchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SearchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This return value is irrelevant, only the key in the map is needed.
      return true;
    }
  }
}
