/*
 * Supplies ApkInstaller objects to Dagger by pulling a Context from the held provider and passing
 * it to the constructor through newInstance.
 */
package com.solravia.messenger.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApkInstaller_Factory implements Factory<ApkInstaller> {
  private final Provider<Context> ctxProvider;

  public ApkInstaller_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public ApkInstaller get() {
    // Nothing is cached here, so every call builds a new installer.
    return newInstance(ctxProvider.get());
  }

  public static ApkInstaller_Factory create(Provider<Context> ctxProvider) {
    return new ApkInstaller_Factory(ctxProvider);
  }

  public static ApkInstaller newInstance(Context ctx) {
    return new ApkInstaller(ctx);
  }
}
