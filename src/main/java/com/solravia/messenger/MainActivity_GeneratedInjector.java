/*
 * Declares the injection method that ActivityC implements for MainActivity.
 */
package com.solravia.messenger;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
