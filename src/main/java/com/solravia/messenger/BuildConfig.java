package com.solravia.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.solravia.messenger";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "1.0.3";

  // The backend URLs are a setting: system properties override them (runs and tests point every
  // client at the stub backend on this machine).
  public static final String API_BASE_URL = System.getProperty("messenger.api_base_url", "https://api.messenger.example/");

  public static final String WS_URL = System.getProperty("messenger.ws_url", "wss://api.messenger.example/ws");

  public static final String UPDATE_URL = System.getProperty("messenger.update_url", "https://update.messenger.example/version/latest");
}
