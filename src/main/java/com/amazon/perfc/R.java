package com.amazon.perfc;

public final class R {
  private R() {}

  public static final class mipmap {
    public static final int ic_launcher = 0x7f010000;

    public static final int ic_launcher_round = 0x7f010001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f020000;

    private string() {}
  }
}
