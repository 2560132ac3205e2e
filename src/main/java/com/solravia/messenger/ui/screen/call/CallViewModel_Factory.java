/*
 * Creates a CallViewModel by taking a CallManager from the injected provider and passing it to the
 * view model's constructor.
 */
package com.solravia.messenger.ui.screen.call;

import com.solravia.messenger.call.CallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<CallManager> callManagerProvider;

  public CallViewModel_Factory(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public CallViewModel get() {
    return newInstance(callManagerProvider.get());
  }

  public static CallViewModel_Factory create(Provider<CallManager> callManagerProvider) {
    return new CallViewModel_Factory(callManagerProvider);
  }

  public static CallViewModel newInstance(CallManager callManager) {
    return new CallViewModel(callManager);
  }
}
