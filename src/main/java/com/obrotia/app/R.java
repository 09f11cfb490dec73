package com.obrotia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f040002;

    public static int purple_200 = 0x7f040012;

    public static int purple_500 = 0x7f040013;

    public static int purple_700 = 0x7f040014;

    public static int teal_200 = 0x7f040015;

    public static int teal_700 = 0x7f040016;

    public static int white = 0x7f040019;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f06001c;

    public static int ic_launcher_foreground = 0x7f06001d;

    public static int ic_launcher_monochrome = 0x7f06001e;

    public static int obrotia_brand_icon = 0x7f06002c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Obrotia = 0x7f0c0009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;

    public static int data_extraction_rules = 0x7f0e0001;

    public static int share_paths = 0x7f0e0002;

    public static int usb_camera_filter = 0x7f0e0003;

    private xml() {}
  }
}
