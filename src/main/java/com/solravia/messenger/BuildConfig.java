package com.solravia.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.solravia.messenger";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "1.0.3";

  public static final String API_BASE_URL = "https://api.messenger.example/";

  public static final String WS_URL = "wss://api.messenger.example/ws";

  public static final String UPDATE_URL = "https://update.messenger.example/version/latest";
}
