/*
 * Fills MessengerApp's imageLoader field from a provider of coil ImageLoader.
 */
package com.solravia.messenger;

import coil.ImageLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessengerApp_MembersInjector implements MembersInjector<MessengerApp> {
  private final Provider<ImageLoader> imageLoaderProvider;

  public MessengerApp_MembersInjector(Provider<ImageLoader> imageLoaderProvider) {
    this.imageLoaderProvider = imageLoaderProvider;
  }

  public static MembersInjector<MessengerApp> create(Provider<ImageLoader> imageLoaderProvider) {
    return new MessengerApp_MembersInjector(imageLoaderProvider);
  }

  @Override
  public void injectMembers(MessengerApp instance) {
    // Each call reads the provider again; whether that yields the same ImageLoader depends on how
    // its binding is scoped.
    injectImageLoader(instance, imageLoaderProvider.get());
  }

  public static void injectImageLoader(MessengerApp instance, ImageLoader imageLoader) {
    // A direct field write, so imageLoader must stay visible to this class.
    instance.imageLoader = imageLoader;
  }
}
