package com.solravia.messenger;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f040004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Messenger = 0x7f0c0008;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;
  }
}
