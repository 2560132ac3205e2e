/*
 * Supplies UpdateRepository objects to Dagger: get takes an UpdateApi from the held provider and
 * passes it to the constructor through newInstance.
 */
package com.solravia.messenger.update;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<UpdateApi> apiProvider;

  public UpdateRepository_Factory(Provider<UpdateApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public UpdateRepository get() {
    // No instance is kept, so each call yields a new repository.
    return newInstance(apiProvider.get());
  }

  public static UpdateRepository_Factory create(Provider<UpdateApi> apiProvider) {
    return new UpdateRepository_Factory(apiProvider);
  }

  public static UpdateRepository newInstance(UpdateApi api) {
    return new UpdateRepository(api);
  }
}
