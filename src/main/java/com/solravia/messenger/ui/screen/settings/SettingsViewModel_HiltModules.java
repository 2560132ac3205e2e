/*
 * Registers SettingsViewModel with Hilt's ViewModel map under its class key. BindsModule ties the
 * key to the injected instance. KeyModule records the same key in the key set that marks
 * ViewModels available for injection.
 */
package com.solravia.messenger.ui.screen.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This method needs no body because Dagger uses the injected SettingsViewModel itself as the
     * map's ViewModel value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This return value is irrelevant, only the key in the map is needed.
      return true;
    }
  }
}
