/*
 * Supplies UpdateViewModel objects to Dagger by drawing a repository and an installer from two
 * held providers and passing both to the constructor via newInstance.
 */
package com.solravia.messenger.update;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<UpdateRepository> repoProvider;

  private final Provider<ApkInstaller> installerProvider;

  public UpdateViewModel_Factory(Provider<UpdateRepository> repoProvider,
      Provider<ApkInstaller> installerProvider) {
    this.repoProvider = repoProvider;
    this.installerProvider = installerProvider;
  }

  @Override
  public UpdateViewModel get() {
    // The repository is fetched before the installer, and each call builds a new view model from
    // whatever those providers return.
    return newInstance(repoProvider.get(), installerProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<UpdateRepository> repoProvider,
      Provider<ApkInstaller> installerProvider) {
    return new UpdateViewModel_Factory(repoProvider, installerProvider);
  }

  public static UpdateViewModel newInstance(UpdateRepository repo, ApkInstaller installer) {
    return new UpdateViewModel(repo, installer);
  }
}
