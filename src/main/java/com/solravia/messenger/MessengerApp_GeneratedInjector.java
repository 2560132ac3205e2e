/*
 * Declares injectMessengerApp, which SingletonC implements to inject the application instance.
 */
package com.solravia.messenger;

public interface MessengerApp_GeneratedInjector {
  void injectMessengerApp(MessengerApp messengerApp);
}
