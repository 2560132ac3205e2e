/*
 * Builds a Notifications from a Context supplied by the injected provider.
 */
package com.solravia.messenger.notify;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Notifications_Factory implements Factory<Notifications> {
  private final Provider<Context> ctxProvider;

  public Notifications_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public Notifications get() {
    return newInstance(ctxProvider.get());
  }

  public static Notifications_Factory create(Provider<Context> ctxProvider) {
    return new Notifications_Factory(ctxProvider);
  }

  /**
   * Static path for callers that already hold a Context.
   */
  public static Notifications newInstance(Context ctx) {
    return new Notifications(ctx);
  }
}
