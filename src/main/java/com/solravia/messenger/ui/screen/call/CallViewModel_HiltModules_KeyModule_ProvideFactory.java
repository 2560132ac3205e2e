package com.solravia.messenger.ui.screen.call;

import dagger.internal.Factory;

/**
 * Holds no state, so a single shared instance serves every create call.
 */
public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class that defers building INSTANCE until create first runs. Class initialization makes
   * this safe across threads.
   */
  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
