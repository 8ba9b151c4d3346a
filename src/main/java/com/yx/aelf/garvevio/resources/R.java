package com.yx.aelf.garvevio.resources;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0b0002;

    public static final int ic_launcher_background = 0x7f0b0003;

    public static final int ic_launcher_foreground = 0x7f0b0004;

    public static final int ic_launcher_round = 0x7f0b0005;
  }
}
